/*
 * Plays a new game into a state worth saving (experience, an item, coins, an opened chest, a taken
 * side quest and a trip through the door to scene 15), saves into slot 0 from the in-game menu,
 * quits, and restarts on the same home directory to check that CONTINUE restores the recorded
 * values. The second case saves while a bounty is accepted and checks that continuing lands in
 * scene 78 with the board inactive. The home path is the only link between the two runs, and each
 * run quits before the next Phone is made on it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Saving in play, restarting the MIDlet and continuing from the title menu. */
public class SaveTest
{
    @Test
    public void aSaveMadeInPlayContinuesAfterARestart() throws Exception
    {
        // The same path is handed to Phone.title after the quit, which is how the restarted MIDlet
        // reaches this run's save.
        String home = Temp.dir();
        Phone phone = Phone.newGame(home);
        phone.invoke("GameLogic", "addExperience", 30);
        phone.invoke("Colors", "addItem", 61, 3);
        // Item 61 with count 3 and 777 coins are compared again after the restart.
        phone.set("GameLogic", "coins", Integer.valueOf(777));
        phone.goTo(80, 138);
        phone.press(Phone.FIRE);
        phone.closeDialogue();
        // Facing up from (240,134) opens the chest that sets bit 0 of Scene.saveData[14], read
        // back after the restart; waiting for state 1 lets its banner, state 3, end first.
        phone.goTo(240, 134);
        phone.hold(Phone.UP, 1);
        phone.press(Phone.FIRE);
        assertTrue(phone.waitFor("Game", "state", 1));
        phone.goTo(40, 228);
        phone.press(Phone.FIRE);
        phone.pageThrough();
        Object quests = phone.get("QuestManager", "shared");
        // Checked before saving, so a later mismatch points at the save rather than at taking the
        // quest.
        assertEquals("the side quest is taken", 81, ((Number) Phone.field(quests.getClass().getMethod("currentQuest").invoke(quests), "objectiveId")).intValue());
        phone.goTo(400, 120);
        phone.press(Phone.FIRE);
        assertTrue(phone.waitFor("Scene", "sceneId", 15));
        assertTrue(phone.waitFor("Game", "state", 1));
        // Read after the door, so they match what the slot should hold.
        int stage = phone.getInt("GameLogic", "heroLevel");
        int exp = phone.getInt("GameLogic", "experience");
        phone.press(Phone.SOFT_LEFT);
        phone.pressAll(Phone.UP, Phone.UP, Phone.FIRE);
        // Cell 0 of slot 0 marks it used, and cells 1 and 2 hold level and experience, as the
        // checks after the restart read them.
        assertEquals(1, ((int[][]) phone.get("Game", "saveSlots"))[0][0]);
        phone.quit();

        phone = Phone.title(home);
        assertEquals("the title menu, not the difficulty prompt", "unnamed.MainMenu", phone.screen().getClass().getName());
        int[][] slots = (int[][]) phone.get("Game", "saveSlots");
        assertEquals(stage, slots[0][1]);
        assertEquals(exp, slots[0][2]);
        assertEquals("the other slot is empty", 0, slots[1][0]);
        phone.pressAll(Phone.FIRE);
        // With a used slot the first entry is CONTINUE, so one FIRE reaches menuState 2, the slot
        // picker.
        assertEquals("CONTINUE is chosen first", 2, ((Number) Phone.field(phone.screen(), "menuState")).intValue());
        phone.press(Phone.FIRE);
        assertTrue(phone.waitFor("Game", "state", 1));
        // Scene 15 is where the save was made, beyond the door at (400,120).
        assertEquals(15, phone.getInt("Scene", "sceneId"));
        assertEquals(stage, phone.getInt("GameLogic", "heroLevel"));
        assertEquals(exp, phone.getInt("GameLogic", "experience"));
        assertEquals(777, phone.getInt("GameLogic", "coins"));
        assertEquals(3, ((Number) phone.invoke("Colors", "itemCount", 61)).intValue());
        assertEquals("the skill taught at the start", 0, ((int[][]) phone.get("GameLogic", "skillLevels"))[0][0]);
        assertEquals("the opened chest", 1, ((short[]) phone.get("Scene", "saveData"))[14] & 1);
        assertEquals("the script variable", 1, ((byte[]) phone.get("Script", "data"))[20]);
        quests = phone.get("QuestManager", "shared");
        Object quest = quests.getClass().getMethod("currentQuest").invoke(quests);
        assertEquals("the side quest", 81, ((Number) Phone.field(quest, "objectiveId")).intValue());
        phone.quit();
    }

    @Test
    public void continuingASaveMadeDuringABountyReturnsToTheBoard() throws Exception
    {
        String home = Temp.dir();
        Phone phone = Phone.newGame(home);
        phone.acceptTheFirstBounty();
        phone.press(Phone.SOFT_LEFT);
        phone.pressAll(Phone.UP, Phone.UP, Phone.FIRE);
        phone.quit();
        phone = Phone.title(home);
        // FIRE chooses CONTINUE, then slot 0.
        phone.pressAll(Phone.FIRE, Phone.FIRE);
        assertTrue(phone.waitFor("Game", "state", 1));
        // Scene 78 is the board's scene; a save made mid-bounty resumes there with the board's
        // active flag false.
        assertEquals(78, phone.getInt("Scene", "sceneId"));
        assertTrue(!((Boolean) Phone.field(phone.get("QuestBoard", "instance"), "active")).booleanValue());
        phone.quit();
    }
}
