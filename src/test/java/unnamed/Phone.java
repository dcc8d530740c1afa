package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The game on a phone: the real MIDlet started in MicroEmulator (headless, through its MIDlet
 * class loader), keys pressed into its canvas and the game's own state read back.
 */
final class Phone
{
    static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53, SOFT_LEFT = -6, SOFT_RIGHT = -7,
            STAR = 42, POUND = 35;
    private static final int FRAME = 80;

    final MIDlet midlet;
    final ClassLoader loader;
    private final Canvas canvas;

    private Phone(MIDlet midlet)
    {
        this.midlet = midlet;
        this.loader = midlet.getClass().getClassLoader();
        this.canvas = canvasOf(midlet);
    }

    /**
     * Starts the MIDlet. The record store lives under the directory given (a restart on the
     * same directory sees the same saves).
     */
    static Phone start(String home) throws Exception
    {
        System.setProperty("user.home", home);
        // The emulator keeps the record-store folder it found first; point it at this one.
        Field meHome = org.microemu.app.Config.class.getDeclaredField("meHome");
        meHome.setAccessible(true);
        meHome.set(null, null);
        final MIDlet before = MIDletBridge.getCurrentMIDlet();
        Thread t = new Thread(new Runnable()
        {
            public void run()
            {
                Headless.main(new String[] { "--rms", "file", "--resizableDevice", "240", "320", "--appclasspath", "target/classes",
                        "com.brirario.game.GameMIDlet" });
            }
        });
        t.setDaemon(true);
        t.start();
        for (int i = 0; i < 200; i++)
        {
            MIDlet m = MIDletBridge.getCurrentMIDlet();
            if (m != null && m != before && canvasOf(m) != null)
            {
                Phone phone = new Phone(m);
                phone.frames(3);
                return phone;
            }
            Thread.sleep(50);
        }
        throw new IllegalStateException("the MIDlet did not start");
    }

    private static Canvas canvasOf(MIDlet m)
    {
        try
        {
            Object shown = MIDletBridge.getMIDletAccess(m).getDisplayAccess().getCurrent();
            return shown instanceof Canvas ? (Canvas) shown : null;
        }
        catch (RuntimeException e)
        {
            return null;
        }
    }

    /**
     * A first start answered with sound off and NORMAL, then the opening dialogue paged through
     * until play begins.
     */
    static Phone newGame() throws Exception
    {
        return newGame(Temp.dir());
    }

    static Phone newGame(String home) throws Exception
    {
        Phone phone = title(home);
        phone.press(SOFT_LEFT);
        phone.closeDialogue();
        return phone;
    }

    /**
     * A start past the logos and the sound prompt (answered no): the title menu, or on a first
     * start the difficulty prompt.
     */
    static Phone title(String home) throws Exception
    {
        Phone phone = start(home);
        phone.pressAll(FIRE, FIRE);
        phone.frames(3);
        phone.press(SOFT_RIGHT);
        phone.frames(2);
        return phone;
    }

    /** Presses 5 until the game is back in play (state 1). */
    void closeDialogue() throws Exception
    {
        for (int i = 0; i < 30 && getInt("Game", "state") != 1; i++)
        {
            frames(6);
            press(FIRE);
        }
    }

    /** Presses 5 while a script's dialogue is open (state 4). */
    void pageThrough() throws Exception
    {
        for (int i = 0; i < 30 && getInt("Game", "state") == 4; i++)
        {
            frames(6);
            press(FIRE);
        }
    }

    /** Brings a foe down to 1 HP and strikes it until it dies. */
    void kill(Object foe) throws Exception
    {
        Object behavior = field(foe, "behavior");
        Field health = behavior.getClass().getDeclaredField("health");
        health.setAccessible(true);
        health.setInt(behavior, 1);
        for (int i = 0; i < 40 && ((Number) field(behavior, "mode")).intValue() != 4; i++)
        {
            place(((Number) field(foe, "posX")).intValue() - 24, ((Number) field(foe, "posY")).intValue());
            press(RIGHT);
            press(FIRE);
            frames(4);
            declineAltar();
        }
    }

    /** The hero put onto the demon space altar gets its entry prompt (state 7): declined. */
    private void declineAltar() throws Exception
    {
        if (getInt("Game", "state") == 7)
            press(SOFT_RIGHT);
    }

    /** Talks to the board keeper and takes the first bounty, which leads to scene 15. */
    void acceptTheFirstBounty() throws Exception
    {
        goTo(160, 138);
        press(FIRE);
        pageThrough();
        assertEquals("the board", 6, getInt("Game", "state"));
        press(FIRE);
        assertEquals("the bounty list", 1, ((Number) field(get("QuestBoard", "instance"), "state")).intValue());
        press(FIRE);
        press(SOFT_LEFT);
        press(FIRE);
        assertTrue(waitFor("Scene", "sceneId", 15));
        assertTrue(waitFor("Game", "state", 1));
    }

    /** Puts the hero onto every drop lying in the scene. */
    void pickUpDrops() throws Exception
    {
        frames(15);
        Object[] drops = (Object[]) field(get("Actor", "world"), "projectiles");
        for (int round = 0; round < 3; round++)
        {
            for (int i = 0; i < drops.length; i++)
            {
                if (drops[i] != null)
                {
                    Object award = field(drops[i], "trigger");
                    place(((Number) field(award, "posX")).intValue() >> 8, ((Number) field(award, "posY")).intValue() >> 8);
                    frames(4);
                    declineAltar();
                }
            }
        }
    }

    /** The game's Actor.player and its position. */
    Object hero() throws Exception
    {
        return get("Actor", "player");
    }

    int heroX() throws Exception
    {
        return ((Number) field(hero(), "posX")).intValue();
    }

    int heroY() throws Exception
    {
        return ((Number) field(hero(), "posY")).intValue();
    }

    /** Puts the hero at a map position. */
    void place(int x, int y) throws Exception
    {
        Object hero = hero();
        hero.getClass().getMethod("setPosition", int.class, int.class, int.class).invoke(hero, x, y, 0);
    }

    /**
     * Puts the hero at a map position and waits for the camera to settle there: NPCs off the
     * screen do not answer.
     */
    void goTo(int x, int y) throws Exception
    {
        place(x, y);
        int cx = -1, cy = -1;
        for (int i = 0; i < 30 && (cx != getInt("TileMap", "cameraX") || cy != getInt("TileMap", "cameraY")); i++)
        {
            cx = getInt("TileMap", "cameraX");
            cy = getInt("TileMap", "cameraY");
            frames(2);
        }
    }

    /** The scene actor at an index. */
    Object actor(int index) throws Exception
    {
        Object world = get("Actor", "world");
        return ((Object[]) field(world, "actors"))[index];
    }

    Object screen() throws Exception
    {
        return field(canvas(), "currentScreen");
    }

    Canvas canvas()
    {
        return canvas;
    }

    void frames(int n) throws InterruptedException
    {
        Thread.sleep(n * FRAME);
    }

    /** A press held for two frames, then let go. */
    void press(int key) throws Exception
    {
        hold(key, 2);
    }

    /**
     * The press is held until the game loop has seen it, and the release repeated until it has
     * taken effect.
     */
    void hold(int key, int frames) throws Exception
    {
        int flag = ((Integer) invoke("MainCanvas", "keyToFlag", key)).intValue();
        call("keyPressed", key);
        frames(frames);
        for (int i = 0; i < 20 && (getInt("MainCanvas", "prevHeldKeys") & flag) == 0; i++)
        {
            call("keyPressed", key);
            frames(1);
        }
        call("keyReleased", key);
        frames(3);
        for (int i = 0; i < 20 && (getInt("MainCanvas", "heldKeys") & flag) != 0; i++)
        {
            call("keyReleased", key);
            frames(1);
        }
    }

    void pressAll(int... keys) throws Exception
    {
        for (int i = 0; i < keys.length; i++)
            press(keys[i]);
    }

    void call(String name, int key) throws Exception
    {
        Method m = Class.forName("javax.microedition.lcdui.Canvas", true, canvas().getClass().getClassLoader())
                .getDeclaredMethod(name, int.class);
        m.setAccessible(true);
        m.invoke(canvas(), key);
    }

    Class type(String name) throws Exception
    {
        return Class.forName("unnamed." + name, true, loader);
    }

    /** A static field of a game class, e.g. get("Game", "state"). */
    Object get(String cls, String field) throws Exception
    {
        Field f = type(cls).getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    int getInt(String cls, String field) throws Exception
    {
        return ((Number) get(cls, field)).intValue();
    }

    void set(String cls, String field, Object value) throws Exception
    {
        Field f = type(cls).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** A field of an object of a game class. */
    static Object field(Object o, String name) throws Exception
    {
        Class c = o.getClass();
        while (true)
        {
            try
            {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            }
            catch (NoSuchFieldException e)
            {
                c = c.getSuperclass();
                if (c == null)
                    throw e;
            }
        }
    }

    Object invoke(String cls, String method, Object... args) throws Exception
    {
        Method[] all = type(cls).getDeclaredMethods();
        for (int i = 0; i < all.length; i++)
        {
            if (all[i].getName().equals(method) && all[i].getParameterTypes().length == args.length)
            {
                all[i].setAccessible(true);
                return all[i].invoke(null, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    /** Waits until a static int field has the value, at most about five seconds. */
    boolean waitFor(String cls, String field, int value) throws Exception
    {
        for (int i = 0; i < 60; i++)
        {
            if (getInt(cls, field) == value)
                return true;
            frames(1);
        }
        return false;
    }

    void quit()
    {
        try
        {
            Method m = midlet.getClass().getMethod("quitApp");
            m.invoke(midlet);
        }
        catch (Exception e)
        {
            // already ended
        }
    }
}
