/*
 * Walks a new game's hero to map coordinates with Phone.goTo and presses keys to run NPC talks, a
 * chest, doors, a rank gate, the bounty board and a side quest, then checks Game.state,
 * Script.scriptId, Scene fields and actor fields read by reflection. The first case instead feeds
 * text straight to GraphicsUtils to check page breaking and the typing effect. Assertion messages
 * name the states used: 3 a banner, 5 the in-game menu, 6 a bounty or reward dialog, while 4
 * accompanies a running script. Cases keep their Phone in a field, and end() quits it afterwards.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** NPC scripts, chests, doors, the bounty board and side quests. */
public class StoryTest
{
    private Phone phone;

    @After
    public void end()
    {
        if (phone != null)
            phone.quit();
    }

    /**
     * First line of the first page, where a dialogue's opening text lands.
     */
    private String page() throws Exception
    {
        String[][] pages = (String[][]) phone.get("GraphicsUtils", "strPages");
        return pages[0][0];
    }

    private int state() throws Exception
    {
        return phone.getInt("Game", "state");
    }

    @Test
    public void dialogueTextBreaksAtItsPageMarkAfterTagsAndTypesOutALineOfOnlyATag() throws Exception
    {
        phone = Phone.start(Temp.dir());
        Object font = phone.get("GraphicsUtils", "fontSmall");
        java.lang.reflect.Method width = font.getClass().getMethod("stringWidth", String.class);
        // Grows a tagged run of one wide character until one more would push the visible width,
        // the total less one tag, past the box width 208; the run then fits the box only when tags
        // are not counted, which the assertion below confirms once the closing tag is added.
        String red = "#c0b";
        while (((Integer) width.invoke(font, red + "\u5b57")).intValue() - ((Integer) width.invoke(font, "#c0b")).intValue() <= 208)
            red += "\u5b57";
        red += "#c0e";
        assertTrue("only the tags make it wider than the box", ((Integer) width.invoke(font, red)).intValue() > 208);
        // The box of a script's TEXT command.
        phone.invoke("GraphicsUtils", "setTextBox", red + "\\p\u4e0b", 16, 226, 208, 64, font);
        String[][] pages = (String[][]) phone.get("GraphicsUtils", "strPages");
        assertEquals(2, pages.length);
        assertEquals(red, pages[0][0]);
        // Three lines separated by backslash-n marks, the middle one holding only a tag.
        phone.invoke("GraphicsUtils", "setTextBox", "\u7532\\n#c0b\\n\u4e59", 16, 226, 208, 64, font);
        Class image = Class.forName("javax.microedition.lcdui.Image", true, phone.loader);
        // A 240 by 320 offscreen image supplies the Graphics that drawTyping draws on.
        Object g = image.getMethod("getGraphics").invoke(image.getMethod("createImage", int.class, int.class).invoke(null, 240, 320));
        // Twenty typing steps must reach the end, so the tag-only line cannot stall the typing.
        for (int i = 0; i < 20; i++)
            phone.invoke("GraphicsUtils", "drawTyping", g, 0xFFFFFF, 0, false, 0);
        assertEquals("typed to the end", Boolean.TRUE, phone.invoke("GraphicsUtils", "isFinished"));
    }

    @Test
    public void talkingRunsTheNpcScriptAndItsBranch() throws Exception
    {
        phone = Phone.newGame();
        phone.goTo(80, 138);
        phone.press(Phone.FIRE);
        // Talking puts the game in state 4; two frames let the first page be laid out before it is
        // read.
        assertEquals(4, state());
        phone.frames(2);
        String first = page();
        assertTrue(first.startsWith("\u6751\u6c11"));
        phone.closeDialogue();
        assertEquals(1, state());
        // A second talk at the same spot must show a different first line, the script's other
        // branch.
        phone.press(Phone.FIRE);
        phone.frames(2);
        assertTrue("the second talk takes the other branch", !first.equals(page()));
        phone.closeDialogue();
        assertEquals(1, state());
    }

    @Test
    public void aChestGivesARewardWithABannerAndStaysOpen() throws Exception
    {
        phone = Phone.newGame();
        phone.goTo(240, 134);
        phone.hold(Phone.UP, 1);
        phone.press(Phone.FIRE);
        assertEquals("the banner", 3, state());
        assertTrue(phone.waitFor("Game", "state", 1));
        // Actor 5 is the chest; animState 1 and bit 0 of saveData[14] keep it open.
        assertEquals(1, ((Number) Phone.field(phone.actor(5), "animState")).intValue());
        short[] opened = (short[]) phone.get("Scene", "saveData");
        assertEquals(1, opened[14] & 1);
        int items = 0;
        // Sums ids 60 to 79, so the check needs exactly one reward item without naming which.
        for (int id = 60; id < 80; id++)
            items += ((Number) phone.invoke("Colors", "itemCount", id)).intValue();
        assertEquals(1, items);
    }

    @Test
    public void withoutRewardsAChestRunsScript200() throws Exception
    {
        phone = Phone.newGame();
        // With rewards off the same chest runs script 200 and sits in state 4 instead of the
        // banner.
        phone.set("Game", "rewardsEnabled", Boolean.FALSE);
        phone.goTo(240, 134);
        phone.hold(Phone.UP, 1);
        phone.press(Phone.FIRE);
        assertEquals(200, phone.getInt("Script", "scriptId"));
        assertEquals(4, state());
    }

    @Test
    public void doorsLeadToTheSecondSceneAndBack() throws Exception
    {
        phone = Phone.newGame();
        phone.goTo(400, 120);
        phone.press(Phone.FIRE);
        assertTrue(phone.waitFor("Scene", "sceneId", 15));
        assertTrue(phone.waitFor("Game", "state", 1));
        // After entering scene 15 the hero stands at the x of actor 1, the door; FIRE there
        // returns to scene 14 at x 400, the door he left by.
        Object door = phone.actor(1);
        assertEquals("the hero enters at the door", ((Number) Phone.field(door, "posX")).intValue(), phone.heroX());
        phone.press(Phone.FIRE);
        assertTrue(phone.waitFor("Scene", "sceneId", 14));
        assertTrue(phone.waitFor("Game", "state", 1));
        assertEquals(400, phone.heroX());
    }

    @Test
    public void aRankGateAndABarredDoorRunTheirRefusals() throws Exception
    {
        phone = Phone.newGame();
        // At (300,80) actor 8 has requiredRank 1 and a new hero is refused with script 6; the
        // barred door at (200,350) runs script 8 and the scene stays 14.
        phone.goTo(300, 80);
        phone.press(Phone.FIRE);
        assertEquals(6, phone.getInt("Script", "scriptId"));
        assertEquals(1, ((Number) Phone.field(phone.actor(8), "requiredRank")).intValue());
        phone.closeDialogue();
        phone.goTo(200, 350);
        phone.press(Phone.FIRE);
        assertEquals(8, phone.getInt("Script", "scriptId"));
        assertEquals(14, phone.getInt("Scene", "sceneId"));
    }

    @Test
    public void aBountyIsAcceptedDoneAndPaidWithAnAutosaveAndATitleThatOpensTheRankGate() throws Exception
    {
        phone = Phone.newGame();
        phone.acceptTheFirstBounty();
        // Killing actors 3 and 4 completes the bounty; the notice ends with a fixed suffix and, 30
        // frames later, slot 0 is marked used.
        phone.kill(phone.actor(3));
        phone.kill(phone.actor(4));
        String notice = (String) Phone.field(phone.get("Game", "instance"), "notice");
        assertTrue(notice, notice.endsWith("\u5b8c\u6210!"));
        phone.frames(30);
        assertEquals("autosaved", 1, ((int[][]) phone.get("Game", "saveSlots"))[0][0]);
        // 5 skips the ten-second countdown once at most eight seconds are left.
        for (int i = 0; i < 20 && phone.getInt("Scene", "sceneId") != 78; i++)
        {
            // At most 20 presses, six frames apart; the loop stops once scene 78 is reached so no
            // extra FIRE acts there.
            phone.press(Phone.FIRE);
            phone.frames(6);
        }
        assertTrue("back at the board's scene", phone.waitFor("Scene", "sceneId", 78));
        assertTrue(phone.waitFor("Game", "state", 4));
        // Script 213 runs on arrival, and paging through it opens the reward dialog, state 6.
        assertEquals(213, phone.getInt("Script", "scriptId"));
        phone.pageThrough();
        assertEquals("the reward dialog", 6, state());
        // Read before the reward so the later checks compare differences: 100 more coins and two
        // more of item 60.
        int coins = phone.getInt("GameLogic", "coins");
        int buns = ((Number) phone.invoke("Colors", "itemCount", 60)).intValue();
        // Three FIREs reach the title banner, state 3, with titleRank 1; afterwards the dialog
        // returns and one FIRE ends it in state 1.
        phone.pressAll(Phone.FIRE, Phone.FIRE, Phone.FIRE);
        assertEquals("the title banner", 3, state());
        assertEquals("the first title rank", 1, phone.getInt("GameLogic", "titleRank"));
        assertTrue(phone.waitFor("Game", "state", 6));
        phone.press(Phone.FIRE);
        assertEquals(1, state());
        assertEquals(coins + 100, phone.getInt("GameLogic", "coins"));
        assertEquals(buns + 2, ((Number) phone.invoke("Colors", "itemCount", 60)).intValue());
        // titleRank 1 now meets actor 8's requiredRank 1, so the gate that refused before leads to
        // scene 15.
        phone.goTo(300, 80);
        phone.press(Phone.FIRE);
        assertTrue("the rank gate lets him through", phone.waitFor("Scene", "sceneId", 15));
    }

    @Test
    public void abandoningABountyRunsScript214AndReturns() throws Exception
    {
        phone = Phone.newGame();
        phone.acceptTheFirstBounty();
        phone.press(Phone.SOFT_LEFT);
        // From the in-game menu, DOWN twice and FIRE open the current bounty; two SOFT_LEFTs
        // abandon it, running script 214, and paging through leaves the hero in scene 78.
        phone.pressAll(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals("the current bounty", 6, state());
        phone.pressAll(Phone.SOFT_LEFT, Phone.SOFT_LEFT);
        assertEquals(214, phone.getInt("Script", "scriptId"));
        phone.pageThrough();
        assertEquals(78, phone.getInt("Scene", "sceneId"));
        assertEquals(1, state());
    }

    @Test
    public void aSideQuestCountsItsDropsAndEndsWithANotice() throws Exception
    {
        phone = Phone.newGame();
        phone.press(Phone.SOFT_LEFT);
        // On a new game the entry three DOWNs into the in-game menu shows the translated
        // STATUS_1131 message, stays in state 5 and leaves showingLog false.
        phone.pressAll(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals("an empty log says so", phone.invoke("LocaleText", "translate", "STATUS_1131"),
                Phone.field(phone.get("Game", "instance"), "message"));
        assertEquals("and stays in the menu", 5, state());
        assertEquals(Boolean.FALSE, Phone.field(phone.get("Game", "instance"), "showingLog"));
        phone.press(Phone.SOFT_RIGHT);
        // Talking at (40,228) and paging through takes the side quest with objectiveId 81.
        phone.goTo(40, 228);
        phone.press(Phone.FIRE);
        phone.pageThrough();
        Object quests = phone.get("QuestManager", "shared");
        Object quest = quests.getClass().getMethod("currentQuest").invoke(quests);
        assertEquals(81, ((Number) Phone.field(quest, "objectiveId")).intValue());
        // One kill of actor 10 and picking up its drops raise progress to 1.
        phone.kill(phone.actor(10));
        phone.pickUpDrops();
        assertEquals(1, ((Number) Phone.field(quest, "progress")).intValue());
        // Setting the short progress field to 2 by reflection lets the single drop from actor 11
        // finish the quest, whose notice starts with a fixed prefix.
        java.lang.reflect.Field progress = quest.getClass().getDeclaredField("progress");
        progress.setShort(quest, (short) 2);
        phone.kill(phone.actor(11));
        phone.pickUpDrops();
        String notice = (String) Phone.field(phone.get("Game", "instance"), "notice");
        assertTrue(notice, notice.startsWith("\u652f\u7ebf"));
        assertTrue(phone.waitFor("Game", "state", 1));
        phone.press(Phone.SOFT_LEFT);
        assertEquals("the in-game menu", 5, state());
        // The same menu path now opens the log, and its first line contains the finished quest's
        // text.
        phone.pressAll(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        String[][] log = (String[][]) phone.get("GraphicsUtils", "strPages");
        assertTrue("the quest log lists it", log[0][0].indexOf("\u5996\u4e39") >= 0);
    }
}
