/*
 * Runs the game on a full-screen canvas: a thread started at the end of the constructor loops
 * about every 80 ms, folding key events into bitmasks, updating and switching the active
 * GameState, then repainting. The canvas is itself the first GameState, showing two logo images, a
 * sound prompt and, unless Game.introDone is set, a difficulty prompt, after which exit opens the
 * menu or the Game screen through openScreen and screenIndex. hideNotify pauses the loop behind an
 * interrupt screen until the star key is pressed. Two SoundPlayers handle effects and music, both
 * gated by the static soundOn.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;
import com.brirario.game.GameMIDlet;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainCanvas extends FullCanvas implements Runnable, GameState
{
    private boolean running = false;
    private long frameStart = 0L;
    private long frameTime = 0L;
    private long sleepTime = 0L;
    public static boolean soundOn = false;
    private SoundPlayer fxPlayer = null;
    private byte pendingSound = -1;
    private byte pendingLoops = -1;
    private static SoundPlayer bgmPlayer = null;
    /**
     * Indexed by sound id when playing, so every sound id passed in must be below its length of
     * 15.
     */
    private static final int[] soundFormats = { 1, 1, 1, 1, 2, 2, 2, 2, 0, 1, 2, 2, 2, 2, 1 };
    public static final short[] keyCodes = { 62, 61, 83, 64, 65, 79, 64, 63, 80, 84, 134, 133, 82, 138, 137, 136, 135, 78 };
    private GameMIDlet midlet = null;
    private GameState currentScreen = null;
    private MainMenu menuScreen = null;
    private Game optionScreen = null;
    public boolean pendingSwitch = false;
    public byte screenIndex = 0;
    private byte stateCode = 0;  // 0 = active, 1 = paused after hideNotify
    private byte subState = 0;   // intro step: 0 = logos, 1 = sound prompt, 2 = difficulty prompt
    /**
     * Flags from keyToFlag: heldKeys is set by key events, pressedKeys holds bits that went down
     * since the previous frame, and releasedKeys holds releases deferred to the end of the frame.
     */
    private static int heldKeys = 0;
    private static int pressedKeys = 0;
    private static int prevHeldKeys = 0;
    private static int releasedKeys = 0;
    private int introTimer = 0;            // per-frame counter, switches img at 5, ends at 10
    private Image introImageA = null;
    private Image introImageB = null;
    private Image demoBadge = null;

    // ===================================================================
    public MainCanvas(GameMIDlet midlet)
    {
        this.midlet = midlet;
        setFullScreenMode(true);
        currentScreen = this;
        running = true;
        fxPlayer = new SoundPlayer();
        // bgmPlayer is static, shared with the static music methods, and replaced by each new
        // canvas.
        bgmPlayer = new SoundPlayer();
        enter();
        GraphicsUtils.initialize();
        LocaleText.load();
        Game.initStaticData();
        Game.initTables();
        // Started last, so the loop runs only after every table and player above is set up.
        new Thread(this).start();
    }

    // ===================================================================
    // GameState interface
    // ===================================================================
    public final void enter()
    {
        // Restarts the intro at the first logo with sound off; images are loaded only when null,
        // so re-entering after exit reloads them.
        screenIndex = 0;
        stateCode = 0;
        subState = 0;
        soundOn = false;
        pendingSwitch = false;
        introTimer = 0;
        if (introImageA == null)
            introImageA = GraphicsUtils.loadImage(1);
        if (introImageB == null)
            introImageB = GraphicsUtils.loadImage(2);
    }

    public final void exit()
    {
        // run calls this every frame after update; it acts only once the intro sets pendingSwitch,
        // then drops the intro images and changes screenIndex so run enters the new screen.
        if (pendingSwitch)
        {
            pendingSwitch = false;
            if (introImageA != null)
                introImageA = null;
            if (introImageB != null)
                introImageB = null;
            // With Game.introDone set the menu screen opens; otherwise the Game screen does.
            if (Game.introDone)
            {
                openScreen(1);
                screenIndex = 1;
            }
            else
            {
                openScreen(2);
                screenIndex = 2;
            }
        }
    }

    // ===================================================================
    // run — main loop
    // ===================================================================
    public final void run()
    {
        try
        {
            while (running)
            {
                // Timing starts before input so the sleep below accounts for the whole frame.
                frameStart = System.currentTimeMillis();
                synchronized (this)
                {
                    // A bit counts as pressed only in the first frame it is held; key handlers
                    // lock this canvas, so the snapshot cannot interleave with an event.
                    pressedKeys = ~prevHeldKeys & heldKeys;
                    prevHeldKeys = heldKeys;
                }
                if (stateCode == 0)
                {
                    if (currentScreen != null)
                    {
                        // exit is called each frame on the screen screenIndex names; if exit
                        // changes screenIndex, the new screen becomes current and is entered in
                        // the same frame.
                        currentScreen.update();
                        currentScreen = activeScreen();
                        currentScreen.exit();
                        GameState next = activeScreen();
                        if (currentScreen != next)
                        {
                            currentScreen = next;
                            currentScreen.enter();
                        }
                    }
                }
                else if (stateCode == 1 && isPressed(8192))
                {
                    // Paused: the star key flag resumes the loop and replays the pending sound
                    // hideNotify stopped.
                    playPendingSound();
                    stateCode = 0;
                }
                synchronized (this)
                {
                    // Deferred releases take effect only now, after this frame has seen the key
                    // held.
                    heldKeys &= ~releasedKeys;
                    releasedKeys = 0;
                }
                repaint();
                serviceRepaints();
                frameTime = System.currentTimeMillis() - frameStart;
                // A 30 ms frame sleeps 50; a frame over 80 ms sleeps 0.
                sleepTime = Math.max(0L, 80L - frameTime);
                Thread.sleep(sleepTime);
            }
        }
        catch (Exception e)
        {
            // Any exception ends the loop for good after being logged.
            System.out.println(new StringBuffer().append("GameCanvas::run() ").append(e).toString());
        }
    }

    // ===================================================================
    // key events
    // ===================================================================
    protected final synchronized void keyPressed(int keyCode)
    {
        // Unmapped keys give flag 0 and change nothing.
        int flag = keyToFlag(keyCode);
        heldKeys |= flag;
    }

    protected final synchronized void keyReleased(int keyCode)
    {
        int flag = keyToFlag(keyCode);
        // a key released before the frame saw it stays held until the frame ends
        if ((prevHeldKeys & flag) != 0)
            heldKeys &= ~flag;
        else
            releasedKeys |= flag;
        // Every key release resets Game.activeIndex to 0.
        Game.activeIndex = 0;
    }

    protected final void pointerPressed(int x, int y)
    {
    }

    protected final void pointerReleased(int x, int y)
    {
    }

    // ===================================================================
    // paint
    // ===================================================================
    protected final void paint(Graphics g)
    {
        try
        {
            switch (stateCode)
            {
                case 0:
                    if (currentScreen != null)
                    {
                        currentScreen.render(g);
                        int badgeWidth = GraphicsUtils.fontSmall.stringWidth("demo") + 6;
                        int badgeHeight = GraphicsUtils.fontSmallHeight;
                        int badgeX = 240 - badgeWidth;
                        // The badge image is built once, sized by the first measurement, and
                        // reused on every paint.
                        if (this.demoBadge == null)
                            this.demoBadge = GraphicsUtils.createColorImage(0, badgeWidth, badgeHeight, -1426063361);
                        // Drawn in the top-right corner at y 1; anchor 20 is top-left and 17
                        // top-centre.
                        GraphicsUtils.drawImageRegion(g, this.demoBadge, 0, 0, badgeWidth, badgeHeight, 0, badgeX, 1, 20);
                        GraphicsUtils.drawOutlinedText(g, "demo", badgeX + badgeWidth / 2, 1, Colors.palette[4], Colors.palette[1], GraphicsUtils.fontSmall, 17);
                    }
                    break;
                case 1:
                {
                    // Paused view: the full 240 by 320 screen is cleared and two translated lines
                    // are centred around y 160.
                    g.setFont(GraphicsUtils.fontSmall);
                    g.setColor(0);
                    g.setClip(0, 0, 240, 320);
                    g.fillRect(0, 0, 240, 320);
                    g.setColor(65280);
                    g.drawString(LocaleText.translate("INTERRUPT"), 120, 160 - (GraphicsUtils.fontSmallHeight << 1), 17);
                    g.drawString(LocaleText.translate("STAR"), 120, 160, 17);
                    break;
                }
            }
        }
        catch (RuntimeException e)
        {
            // A runtime exception while painting is logged with the current screen and that
            // frame's drawing stops.
            System.out.println(new StringBuffer().append("GameCanvas::paint() cur_gui = ").append(currentScreen).append("\t").append(e).toString());
        }
    }

    public final void hideNotify()
    {
        // Called when the canvas is hidden; screens stop updating until the star key resumes them.
        if (soundOn)
            stopFx();
        stateCode = 1;
    }

    public final void shutdown()
    {
        // The loop thread finishes its current frame and ends once running is false.
        running = false;
        stopFx();
        midlet.quitApp();
    }

    public final void update()
    {
        // Step 0 counts frames: image A for 0 to 4, B for 5 to 9, then the sound prompt at 10.
        if (subState == 0)
        {
            // Flag 16 skips ahead: pressed at timer 2 it jumps to 5, then 6 after the increment,
            // showing image B; pressed at 5 or later it ends the logos.
            if (isPressed(16))
            {
                if (introTimer < 5)
                    introTimer = 5;
                else
                    introTimer = 10;
            }
            ++introTimer;
            if (introTimer >= 10)
            {
                introTimer = 0;
                subState = 1;
            }
        }
        else if (subState == 1)
        {
            boolean answered = false;
            // Flag 32 answers yes and 64 no, matching the left and right labels drawSoftKeys
            // draws.
            if (isPressed(32))
            {
                soundOn = true;
                answered = true;
            }
            else if (isPressed(64))
            {
                soundOn = false;
                answered = true;
            }
            if (answered)
            {
                // With Game.introDone set the difficulty prompt is skipped.
                if (Game.introDone)
                    pendingSwitch = true;
                else
                    subState = 2;
            }
        }
        else if (subState == 2)
        {
            if (isPressed(32))
            {
                // Either choice sets Game.difficulty and hands over to exit, which opens the next
                // screen.
                Game.difficulty = 1;
                pendingSwitch = true;
            }
            else if (isPressed(64))
            {
                Game.difficulty = 2;
                pendingSwitch = true;
            }
        }
    }

    public final void render(Graphics g)
    {
        // Each step repaints the whole screen; anchor 3 centres the logo on 120,160.
        switch (subState)
        {
            case 0:
                g.setClip(0, 0, 240, 320);
                g.setColor(16777215);
                g.fillRect(0, 0, 240, 320);
                if (introTimer < 5)
                    g.drawImage(introImageA, 120, 160, 3);
                else if (introTimer < 10)
                    g.drawImage(introImageB, 120, 160, 3);
                break;
            case 1:
                g.setClip(0, 0, 240, 320);
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                g.setFont(GraphicsUtils.fontDefault);
                g.setColor(16777215);
                g.drawString(LocaleText.translate("SOUND"), 120, 128, 17);
                drawSoftKeys(g, LocaleText.translate("YES"), LocaleText.translate("NO"), 16777215, GraphicsUtils.fontDefault, false);
                break;
            case 2:
                g.setClip(0, 0, 240, 320);
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                g.setFont(GraphicsUtils.fontDefault);
                g.setColor(16777215);
                g.drawString(LocaleText.translate("HARD_TITLE"), 120, 128, 17);
                drawSoftKeys(g, LocaleText.translate("NORMAL"), LocaleText.translate("HARD"), 16777215, GraphicsUtils.fontDefault, false);
                break;
        }
    }

    // ===================================================================
    // screen switching
    // ===================================================================

    private GameState activeScreen()
    {
        // Maps screenIndex 1 to the menu, 2 to the Game screen and anything else to this canvas;
        // the result is null until openScreen has created that screen.
        switch (screenIndex)
        {
            case 1:
                return menuScreen;
            case 2:
                return optionScreen;
        }
        return this;
    }

    public final void openScreen(int screenId)
    {
        // Builds a screen only when absent, so reopening keeps its state; closeScreen drops the
        // reference so the next open builds a fresh one.
        switch (screenId)
        {
            case 1:
                if (menuScreen == null)
                    menuScreen = new MainMenu(this);
                break;
            case 2:
                if (optionScreen == null)
                    optionScreen = new Game(this);
                break;
        }
    }

    public final void closeScreen(int screenId)
    {
        switch (screenId)
        {
            case 1:
                menuScreen = null;
                break;
            case 2:
                optionScreen = null;
                break;
        }
    }

    // ===================================================================
    // sound
    // ===================================================================
    public final void setPendingSound(byte soundId, byte numLoops)
    {
        // Stored for playPendingSound, which plays it again when resuming from a pause.
        pendingSound = soundId;
        pendingLoops = numLoops;
    }

    public final void playPendingSound()
    {
        // Playback is skipped while sound is off or no sound has been set; stopping works either
        // way.
        if (soundOn && fxPlayer != null && pendingSound >= 0)
        {
            fxPlayer.play(pendingSound, pendingLoops, soundFormats[pendingSound]);
        }
    }

    /**
     * Plays at once without becoming the pending sound.
     */
    public final void playSfx(int soundId, int numLoops)
    {
        if (soundOn && fxPlayer != null)
        {
            fxPlayer.play(soundId, numLoops, soundFormats[soundId]);
        }
    }

    public final void stopFx()
    {
        if (fxPlayer != null)
            fxPlayer.stop();
    }

    /**
     * Static, so it reads the shared soundOn and the most recent canvas's player.
     */
    public static void playBgm(int soundId, int numLoops)
    {
        if (soundOn && bgmPlayer != null)
            bgmPlayer.play(soundId, numLoops, soundFormats[soundId]);
    }

    public static void stopBgm()
    {
        if (bgmPlayer != null)
            bgmPlayer.stop();
    }

    // ===================================================================
    // softkey labels
    // ===================================================================
    public static void drawSoftKeys(Graphics g, String leftLabel, String rightLabel, int color,
                                    Font font, boolean flag)
    {
        // Labels sit 4 pixels from the bottom corners and 2 above the bottom edge; a null label is
        // skipped, and the clip is narrowed to each label then reset to the full screen.
        int fontHeight = font.getHeight();
        g.setFont(font);
        if (leftLabel != null)
        {
            int leftWidth = font.stringWidth(leftLabel);
            g.setColor(16777215);
            g.setClip(4, 320 - fontHeight - 2, leftWidth, fontHeight);
            g.drawString(leftLabel, 4, 320 - fontHeight - 2, 20);
        }
        if (rightLabel != null)
        {
            int rightWidth = font.stringWidth(rightLabel);
            g.setColor(16777215);
            g.setClip(240 - rightWidth - 4, 320 - fontHeight - 2, rightWidth, fontHeight);
            g.drawString(rightLabel, 240 - rightWidth - 4, 320 - fontHeight - 2, 20);
        }
        g.setClip(0, 0, 240, 320);
    }

    // ===================================================================
    // Key state queries
    // ===================================================================
    public static boolean isHeld(int key)
    {
        // Stays true until the end of the frame after a deferred release.
        if ((heldKeys & key) != 0)
            return true;
        return false;
    }

    public static boolean isPressed(int key)
    {
        // True only in the frame the flag first went down, from pressedKeys computed at frame
        // start.
        if ((pressedKeys & key) != 0)
            return true;
        return false;
    }

    // ===================================================================
    // keyToFlag — map platform key to bitmask
    // ===================================================================
    private static int keyToFlag(int keyCode)
    {
        // Each flag is one bit, so several can be tested in one mask; the first seven bits are
        // each shared by two codes, and the keypad constants come from Canvas.
        switch (keyCode)
        {
            case -1:
            case KEY_NUM2:
                return 1;
            case -2:
            case KEY_NUM8:
                return 2;
            case -3:
            case KEY_NUM4:
                return 4;
            case -4:
            case KEY_NUM6:
                return 8;
            case -5:
            case KEY_NUM5:
                return 16;
            case -6:
            case -21:
                return 32;
            case -7:
            case -22:
                return 64;
            case KEY_NUM0:
                return 128;
            case KEY_NUM1:
                return 256;
            case KEY_NUM3:
                return 512;
            case KEY_NUM7:
                return 1024;
            case KEY_NUM9:
                return 2048;
            case KEY_POUND:
                return 4096;
            case KEY_STAR:
                return 8192;
        }
        return 0;
    }
}
