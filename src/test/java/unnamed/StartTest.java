/*
 * Starts the MIDlet under Phone on fresh home directories and drives the intro prompts, the title
 * menu, the pause screen and quitting by key presses, reading private fields of the canvas and
 * current screen to check each step. toTitle begins one new game and quits, so the next start in
 * that home shows MainMenu instead of the difficulty prompt. In MainMenu, selectedIndex wraps over
 * six entries, and menuState reads 1 for the difficulty choice, 2 for the slot picker, 4 for the
 * option, 5 and 6 for the scrolling texts and 8 for the no-record warning.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The intro, the title menu, the pause screen and quitting. */
public class StartTest
{
    /**
     * Kept in a field so end() can quit it even when an assertion stops a case midway.
     */
    private Phone phone;

    @After
    public void end()
    {
        if (phone != null)
            phone.quit();
    }

    private String screen() throws Exception
    {
        return phone.screen().getClass().getName();
    }

    /**
     * Reads an int field of the current screen, which is MainMenu once the title is up.
     */
    private int menu(String field) throws Exception
    {
        return ((Number) Phone.field(phone.screen(), field)).intValue();
    }

    /** A start after a game was begun once: logos, sound off, then the title menu. */
    private void toTitle() throws Exception
    {
        String home = Temp.dir();
        phone = Phone.newGame(home);
        phone.quit();
        phone = Phone.title(home);
    }

    @Test
    public void firstStartAsksSoundAndDifficultyThenPlays() throws Exception
    {
        phone = Phone.start(Temp.dir());
        assertEquals(0, ((Number) Phone.field(phone.canvas(), "subState")).intValue());
        // Two FIREs pass the logos; two frames then let the canvas reach subState 1 before it is
        // read.
        phone.press(Phone.FIRE);
        phone.press(Phone.FIRE);
        phone.frames(2);
        assertEquals("the sound prompt", 1, ((Number) Phone.field(phone.canvas(), "subState")).intValue());
        // SOFT_LEFT answers the sound prompt with yes and moves on to subState 2.
        phone.press(Phone.SOFT_LEFT);
        assertTrue(((Boolean) phone.get("MainCanvas", "soundOn")).booleanValue());
        assertEquals("the difficulty prompt", 2, ((Number) Phone.field(phone.canvas(), "subState")).intValue());
        // An interruption before any menu music was chosen: * resumes with sound on.
        MIDletBridge.getMIDletAccess(phone.midlet).pauseApp();
        // Two frames let the pause reach the canvas before * is pressed; stateCode 0 afterwards
        // means the prompt is back.
        phone.frames(2);
        phone.press(Phone.STAR);
        assertEquals("resumed", 0, ((Number) Phone.field(phone.canvas(), "stateCode")).intValue());
        // SOFT_RIGHT at the first-start difficulty prompt gives difficulty 2 and starts the game
        // in scene 14.
        phone.press(Phone.SOFT_RIGHT);
        assertEquals(2, phone.getInt("Game", "difficulty"));
        assertEquals("unnamed.Game", screen());
        assertTrue(phone.waitFor("Scene", "sceneId", 14));
    }

    @Test
    public void laterStartShowsTheTitleMenuWhoseEntriesWrap() throws Exception
    {
        toTitle();
        assertEquals("unnamed.MainMenu", screen());
        assertEquals(0, menu("selectedIndex"));
        // LEFT from entry 0 wraps to 5; two RIGHTs then go 5, 0, 1.
        phone.press(Phone.LEFT);
        assertEquals(5, menu("selectedIndex"));
        phone.press(Phone.RIGHT);
        phone.press(Phone.RIGHT);
        assertEquals(1, menu("selectedIndex"));
    }

    @Test
    public void startChoosesTheDifficultyAndBeginsANewGame() throws Exception
    {
        toTitle();
        phone.press(Phone.FIRE);
        assertEquals(1, menu("menuState"));
        // In menuState 1 SOFT_RIGHT backs out; the second time DOWN then SOFT_LEFT picks
        // difficulty 2, the same value the first-start SOFT_RIGHT gives.
        phone.press(Phone.SOFT_RIGHT);
        assertEquals("back", 0, menu("menuState"));
        phone.press(Phone.FIRE);
        phone.press(Phone.DOWN);
        phone.press(Phone.SOFT_LEFT);
        phone.frames(2);
        assertEquals("unnamed.Game", screen());
        assertEquals(2, phone.getInt("Game", "difficulty"));
        assertTrue(phone.waitFor("Scene", "sceneId", 14));
    }

    @Test
    public void anEmptySlotWarnsAndReturnsToThePicker() throws Exception
    {
        toTitle();
        // Entry 1 opens the slot picker; with no save, FIRE shows warning 8, which returns to the
        // picker by itself within 12 frames.
        phone.pressAll(Phone.RIGHT, Phone.FIRE);
        assertEquals(2, menu("menuState"));
        phone.press(Phone.FIRE);
        assertEquals("the no-record warning", 8, menu("menuState"));
        phone.frames(12);
        assertEquals(2, menu("menuState"));
        phone.press(Phone.SOFT_RIGHT);
        assertEquals(0, menu("menuState"));
    }

    @Test
    public void theOptionTurnsSoundAndMenuMusicOnAndOff() throws Exception
    {
        toTitle();
        // Entry 2 is the option; after the first FIRE soundOn is true and sound 9 plays after 20
        // frames, and after the second soundOn is false and currentSound is -1.
        phone.pressAll(Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
        assertEquals(4, menu("menuState"));
        phone.press(Phone.FIRE);
        phone.frames(20);
        assertTrue(((Boolean) phone.get("MainCanvas", "soundOn")).booleanValue());
        // Read once, so the second check relies on the canvas keeping the same fxPlayer.
        Object player = Phone.field(phone.canvas(), "fxPlayer");
        assertEquals("sound 9 loops", 9, ((Number) Phone.field(player, "currentSound")).intValue());
        phone.press(Phone.FIRE);
        assertFalse(((Boolean) phone.get("MainCanvas", "soundOn")).booleanValue());
        assertEquals(-1, ((Number) Phone.field(player, "currentSound")).intValue());
    }

    @Test
    public void helpAndAboutScrollTheirTexts() throws Exception
    {
        toTitle();
        // Three LEFTs from 0 wrap to entry 3, which opens text 5; SOFT_RIGHT returns to the menu
        // and entry 4 opens text 6.
        phone.pressAll(Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.FIRE);
        assertEquals(5, menu("menuState"));
        phone.frames(3);
        // Three frames pass before the starting offset is taken; holding DOWN for four must raise
        // it.
        int offset = menu("scrollOffset");
        phone.hold(Phone.DOWN, 4);
        assertTrue(menu("scrollOffset") > offset);
        phone.press(Phone.SOFT_RIGHT);
        phone.pressAll(Phone.RIGHT, Phone.FIRE);
        assertEquals(6, menu("menuState"));
    }

    @Test
    public void pauseShowsTheInterruptScreenAndStarResumes() throws Exception
    {
        toTitle();
        // pauseApp sets stateCode to 1; keys other than * are ignored until * resumes, so the
        // first RIGHT leaves selectedIndex at 0.
        MIDletBridge.getMIDletAccess(phone.midlet).pauseApp();
        phone.frames(2);
        assertEquals(1, ((Number) Phone.field(phone.canvas(), "stateCode")).intValue());
        phone.press(Phone.RIGHT);
        assertEquals("keys wait for *", 0, menu("selectedIndex"));
        phone.press(Phone.STAR);
        assertEquals(0, ((Number) Phone.field(phone.canvas(), "stateCode")).intValue());
        phone.press(Phone.RIGHT);
        assertEquals(1, menu("selectedIndex"));
    }

    @Test
    public void quitEndsTheMidlet() throws Exception
    {
        toTitle();
        // Kept in a local so its running flag can still be read after the quit entry stops the
        // MIDlet.
        Object canvas = phone.canvas();
        // LEFT from entry 0 wraps to entry 5, quit.
        phone.pressAll(Phone.LEFT, Phone.FIRE);
        phone.frames(3);
        assertFalse(((Boolean) Phone.field(canvas, "running")).booleanValue());
        assertNotNull(canvas);
    }
}
