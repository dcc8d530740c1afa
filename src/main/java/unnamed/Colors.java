package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The colour table of the menus and panels, and the hero's items: how many of each item id he
 * carries, the weapon tint he has equipped for each weapon type and the gems that fire on combo
 * hits. Item ids: 60/61 HP potions, 62/63 MP potions, 64-69 weapons, 74-80 gems.
 */
public final class Colors
{
    /**
     * 0 light fill, 1 dark outline, 2 title outline, 3 selected text, 4 alternative text,
     * 5 button-label outline.
     */
    public static final int[] palette = { 0xFCE885, 0xAE3314, 0x5C2A08, 0xFFFFFF, 0xF8B848, 0x3A1C04 };

    /**
     * The HP and MP potions, best first: the '*' and '#' keys drink the first one carried.
     */
    public static final short[] hpPotions = { 61, 60 };
    public static final short[] mpPotions = { 63, 62 };

    private static final short[] potionIds = { 60, 61, 62, 63 };
    private static final short[] potionAmounts = { 150, 400, 50, 150 };

    private static final int FIRST_WEAPON = 64;
    private static final int LAST_WEAPON = 69;
    private static final int FIRST_GEM = 74;
    private static final int LAST_GEM = 80;

    private static short[] counts = new short[128];
    /**
     * Equipped tint per weapon type, -1 for none. It picks the picture in /weapon.png (twelve per
     * type) and adds 4 attack per step.
     */
    private static byte[] equipped = { 0, -1, -1 };

    public static void reset()
    {
        for (int i = 0; i < counts.length; i++)
            counts[i] = 0;
        equipped[0] = 0;
        equipped[1] = equipped[2] = -1;
    }

    /**
     * Adds n (which may be negative) of an item. A weapon better than the one of the current
     * weapon type is put on at once.
     */
    public static void addItem(int id, int n)
    {
        if (id < 0 || id >= counts.length)
            return;
        counts[id] = (short) Math.max(0, Math.min(counts[id] + n, 999));
        if (n > 0 && id >= FIRST_WEAPON && id <= LAST_WEAPON && id - FIRST_WEAPON + 1 > equipped[GameLogic.weaponType])
        {
            equipped[GameLogic.weaponType] = (byte) (id - FIRST_WEAPON + 1);
            Animation.loadWeapon();
            GameLogic.applyGrowth(GameLogic.heroLevel);
        }
    }

    public static int itemCount(int id)
    {
        if (id < 0 || id >= counts.length)
            return 0;
        return counts[id];
    }

    /**
     * A potion can be drunk only while what it restores is below its maximum.
     */
    public static boolean check(int id)
    {
        if (id == 60 || id == 61)
            return GameLogic.hp < GameLogic.stats[0];
        return GameLogic.mp < GameLogic.stats[3];
    }

    /**
     * Changes the count by n and applies the potion; itemBoostTimer adds its percentage.
     */
    public static void consume(int id, int n)
    {
        addItem(id, n);
        int k = GraphicsUtils.indexOf(potionIds, id);
        if (k < 0)
            return;
        int amount = potionAmounts[k] * (100 + GameLogic.potionBonus) / 100;
        if (k < 2)
            GameLogic.hp = Math.min(GameLogic.hp + amount, GameLogic.stats[0]);
        else
            GameLogic.mp = Math.min(GameLogic.mp + amount, GameLogic.stats[3]);
    }

    public static int getEquipped(int weaponType)
    {
        return equipped[weaponType];
    }

    /**
     * The k-th kind of gem carried, in id order, or -1.
     */
    public static int comboEffect(int k)
    {
        for (int id = FIRST_GEM; id <= LAST_GEM; id++)
        {
            if (counts[id] > 0 && k-- == 0)
                return id;
        }
        return -1;
    }

    /**
     * Adds the equipped weapon's attack after GameLogic.applyGrowth has rebuilt the stats.
     */
    public static void refreshBonuses()
    {
        if (equipped[GameLogic.weaponType] > 0)
            GameLogic.stats[1] += equipped[GameLogic.weaponType] * 4;
    }

    public static void save(DataOutputStream dos) throws IOException
    {
        for (int i = 0; i < counts.length; i++)
            dos.writeShort(counts[i]);
        dos.write(equipped);
    }

    public static void load(DataInputStream dis) throws IOException
    {
        for (int i = 0; i < counts.length; i++)
            counts[i] = dis.readShort();
        dis.readFully(equipped);
    }
}
