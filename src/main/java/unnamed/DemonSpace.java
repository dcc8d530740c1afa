/*
 * Runs a multi-floor monster challenge that the player enters either from a prompt that charges
 * coins (mode 0) or directly with a fixed nine-floor run (mode 1). showEntryPrompt or startRun
 * sets up the run; spendCost and the confirm path in update advance floor, choose a monsterTable
 * row and write Scene.sceneId, entryActor and entryFacing before switching the game to state 0.
 * For each loaded floor, spawnFloor fills foeIds, buildFoeData reads foeIds to stream sprite
 * blocks, spawnFoes places and scales the actors, and updateMonsters releases held monsters and
 * reveals the exit once none remain. showResult and update then either start the next floor, quit,
 * or pay out through collectRewards, which also raises maxLevel. saveState and loadState persist
 * the run, and resume rebuilds the derived fields after a load.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DemonSpace {
    /**
     * Gates most public methods. It becomes true only in a successful spendCost and goes false on
     * quitting, on collecting rewards, or when a mode 1 run reaches its last floor.
     */
    private boolean active = false;
    private int state = 0;//0是进入确认界面，1是挑战中，2是结果界面，3是金币不足，4是退出确认
    private int mode = -1;//-1是未进入，0是从祭坛进入，1是由startRun进入
    /**
     * Used only in mode 1, where it indexes the four-entry health base array in spawnFoes and
     * picks the exit scene in update state 4, so values 0..3 are expected.
     */
    private int difficulty = 0;
    /**
     * Incremented only by paintHud; paintExit and paintButtons read it for their animation and
     * scroll timing.
     */
    private int frameCounter = 0;
    /**
     * Counts down once per updateMonsters call. A held regular monster is released only while it
     * is zero or below; it restarts at 20 (19 after that call's decrement) when the live count
     * falls under maxMonsters.
     */
    private int cooldown = 0;
    /**
     * Starts at 0 and is incremented before each floor's scene loads, so the first floor played is
     * floor 1.
     */
    private int floor = 0;
    /**
     * Floors that complete the run: maxLevel in mode 0, fixed at 9 in mode 1.
     */
    private int maxFloor = 2;
    private int cost = 0;
    /**
     * Scroll position handed to drawScrollBar in paintButtons; reset to 0 whenever new scroll text
     * is set so it starts from the top.
     */
    private int textOffset = 0;
    /**
     * Set by updateMonsters when the last monster is gone, cleared by spawnFoes; exitX and exitY
     * hold the exit actor's world position for paintExit.
     */
    private boolean exitVisible = false;
    private int exitX = 0;
    private int exitY = 0;
    /**
     * Persisted across saves. Starts at 2 and collectRewards raises it to the next multiple of 5,
     * capped at 40, so it always stays a valid floorCost index.
     */
    private int maxLevel = 2;
    private int monsterType = 0;
    private int returnScene = 0;
    private int returnActor = 0;
    private int returnFacing = 0;
    private int remainingMonsters = 0;
    /**
     * Cap on regular monsters on the field at once, taken from column 4 of the current
     * monsterTable row by spawnFoes.
     */
    private int maxMonsters = 0;
    private int aliveCount = 0;
    private int spawnCount = 0;
    /**
     * Spent to below zero by the extras loop in spawnFloor, so it holds the extra count only until
     * foeIds is built.
     */
    private int extraCount = 0;
    /**
     * Layout is [0, regular foes..., extras..., 116]; spawnFloor writes it and buildFoeData
     * streams one sprite block per entry.
     */
    private short[] foeIds = null;
    /**
     * Flat (id, amount) pairs built by showResult for the final floor and paid out by
     * collectRewards.
     */
    private short[] rewardData = null;
    public static DemonSpace instance=null;
    /**
     * Columns as the code uses them: [0] scene id to load, [1] and [2] the x and y where the
     * player and the exit are placed, [3] entry facing, [4] maxMonsters.
     */
    private static final int[][] monsterTable={{99,22,314,3,8},{100,225,460,0,8},
            {101,238,430,0,10},{103,218,460,0,8},{105,334,480,0,8},{106,296,590,0,12},
            {107,168,108,1,6},{109,160,374,0,6},{110,184,425,0,6}};
    /**
     * Indexed by maxLevel (0..40, 41 entries). The first three entries are 0, which is why
     * showEntryPrompt shows no price while maxFloor is 2 or less; maxLevel 5 costs 300 and
     * maxLevel 40 costs 6500.
     */
    private static final int[] floorCost={0,0,0,100,200,300,400,520,640,760,880,1000,1140,
            1280,1420,1560,1700,1860,2020,2180,2340,2500,2680,2860,3040,3220,3400,3600,3800,
            4000,4200,4400,4620,4840,5060,5280,5500,5750,6000,6250,6500};

    static {
        // Eagerly creates the single shared instance when the class loads.
        if (instance==null){
            instance=new DemonSpace();
        }
    }

    /**
     * Filled lazily by loadImages and dropped by releaseImages; paint methods assume loadImages
     * has run.
     */
    private Image backgroundImage = null;
    private Image panelImage = null;
    private Image borderImage = null;
    private Image buttonImage = null;
    private Image monsterImage = null;
    /**
     * A floor takes the count of the first row whose limit is at or above it; floor 3 fails {2, 8}
     * and matches {4, 9}, giving 9 monsters. Floors above 39 get 10.
     */
    private static final int[][] floorTable = {//层数上限与该层怪物数量
        {2, 8}, {4, 9}, {7, 10}, {9, 11},
        {12, 12}, {14, 13}, {17, 14}, {19, 15},
        {22, 16}, {24, 17}, {27, 18}, {29, 19},
        {32, 20}, {34, 21}, {37, 22}, {39, 23}
    };
    /**
     * spawnFloor draws three distinct groups from here, so the pool needs at least three rows or
     * that draw never ends.
     */
    private static final short[][] monsterPool = {//怪物编号分组
        {6, 7}, {8, 9, 10}, {11, 12}, {13, 14},
        {17, 18}, {19, 20}, {20, 22}
    };
    /**
     * Only shows the prompt; coins are charged later when update state 0 sees the confirm key,
     * using the cost worked out here.
     */
    public final void showEntryPrompt() {
        this.loadImages();
        this.maxFloor = this.maxLevel;
        this.cost = this.floorCost[this.maxFloor];
        String text;
        // With maxFloor at 2 or less the cost is 0, so the prompt describes the altar instead of
        // naming a price.
        if (this.maxFloor <= 2) {
            text = "幻魔祭坛是通往幻魔空间的通道，那里封印着无数魔物，是练级打宝的圣地。您想进入幻魔空间挑战吗？";
        } else {
            StringBuffer buffer;
            (buffer = new StringBuffer()).append("您想进入幻魔空间挑战吗？只需");
            buffer.append(this.cost);
            buffer.append("金币，成功消灭所有怪物回来还有奖励哦！");
            text = buffer.toString();
        }

        this.mode = 0;
        this.state = 0;
        this.floor = 0;
        this.textOffset = 0;
        // Sets the scrolling prompt box shared by every menu state; paintButtons draws it through
        // drawScrollBar.
        GraphicsUtils.setScrollText(text, 26, 52, 188, 100, GraphicsUtils.fontSmall);
        Game.instance.setState((byte)7);
    }

    /**
     * Skips the prompt and starts floor 1 at once; spendCost(0) charges nothing and fails only
     * when coins are below zero. The return fields say where the player goes when the last floor
     * is reached.
     */
    public final void startRun(int difficulty, int returnScene, int returnActor, int returnFacing) {
        this.loadImages();
        this.mode = 1;
        this.difficulty = difficulty;
        this.state = 0;
        this.floor = 0;
        // Mode 1 always runs nine floors, whatever maxLevel is.
        this.maxFloor = 9;
        this.returnScene = returnScene;
        this.returnActor = returnActor;
        this.returnFacing = returnFacing;
        this.spendCost(0);
    }

    /**
     * Called between floors; on the last floor it prepares rewardData, otherwise it asks whether
     * to continue. Does nothing once active is false, so a mode 1 run, which clears active on
     * reaching its last floor, never gets here with rewards.
     */
    public final void showResult() {
        if (!this.active) {
            return;
        }

        this.state = 2;
        String text;
        // Reward tier depends on the floor reached. Floor 2 gives the smallest set; floors 12 and
        // up scale, e.g. floor 15 gives (15-2)/5 = 2 of each item and 2*300+900 = 1500 experience,
        // and floor 40 gives 7 of each and 3000.
        if (this.floor >= this.maxFloor) {
            int floorReached = this.floor;
            StringBuffer buffer = new StringBuffer();
            buffer.append("恭喜！您已完成本次挑战，获得以下奖励：");
            if (floorReached == 2) {
                buffer.append("\\n包子x2\\n经验x300");
                this.rewardData = new short[]{60, 2, 9002, 300};
            } else if (floorReached >= 3 && floorReached <= 4) {
                buffer.append("\\n包子x2\\n叫化鸡x1\\n经验x600");
                this.rewardData = new short[]{60, 2, 61, 1, 9002, 600};
            } else if (floorReached >= 5 && floorReached <= 7) {
                buffer.append("\\n包子x2\\n叫化鸡x2\\n酒葫芦x1\\n经验x900");
                this.rewardData = new short[]{60, 2, 61, 2, 63, 1, 9002, 900};
            } else if (floorReached >= 8 && floorReached <= 11) {
                buffer.append("\\n包子x2\\n叫化鸡x2\\n酒葫芦x2\\n人参x1\\n经验x1200");
                this.rewardData = new short[]{60, 2, 61, 2, 63, 2, 87, 1, 9002, 1200};
            } else {
                short itemCount = (short)(((floorReached - 2) / 5));
                short exp = (short)(((floorReached - 2) / 5) * 300 + 900);
                buffer.append("\\n包子x");
                buffer.append(itemCount);
                buffer.append("\\n叫化鸡x");
                buffer.append(itemCount);
                buffer.append("\\n酒葫芦x");
                buffer.append(itemCount);
                buffer.append("\\n人参x");
                buffer.append(itemCount);
                buffer.append("\\n经验x");
                buffer.append(exp);
                buffer.append("");
                this.rewardData = new short[]{60, itemCount, 61, itemCount, 63, itemCount, 87, itemCount, 9002, exp};

                // Floor 40 is the highest maxLevel allows, so the extra stones only come with the
                // top challenge.
                if (floorReached == 40) {
                    buffer.append("\\n额外奖励：");
                    buffer.append("\\n火焰魔石x1");
                    buffer.append("\\n雷爆魔石x1");
                    buffer.append("\\n毒\u86ca魔石x1");
                    buffer.append("\\n吸血魔石x1");
                    buffer.append("\\n烈风魔石x1");
                    buffer.append("\\n冰晶魔石x1");
                    buffer.append("\\n光辉魔石x1");
                    this.rewardData = new short[]{60, itemCount, 61, itemCount, 63, itemCount, 87, itemCount, 9002, exp,
                        74, 1, 75, 1, 76, 1, 77, 1, 78, 1, 79, 1, 80, 1};
                }
            }

            text = buffer.toString();
        } else {
            text = "是否进入下一层？";
        }

        this.textOffset = 0;
        GraphicsUtils.setScrollText(text, 26, 52, 188, 100, GraphicsUtils.fontSmall);
        Game.instance.setState((byte)7);
    }

    /**
     * Handles keys for the current menu state. Key 32 takes each confirm path and 64 each back
     * path; state 3 accepts 96, either of the two.
     */
    public final void update() {
        Game game;
        switch(this.state) {
            case 0:
                if (MainCanvas.isPressed(32)) {
                    // Charges the prompt cost; if coins are short, spendCost switches to state 3
                    // instead of loading a floor.
                    this.spendCost(this.cost);
                } else if (MainCanvas.isPressed(64)) {
                    // Backing out of the prompt frees the images and returns to game state 1
                    // without starting a run.
                    this.releaseImages();
                    game = Game.instance;
                    game.setState((byte)1);
                }
                break;
            // During play nothing is read here; progress comes from updateMonsters and the next
            // showResult call.
            case 1:
                break;
            case 2:
                if (MainCanvas.isPressed(32)) {
                    if (this.floor >= this.maxFloor) {
                        this.collectRewards();
                    } else {
                        // Starting the next floor repeats spendCost's scene setup without charging
                        // coins again.
                        ++this.floor;
                        this.state = 1;
                        this.monsterType = this.pickMonsterType();
                        Scene.sceneId = this.monsterTable[this.monsterType][0];
                        Scene.entryActor = 0;
                        Scene.entryFacing = this.monsterTable[this.monsterType][3];
                        // A mode 1 run that reaches its last floor goes straight to the stored
                        // return point and clears active, so no reward screen follows.
                        if (this.floor >= this.maxFloor && this.mode == 1) {
                            Scene.sceneId = this.returnScene;
                            Scene.entryActor = this.returnActor;
                            Scene.entryFacing = this.returnFacing;
                            this.active = false;
                        }

                        game = Game.instance;
                        game.setState((byte)0);
                    }
                } else if (MainCanvas.isPressed(64)) {
                    // On the final result screen both keys pay out, so rewards cannot be skipped
                    // there.
                    if (this.floor >= this.maxFloor) {
                        this.collectRewards();
                    } else {
                        // Backing out mid-run asks for confirmation first (state 4) rather than
                        // leaving at once.
                        this.state = 4;
                        GraphicsUtils.setScrollText(LocaleText.translate("STATUS_1138"), 26, 52, 188, 100, GraphicsUtils.fontSmall);
                    }
                }
                break;
            case 3:
                if (MainCanvas.isPressed(96)) {
                    this.releaseImages();
                    game = Game.instance;
                    game.setState((byte)1);
                }
                break;
            case 4:
                if (MainCanvas.isPressed(32)) {
                    // Confirming the quit gives up the run with no rewards. Mode 1 leaves to a
                    // scene chosen by difficulty; any difficulty outside 0..3 leaves the Scene
                    // fields unchanged. Mode 0 leaves to the same spot collectRewards uses.
                    this.active = false;
                    if (this.mode == 1) {
                        switch(this.difficulty) {
                            case 0:
                                Scene.sceneId = 92;
                                Scene.entryActor = 17;
                                Scene.entryFacing = 1;
                                break;
                            case 1:
                                Scene.sceneId = 91;
                                Scene.entryActor = 24;
                                Scene.entryFacing = 1;
                                break;
                            case 2:
                                Scene.sceneId = 90;
                                Scene.entryActor = 29;
                                Scene.entryFacing = 1;
                                break;
                            case 3:
                                Scene.sceneId = 89;
                                Scene.entryActor = 39;
                                Scene.entryFacing = 1;
                        }
                    } else {
                        Scene.sceneId = 14;
                        Scene.entryActor = 43;
                        Scene.entryFacing = 1;
                    }

                    game = Game.instance;
                    game.setState((byte)0);
                } else if (MainCanvas.isPressed(64)) {
                    // Declining the quit goes back to play in game state 1.
                    this.state = 1;
                    game = Game.instance;
                    game.setState((byte)1);
                }
        }

    }

    /**
     * Called repeatedly during play. Each pass recounts remaining and live monsters over every
     * world actor, releases held regular monsters up to maxMonsters while the cooldown allows, and
     * reveals the exit when the count reaches zero.
     */
    public final void updateMonsters() {
        if (!this.active) {
            return;
        }
        // Scans every actor in the world each call, so the counts are rebuilt from scratch rather
        // than updated incrementally.
        Actor[] actors = Actor.world.actors;
        int activeCount = 0;
        this.remainingMonsters = 0;

        for (int index = 0; index < actors.length; ++index) {
            Actor actor;
            // Monsters are animId 6..37, except behavior mode 4. The count below includes every
            // regular monster (below 23), whether released or not, plus only those from 23 up that
            // are already done.
            if ((actor = actors[index]).animId >= 6 && actor.animId < 38 && actor.behavior.mode != 4) {
                if (actor.done || actor.animId < 23) {
                    ++this.remainingMonsters;
                }

                if (actor.animId < 23) {
                    if (!actor.done) {
                        // Releases stop once the cap is reached within this pass, because
                        // aliveCount grows with each release.
                        if (this.cooldown > 0 || this.aliveCount >= this.maxMonsters) {
                            continue;
                        }

                        // 冷却结束后逐个放出新的怪物
                        actor.done = true;
                        actor.behavior.update();
                        ++this.aliveCount;
                    }

                    ++activeCount;
                }
            }
        }

        // The recount replaces the running total, so monsters that left the field since the last
        // pass stop counting toward the cap.
        this.aliveCount = activeCount;
        if (this.aliveCount < this.maxMonsters && this.cooldown <= 0) {
            this.cooldown = 20;
        }

        --this.cooldown;
        // Only the first actor with animId 116 is used; it is moved to the row's spawn point,
        // marked done, and its position saved for paintExit.
        if (this.remainingMonsters <= 0) {
            for (int index = 0; index < actors.length; ++index) {
                if (actors[index].animId == 116) {
                    actors[index].setPosition(this.monsterTable[this.monsterType][1], this.monsterTable[this.monsterType][2], 0);
                    actors[index].done = true;
                    this.exitVisible = true;
                    this.exitX = actors[index].posX;
                    this.exitY = actors[index].posY;
                    return;
                }
            }
        }
    }

    /**
     * Pays amount and starts the next floor. On failure only state and the scroll text change, so
     * no scene loads and floor stays as it was.
     */
    private void spendCost(int amount) {
        if (GameLogic.coins < amount) {
            this.state = 3;
            GraphicsUtils.setScrollText(LocaleText.translate("STATUS_1062"), 26, 52, 188, 100, GraphicsUtils.fontSmall);
            return;
        }
        GameLogic.coins -= amount;
        this.active = true;
        ++this.floor;
        this.state = 1;
        // pickMonsterType reads the floor just incremented, so the boss rows match the floor about
        // to be played.
        this.monsterType = this.pickMonsterType();
        Scene.sceneId = this.monsterTable[this.monsterType][0];
        Scene.entryActor = 0;
        Scene.entryFacing = this.monsterTable[this.monsterType][3];
        Game.instance.setState((byte)0);
    }

    /**
     * Rebuilds the fields loadState does not store. monsterType comes from the first row whose
     * scene id equals the current Scene.sceneId; if none matches it keeps its previous value.
     */
    public final void resume() {
        if (!this.active) {
            return;
        } else {
            this.loadImages();
            this.state = 1;

            for(int index = 0; index < this.monsterTable.length; ++index) {
                if (this.monsterTable[index][0] == Scene.sceneId) {
                    this.monsterType = index;
                    break;
                }
            }

            if (this.mode == 1) {
                this.maxFloor = 9;
            } else {
                this.maxFloor = this.maxLevel;
            }

            // A mode 1 run saved on its last floor is sent to its return point instead of
            // continuing.
            if (this.floor >= this.maxFloor && this.mode == 1) {
                Scene.sceneId = this.returnScene;
                Scene.entryActor = this.returnActor;
                Scene.entryFacing = this.returnFacing;
                this.active = false;
            }

        }
    }

    /**
     * Ends a completed run: clears active, returns the player to the altar spot, raises maxLevel
     * and pays out rewardData.
     */
    private void collectRewards() {
        this.active = false;
        Scene.sceneId = 14;
        Scene.entryActor = 43;
        Scene.entryFacing = 1;
        // Rounds up to the next multiple of 5 even when already on one: 2 becomes 5, 5 becomes 10,
        // and 40 becomes 45 before the clamp brings it back to 40.
        this.maxLevel += 5 - this.maxLevel % 5;
        this.maxLevel = GraphicsUtils.clamp(this.maxLevel, 0, 40);
        // rewardData holds (id, amount) pairs in the same order as the result text. 9001 adds
        // coins, 9002 adds experience, 9003 goes to addTitlePoints, and any other id is added as an item.
        if (this.rewardData != null) {
            int index = 0;
            while(index < this.rewardData.length) {
                short rewardType = this.rewardData[index++];
                short amount = this.rewardData[index++];
                switch(rewardType) {
                    case 9001:
                        GameLogic.coins += amount;
                        break;
                    case 9002:
                        GameLogic.experience += amount;
                        break;
                    case 9003:
                        GameLogic.addTitlePoints(amount);
                        break;
                    default:
                        Colors.addItem(rewardType, amount);
                }
            }
        }

        Game.instance.setState((byte)0);
    }

    /**
     * Builds foeIds for the floor about to load and marks each used id in the tile map's flag
     * masks. Must run before buildFoeData, which reads foeIds.
     */
    public final void spawnFloor() {
        if (!this.active) {
            return;
        }
        // 随机挑选三个互不相同的怪物分组
        short[] groups = new short[3];
        for (int slot = 0; slot < groups.length; ++slot) {
            int group;
            while (GraphicsUtils.containsInRange(group = GraphicsUtils.randomInt(0, this.monsterPool.length - 1), groups, 0, slot)) {
                ;
            }
            groups[slot] = (short)group;
        }

        int index = 0;
        int monsterCount;
        countFound: {
            // In mode 0 every fifth floor is a boss floor with a fixed count: one boss, except two
            // on floor 20 and three on floor 30.
            if (this.mode == 0) {
                switch(this.floor) {
                    case 5:
                    case 10:
                    case 15:
                    case 25:
                    case 35:
                    case 40:
                        monsterCount = 1;
                        break countFound;
                    case 20:
                        monsterCount = 2;
                        break countFound;
                    case 30:
                        monsterCount = 3;
                        break countFound;
                    default:
                        break;
                }
            }

            // Example: floor 8 passes rows with limits 2, 4 and 7 and stops at {9, 11}, giving 11
            // monsters.
            int row = 0;
            while (true) {
                if (row >= this.floorTable.length) {
                    monsterCount = 10;
                    break;
                }
                if (this.floor <= this.floorTable[row][0]) {
                    monsterCount = this.floorTable[row][1];
                    break;
                }
                ++row;
            }
        }

        this.remainingMonsters = monsterCount;
        int foesLeft = monsterCount;
        int extra;
        // Only mode 0 floor 35 adds extras: five entries of id 38 after the boss.
        if (this.mode == 0) {
            switch(this.floor) {
                case 35:
                    extra = 5;
                    break;
                default:
                    extra = 0;
                    break;
            }
        } else {
            extra = 0;
        }

        this.extraCount = extra;
        // Two slots more than the foes for the fixed first entry and the exit; mode 0 floor 35
        // gives 2 + 1 + 5 = 8.
        this.foeIds = new short[2 + this.remainingMonsters + this.extraCount];
        // 首位固定为0，末位为出口(116)
        this.foeIds[index++] = 0;

        while (foesLeft-- > 0) {
            int slot = index++;
            short foeId;
            if (this.mode == 0) {
                switch(this.floor) {
                    case 5:
                        foeId = 24;
                        break;
                    case 10:
                        foeId = 26;
                        break;
                    case 15:
                        foeId = 27;
                        break;
                    case 20:
                        foeId = 30;
                        break;
                    case 25:
                        foeId = 32;
                        break;
                    case 30:
                        foeId = 33;
                        break;
                    case 35:
                        foeId = 35;
                        break;
                    case 40:
                        foeId = 36;
                        break;
                    default:
                        // Non-boss floors draw one of the three chosen groups, then one member of
                        // that group, for each slot.
                        short group = groups[GraphicsUtils.randomInt(0, groups.length - 1)];
                        int pick = GraphicsUtils.randomInt(0, this.monsterPool[group].length - 1);
                        foeId = this.monsterPool[group][pick];
                        break;
                }
            } else {
                short group = groups[GraphicsUtils.randomInt(0, groups.length - 1)];
                int pick = GraphicsUtils.randomInt(0, this.monsterPool[group].length - 1);
                foeId = this.monsterPool[group][pick];
            }

            this.foeIds[slot] = foeId;
        }

        while (this.extraCount-- > 0) {
            int slot = index++;
            int foeId;
            if (this.mode == 0) {
                switch(this.floor) {
                    case 35:
                        foeId = 38;
                        break;
                    default:
                        foeId = 0;
                        break;
                }
            } else {
                foeId = 0;
            }

            this.foeIds[slot] = (short)foeId;
        }

        // After both loops index points at the last slot, which always holds the exit id.
        this.foeIds[index] = 116;

        // Each id sets one bit in a pair of 64-bit masks: ids below 64 use flagsLow bit id, others
        // flagsHigh bit id-64, so the exit id 116 sets flagsHigh bit 52.
        for (int slot = 0; slot < this.foeIds.length; ++slot) {
            short foeId;
            if ((foeId = this.foeIds[slot]) < 64) {
                Scene.tileMap.flagsLow |= 1L << foeId;
            } else {
                Scene.tileMap.flagsHigh |= 1L << foeId - 64;
            }
        }
    }

    /**
     * Returns a stream holding foeIds.length as a short followed by the sprite block of each id in
     * foeIds order; the stream argument is not read. If reading or writing throws, the message is
     * printed and whatever was written so far is returned.
     */
    public final DataInputStream buildFoeData(DataInputStream stream) {
        if (!this.active) {
            return null;
        } else {
            ByteArrayOutputStream byteStream = null;

            try {
                byteStream = new ByteArrayOutputStream();
                DataOutputStream output = new DataOutputStream(byteStream);
                output.writeShort(this.foeIds.length);
                // The sprite resource is read again on every call; nothing is cached between
                // floors.
                byte[][] spriteData = this.loadSpriteData();

                for(int index = 0; index < this.foeIds.length; ++index) {
                    output.write(spriteData[this.foeIds[index]]);
                }
            } catch (Exception e) {
                StringBuffer message = new StringBuffer();
                message.append("Demon.getFoeData() :: ");
                message.append(e);
                System.out.println(message.toString());
            }

            ByteArrayInputStream input = new ByteArrayInputStream(byteStream.toByteArray());
            return new DataInputStream(input);
        }
    }

    /**
     * Places and configures the actors of a freshly loaded floor. Every actor starts done; the
     * player goes to the row's spawn point, while id 38 and the exit (116) start held and the exit
     * is hidden until updateMonsters shows it.
     */
    public final void spawnFoes(Actor[] actors) {
        if (!this.active) {
            return;
        } else {
            int bossCount = 0;
            this.spawnCount = 0;
            // Reset per floor from the current row, so resume or spendCost must have set
            // monsterType first.
            this.maxMonsters = this.monsterTable[this.monsterType][4];

            for(int index = 0; index < actors.length; ++index) {
                Actor actor;
                int animId = (actor = actors[index]).animId;
                actor.done = true;
                switch(animId) {
                    case 0:
                        actor.setPosition(this.monsterTable[this.monsterType][1], this.monsterTable[this.monsterType][2], 0);
                        break;
                    case 38:
                        actor.done = false;
                        break;
                    case 116:
                        actor.done = false;
                        this.exitVisible = false;
                        break;
                    default:
                        break;
                }

                // The range includes 38, so floor 35's extras also get random positions and stats
                // and count toward spawnCount, although updateMonsters skips them.
                if (animId >= 6 && animId <= 38) {
                    do {
                        // Keeps drawing random map positions until probeTileLayer reports a
                        // nonzero tile, which can take several tries on sparse maps.
                        actor.setPosition(GraphicsUtils.randomInt(0, TileMap.mapPixelWidth), GraphicsUtils.randomInt(0, TileMap.mapPixelHeight), 0);
                    } while(actor.probeTileLayer() == 0);

                    actor.behavior.resetState();
                    actor.behavior.deactivate(false);
                    // Health and expReward grow with the floor. Floor 3 gives health 360, expReward 30,
                    // strength 18. Mode 1 replaces the health base by difficulty; difficulty 0 on
                    // floor 3 gives 1360 + 180 = 1540.
                    int health = 180 + this.floor * 60;
                    int expReward = 15 + this.floor * 5;
                    if (this.mode == 1) {
                        health = (new int[]{1360, 1020, 1180, 860})[this.difficulty] + this.floor * 60;
                    }

                    // animId 23..37 get five times health and expReward. Only the first one stays
                    // done; later ones start held.
                    if (animId >= 23 && animId <= 37) {
                        health *= 5;
                        expReward *= 5;
                        if (++bossCount > 1) {
                            actor.done = false;
                        }
                    }

                    actor.behavior.setHealth(health);
                    actor.behavior.setExpReward(expReward);
                    // Strength is always one twentieth of final health; floor 3 health 360 gives
                    // 18.
                    actor.behavior.setStrength(health / 20);
                    // Monsters past the cap start hidden and held; updateMonsters later releases
                    // those below animId 23 as room opens.
                    if (this.spawnCount >= this.maxMonsters) {
                        actor.done = false;
                        actor.visible = false;
                    } else {
                        ++this.spawnCount;
                    }
                }
            }

            // Seeds the live count for the first updateMonsters pass.
            this.aliveCount = this.spawnCount;
        }
    }

    /**
     * Reads the "/common" resource: a short count, then count ints giving each entry's end offset,
     * then the entries back to back. An entry's size is its end minus the previous end, e.g. ends
     * 40, 40, 90 give sizes 40, 0 and 50; zero-size entries stay null.
     */
    private byte[][] loadSpriteData() throws IOException {
        DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/common"));
        short count = stream.readShort();
        byte[][] data = new byte[count][];
        int[] offsets = new int[count + 1];
        offsets[0] = 0;

        for(int index = 1; index < offsets.length; ++index) {
            offsets[index] = stream.readInt();
        }

        for(int index = 0; index < count; ++index) {
            int size;
            if ((size = offsets[index + 1] - offsets[index]) > 0) {
                data[index] = new byte[size];
                stream.readFully(data[index]);
            }
        }

        stream.close();
        return data;
    }

    /**
     * Mode 0 boss floors use fixed rows, two floors per row; every other floor, and every mode 1
     * floor, picks a random row.
     */
    private int pickMonsterType() {
        if (this.mode == 0) {
            switch(this.floor) {
                case 5:
                case 10:
                    return 1;
                case 15:
                case 20:
                    return 6;
                case 25:
                case 30:
                    return 7;
                case 35:
                case 40:
                    return 8;
                default:
                    break;
            }
        }

        return GraphicsUtils.randomInt(0, this.monsterTable.length - 1);
    }

    /**
     * Every state except 1 draws the same box; only state 2 labels its second button as quit
     * rather than back.
     */
    public final void paintMenu(Graphics g) {
        switch(this.state) {
            case 0:
                this.paintButtons(g, new String[]{"确定", "返回"}, new int[]{16, 32, 208, 160});
                break;
            case 1:
            default:
                break;
            case 2:
                this.paintButtons(g, new String[]{"确定", "退出"}, new int[]{16, 32, 208, 160});
                break;
            case 3:
                this.paintButtons(g, new String[]{"确定", "返回"}, new int[]{16, 32, 208, 160});
                break;
            case 4:
                this.paintButtons(g, new String[]{"确定", "返回"}, new int[]{16, 32, 208, 160});
        }

    }

    /**
     * Draws the animated corner background and the floor and remaining-monster counters while a
     * run is active. frameCounter advances on every call, even when nothing is drawn.
     */
    public final void paintHud(Graphics g) {
        ++this.frameCounter;
        if (this.active && this.backgroundImage != null) {
            // The background image holds three frames side by side; the frame changes every 4
            // calls, so the cycle repeats every 12.
            int frame = this.frameCounter / 4 % 3;
            int width = this.backgroundImage.getWidth() / 3;
            int height = this.backgroundImage.getHeight();
            // Four copies of the same frame, each with a different transform code, form a 2×2
            // block at the top-left corner.
            GraphicsUtils.drawImageRegion(g, this.backgroundImage, frame * width, 0, width, height, 0, 0, 0, 20);
            GraphicsUtils.drawImageRegion(g, this.backgroundImage, frame * width, 0, width, height, 2, width + 0, 0, 20);
            GraphicsUtils.drawImageRegion(g, this.backgroundImage, frame * width, 0, width, height, 1, 0, height + 0, 20);
            GraphicsUtils.drawImageRegion(g, this.backgroundImage, frame * width, 0, width, height, 3, width + 0, height + 0, 20);
            StringBuffer text = new StringBuffer();
            text.append("层数：");
            text.append(this.floor);
            text.append("/");
            text.append(this.maxFloor);
            GraphicsUtils.drawOutlinedText(g, text.toString(), 230, 5, -1, 16711935, GraphicsUtils.fontSmall, 24);
            text = new StringBuffer();
            text.append("剩余怪物：");
            text.append(this.remainingMonsters);
            GraphicsUtils.drawOutlinedText(g, text.toString(), 230, 10 + GraphicsUtils.fontSmallHeight, -1, 16711935, GraphicsUtils.fontSmall, 24);
        }
    }

    /**
     * Draws the flashing exit marker centred on the exit's world position, converted to screen
     * space by subtracting the camera offset.
     */
    public final void paintExit(Graphics g) {
        if (!this.active) {
            return;
        }

        if (!this.exitVisible) {
            return;
        }
        byte[] frameOffsets = new byte[]{0, 4, 18, 55, 101};
        byte[] frames = new byte[]{2, 3, 2, 3, 2, 3, 2, 3};
        // The frame changes every 2 calls, alternating between two strips of monsterImage; a
        // strip's width is the gap between its offset and the next one.
        int frameIndex = frameCounter / 2 % frames.length;
        int screenX = this.exitX - TileMap.cameraX;
        int screenY = this.exitY - TileMap.cameraY;
        byte frame = frames[frameIndex];
        int width = frameOffsets[frame + 1] - frameOffsets[frame];
        int height = this.monsterImage.getHeight();
        int x = screenX - width / 2;
        int y = screenY - height / 2;
        GraphicsUtils.drawImageRegion(g, this.monsterImage, frameOffsets[frame], 0, width, height, 0, x, y, 20);
    }

    /**
     * bounds is {x, y, width, height}. Draws the panel inset by 3 inside its border, the scroll
     * text, and one or two buttons along the bottom; any other label count draws no buttons.
     */
    private void paintButtons(Graphics g, String[] labels, int[] bounds) {
        int count = labels.length;
        int x = bounds[0];
        int y = bounds[1];
        int width = bounds[2];
        int height = bounds[3];
        GraphicsUtils.drawNineSlice(g, this.panelImage, x + 3, y + 3, width - 6, height - 6);
        GraphicsUtils.drawNineSlice(g, this.borderImage, x, y, width, height);
        this.textOffset = GraphicsUtils.drawScrollBar(g, this.textOffset, 16776960, 17, true, 0);
        // Advances the scroll by one on odd frameCounter values, so text moves every other frame
        // while paintHud keeps counting.
        this.textOffset += frameCounter % 2;
        int buttonHeight = GraphicsUtils.fontSmallHeight + 4;
        int buttonY = bounds[1] + bounds[3] - 10 - GraphicsUtils.fontSmallHeight - 4;
        int buttonWidth;
        int buttonX;
        switch(count) {
            case 1:
                buttonWidth = bounds[2] / 2;
                buttonX = bounds[0] + (bounds[2] - buttonWidth >> 1);
                GraphicsUtils.drawNineSlice(g, this.buttonImage, buttonX, buttonY, buttonWidth, buttonHeight);
                GraphicsUtils.drawCenteredText(g, labels[0], buttonX + buttonWidth / 2, buttonY + 2, 17, 16776960, GraphicsUtils.fontSmall);
                break;
            case 2:
                // With the 208-wide box the two buttons are each (208-45)/2 = 81 wide, at x 36 and
                // 16+208-20-81 = 123, leaving 20 pixels at each side.
                buttonWidth = (bounds[2] - 40 - 5) / 2;
                buttonX = bounds[0] + 20;
                GraphicsUtils.drawNineSlice(g, this.buttonImage, buttonX, buttonY, buttonWidth, buttonHeight);
                GraphicsUtils.drawCenteredText(g, labels[0], buttonX + buttonWidth / 2, buttonY + 2, 17, 16776960, GraphicsUtils.fontSmall);
                buttonX = bounds[0] + bounds[2] - 20 - buttonWidth;
                GraphicsUtils.drawNineSlice(g, this.buttonImage, buttonX, buttonY, buttonWidth, buttonHeight);
                GraphicsUtils.drawCenteredText(g, labels[1], buttonX + buttonWidth / 2, buttonY + 2, 17, 16776960, GraphicsUtils.fontSmall);
        }

    }

    /**
     * Fills only missing images, so repeated calls are cheap. Only the background is loaded here;
     * the border, button and exit images are references held by Game and Foe.
     */
    private void loadImages() {
        if (this.backgroundImage == null) {
            this.backgroundImage = GraphicsUtils.loadImage(420);
        }

        if (this.borderImage == null) {
            this.borderImage = Game.instance.panelFrame;
        }

        if (this.buttonImage == null) {
            this.buttonImage = Game.instance.buttonImage;
        }

        if (this.monsterImage == null) {
            this.monsterImage = Foe.flashImage;
        }

        if (this.panelImage == null) {
            this.panelImage = GraphicsUtils.createColorImage(0, 36, 36, -855638017);
        }
    }

    /**
     * Drops references only; loadImages restores them before the next run.
     */
    private void releaseImages() {
        this.backgroundImage = null;
        this.borderImage = null;
        this.buttonImage = null;
        this.monsterImage = null;
        this.panelImage = null;
    }

    /**
     * Writes fields in the exact order loadState reads them. floor and maxLevel stay within 0..40
     * and fit a byte; mode -1 comes back as -1 because readByte is signed.
     */
    public final void saveState(DataOutputStream stream) throws IOException {
        stream.writeBoolean(this.active);
        stream.writeByte(this.floor);
        stream.writeByte(this.maxLevel);
        stream.writeByte(this.mode);
        stream.writeByte(this.difficulty);
        stream.writeShort(this.returnScene);
        stream.writeShort(this.returnActor);
        // Only a byte is stored, so returnFacing keeps its value only within -128..127.
        stream.writeByte(this.returnFacing);
    }

    /**
     * Restores only the stored fields; resume must run afterwards to rebuild state, monsterType
     * and maxFloor.
     */
    public final void loadState(DataInputStream stream) throws IOException {
        this.active = stream.readBoolean();
        this.floor = stream.readByte();
        this.maxLevel = stream.readByte();
        this.mode = stream.readByte();
        this.difficulty = stream.readByte();
        this.returnScene = stream.readShort();
        this.returnActor = stream.readShort();
        this.returnFacing = stream.readByte();
    }
}
