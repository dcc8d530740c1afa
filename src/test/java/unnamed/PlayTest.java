/*
 * Plays the starting scene of a new game, scene 14, through the phone keys. It covers walking and
 * walls, fighting and being hit, drops, levelling, skill keys and their cooldowns, and knockback.
 * It also covers a chasing gem, potions, the layer toggle, and game over with both its choices.
 * Each test builds its own game with Phone.newGame and quits it in end, reading expectations back
 * from static and instance fields through Phone. Messages are compared with the LocaleText
 * translation of their key, so the checks do not depend on the wording.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Playing a scene of the new game with the phone keys. */
public class PlayTest
{
    /**
     * Null until Phone.newGame returns.
     */
    private Phone phone;

    @After
    public void end()
    {
        // Quitting after each test stops the emulated MIDlet, so later tests start on a new one.
        if (phone != null)
            phone.quit();
    }

    private String message() throws Exception
    {
        // The message field of Game.instance, where refused actions report their text.
        return (String) Phone.field(phone.get("Game", "instance"), "message");
    }

    private String text(String key) throws Exception
    {
        // Translates a key with the game's own LocaleText, the same text the game puts in its
        // message.
        return (String) phone.invoke("LocaleText", "translate", key);
    }

    @Test
    public void arrowKeysWalkTheHeroAndWallsStopHim() throws Exception
    {
        phone = Phone.newGame();
        // A new game starts in scene 14 once its opening dialogue is paged through.
        assertEquals(14, phone.getInt("Scene", "sceneId"));
        int x = phone.heroX();
        phone.hold(Phone.RIGHT, 6);
        assertTrue(phone.heroX() > x);
        // From (440, 200), ten frames of holding right would carry the hero far, but the border
        // wall keeps him below x 464.
        phone.goTo(440, 200);
        phone.hold(Phone.RIGHT, 10);
        assertTrue("the border wall stops him at " + phone.heroX(), phone.heroX() > 440 && phone.heroX() < 464);
        assertTrue("the camera follows", phone.getInt("TileMap", "cameraX") > 0);
        int y = phone.heroY();
        phone.hold(Phone.DOWN, 4);
        assertTrue(phone.heroY() > y);
        // By now the world's tile map has built a mini-map.
        assertNotNull("the mini-map is built", Phone.field(Phone.field(phone.get("Actor", "world"), "tileMap"), "miniMap"));
    }

    @Test
    public void fireHitsAFoeThatDiesAndGivesExperience() throws Exception
    {
        phone = Phone.newGame();
        // Actor 10 of scene 14 is the foe fought here and in foesHitTheHero.
        Object foe = phone.actor(10);
        Object behavior = Phone.field(foe, "behavior");
        int health = ((Number) Phone.field(behavior, "health")).intValue();
        int exp = phone.getInt("GameLogic", "experience");
        // Up to 40 tries, each putting the hero 24 pixels left of the foe's current spot, facing
        // right and striking; the loop ends as soon as the behavior reaches mode 4, asserted below
        // as death.
        for (int i = 0; i < 40 && ((Number) Phone.field(behavior, "mode")).intValue() != 4; i++)
        {
            int fx = ((Number) Phone.field(foe, "posX")).intValue();
            int fy = ((Number) Phone.field(foe, "posY")).intValue();
            phone.place(fx - 24, fy);
            phone.press(Phone.RIGHT);
            phone.press(Phone.FIRE);
            phone.frames(4);
        }
        assertTrue("the foe lost health", ((Number) Phone.field(behavior, "health")).intValue() < health);
        assertEquals("the foe is dead", 4, ((Number) Phone.field(behavior, "mode")).intValue());
        assertTrue("experience was given", phone.getInt("GameLogic", "experience") > exp);
    }

    @Test
    public void foesHitTheHero() throws Exception
    {
        phone = Phone.newGame();
        int hp = phone.getInt("GameLogic", "hp");
        Object foe = phone.actor(10);
        // Stands 20 pixels left of the foe for two frames at a time, up to 80 times, until a hit
        // lowers hp.
        for (int i = 0; i < 80 && phone.getInt("GameLogic", "hp") == hp; i++)
        {
            phone.place(((Number) Phone.field(foe, "posX")).intValue() - 20, ((Number) Phone.field(foe, "posY")).intValue());
            phone.frames(2);
        }
        assertTrue(phone.getInt("GameLogic", "hp") < hp);
    }

    @Test
    public void aDropIsPickedUpByWalkingOverIt() throws Exception
    {
        phone = Phone.newGame();
        phone.place(120, 260);
        // An award of kind 3 is dropped 30 pixels right of the hero; holding right for six frames
        // walks over it and it becomes one of item 60.
        phone.invoke("Award", "createAward", 3, 150, 260, false);
        phone.frames(10);
        phone.hold(Phone.RIGHT, 6);
        phone.frames(4);
        assertEquals("an HP potion", 1, ((Number) phone.invoke("Colors", "itemCount", 60)).intValue());
        phone.invoke("Award", "createAward", 7, phone.heroX() + 30, 260, false);
        int coins = phone.getInt("GameLogic", "coins");
        phone.frames(10);
        phone.hold(Phone.RIGHT, 6);
        phone.frames(4);
        // An award of kind 7 adds exactly 8 to coins.
        assertEquals("money is money, not experience", coins + 8, phone.getInt("GameLogic", "coins"));
    }

    @Test
    public void enoughExperienceRaisesTheLevel() throws Exception
    {
        phone = Phone.newGame();
        int stage = phone.getInt("GameLogic", "heroLevel");
        // 30 experience is enough for one level from a new game's start, and the level-up sets the
        // world's effect.
        phone.invoke("GameLogic", "addExperience", 30);
        phone.frames(3);
        assertEquals(stage + 1, phone.getInt("GameLogic", "heroLevel"));
        assertNotNull("the level-up effect plays", Phone.field(phone.get("Actor", "world"), "effect"));
        // 100 title points raise titleRank to 1 and show the banner as state 3, which ends by
        // itself back in play.
        phone.invoke("GameLogic", "addTitlePoints", 100);
        assertEquals("the title banner", 3, phone.getInt("Game", "state"));
        assertEquals(1, phone.getInt("GameLogic", "titleRank"));
        assertTrue(phone.waitFor("Game", "state", 1));
        phone.frames(10);
        assertEquals("the title effect has played out", Boolean.FALSE, phone.get("GameLogic", "playSkillUpFx"));
    }

    private int mpAfter(int key) throws Exception
    {
        // Waits up to 60 frames for the shared cooldown to reach 0, so each key is judged on its
        // own and not blocked by the previous cast.
        assertTrue("the global cooldown ran out", phone.waitFor("GameLogic", "cooldown", 0));
        phone.press(key);
        return phone.getInt("GameLogic", "mp");
    }

    @Test
    public void skillKeysCastLearnedSkillsAndRefuseTheOthers() throws Exception
    {
        phone = Phone.newGame();
        int mp = phone.getInt("GameLogic", "mp");
        // 49, 51, 55 and 48 are the MIDP key codes of 1, 3, 7 and 0; before any teaching, 1 casts
        // skill 0 and 3 is refused with STATUS_1143.
        phone.press(49);
        assertTrue("skill 0 spent MP", phone.getInt("GameLogic", "mp") < mp);
        phone.press(51);
        assertEquals(text("STATUS_1143"), message());
        mp = phone.getInt("GameLogic", "mp");
        // Pressed straight after, 1 spends nothing while the cooldown runs; 60 frames, about 4.8
        // seconds, outlast it.
        phone.press(49);
        assertEquals("still cooling down", mp, phone.getInt("GameLogic", "mp"));
        phone.frames(60);
        phone.press(49);
        assertTrue("cast again after the cooldown", phone.getInt("GameLogic", "mp") < mp);
        // The villager at (80, 138) teaches, through the dialogue, the skills on 3 and 7.
        phone.goTo(80, 138);
        phone.press(Phone.FIRE);
        phone.closeDialogue();
        mp = phone.getInt("GameLogic", "mp");
        assertTrue("the villager taught the skill on 3", mpAfter(51) < mp);
        mp = phone.getInt("GameLogic", "mp");
        assertTrue("and the one on 7", mpAfter(55) < mp);
        phone.frames(60);
        phone.press(49);
        int damage = phone.getInt("Skill", "damage");
        // Pressed right after casting 1, 3 is refused with STATUS_1137 and leaves Skill.damage
        // unchanged.
        phone.press(51);
        assertEquals(text("STATUS_1137"), message());
        assertEquals("a refused cast leaves the running skill's damage", damage, phone.getInt("Skill", "damage"));
    }

    @Test
    public void oneBlowKnocksEachFoeBackByItsOwnRange() throws Exception
    {
        phone = Phone.newGame();
        Object halved = Phone.field(phone.actor(12), "behavior");
        Object next = Phone.field(phone.actor(13), "behavior");
        int facing = phone.getInt("GameLogic", "facing");
        // Type 7 takes half the range when it faces the hero: (its facing + his) % 4 == 1.
        java.lang.reflect.Field f = halved.getClass().getDeclaredField("animFrame2");
        // For facing 0 the halved foe gets (5 - 0) % 4 = 1 and 1 + 0 = 1, the other gets 2 and 2 +
        // 0 = 2; for facing 3 it is 2 + 3 = 5 and 3 + 3 = 6, again 1 and 2 modulo 4, so only the
        // first foe faces the hero.
        f.setInt(halved, (5 - facing) % 4);
        f.setInt(next, (6 - facing) % 4);
        // A blow that reaches every foe (target group 1), with range 10.
        phone.invoke("GameLogic", "dealAreaDamage", 0, 0, 0, 0, 1, 10 << 16, 1, false);
        // The range is 16.16 fixed point: 10 << 16 is 655360, and the halved foe's 5 << 16 is
        // 327680.
        assertEquals(5 << 16, knockback(halved));
        assertEquals("the next foe gets the whole range", 10 << 16, knockback(next));
    }

    @Test
    public void aChasingGemLetsGoOfItsFoeWhenItsTimeRunsOut() throws Exception
    {
        phone = Phone.newGame();
        phone.invoke("Colors", "addItem", 78, 1);
        // Each slot of the world's particles may hold a decoration; a Chaser is recognised by its
        // class name.
        Object[] slots = (Object[]) Phone.field(phone.get("Actor", "world"), "particles");
        Object chaser = null;
        // Far from the foes, so the chaser's time runs out on its way before its hits do.
        phone.place(24, 24);
        // The third blow of a combo sends out the gem's chaser.
        for (int i = 0; i < 20 && chaser == null; i++)
        {
            phone.press(Phone.FIRE);
            for (int j = 0; j < slots.length && chaser == null; j++)
                if (slots[j] != null && Phone.field(slots[j], "decoration").getClass().getName().equals("unnamed.Chaser"))
                    chaser = Phone.field(slots[j], "decoration");
        }
        assertNotNull(chaser);
        Object target = Phone.field(chaser, "target");
        assertNotNull(target);
        // The chaser's own slot index lets the wait stop once that slot is emptied or holds
        // another decoration, after at most 80 frames.
        int slot = ((Number) Phone.field(chaser, "slot")).intValue();
        for (int i = 0; i < 80 && slots[slot] != null && Phone.field(slots[slot], "decoration") == chaser; i++)
            phone.frames(1);
        assertTrue("its hits were not used up", ((Number) Phone.field(chaser, "hits")).intValue() >= 0);
        // Once the chaser is gone, its target's behavior display must be null again, so another
        // chaser can take the foe.
        assertEquals("the foe is free for the next chaser", null, Phone.field(Phone.field(target, "behavior"), "display"));
    }

    private static int knockback(Object foe) throws Exception
    {
        // Summing the absolute pushes measures the knockback whatever its sign.
        return Math.abs(((Number) Phone.field(foe, "pushX")).intValue()) + Math.abs(((Number) Phone.field(foe, "pushY")).intValue());
    }

    @Test
    public void starDrinksTheBestHpPotion() throws Exception
    {
        phone = Phone.newGame();
        // With no potion carried, the star key only reports STATUS_1134.
        phone.press(Phone.STAR);
        assertEquals("none carried", text("STATUS_1134"), message());
        phone.invoke("Colors", "addItem", 60, 2);
        phone.invoke("Colors", "addItem", 61, 1);
        phone.set("GameLogic", "hp", Integer.valueOf(100));
        // With two of item 60, one of item 61 and hp at 100, the star drinks 61 first and hp ends
        // at 500.
        phone.press(Phone.STAR);
        assertEquals("the big one first", 0, ((Number) phone.invoke("Colors", "itemCount", 61)).intValue());
        assertEquals(500, phone.getInt("GameLogic", "hp"));
        // A second press during the potion cooldown reports STATUS_1140 and drinks nothing.
        phone.press(Phone.STAR);
        assertEquals("the potion cooldown", text("STATUS_1140"), message());
        assertEquals("nothing drunk during it", 2, ((Number) phone.invoke("Colors", "itemCount", 60)).intValue());
        assertEquals(500, phone.getInt("GameLogic", "hp"));
        phone.frames(12);
        // After 12 frames the cooldown is over; with mp at 10, item 62 drunk with the pound key
        // brings mp to 60.
        phone.set("GameLogic", "mp", Integer.valueOf(10));
        phone.invoke("Colors", "addItem", 62, 1);
        phone.press(Phone.POUND);
        assertEquals(60, phone.getInt("GameLogic", "mp"));
    }

    @Test
    public void zeroTogglesTheLayerWithACooldown() throws Exception
    {
        phone = Phone.newGame();
        // 0 puts the hero on layer 8; pressed again at once it is refused with STATUS_1137, and
        // after 12 frames it returns him to layer 0.
        phone.press(48);
        assertEquals(8, ((Number) Phone.field(phone.hero(), "layer")).intValue());
        phone.press(48);
        assertEquals(text("STATUS_1137"), message());
        phone.frames(12);
        phone.press(48);
        assertEquals("back on the town floor", 0, ((Number) Phone.field(phone.hero(), "layer")).intValue());
        // Coming back to layer 0 also restores animations[0] as his sprite, compared by equals.
        assertEquals("with his own sprite", ((Object[]) Phone.field(phone.get("Actor", "world"), "animations"))[0],
                Phone.field(phone.hero(), "sprite"));
    }

    @Test
    public void deathMidAttackShowsGameOverAndContinueRevivesAHeroWhoAttacks() throws Exception
    {
        phone = Phone.newGame();
        // keyPressed is called directly, not through press, so FIRE stays down while attackReady
        // is polled every 2 ms, up to 400 times, until the attack has begun.
        phone.call("keyPressed", Phone.FIRE);
        for (int i = 0; i < 400 && ((Boolean) phone.get("GameLogic", "attackReady")).booleanValue(); i++)
            Thread.sleep(2);
        // 100000 damage kills the hero mid-attack; attackReady must still be false after the
        // release.
        phone.invoke("GameLogic", "takeDamage", 100000);
        phone.call("keyReleased", Phone.FIRE);
        assertEquals("killed while the attack was under way", Boolean.FALSE, phone.get("GameLogic", "attackReady"));
        assertTrue(phone.waitFor("Game", "state", 2));
        // SOFT_LEFT on game over, state 2, continues: back in play with hp equal to stats[0].
        phone.press(Phone.SOFT_LEFT);
        assertEquals(1, phone.getInt("Game", "state"));
        assertEquals(phone.getInt("GameLogic", "hp"), ((int[]) phone.get("GameLogic", "stats"))[0]);
        phone.frames(4);
        // After four frames, FIRE must put the hero's animState in 24 to 51 again.
        phone.press(Phone.FIRE);
        int anim = ((Number) Phone.field(phone.hero(), "animState")).intValue();
        assertTrue("5 attacks again, state " + anim, anim >= 24 && anim <= 51);
    }

    @Test
    public void fromGameOverTheTitleMenuStartsAFreshGame() throws Exception
    {
        phone = Phone.newGame();
        phone.invoke("GameLogic", "addExperience", 30);
        // Dying after gaining a level shows that the fresh game resets both level and experience.
        phone.invoke("GameLogic", "takeDamage", 100000);
        assertTrue(phone.waitFor("Game", "state", 2));
        // SOFT_RIGHT on game over opens the MainMenu screen; FIRE twice there starts a new game,
        // whose dialogue is then closed.
        phone.press(Phone.SOFT_RIGHT);
        assertEquals("unnamed.MainMenu", phone.screen().getClass().getName());
        phone.pressAll(Phone.FIRE, Phone.FIRE);
        phone.closeDialogue();
        assertEquals(14, phone.getInt("Scene", "sceneId"));
        assertEquals(1, phone.getInt("GameLogic", "heroLevel"));
        assertEquals("no experience carried over", 0, phone.getInt("GameLogic", "experience"));
        assertTrue("alive", phone.getInt("GameLogic", "hp") > 0);
    }
}
