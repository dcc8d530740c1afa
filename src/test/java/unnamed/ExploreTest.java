/*
 * Exercises the map screen, the demon-space floors reached from the altar, a gem effect and
 * equipping a weapon. Each test runs on a fresh game from Phone.newGame, is driven by key presses,
 * and is checked by reading the game's fields through reflection. Map and demon-space checks read
 * int fields of MapNavigator.instance and DemonSpace.instance through map and demon. clearFloor
 * and takeTheExit chain together to finish a floor: every foe is killed first, then the exit is
 * walked onto. State 1 is play, the state Phone.closeDialogue waits for.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The map screen and the demon-space challenge. */
public class ExploreTest
{
    /**
     * The game started by the running test; it stays null if Phone.newGame throws, which end
     * tolerates.
     */
    private Phone phone;

    /**
     * Runs after each test, pass or fail, so no emulated game keeps running into the next test.
     */
    @After
    public void end()
    {
        if (phone != null)
            phone.quit();
    }

    private int map(String field) throws Exception
    {
        // Reads the field off the current MapNavigator.instance on every call, so values seen
        // after key presses are fresh; a non-numeric field fails with a ClassCastException.
        return ((Number) Phone.field(phone.get("MapNavigator", "instance"), field)).intValue();
    }

    private int demon(String field) throws Exception
    {
        // Same as map, against DemonSpace.instance.
        return ((Number) Phone.field(phone.get("DemonSpace", "instance"), field)).intValue();
    }

    @Test
    public void nineOpensTheAreaMapAndTheWorldOverview() throws Exception
    {
        phone = Phone.newGame();
        // 57 is the MIDP key code of the 9 key; pressing it opens the map (state 9) on the detail
        // view of map 0, and pressing it again at the end returns to play.
        phone.press(57);
        assertEquals(9, phone.getInt("Game", "state"));
        assertEquals("detail map", 1, map("mode"));
        assertEquals(0, map("currentMap"));
        int x = map("offsetX");
        phone.hold(Phone.RIGHT, 3);
        // Holding right for three frames scrolls the view so that offsetX decreases.
        assertTrue("the map scrolls", map("offsetX") < x);
        phone.press(Phone.FIRE);
        assertEquals("world overview", 0, map("mode"));
        // In the world overview DOWN moves the selection from room 0 to 1; UP then FIRE goes back
        // and reopens the detail view.
        phone.press(Phone.DOWN);
        assertEquals(1, map("currentRoom"));
        phone.pressAll(Phone.UP, Phone.FIRE);
        assertEquals(1, map("mode"));
        phone.press(57);
        assertEquals(1, phone.getInt("Game", "state"));
    }

    @Test
    public void aSceneNoMapListsSaysSo() throws Exception
    {
        phone = Phone.newGame();
        // Scene 99 is forced, so 9 leaves the game in play with the STATUS_1133 text as its
        // message instead of opening a map.
        phone.set("Scene", "sceneId", Integer.valueOf(99));
        phone.press(57);
        assertEquals(1, phone.getInt("Game", "state"));
        assertEquals(phone.invoke("LocaleText", "translate", "STATUS_1133"), Phone.field(phone.get("Game", "instance"), "message"));
    }

    /** Kills the floor's foes, held ones included, until none remain. */
    private void clearFloor() throws Exception
    {
        // At most 30 rounds, each followed by 25 frames (two seconds), so a floor that never
        // empties still ends the loop and the caller's asserts report it.
        for (int round = 0; round < 30 && demon("remainingMonsters") > 0; round++)
        {
            Object[] actors = (Object[]) Phone.field(phone.get("Actor", "world"), "actors");
            for (int i = 0; i < actors.length; i++)
            {
                int id = ((Number) Phone.field(actors[i], "animId")).intValue();
                // Only actors with animId from 6 to 37 that are done and whose behavior is not in
                // mode 4, the mode Phone.kill stops at, are attacked.
                if (id >= 6 && id < 38 && ((Boolean) Phone.field(actors[i], "done")).booleanValue()
                        && ((Number) Phone.field(Phone.field(actors[i], "behavior"), "mode")).intValue() != 4)
                    phone.kill(actors[i]);
            }
            phone.frames(25);
        }
    }

    /** Steps off the floor's exit and back on. */
    private void takeTheExit() throws Exception
    {
        assertTrue("the exit shows", ((Boolean) Phone.field(phone.get("DemonSpace", "instance"), "exitVisible")).booleanValue());
        int x = demon("exitX"), y = demon("exitY");
        // Standing 40 pixels left of the exit and holding right for five frames walks the hero
        // onto it from off it.
        phone.place(x - 40, y);
        phone.frames(2);
        phone.hold(Phone.RIGHT, 5);
        phone.frames(2);
    }

    @Test
    public void theAltarOpensTheDemonSpaceWhoseFloorsAreClearedForRewards() throws Exception
    {
        phone = Phone.newGame();
        // The altar is at (400, 320); standing on it raises the entry prompt, state 7, and
        // SOFT_LEFT enters floor 1 with 8 foes.
        phone.goTo(400, 320);
        phone.frames(3);
        assertEquals("the entry prompt", 7, phone.getInt("Game", "state"));
        phone.press(Phone.SOFT_LEFT);
        assertTrue(phone.waitFor("Game", "state", 1));
        assertEquals(1, demon("floor"));
        assertTrue("a floor scene", phone.getInt("Scene", "sceneId") >= 99);
        assertEquals(8, demon("remainingMonsters"));
        clearFloor();
        assertEquals(0, demon("remainingMonsters"));
        takeTheExit();
        // Leaving floor 1 shows the result prompt as state 7 again; SOFT_LEFT continues to floor
        // 2.
        assertEquals("the result", 7, phone.getInt("Game", "state"));
        phone.press(Phone.SOFT_LEFT);
        assertTrue(phone.waitFor("Game", "state", 1));
        assertEquals(2, demon("floor"));
        clearFloor();
        takeTheExit();
        // Experience and the count of item 60 are taken before the last SOFT_LEFT so the reward
        // can be measured: two more of item 60, at least 300 experience, and maxLevel raised to 5,
        // with the game back in scene 14.
        int exp = phone.getInt("GameLogic", "experience");
        int buns = ((Number) phone.invoke("Colors", "itemCount", 60)).intValue();
        phone.press(Phone.SOFT_LEFT);
        assertTrue(phone.waitFor("Scene", "sceneId", 14));
        assertEquals(buns + 2, ((Number) phone.invoke("Colors", "itemCount", 60)).intValue());
        assertTrue(phone.getInt("GameLogic", "experience") >= exp + 300);
        assertEquals("deeper floors unlocked", 5, demon("maxLevel"));
    }

    @Test
    public void deeperFloorsCostCoinsAndTheExitConfirmLeaves() throws Exception
    {
        phone = Phone.newGame();
        // Only 50 coins, against a deeper floor unlocked by writing maxLevel to 5; that field is
        // on the instance, so plain reflection is used because Phone.set writes static fields
        // only.
        phone.set("GameLogic", "coins", Integer.valueOf(50));
        Object demon = phone.get("DemonSpace", "instance");
        java.lang.reflect.Field maxLevel = demon.getClass().getDeclaredField("maxLevel");
        maxLevel.setAccessible(true);
        maxLevel.setInt(demon, 5);
        phone.goTo(400, 320);
        phone.frames(3);
        phone.press(Phone.SOFT_LEFT);
        // The first SOFT_LEFT picks a floor the coins do not cover, shown as demon state 3; the
        // second one backs out to play.
        assertEquals("too few coins", 3, demon("state"));
        phone.press(Phone.SOFT_LEFT);
        assertEquals(1, phone.getInt("Game", "state"));
        phone.set("GameLogic", "coins", Integer.valueOf(500));
        // Moving to (400, 260) and back puts the hero onto the altar anew, so its prompt is raised
        // again, now with 500 coins.
        phone.goTo(400, 260);
        phone.frames(3);
        phone.goTo(400, 320);
        phone.frames(3);
        phone.press(Phone.SOFT_LEFT);
        assertTrue(phone.waitFor("Game", "state", 1));
        // 500 down to 200 is a 300-coin entry fee.
        assertEquals(200, phone.getInt("GameLogic", "coins"));
        clearFloor();
        takeTheExit();
        // SOFT_RIGHT at the floor's result opens the exit confirm, state 4; SOFT_LEFT there leaves
        // to scene 14.
        phone.press(Phone.SOFT_RIGHT);
        assertEquals("the exit confirm", 4, demon("state"));
        phone.press(Phone.SOFT_LEFT);
        assertTrue(phone.waitFor("Scene", "sceneId", 14));
        assertTrue(phone.waitFor("Game", "state", 1));
    }

    @Test
    public void aGemFiresItsEffectOnACombo() throws Exception
    {
        phone = Phone.newGame();
        phone.invoke("Colors", "addItem", 74, 1);
        phone.place(120, 300);
        // Four presses of FIRE, a frame apart, make the combo that fires the gem's effect.
        for (int i = 0; i < 4; i++)
        {
            phone.press(Phone.FIRE);
            phone.frames(1);
        }
        Object[] particles = (Object[]) Phone.field(phone.get("Actor", "world"), "particles");
        int used = 0;
        // Any non-null slot in the world's particles array counts as an effect in play.
        for (int i = 0; i < particles.length; i++)
            if (particles[i] != null)
                used++;
        assertTrue("the fire gem's flames", used > 0);
    }

    @Test
    public void aBetterWeaponIsPutOnAndChangesTheWeaponPicture() throws Exception
    {
        phone = Phone.newGame();
        // The weapon picture is kept as a reference so its replacement is detected by identity,
        // not by content.
        Object before = phone.get("Animation", "weaponImage");
        int attack = ((int[]) phone.get("GameLogic", "stats"))[1];
        phone.invoke("Colors", "addItem", 66, 1);
        // Adding item 66 equips it at once in slot 0, where getEquipped then answers 3, and raises
        // attack, stats[1], by 12.
        assertEquals(3, ((Number) phone.invoke("Colors", "getEquipped", 0)).intValue());
        assertNotNull(phone.get("Animation", "weaponImage"));
        assertTrue(before != phone.get("Animation", "weaponImage"));
        assertEquals(attack + 12, ((int[]) phone.get("GameLogic", "stats"))[1]);
    }
}
