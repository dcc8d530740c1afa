/*
 * The in-game screen runs as a state machine: enter builds the tile map and scene and either loads
 * a save slot (state 0) or starts a new game in script state 4, update dispatches one frame by
 * state, and render draws the world layers with the state's panel on top. Its static fields are
 * shared with the rest of the program: the current state, the save-slot headers, the flag bits and
 * the story-battle settings that script commands 14 and 15 set. A save record is a 20-byte header
 * of five ints followed by each system's data, and load reads that data in the same order that
 * save writes it. exit runs every frame but tears the screen down only after leaving is set.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The in-game screen. It loads scenes, runs the play states, hands script commands to the game's
 * systems and keeps the two save slots.
 *
 * States: 0 load the scene in Scene.sceneId, 1 play, 2 hero dead, 3 banner, 4 script running,
 * 5 in-game menu, 6 quest board, 7 demon-space dialog, 9 map screen.
 *
 * Script commands handed to execute (regs in order; s = index into Script.strings):
 *   1 TEXT s               dialogue box, 5 turns the pages; the script waits until it closes
 *   2 SCENE                load the scene set in Scene.sceneId/entryActor/entryFacing
 *   3 GOTO scene entry dir set the three and load the scene
 *   4 GIVE type n          9001 coins, 9002 experience, 9003 title points, other ids items
 *   5 HEAL                 HP and MP to full
 *   6 TIMER seconds        start the bounty countdown (QuestBoard.startTimer)
 *   7 DEMON d scene entry dir  start a demon-space run that returns to the given scene
 *   8 SAVE                 save to the current slot
 *   9 MUSIC id             loop sound id, or stop the music for id -1
 *  10 SOUND id             play sound id once
 *  11 QUEST s item goal scene foe  side quest: foe in scene drops item, goal of them finish it
 *  12 PENDING s d          quest-log entry for a quest under way
 *  13 LOG s d              quest-log entry for a finished quest
 *  14 STORY script count foe...  story battle: after count kills of the foes, run script
 *  15 BOSS script actor percent  story battle: the actor's foe stops at percent HP, run script
 *  16 SKILL skill tier level     teach a skill tier at a level (GameLogic.setSkillLevel)
 */
public final class Game implements GameState
{
    /**
     * Set by the constructor and cleared by resetState and exit.
     */
    public static Game instance = null;
    public static byte state = 0;
    /**
     * setState stores the state it leaves here; a banner (state 3) goes back to it when it ends.
     */
    public static byte previousState = 1;
    /**
     * Counts every update call, whatever the state.
     */
    public static int frameCounter = 0;
    /**
     * The shared in-game picture table, the whole of /main.png.
     */
    public static Image[] images = null;
    /**
     * Saved as a single byte, so only values from -128 to 127 are restored as written.
     */
    public static int difficulty = 1;
    public static boolean introDone = false;
    /**
     * The slot used by menu saves, script command 8, saveRequested and enter's load; slot n is
     * kept in the record store named "slot" plus n.
     */
    public static int slot = 0;
    /**
     * Per slot: used, player level, experience, title rank, weapon type.
     */
    public static int[][] saveSlots = new int[2][5];
    /**
     * Read once by enter and cleared there, so it must be set again before each entry that should
     * load.
     */
    public static boolean loadSlot = false;
    /**
     * True from new-game setup until the first loadScene finishes.
     */
    public static boolean startNew = false;
    /**
     * Handled in state 1 only, after the world update of that frame.
     */
    public static boolean saveRequested = false;
    public static boolean rewardsEnabled = true;
    public static boolean layerChanged = false;
    public static String[] hintTexts = null;
    public static final Actor[] actorSlots = new Actor[30];
    public static int activeIndex = 0;
    /**
     * Story battles: battleScript > 0 is a script to run, and foes wait while it is set. battleEndScript is
     * the script a battle hands over when it ends.
     */
    public static int battleScript = 0;
    public static int battleEndScript = 0;
    public static int healthBarMode = 1;
    public static boolean storyActive = false;
    /**
     * Six foe keys, copied from regs 2 to 7 by command 14.
     */
    public static short[] storyKeys = null;
    public static int storyCounter = 0;
    public static boolean invulnerable = false;
    /**
     * Set with guardPercent and invulnerable by command 15.
     */
    public static int guardedEntity = 0;
    public static int guardPercent = 0;
    /**
     * Bit mask kept as one int in record 1 of the "flags" store; the mask 2 (bit 1) is mirrored in
     * introDone.
     */
    private static int flags = 0;

    private MainCanvas canvas = null;
    /**
     * Names of the /res.png entries, read from /names.
     */
    public String[] resourceNames = null;
    public Image panelFrame = null;
    public Image buttonImage = null;
    public Image messageBoxImage = null;
    public int exitCode = 0;
    public boolean refreshPending = false;
    private TileMap tileMap = null;
    private Scene scene = null;
    private boolean leaving = false;
    private boolean inDialogue = false;
    private String message = null;
    private int messageTimer = 0;
    private int bannerTimer = 0;
    private String notice = null;
    private int noticeTimer = 0;
    private String hint = null;
    private int hintTimer = 0;
    private byte menuIndex = 0;
    private boolean showingLog = false;
    private int scrollOffset = 0;
    private static final String[] menuKeys = { "MENU_RESUME", "MENU_MAP", "MENU_BOUNTY", "MENU_LOG", "MENU_SAVE", "MENU_TITLE" };

    /**
     * Creating the screen makes it the static instance at once.
     */
    public Game(MainCanvas canvas)
    {
        this.canvas = canvas;
        instance = this;
    }

    // ===================================================================
    // start-up data
    // ===================================================================
    public static void initStaticData()
    {
        // The flags record is read before the slot headers, so introDone follows the stored bits;
        // a failure is only printed and the flags keep their earlier value.
        try
        {
            RecordStore rs = RecordStore.openRecordStore("flags", true);
            if (rs.getNumRecords() > 0)
                flags = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1))).readInt();
            rs.closeRecordStore();
        }
        catch (Exception e)
        {
            System.out.println("Game::initStaticData() " + e);
        }
        introDone = (flags & 2) != 0;
        for (int i = 0; i < saveSlots.length; i++)
        {
            DataInputStream in = openSlot(i);
            try
            {
                // Only the five-int header is read here; a slot with no record fills its row with
                // zeros, and a read that fails stops that row part way.
                for (int j = 0; j < 5; j++)
                    saveSlots[i][j] = in == null ? 0 : in.readInt();
            }
            catch (Exception e)
            {
                System.out.println("Game::initStaticData() " + e);
            }
        }
    }

    public static void initTables()
    {
        // Sixty-four hint texts under the keys HINT_0 to HINT_63.
        hintTexts = new String[64];
        for (int i = 0; i < hintTexts.length; i++)
            hintTexts[i] = LocaleText.translate("HINT_" + i);
    }

    public static boolean hasSaveData()
    {
        // A slot counts as used when its first header int is nonzero; save writes 1 there.
        return saveSlots[0][0] != 0 || saveSlots[1][0] != 0;
    }

    /**
     * Flag bits are kept in the record store; bit 1 is the intro, so a later start shows the
     * title menu.
     */
    public static void setFlag(int bit, boolean on)
    {
        // Example: setFlag(1, true) gives the mask 1 << 1 = 2, ORs it into flags and so sets
        // introDone.
        if (on)
            flags |= 1 << bit;
        else
            flags &= ~(1 << bit);
        introDone = (flags & 2) != 0;
        // The whole int is written on every call; if the write fails the bit stays changed in
        // memory.
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            new DataOutputStream(bytes).writeInt(flags);
            writeRecord("flags", bytes.toByteArray());
        }
        catch (Exception e)
        {
            System.out.println("Game::setFlag() " + e);
        }
    }

    public static void resetState()
    {
        // saveSlots, flags and difficulty keep their values.
        instance = null;
        images = null;
        hintTexts = null;
        state = 0;
        previousState = 1;
    }

    private static DataInputStream openSlot(int n)
    {
        try
        {
            // Opening with create set to true makes an empty store for an unused slot, so that
            // case returns null instead of failing.
            RecordStore rs = RecordStore.openRecordStore("slot" + n, true);
            byte[] data = rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
            rs.closeRecordStore();
            if (data != null)
                return new DataInputStream(new ByteArrayInputStream(data));
        }
        catch (Exception e)
        {
            System.out.println("Game::openSlot() " + e);
        }
        return null;
    }

    /**
     * Each store holds a single record: record 1 is overwritten if present, otherwise added.
     */
    private static void writeRecord(String name, byte[] data) throws Exception
    {
        RecordStore rs = RecordStore.openRecordStore(name, true);
        if (rs.getNumRecords() > 0)
            rs.setRecord(1, data, 0, data.length);
        else
            rs.addRecord(data, 0, data.length);
        rs.closeRecordStore();
    }

    // ===================================================================
    // GameState interface
    // ===================================================================
    public final void enter()
    {
        try
        {
            // /names holds a short count followed by that many UTF strings; a failure is only
            // printed.
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/names"));
            resourceNames = new String[in.readShort()];
            for (int i = 0; i < resourceNames.length; i++)
                resourceNames[i] = in.readUTF();
            in.close();
        }
        catch (Exception e)
        {
            System.out.println("Game::enter() " + e);
        }
        // Entries 10, 11 and 12 are taken as button, message box and panel frame, so /main.png
        // must yield at least thirteen pictures.
        images = GraphicsUtils.readImages("/main.png", null);
        buttonImage = images[10];
        messageBoxImage = images[11];
        panelFrame = images[12];
        GameLogic.loadImages();
        Foe.loadImages();
        GraphicsUtils.initMarquee(0, 0, 0, 0, 0);
        // Marks the intro as seen on every entry and writes the flags record.
        setFlag(1, true);
        Script.init();
        tileMap = new TileMap(resourceNames);
        scene = new Scene(tileMap, resourceNames);
        leaving = false;
        inDialogue = false;
        exitCode = 0;
        battleScript = 0;
        storyActive = false;
        invulnerable = false;
        // A load that fails falls through to new-game setup.
        if (loadSlot && load(slot))
        {
            startNew = false;
            // State 0 with previousState 1 makes the next update load the saved Scene.sceneId and
            // then play.
            DemonSpace.instance.resume();
            previousState = 1;
            state = 0;
        }
        else
        {
            // A new game: script 65, queued by Script.init, sets up the first scene.
            startNew = true;
            Colors.reset();
            QuestBoard.instance.stop();
            try
            {
                // No quests; the demon space inactive with its first two depths open.
                byte[] fresh = new byte[16];
                // The same array is used for both reads; byte 2 is changed only after QuestManager
                // has read it, so only DemonSpace sees it.
                QuestManager.shared.readFrom(new DataInputStream(new ByteArrayInputStream(fresh)));
                fresh[2] = 2;
                DemonSpace.instance.loadState(new DataInputStream(new ByteArrayInputStream(fresh)));
            }
            catch (Exception e)
            {
                System.out.println("Game::enter() " + e);
            }
            previousState = 1;
            // No scene is loaded yet: update skips the actor step while scene.actors is null, and
            // render draws a black screen.
            state = 4;
        }
        loadSlot = false;
    }

    public final void exit()
    {
        // Called every frame; acts only once the menu or the game-over screen asked for the title.
        if (leaving)
        {
            // Cleared first so the teardown runs once; actors are released before the scene, and
            // the scene before the tile map.
            leaving = false;
            scene.releaseActors();
            scene.release();
            tileMap.release();
            GameLogic.releaseImages();
            Foe.releaseImages();
            Animation.clearWeapon();
            MainCanvas.stopBgm();
            images = null;
            instance = null;
            // Hands control to screen 1 and records it as the current screen.
            canvas.closeScreen(2);
            canvas.openScreen(1);
            canvas.screenIndex = 1;
        }
    }

    public final void update()
    {
        frameCounter++;
        // The three text timers count down once per frame in every state, before the state's own
        // work.
        if (messageTimer > 0)
            messageTimer--;
        if (noticeTimer > 0)
            noticeTimer--;
        if (hintTimer > 0)
            hintTimer--;
        switch (state)
        {
            case 0:
                loadScene();
                state = 1;
                break;
            case 1:
                // Key mask 32 opens the in-game menu on its first row with the quest log hidden.
                if (MainCanvas.isPressed(32))
                {
                    menuIndex = 0;
                    showingLog = false;
                    setState((byte) 5);
                    break;
                }
                if (MainCanvas.isPressed(2048))
                {
                    // The break skips the world update for this frame.
                    MapNavigator.instance.load();
                    break;
                }
                updateWorld();
                // Anything called during the world update can change the state; then the rest of
                // the play frame is skipped.
                if (state != 1)
                    break;
                DemonSpace.instance.updateMonsters();
                if (GameLogic.titlePending)
                    GameLogic.triggerTitle();
                // setState records 1 as the previous state, so the script hands back to play.
                if (battleScript > 0)
                {
                    Script.setScript(battleScript);
                    battleScript = 0;
                    setState((byte) 4);
                }
                // Saving after the world update stores this frame's changes.
                if (saveRequested)
                {
                    saveRequested = false;
                    save(slot);
                }
                break;
            case 2:
                // Mask 32 or 16 respawns the hero in play; mask 64 sets leaving, which exit acts
                // on.
                if (MainCanvas.isPressed(32 | 16))
                {
                    GameLogic.respawn();
                    state = 1;
                }
                else if (MainCanvas.isPressed(64))
                    leaving = true;
                break;
            case 3:
                // Example: showBanner with 30 frames counts down 29, 28 ... 0 and returns on the
                // 30th update; a timer already at 0 returns on the first.
                if (--bannerTimer <= 0)
                    state = previousState;
                break;
            case 4:
                // Actors and the camera go on moving during scripts once a scene is loaded.
                if (scene.actors != null)
                {
                    scene.updateActors();
                    tileMap.updateCamera();
                }
                if (inDialogue)
                {
                    // While a dialogue box is open, key 16 turns its pages; no script command runs
                    // until GraphicsUtils.advance reports it closed.
                    if (MainCanvas.isPressed(16) && GraphicsUtils.advance())
                        inDialogue = false;
                }
                else if (exitCode == 0 && state == 4)
                    Script.runCommand();
                break;
            case 5:
                updateMenu();
                break;
            case 6:
                QuestBoard.instance.update();
                break;
            case 7:
                DemonSpace.instance.update();
                break;
            case 9:
                MapNavigator.instance.update();
                break;
        }
    }

    /**
     * One frame of play: actors and drops, gem effects, the camera and the cooldowns that only
     * count down here.
     */
    private void updateWorld()
    {
        scene.updateActors();
        ActionDispatcher.instance.updateAll();
        tileMap.updateCamera();
        // The cooldowns count down only here, in state 1, so menus, scripts, banners and dialogs
        // pause them.
        if (GameLogic.cooldown > 0)
            GameLogic.cooldown--;
        for (int i = 0; i < GameLogic.skillCooldowns.length; i++)
        {
            if (GameLogic.skillCooldowns[i] > 0)
                GameLogic.skillCooldowns[i]--;
        }
    }

    private void updateMenu()
    {
        if (showingLog)
        {
            // While the log is shown, only keys 64 or 16 do anything: they close it.
            if (MainCanvas.isPressed(64 | 16))
                showingLog = false;
            return;
        }
        if (MainCanvas.isPressed(1))
            menuIndex = (byte) ((menuIndex + menuKeys.length - 1) % menuKeys.length);
        else if (MainCanvas.isPressed(2))
            menuIndex = (byte) ((menuIndex + 1) % menuKeys.length);
        else if (MainCanvas.isPressed(64))
            state = 1;
        else if (MainCanvas.isPressed(16 | 32))
        {
            // Every choice goes back to play unless its case sets the state again, as the log
            // does.
            state = 1;
            switch (menuIndex)
            {
                case 1:
                    MapNavigator.instance.load();
                    break;
                case 2:
                    QuestBoard.instance.showActiveQuest();
                    break;
                case 3:
                    state = 5;
                    StringBuffer text = new StringBuffer();
                    appendRows(text, QuestManager.shared.getPendingRows());
                    appendRows(text, QuestManager.shared.getLogRows());
                    // With no pending or logged quests a message is shown and the menu stays open
                    // without the log.
                    if (text.length() == 0)
                    {
                        showMessage(LocaleText.translate("STATUS_1131"));
                        break;
                    }
                    showingLog = true;
                    // The text area lies inside the log panel that drawMenu draws at 16, 40, 208
                    // by 230.
                    GraphicsUtils.setScrollText(text.toString(), 26, 52, 188, 200, GraphicsUtils.fontSmall);
                    scrollOffset = 0;
                    break;
                case 4:
                    save(slot);
                    showMessage(LocaleText.translate("MENU_SAVED"));
                    break;
                case 5:
                    leaving = true;
                    break;
            }
        }
    }

    private static void appendRows(StringBuffer text, String[][] rows)
    {
        // Each row gives a title and a text followed by a blank line; a null array adds nothing.
        // In Java source "\\n" is a backslash followed by n, not a newline character.
        for (int i = 0; rows != null && i < rows.length; i++)
            text.append(rows[i][0]).append("\\n").append(rows[i][1]).append("\\n\\n");
    }

    public final void render(Graphics g)
    {
        // The clip is reset before each layer because the drawing calls may narrow it; text is
        // drawn last, above every panel.
        g.setClip(0, 0, 240, 320);
        if (state == 9)
        {
            MapNavigator.instance.draw(g);
            drawTexts(g);
            return;
        }
        // Before a scene has loaded, as at the start of a new game, only a black screen and the
        // texts are drawn.
        if (Actor.player == null || scene.actors == null)
        {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            drawTexts(g);
            return;
        }
        // Scene animation advances only while playing or running a script.
        boolean animate = state == 1 || state == 4;
        tileMap.render(g);
        g.setClip(0, 0, 240, 320);
        scene.drawProjectiles(g);
        g.setClip(0, 0, 240, 320);
        scene.drawScene(g, animate);
        g.setClip(0, 0, 240, 320);
        scene.drawEffects(g);
        g.setClip(0, 0, 240, 320);
        scene.drawLabels(g);
        g.setClip(0, 0, 240, 320);
        scene.drawSprites(g);
        g.setClip(0, 0, 240, 320);
        GameLogic.render(g);
        g.setClip(0, 0, 240, 320);
        GameLogic.renderOverlay(g);
        g.setClip(0, 0, 240, 320);
        DemonSpace.instance.paintExit(g);
        DemonSpace.instance.paintHud(g);
        g.setClip(0, 0, 240, 320);
        // The bounty phase is drawn only in play.
        if (state == 1)
            QuestBoard.instance.paintPhase(g);
        QuestManager.shared.drawMessage(g);
        tileMap.drawMiniMap(g, panelFrame);
        drawHud(g);
        switch (state)
        {
            case 2:
                drawPanel(g, 40, 120, 160, 60);
                GraphicsUtils.drawOutlinedText(g, LocaleText.translate("GAMEOVER"), 120, 135, Colors.palette[0], Colors.palette[1], GraphicsUtils.fontDefault, 17);
                MainCanvas.drawSoftKeys(g, LocaleText.translate("CONTINUE"), LocaleText.translate("QUIT"), 16777215, GraphicsUtils.fontSmall, false);
                break;
            case 4:
                if (inDialogue)
                {
                    drawPanel(g, 8, 218, 224, 80);
                    GraphicsUtils.drawTyping(g, 16777215, 0, false, 0);
                }
                break;
            case 5:
                drawMenu(g);
                break;
            case 6:
                QuestBoard.instance.paint(g);
                break;
            case 7:
                DemonSpace.instance.paintMenu(g);
                break;
        }
        drawTexts(g);
    }

    private void drawPanel(Graphics g, int x, int y, int w, int h)
    {
        g.setClip(0, 0, 240, 320);
        // A dark fill first, so the nine-slice frame is drawn over a solid background.
        g.setColor(0x202020);
        g.fillRect(x, y, w, h);
        GraphicsUtils.drawNineSlice(g, panelFrame, x, y, w, h);
        g.setClip(0, 0, 240, 320);
    }

    private void drawHud(Graphics g)
    {
        g.setClip(0, 0, 240, 320);
        // Bars are 60 pixels at full value: 150 HP of 400 gives 60 * 150 / 400 = 22; negative
        // values count as 0, and a maximum of 0 or less gives width 0 without dividing.
        int hpWidth = GameLogic.stats[0] <= 0 ? 0 : 60 * Math.max(GameLogic.hp, 0) / GameLogic.stats[0];
        int mpWidth = GameLogic.stats[3] <= 0 ? 0 : 60 * Math.max(GameLogic.mp, 0) / GameLogic.stats[3];
        g.setColor(0);
        g.fillRect(4, 4, 62, 14);
        g.setColor(0xE02020);
        g.fillRect(5, 5, hpWidth, 5);
        g.setColor(0x2060E0);
        g.fillRect(5, 12, mpWidth, 5);
        StringBuffer text = new StringBuffer("Lv");
        // Example text: "Lv3 150/40" for level 3 with 150 HP and 40 MP.
        text.append(GameLogic.heroLevel).append(' ').append(GameLogic.hp).append('/').append(GameLogic.mp);
        GraphicsUtils.drawOutlinedText(g, text.toString(), 70, 4, 16777215, 0, GraphicsUtils.fontSmall, 20);
    }

    private void drawMenu(Graphics g)
    {
        if (showingLog)
        {
            drawPanel(g, 16, 40, 208, 230);
            scrollOffset = GraphicsUtils.drawScrollBar(g, scrollOffset, 0, 0, false, 0);
            MainCanvas.drawSoftKeys(g, null, LocaleText.translate("BACK"), 16777215, GraphicsUtils.fontSmall, false);
            return;
        }
        int rowHeight = GraphicsUtils.fontSmallHeight + 6;
        // Centres the rows around y 160: with a row height of 18, six rows give a top of 160 - 54
        // = 106 and a panel from 96 that is 128 high.
        int top = 160 - menuKeys.length * rowHeight / 2;
        drawPanel(g, 60, top - 10, 120, menuKeys.length * rowHeight + 20);
        for (int i = 0; i < menuKeys.length; i++)
        {
            // The selected row uses palette entry 3 and the others entry 0, all with the dark
            // outline of entry 1.
            GraphicsUtils.drawOutlinedText(g, LocaleText.translate(menuKeys[i]), 120, top + i * rowHeight,
                    i == menuIndex ? Colors.palette[3] : Colors.palette[0], Colors.palette[1], GraphicsUtils.fontSmall, 17);
        }
        MainCanvas.drawSoftKeys(g, LocaleText.translate("CONFIRM"), LocaleText.translate("BACK"), 16777215, GraphicsUtils.fontSmall, false);
    }

    private void drawTexts(Graphics g)
    {
        g.setClip(0, 0, 240, 320);
        if (hintTimer > 0)
            GraphicsUtils.drawMarquee(g, hint, 0, 0, 16777215, 0, false, GraphicsUtils.fontSmall);
        g.setClip(0, 0, 240, 320);
        // A notice is a yellow line at y 100.
        if (noticeTimer > 0)
            GraphicsUtils.drawColoredLine(g, notice, -1, 0, 100, 240, 0xFFFF00, 17, GraphicsUtils.fontSmall);
        // During a banner the message stays in its panel at y 150 even after messageTimer has run
        // out.
        if (messageTimer > 0 || state == 3)
        {
            int y = state == 3 ? 150 : 60;
            if (state == 3)
                drawPanel(g, 20, y - 10, 200, GraphicsUtils.fontSmallHeight + 20);
            GraphicsUtils.drawColoredLine(g, message, -1, 0, y, 240, 16777215, 17, GraphicsUtils.fontSmall);
        }
    }

    // ===================================================================
    // scene loading
    // ===================================================================
    private void loadScene()
    {
        scene.releaseActors();
        scene.release();
        tileMap.release();
        Actor.player = null;
        // A fresh array for each scene, at least 256 entries and at least one per resource name,
        // so the last scene's flags are dropped.
        Scene.loadFlags = new short[Math.max(resourceNames.length, 256)];
        tileMap.loadMapData(Scene.sceneId);
        DemonSpace.instance.spawnFloor();
        scene.loadAnimations();
        scene.loadScene(Scene.sceneId);
        Scene.loadImages();
        tileMap.prepareView();
        tileMap.buildMiniMap();
        scene.resetActorAnimations();
        // entryActor names the scene actor the hero enters at (0 keeps his own place), and
        // entryFacing the way he faces: 0 up, 1 down, 2 left, 3 right.
        if (Actor.player != null)
        {
            int entry = Scene.entryActor;
            // Only a valid actor index above 0 that is not the hero itself moves him.
            if (entry > 0 && entry < scene.actorCount && scene.actors[entry] != Actor.player)
            {
                Actor at = scene.actors[entry];
                // The hero is placed 2 units below the entry actor's y.
                Actor.player.setPosition(at.posX, at.posY + 2, 0);
            }
            // The mask keeps the facing in 0 to 3; the entry action is 8 plus facing, so facing 1
            // (down) plays action 9.
            GameLogic.facing = Scene.entryFacing & 3;
            GameLogic.reset();
            GameLogic.playAction(8 + GameLogic.facing, false);
        }
        startNew = false;
        // Foes and bounty targets are taken from the newly loaded actors.
        DemonSpace.instance.spawnFoes(scene.actors);
        QuestBoard.instance.countTargets(scene.actors);
        tileMap.updateCamera();
    }

    // ===================================================================
    // state, texts
    // ===================================================================
    /**
     * Keeps the state it leaves as the one to go back to; a script ends by returning there.
     */
    public final void setState(byte s)
    {
        // Setting the same state again returns early so previousState is not overwritten: from 1,
        // setState(5) twice still leaves 1 to go back to.
        if (s == state)
            return;
        previousState = state;
        state = s;
    }

    public final void showMessage(String text)
    {
        message = text;
        // A message lasts 20 frames.
        messageTimer = 20;
    }

    /**
     * Holds the current message on screen as a banner (state 3) for the given frames; the caller
     * switches to state 3.
     */
    public final void showBanner(int steps, int frames, boolean modal)
    {
        // steps and modal are not used; both timers get the same value so the text lasts as long
        // as the banner.
        bannerTimer = frames;
        messageTimer = frames;
    }

    public final void showNotice(String text)
    {
        notice = text;
        noticeTimer = 20;
    }

    /**
     * Called every frame while the hero stands on the spot; the hint goes once the calls stop.
     */
    public final void showHint(String text)
    {
        hint = text;
        // Two frames: the hint disappears two frames after the last call.
        hintTimer = 2;
    }

    public static void drawFloatingNumber(Graphics g, boolean hero, int kind, int x, int y, int value, int life, int anchor)
    {
        // Kind 1 is green and kind 2 blue; other kinds are red for the hero and white otherwise.
        int color = kind == 1 ? 0x00FF00 : kind == 2 ? 0x4080FF : hero ? 0xFF2020 : 0xFFFFFF;
        String text = value > 0 ? "+" + value : String.valueOf(value);
        g.setClip(0, 0, 240, 320);
        // The number rises 3 pixels for each step life is below 8: life 5 draws it 9 pixels above
        // y.
        GraphicsUtils.drawOutlinedText(g, text, x, y - (8 - life) * 3, color, 0, GraphicsUtils.fontSmall, anchor);
    }

    // ===================================================================
    // script commands
    // ===================================================================
    public final void execute(short command, short[] regs)
    {
        // Unknown command numbers do nothing.
        switch (command)
        {
            case 1:
                GraphicsUtils.setTextBox(string(regs[0]), 16, 226, 208, 64, GraphicsUtils.fontSmall);
                // inDialogue keeps update from running further commands until the box closes.
                inDialogue = true;
                break;
            case 3:
                Scene.sceneId = regs[0];
                Scene.entryActor = regs[1];
                Scene.entryFacing = regs[2];
            // Command 3 falls through into 2, so GOTO sets the target and then loads it.
            case 2:
                loadScene();
                break;
            case 4:
                give(regs[0], regs[1]);
                break;
            case 5:
                GameLogic.hp = GameLogic.stats[0];
                GameLogic.mp = GameLogic.stats[3];
                break;
            case 6:
                QuestBoard.instance.startTimer(regs[0]);
                break;
            case 7:
                DemonSpace.instance.startRun(regs[0], regs[1], regs[2], regs[3]);
                break;
            case 8:
                save(slot);
                break;
            case 9:
                if (regs[0] < 0)
                    MainCanvas.stopBgm();
                else
                    MainCanvas.playBgm(regs[0], -1);
                break;
            case 10:
                canvas.playSfx(regs[0], 1);
                break;
            case 11:
            {
                Quest quest = new Quest();
                quest.setName(string(regs[0]));
                quest.setObjectiveId(regs[1]);
                quest.setGoal(regs[2]);
                quest.addRequiredScene(regs[3]);
                quest.addRequiredFoe(regs[4]);
                QuestManager.shared.addQuest(quest);
                break;
            }
            case 12:
                QuestManager.shared.addPending(string(regs[0]), string(regs[1]));
                break;
            case 13:
                QuestManager.shared.addLogEntry(string(regs[0]), string(regs[1]), 0);
                break;
            case 14:
                battleEndScript = regs[0];
                storyCounter = regs[1];
                storyKeys = new short[6];
                // Copies regs 2 to 7, so the command needs at least eight registers.
                System.arraycopy(regs, 2, storyKeys, 0, 6);
                storyActive = true;
                break;
            case 15:
                battleEndScript = regs[0];
                guardedEntity = regs[1];
                guardPercent = regs[2];
                invulnerable = true;
                break;
            case 16:
                GameLogic.setSkillLevel(regs[0], regs[1], regs[2]);
                break;
        }
    }

    private static String string(int index)
    {
        // Reads Script.strings by index; an index out of range throws.
        return (String) Script.strings.elementAt(index);
    }

    private static void give(int type, int n)
    {
        switch (type)
        {
            case 9001:
                // Coins are added as given, with no limit.
                GameLogic.coins += n;
                break;
            case 9002:
                GameLogic.addExperience(n);
                break;
            case 9003:
                GameLogic.addTitlePoints(n);
                break;
            default:
                // Other ids go to the item counts, which Colors clamps to 0-999, and a pickup
                // message is added.
                Colors.addItem(type, n);
                GameLogic.addMessage(type, n);
        }
    }

    // ===================================================================
    // saves
    // ===================================================================
    public final void save(int n)
    {
        try
        {
            // The header is updated in memory before the record is written, so the slot info
            // changes even if the write fails.
            saveSlots[n][0] = 1;
            saveSlots[n][1] = GameLogic.heroLevel;
            saveSlots[n][2] = GameLogic.experience;
            saveSlots[n][3] = GameLogic.titleRank;
            saveSlots[n][4] = GameLogic.weaponType;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // The five header ints take the first 20 bytes, which initStaticData reads and load
            // skips.
            for (int i = 0; i < 5; i++)
                out.writeInt(saveSlots[n][i]);
            out.writeByte(difficulty);
            out.writeShort(Scene.sceneId);
            // The level is stored both in the header and here; load reads this copy.
            out.writeInt(GameLogic.heroLevel);
            out.writeBoolean(rewardsEnabled);
            out.writeBoolean(layerChanged);
            GameLogic.save(out);
            // Scene.saveSlot is set before Scene.save writes its data.
            Scene.saveSlot = Scene.sceneId;
            Scene.save(out);
            Script.save(out);
            QuestBoard.instance.save(out);
            QuestManager.shared.writeTo(out);
            DemonSpace.instance.saveState(out);
            Colors.save(out);
            writeRecord("slot" + n, bytes.toByteArray());
        }
        catch (Exception e)
        {
            System.out.println("Game::save() " + e);
        }
    }

    private boolean load(int n)
    {
        DataInputStream in = openSlot(n);
        if (in == null)
            return false;
        try
        {
            // Skips the 20-byte header of five ints.
            in.skipBytes(20);
            difficulty = in.readByte();
            Scene.sceneId = in.readShort();
            // Entry actor 0 keeps the hero's saved position, and facing 1 turns him down.
            Scene.entryActor = 0;
            Scene.entryFacing = 1;
            GameLogic.heroLevel = in.readInt();
            rewardsEnabled = in.readBoolean();
            layerChanged = in.readBoolean();
            // The reads follow save's write order exactly, and any change to one side must be made
            // on the other too.
            GameLogic.load(in);
            Scene.load(in);
            Script.load(in);
            QuestBoard.instance.load(in);
            // A bounty's targets are not saved, so one under way is given up: back to the
            // board's scene, its collected items taken back.
            QuestBoard.instance.cancelQuest();
            // cancelQuest runs after the board's own data is read and before the quest manager's.
            QuestManager.shared.readFrom(in);
            DemonSpace.instance.loadState(in);
            Colors.load(in);
            // true only when every part was read; on an exception the parts read so far stay in
            // place and enter goes on to new-game setup.
            return true;
        }
        catch (Exception e)
        {
            System.out.println("Game::load() " + e);
        }
        return false;
    }
}
