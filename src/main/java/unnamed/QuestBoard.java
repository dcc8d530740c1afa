/*
 * Runs the bounty quest board: a category menu, a quest list, quest details, accept and abandon
 * dialogs, and the in-world tracking of one active quest. open() reads category data from
 * /msindex.bin and enters state 0. Picking a category reads per-quest text and tables from
 * /msdata.bin, but only for the quests it lists; update() and paint() then drive the numbered
 * states. Accepting copies the chosen quest's tables into the runtime fields through startQuest().
 * After that, onAction() counts targets and pickups, and paintPhase() walks phases 0 to 4, from
 * tracking through the return countdown to the reward dialog, while questStatus keeps completions
 * across save() and load().
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * "赏金堂" or "悬赏" quest board.
 */
public final class QuestBoard {

	/**
	 * Shared board, created by the static initializer when the class loads.
	 */
	public static QuestBoard instance = null;

	// 0: quest category select
	// 1: quest list
	// 2: quest detail
	// 3: accept result notice
	// 4: active quest info
	// 5: confirm abandon
	// 6: reward dialog
	// 7: non-repeatable quest notice
	// 8: level-insufficient notice
	private int state = -1;
	/**
	 * State that a timed notice (3, 7 or 8) returns to when it closes; enterState records it just
	 * before switching.
	 */
	private int previousState = -1;

	// runtime phase (during an active quest)
	private int phase = -1;

	private int delay = 0;
	/**
	 * Updates left on a notice opened by enterState; update() lowers it by one per call, so a
	 * notice closes on its own after 10 updates unless a key closes it first.
	 */
	private int stateTimer = 0;

	// UI state
	private int selectedIndex = 0;
	/**
	 * Quest id used to index every per-quest array; set from the fired list row, or -1 when no row
	 * fired this update.
	 */
	private int questIndex = 0;
	/**
	 * Vertical offset of the scrolled text; update() moves it by 4 per key step, and paint() keeps
	 * the value that drawScrollBar returns.
	 */
	private int scrollOffset = 0;

	// time at which the player is sent back to the board (ms since epoch)
	private long deadline = 0L;

	// public active flag
	public boolean active = false;
	/**
	 * Set once every goal of the active quest is met; onAction() ignores input while it is set,
	 * and phase 0 moves on once the completion banner timer runs out.
	 */
	private boolean finished = false;

	/**
	 * Outcome of the accept attempt shown by notice 3; when true, closing the notice starts the
	 * quest, otherwise it returns to the detail view.
	 */
	private boolean accepted = false;
	/**
	 * Whether phase 3 draws the countdown dialog; startTimer clears it, and phase 1 sets it right
	 * after calling startTimer.
	 */
	private boolean countdownVisible = false;
	private String hint = null;
	private String dialogText = null;
	/**
	 * Quest list widget, rebuilt each time a category is entered.
	 */
	private ScrollList menu = null;

	/**
	 * Slots filled by loadImages and cleared by releaseImages; the drawing code indexes them
	 * directly, so loadImages has to run before any paint path.
	 */
	private Image[] images = new Image[9];
	/**
	 * Backing fill for the choice dialog, created once and kept until releaseImages drops it.
	 */
	private Image panelImage = null;

	/**
	 * Floating progress texts with their frame counters; onAction sets a counter to 15, or 20 for
	 * completion, and paintPhase draws the text while its counter is positive.
	 */
	private String gainText = null;
	private String loseText = null;
	private String completeText = null;
	private int gainTimer = 0;
	private int loseTimer = 0;
	private int completeTimer = 0;

	/**
	 * Title and body of a free-standing text dialog, set by setDialog and drawn by paintTitle.
	 */
	private String title = null;
	private String body = null;

	/**
	 * Category count and quest count from the /msindex.bin header; questTotal sizes every
	 * per-quest array.
	 */
	private short recordCount = 0;
	private short questTotal = 0;

	// quest ids per category
	private short[][] questSteps = null;
	// category names
	private String[] questNames = null;
	// hint shown when the player level is too low for a category
	private String[] questTitles = null;
	/**
	 * Per-quest strings from /msdata.bin; each category load recreates these arrays and fills only
	 * the quests that category lists, so all other entries are null.
	 */
	private String[] questNamesShort = null;
	private String[] questDescriptions = null;
	private String[] questDifficulties = null;
	private String[] questRewards = null;
	private String[] questGivers = null;
	private String[] questOwners = null;
	// whether a quest can be accepted again after completion
	private boolean[] unlocked = null;

	// player level required per category
	private short[] requiredLevels = null;
	// per quest: [prerequisite quest, required level, ...]
	private short[][] questStats = null;
	// per quest: scene settings and script id to run on completion
	private short[][] questInfo = null;
	/**
	 * Per-quest tables from /msdata.bin; startQuest copies them into collectGoals,
	 * completeRewards, triggerTable and scriptEvents in that order.
	 */
	private short[][] requiredItems = null;
	private short[][] targetItems = null;
	private short[][] questSpawns = null;
	private short[][] questEvents = null;
	// quests listed in the current category
	private short[] questIds = null;
	// 3 = completed
	private byte[] questStatus = null;
	// list display state per quest
	private byte[] questProgress = null;

	// active runtime counters
	private short stepCount = 0;
	/**
	 * stepCount counts targets matched against collectGoals, and progress counts matching pickups
	 * against completeRewards; startQuest resets both to zero.
	 */
	private short progress = 0;
	/**
	 * Read position in scriptEvents while the reward dialog pays out; it advances by two per
	 * payout.
	 */
	private byte eventIndex = 0;
	// script to run on completion (or -1)
	private short soundId = 0;
	// [goal, target id, target id, ...]
	private short[] collectGoals = null;
	// [needed, itemType, needed, itemType, ...]
	private short[] completeRewards = null;
	// [target id, item id, drop chance, ...]
	private short[] triggerTable = null;
	// [type, value, type, value, ...]
	private short[] scriptEvents = null;
	/**
	 * Text of the active quest, held by reference so it stays valid after the next category load
	 * replaces the per-quest arrays.
	 */
	private String questName = null;
	private String questDesc = null;
	private String gainLabel = null;
	private String loseLabel = null;

	/**
	 * Loads category data and shows the category menu. A failed read is printed and the method
	 * carries on with whatever was read.
	 */
	public final void open() {
		loadImages();
		try {
			// Header is two shorts: the category count, then the quest count.
			DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/msindex.bin"));
			recordCount = stream.readShort();
			questTotal = stream.readShort();
			questNames = new String[recordCount];
			questTitles = new String[recordCount];
			requiredLevels = new short[recordCount];
			questSteps = new short[recordCount][];
			// Progress marks are created only once and are kept across later opens.
			if (questProgress == null) {
				questProgress = new byte[questTotal];
			}
			// Completion flags survive reopening and a loaded save. A shorter saved array, for
			// example 40 entries when the data holds 45 quests, is copied into a new 45-entry
			// array, so ids 40 to 44 start at 0.
			if (questStatus == null) {
				questStatus = new byte[questTotal];
			} else if (questTotal > questStatus.length) {
				byte[] grown = new byte[questTotal];
				System.arraycopy(questStatus, 0, grown, 0, questStatus.length);
				questStatus = grown;
			}
			// Each category record holds a name, a low-level hint, a required level, a step count
			// and that many quest ids.
			for (int i = 0; i < recordCount; i++) {
				questNames[i] = stream.readUTF();
				questTitles[i] = stream.readUTF();
				requiredLevels[i] = stream.readShort();
				short stepTotal = stream.readShort();
				questSteps[i] = new short[stepTotal];
				for (int j = 0; j < questSteps[i].length; j++) {
					questSteps[i][j] = stream.readShort();
				}
			}
			// Then one record per quest: prerequisite id (negative for none), required level, a
			// third value, and a flag byte where 1 means the quest can be repeated.
			questStats = new short[questTotal][3];
			unlocked = new boolean[questTotal];
			for (int i = 0; i < questStats.length; i++) {
				questStats[i][0] = stream.readShort();
				questStats[i][1] = stream.readShort();
				questStats[i][2] = stream.readShort();
				unlocked[i] = stream.readByte() == 1;
			}
			stream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The menu always opens on the first category and shows its hint if titleRank is below
		// that category's requirement.
		selectedIndex = 0;
		if (GameLogic.titleRank < requiredLevels[selectedIndex]) {
			hint = questTitles[selectedIndex];
		} else {
			hint = null;
		}
		state = 0;
		// Hands control to game state 6, the state this class sets whenever its menus are shown.
		Game.instance.setState((byte) 6);
	}

	/**
	 * Shows the description and progress of the quest in play as scrollable text in state 4, and
	 * does nothing without an active quest. Each progress line reads like label + "3/10" and
	 * appears only when its table is non-empty.
	 */
	public final void showActiveQuest() {
		if (!active) {
			return;
		}
		loadImages();
		String text = "" + questDesc + "\\n";
		if (collectGoals.length > 0) {
			String line = "" + gainLabel + stepCount + "/" + collectGoals[0];
			text = text + line;
		}
		if (completeRewards.length > 0) {
			String line = "" + loseLabel + progress + "/" + completeRewards[0];
			text = text + "\\n" + line;
		}
		scrollOffset = 0;
		GraphicsUtils.setScrollText(text, 48, 64, 144, 192, GraphicsUtils.fontSmall);
		state = 4;
		Game.instance.setState((byte) 6);
	}

	/**
	 * Fills the image slots from the status sheet, one separately loaded image and three images
	 * owned by Game. The preloaded array is indexed by the same ids that were requested, so
	 * preloaded[15] is id 15, not the sixth entry.
	 */
	private void loadImages() {
		Image[] preloaded = null;
		preloaded = GraphicsUtils.readImages("/status.png", new short[] { 0, 1, 5, 6, 11, 15 });
		images[0] = Game.instance.panelFrame;
		images[1] = preloaded[0];
		images[2] = GraphicsUtils.loadImage(202);
		images[3] = preloaded[5];
		images[4] = preloaded[6];
		images[5] = Game.instance.buttonImage;
		images[6] = preloaded[15];
		images[7] = preloaded[11];
		images[8] = Game.instance.messageBoxImage;
		// The dialog backing is built once and reused until releaseImages drops it.
		if (panelImage == null) {
			panelImage = GraphicsUtils.createColorImage(0, 36, 36, -855638017);
		}
	}

	/**
	 * Drops every slot reference when the board closes, so each paint path needs loadImages again
	 * afterwards.
	 */
	private void releaseImages() {
		int i = 0;
		while (i < images.length) {
			images[i] = null;
			i++;
		}
		panelImage = null;
	}

	/**
	 * Opens a timed notice: it remembers the current state so the notice can return there, and
	 * gives the notice 10 updates before it closes on its own.
	 */
	private void enterState(int newState, String text) {
		dialogText = text;
		previousState = state;
		stateTimer = 10;
		state = newState;
	}

	/**
	 * Handles input for the board's current menu state by reading MainCanvas key codes and moving
	 * between states.
	 */
	public final void update() {
		if (stateTimer > 0) {
			stateTimer--;
		}
		switch (state) {
		case 0:
			if (MainCanvas.isPressed(2)) {
				// Steps forward through the categories and wraps around. With 4 categories, the
				// step after 3 is (3+4+1)%4 = 0.
				selectedIndex = (selectedIndex + recordCount + 1) % recordCount;
				if (GameLogic.titleRank < requiredLevels[selectedIndex]) {
					hint = questTitles[selectedIndex];
				} else {
					hint = null;
				}
			} else if (MainCanvas.isPressed(1)) {
				// Adding recordCount before subtracting keeps the modulo non-negative; with 4
				// categories, the step before 0 is (0+4-1)%4 = 3.
				selectedIndex = (selectedIndex + recordCount - 1) % recordCount;
				if (GameLogic.titleRank < requiredLevels[selectedIndex]) {
					hint = questTitles[selectedIndex];
				} else {
					hint = null;
				}
			} else if (MainCanvas.isPressed(48)) {
				// The level gate is checked again on confirm, so a locked category shows notice 8
				// instead of opening.
				if (GameLogic.titleRank < requiredLevels[selectedIndex]) {
					enterState(8, "您的等级不够！");
					break;
				} else {
					// Keeps only quests whose prerequisite is negative or already completed, and
					// marks each one for the list: 0 not completed, 1 completed and repeatable, 2
					// completed and not repeatable.
					short[] steps = questSteps[selectedIndex];
					int len = steps.length;
					int count = 0;
					short[] buffer = new short[len];
					for (int i = 0; i < len; i++) {
						short step = steps[i];
						short link;
						if ((link = this.questStats[step][0]) < 0
								|| this.questStatus[link] == 3) {
							buffer[count++] = step;
							this.questProgress[step] = (this.questStatus[step] != 3 ? 0
									: (byte) (this.unlocked[step] ? 1 : 2));
						}
					}
					// Trims the buffer to the number of quests that qualified; an empty category
					// gives an empty list.
					this.questIds = new short[count];
					System.arraycopy(buffer, 0, this.questIds, 0,
							this.questIds.length);
					// read msdata.bin
					try {
						DataInputStream stream = new DataInputStream(
								this.getClass().getResourceAsStream(
										"/msdata.bin"));
						// msdata.bin starts with one chunk size per quest, followed by one chunk
						// per quest in id order. Unlisted quests are skipped by byte count and
						// listed ones are parsed field by field, so each size has to equal the
						// length of its parsed chunk.
						short[] chunkSizes = new short[this.questTotal];
						for (int i = 0; i < chunkSizes.length; i++)
							chunkSizes[i] = stream.readShort();
						this.questNamesShort = new String[this.questTotal];
						this.questDescriptions = new String[this.questTotal];
						this.questDifficulties = new String[this.questTotal];
						this.questRewards = new String[this.questTotal];
						this.questGivers = new String[this.questTotal];
						this.questOwners = new String[this.questTotal];
						this.questInfo = new short[this.questTotal][4];
						this.requiredItems = new short[this.questTotal][];
						this.targetItems = new short[this.questTotal][];
						this.questSpawns = new short[this.questTotal][];
						this.questEvents = new short[this.questTotal][];
						for (int i = 0; i < this.questTotal; i++) {
							if (!GraphicsUtils.contains(i, questIds)) {
								// quest not in the list
								stream.skipBytes(chunkSizes[i]);
							} else {
								// quest in the list
								this.questNamesShort[i] = stream.readUTF();
								this.questDescriptions[i] = stream.readUTF();
								this.questDifficulties[i] = stream.readUTF();
								this.questRewards[i] = stream.readUTF();
								this.questGivers[i] = stream.readUTF();
								this.questOwners[i] = stream.readUTF();
								this.questInfo[i][0] = stream.readShort();
								this.questInfo[i][1] = stream.readShort();
								// The third scene value is stored as a single byte.
								this.questInfo[i][2] = (short) stream
										.readByte();
								this.questInfo[i][3] = stream.readShort();
								byte requiredCount = stream.readByte();
								this.requiredItems[i] = new short[requiredCount];
								for (int j = 0; j < this.requiredItems[i].length; j++) {
									this.requiredItems[i][j] = stream
											.readShort();
								}
								byte targetCount = stream.readByte();
								this.targetItems[i] = new short[targetCount];
								for (int j = 0; j < this.targetItems[i].length; j++) {
									this.targetItems[i][j] = stream
											.readShort();
								}
								byte spawnCount = stream.readByte();
								this.questSpawns[i] = new short[spawnCount];
								// Each pass reads one spawn triple as short, short, byte into j,
								// j+1 and j+2, so spawnCount is expected to be a multiple of 3.
								for (int j = 0; j < spawnCount; j += 3) {
									this.questSpawns[i][j] = stream
											.readShort();
									this.questSpawns[i][j + 1] = stream
											.readShort();
									this.questSpawns[i][j + 2] = (short) stream
											.readByte();
								}
								byte eventCount = stream.readByte();
								this.questEvents[i] = new short[eventCount];
								for (int j = 0; j < this.questEvents[i].length; j++) {
									this.questEvents[i][j] = stream
											.readShort();
								}
							}
						}
						stream.close();
					} catch (Exception exception) {
						exception.printStackTrace();
					}
					// The list shows only the name column. itemTypes holds quest ids, so a fired
					// row yields its quest id, and itemStates shares the questProgress array.
					menu = new ScrollList(48, 53, 144, 214);
					menu.itemBackground = null;
					menu.highlightImage = images[5];
					menu.arrowImage = images[7];
					menu.fireKey = 48;
					int colWidth = menu.width;
					menu.columnWidths[0] = 0;
					menu.columnWidths[1] = (short) colWidth;
					menu.columnWidths[2] = 0;
					menu.columnWidths[3] = 0;
					menu.itemCount = questIds.length;
					menu.itemTypes = questIds;
					menu.itemStates = questProgress;
					menu.itemTexts = questNamesShort;
					menu.layout();
					state = 1;
					return;
				}
			} else if (MainCanvas.isPressed(64)) {
				releaseImages();
				Game.instance.setState((byte) 1);
				return;
			} else {
				return;
			}
			break;
		case 1:
			if (MainCanvas.isPressed(64)) {
				state = 0;
				return;
			}
			// menu.update() sets selectedIndex when a row fires; it is read once here and reset to
			// -1 so the same row does not fire again on the next update.
			menu.update();
			short pressed = -1;
			if (menu.selectedIndex >= 0
					&& menu.selectedIndex < menu.itemTypes.length) {
				pressed = menu.itemTypes[menu.selectedIndex];
				menu.selectedIndex = -1;
			}
			questIndex = pressed;
			if (questIndex >= 0) {
				// A completed quest that cannot be repeated opens notice 7 instead of its details.
				if (!unlocked[questIndex] && questStatus[questIndex] == 3) {
					accepted = false;
					enterState(7, "该任务不可重复接受！");
					return;
				}
				String detail;
				// Quests with a positive level requirement get an extra line showing that level.
				if (questStats[questIndex][1] > 0) {
					detail = "" + questDescriptions[questIndex] + "\\n\\n"
							+ "难度：" + questDifficulties[questIndex] + "\\n"
							+ "奖励：" + questRewards[questIndex] + "\\n"
							+ "接受等级：#c0b" + questStats[questIndex][1] + "级#c0e";
				} else {
					detail = "" + questDescriptions[questIndex] + "\\n\\n"
							+ "难度：" + questDifficulties[questIndex] + "\\n"
							+ "奖励：" + questRewards[questIndex];
				}
				scrollOffset = 0;
				GraphicsUtils.setScrollText(detail, 48, 64, 144, 192,
						GraphicsUtils.fontSmall);
				state = 2;
				return;
			}
			break;
		case 2:
			if (MainCanvas.isPressed(32)) {
				// The level is checked again on accept; success sets accepted so that closing
				// notice 3 starts the quest.
				if (GameLogic.titleRank >= questStats[questIndex][1]) {
					accepted = true;
					enterState(3, "接受成功");
					break;
				} else {
					accepted = false;
					enterState(3, "等级不够");
					break;
				}
			} else if (MainCanvas.isPressed(64)) {
				state = 1;
				break;
			} else if (MainCanvas.isPressed(1) || MainCanvas.isHeld(1)) {
				scrollOffset -= 4;
				return;
			} else if (MainCanvas.isPressed(2) || MainCanvas.isHeld(2)) {
				scrollOffset += 4;
				return;
			}
			break;
		case 3:
			// Notice 3 closes on key 112 or after its 10 updates. On success the images are
			// released and play resumes in game state 0 with the quest prepared; otherwise the
			// board returns to the state saved by enterState.
			if (MainCanvas.isPressed(112) || stateTimer <= 0) {
				if (accepted) {
					releaseImages();
					startQuest();
					Game.instance.setState((byte) 0);
					return;
				}
				state = previousState;
				break;
			}
			break;
		case 4:
			if (MainCanvas.isPressed(32)) {
				state = 5;
				return;
			} else if (MainCanvas.isPressed(64)) {
				releaseImages();
				Game.instance.setState((byte) 1);
				return;
			} else if (MainCanvas.isPressed(1) || MainCanvas.isHeld(1)) {
				scrollOffset -= 4;
				return;
			} else if (MainCanvas.isPressed(2) || MainCanvas.isHeld(2)) {
				scrollOffset += 4;
				return;
			}
			break;
		case 5:
			if (MainCanvas.isPressed(32)) {
				// abandonQuest switches the game state itself, so nothing more is done here.
				abandonQuest();
				break;
			} else if (MainCanvas.isPressed(64)) {
				state = 4;
				return;
			}
			break;
		case 6:
			// Each press pays out one (type, value) pair, so scriptEvents must have even length.
			// 9001, 9002 and 9003 are coins, experience and title points. Any other type is an item id offset by
			// 1000. Because eventIndex is a byte, the list may hold at most 127 entries.
			if (MainCanvas.isPressed(16) && eventIndex < scriptEvents.length) {
				short event = scriptEvents[eventIndex++];
				short value = scriptEvents[eventIndex++];
				switch (event) {
				case 9001:
					GameLogic.coins += value;
					break;
				case 9002:
					GameLogic.experience += value;
					break;
				case 9003:
					GameLogic.addTitlePoints(value);
					break;
				default:
					Colors.addItem(event - 1000, value);
				}
			}
			// Once every pair is paid out, which is at once when scriptEvents is empty, the
			// collected quest items are removed and the board closes.
			if (eventIndex >= scriptEvents.length) {
				releaseImages();
				applyRewards(completeRewards);
				Game.instance.setState((byte) 1);
				return;
			}
			break;
		case 7:
		case 8:
			// Notices 7 and 8 close on key 112 or when stateTimer reaches 0, returning to the
			// state saved by enterState.
			if (!MainCanvas.isPressed(112) && stateTimer > 0) {
				break;
			}
			state = previousState;
			break;
		}
	}

	/**
	 * Sets the scene the quest plays in and points the runtime fields at the chosen quest's
	 * tables, resetting the counters and the phase. The arrays are shared, so countTargets writing
	 * collectGoals[0] also changes requiredItems for that quest.
	 */
	private void startQuest() {
		active = true;
		finished = false;
		Scene.sceneId = questInfo[questIndex][0];
		Scene.entryActor = questInfo[questIndex][1];
		Scene.entryFacing = questInfo[questIndex][2];
		phase = 0;
		stepCount = 0;
		progress = 0;
		eventIndex = 0;
		soundId = questInfo[questIndex][3];
		collectGoals = requiredItems[questIndex];
		completeRewards = targetItems[questIndex];
		triggerTable = questSpawns[questIndex];
		scriptEvents = questEvents[questIndex];
		questName = questNamesShort[questIndex];
		questDesc = questDescriptions[questIndex];
		gainLabel = questGivers[questIndex];
		loseLabel = questOwners[questIndex];
	}

	/**
	 * Starts the return countdown in phase 3, marks the current quest completed (status 3) and
	 * asks for a save. With seconds = 10, the deadline lies 10000 ms ahead.
	 */
	public final void startTimer(int seconds) {
		phase = 3;
		countdownVisible = false;
		deadline = System.currentTimeMillis() + seconds * 1000;
		questStatus[questIndex] = 3;
		Game.saveRequested = true;
	}

	/**
	 * Ends the active quest without paying out scriptEvents, moves the player to a fixed scene,
	 * removes collected quest items and runs script 214 through game state 4.
	 */
	private void abandonQuest() {
		active = false;
		finished = false;
		Scene.sceneId = 78;
		Scene.entryActor = 40;
		Scene.entryFacing = 0;
		applyRewards(completeRewards);
		releaseImages();
		Game.instance.setState((byte) 1);
		Script.setScript(214);
		Game.instance.setState((byte) 4);
	}

	/**
	 * Same reset as abandoning the quest, but without touching images, scripts or the game state;
	 * it does nothing when no quest is active.
	 */
	public final void cancelQuest() {
		if (!active) {
			return;
		}
		active = false;
		finished = false;
		Scene.sceneId = 78;
		Scene.entryActor = 40;
		Scene.entryFacing = 0;
		applyRewards(completeRewards);
	}

	// removes the collected quest items from the inventory
	private static void applyRewards(short[] rewards) {
		if (rewards == null) {
			return;
		}
		for (int i = 0; i < rewards.length; i += 2) {
			short value;
			int spare;
			if ((spare = Colors.itemCount(value = rewards[i + 1])) > 0) {
				Colors.addItem(value, -spare);
			}
		}
	}

	/**
	 * Runs only when collectGoals is non-empty with a negative goal. The goal becomes the number
	 * of actors whose animId matches a target id, or lies in 6 to 37 when the first target is -1,
	 * and every actor with a behavior gets deactivate(false).
	 */
	public final void countTargets(Actor[] actors) {
		if (!active) {
			return;
		}
		if (collectGoals.length > 0
				&& (collectGoals.length <= 0 || collectGoals[0] < 0)) {
			short count = 0;
			for (int i = 0; i < actors.length; i++) {
				if (collectGoals[1] == -1) {
					if (actors[i].animId >= 6 && actors[i].animId < 38) {
						count++;
					}
				} else {
					for (int j = 1; j < collectGoals.length; j++) {
						if (collectGoals[j] == actors[i].animId) {
							count++;
						}
					}
				}
				if (actors[i].behavior != null) {
					actors[i].behavior.deactivate(false);
				}
			}
			collectGoals[0] = count;
			return;
		}
	}

	/**
	 * Action 0 matches id against the target ids in collectGoals (-1 matches any id except 38) and
	 * rolls drops from triggerTable. Action 1 matches id against the item types in
	 * completeRewards. After either one, the quest finishes when each table is empty or its count
	 * has reached its first goal.
	 */
	public final void onAction(int action, int id, int x, int y) {
		if (!active || finished) {
			return;
		}
		switch (action) {
		case 0:
			for (int i = 1; i < collectGoals.length; i++) {
				if (collectGoals[i] == -1 && id != 38 || collectGoals[i] == id) {
					// One id can match several entries, and each match adds one to stepCount.
					stepCount++;
					gainTimer = 15;
					gainText = "" + gainLabel + stepCount + "/"
							+ collectGoals[0];
					if (stepCount > collectGoals[0]) {
						stepCount = collectGoals[0];
					}
				}
			}
			// Each (target, item, chance) triple drops the item at x, y when the target matches
			// and the roll is below chance, so chance 25 drops on rolls under 25. Drops stop once
			// progress reaches completeRewards[0].
			for (int i = 0; i < triggerTable.length; i += 3) {
				int roll;
				if ((triggerTable[i] == -1 && id != 38 || triggerTable[i] == id)
						&& (roll = GraphicsUtils.randomInt(0, 99)) < triggerTable[i + 2]
						&& progress < completeRewards[0]) {
					Award.createAward(triggerTable[i + 1], x, y, true);
				}
			}
			break;
		case 1:
			for (int i = 0; i < completeRewards.length; i += 2) {
				if (completeRewards[i + 1] == id) {
					// A single progress counter serves every pair and is capped at the needed
					// count of whichever pair matched.
					if (progress >= completeRewards[i]) {
						progress = completeRewards[i];
					} else {
						progress++;
						loseTimer = 15;
						loseText = "" + loseLabel + progress + "/"
								+ completeRewards[i];
					}
				}
			}
			break;
		}
		if ((collectGoals.length <= 0 || stepCount >= collectGoals[0])
				&& (completeRewards.length <= 0 || progress >= completeRewards[0])) {
			completeTimer = 20;
			completeText = "" + questName + "  完成!";
			Game.instance.showNotice(completeText);
			finished = true;
		}
	}

	/**
	 * Draws the screen for the current board state; states 8 and 7 reuse the category screen and
	 * the list screen with a notice on top.
	 */
	public final void paint(Graphics graphics) {
		switch (state) {
		case 0:
		case 8:
			drawPanel(graphics, "赏金任务");
			int panelWidth = 288;
			int panelHeight = 208;
			int panelX = 16;
			int panelY = 16;
			int maxWidth = 0;
			int lineHeight = GraphicsUtils.fontDefaultHeight;
			int count;
			// Total list height is n lines plus 4-pixel gaps between them; 4 categories with a
			// 16-pixel font give 4*16 + 4*3 = 76.
			int listHeight = (count = questNames.length) * lineHeight + 4 * (count - 1);
			Image image = this.images[4];
			for (int i = 0; i < questNames.length; i++) {
				int textWidth;
				if (maxWidth < (textWidth = GraphicsUtils.fontDefault
						.stringWidth(questNames[i]))) {
					maxWidth = textWidth;
				}
			}
			// Centers that block in the 288-pixel span that starts at 16; a height of 76 starts at
			// 16 + 106 = 122.
			int y = 16 + (288 - listHeight >> 1);
			lineHeight = lineHeight + 4;
			int imageWidth = image.getWidth();
			int imageHeight = image.getHeight();
			graphics.setColor(0);
			graphics.setFont(GraphicsUtils.fontDefault);
			for (int i = 0; i < questNames.length; i++, y += lineHeight) {
				if (i == selectedIndex) {
					GraphicsUtils.drawImageRegion(graphics, image, 0, 0,
							imageWidth, imageHeight, 0, 120 - imageWidth / 2,
							y, 20);
				}
				// Every name starts at the same x, so the column as a whole is centered on 120.
				GraphicsUtils.drawOutlinedText(graphics, questNames[i], 120
						- maxWidth / 2, y, i == selectedIndex ? Colors.palette[3]
						: Colors.palette[0], Colors.palette[2],
						GraphicsUtils.fontDefault, 20);
			}
			if (hint != null) {
				// The hint sits 5 pixels plus one small-font line above the bottom strip.
				int hintY = 304 - this.images[2].getHeight()
						- GraphicsUtils.fontSmallHeight - 5;
				GraphicsUtils.drawOutlinedText(graphics, this.hint, 120,
						hintY, Colors.palette[0], Colors.palette[2],
						GraphicsUtils.fontSmall, 17);
			}
			drawButtons(graphics, 3, LocaleText.translate("CONFIRM"),
					LocaleText.translate("BACK"));
			if (state == 8) {
				drawCenteredBox(graphics, images[8], dialogText, 120, 160);
				break;
			}
			break;
		case 1:
			drawPanel(graphics, questNames[selectedIndex]);
			menu.paint(graphics);
			drawButtons(graphics, 3, LocaleText.translate("STATUS_1127"),
					LocaleText.translate("BACK"));
			break;
		case 2:
			drawPanel(graphics, questNamesShort[questIndex]);
			// drawScrollBar returns an offset that is stored, so the next scroll step starts from
			// it.
			scrollOffset = GraphicsUtils.drawScrollBar(graphics, scrollOffset,
					0, 0, false, 0);
			drawButtons(graphics, 3, LocaleText.translate("ACCEPT"),
					LocaleText.translate("BACK"));
			break;
		case 3:
			drawPanel(graphics, questNamesShort[questIndex]);
			GraphicsUtils.drawScrollBar(graphics, scrollOffset, 0, 0, false, 0);
			drawCenteredBox(graphics, images[8], dialogText, 120, 160);
			drawButtons(graphics, 3, LocaleText.translate("CONFIRM"),
					LocaleText.translate("BACK"));
			break;
		case 4:
			drawPanel(graphics, questName);
			scrollOffset = GraphicsUtils.drawScrollBar(graphics, scrollOffset,
					0, 0, false, 0);
			drawButtons(graphics, 3, LocaleText.translate("QUIT"),
					LocaleText.translate("BACK"));
			break;
		case 5:
			drawPanel(graphics, questName);
			GraphicsUtils.drawScrollBar(graphics, scrollOffset, 0, 0, false, 0);
			drawChoiceDialog(graphics, 2, "是否确认放弃？", LocaleText
					.translate("CONFIRM"), LocaleText.translate("BACK"), 26,
					112, 188);
			break;
		case 6:
			if (eventIndex < scriptEvents.length) {
				// Shows the localized name for the current pair's type, followed by its value.
				String text = ""
						+ LocaleText.translate("NAME_"
								+ scriptEvents[eventIndex]) + " x "
						+ scriptEvents[eventIndex + 1];
				drawCenteredBox(graphics, images[8], text, 120, 160);
				break;
			}
			break;
		case 7:
			drawPanel(graphics, questNames[selectedIndex]);
			menu.paint(graphics);
			drawCenteredBox(graphics, images[8], dialogText, 120, 160);
			drawButtons(graphics, 3, LocaleText.translate("CONFIRM"),
					LocaleText.translate("BACK"));
			break;
		}
	}

	/**
	 * Draws the board frame: four copies, using transforms 0 to 3, of the lower-right 101x141
	 * region of the corner image around (120,160), a centered stripe, top and bottom tiled strips
	 * with the title centered in the top one, and finally the nine-slice frame from 16,16 to
	 * 224,304.
	 */
	private void drawPanel(Graphics graphics, String text) {
		int cx = 19;
		int cy = 19;
		Image corner = images[1];
		Image stripe = images[6];
		if (corner != null) {
			int cornerWidth = corner.getWidth();
			int cornerHeight = corner.getHeight();
			GraphicsUtils.drawImageRegion(graphics, corner, cornerWidth
					- 101, cornerHeight - 141, 101, 141, 0, cx, cy, 20);
			GraphicsUtils.drawImageRegion(graphics, corner, cornerWidth
					- 101, cornerHeight - 141, 101, 141, 2, 120, cy, 20);
			GraphicsUtils.drawImageRegion(graphics, corner, cornerWidth
					- 101, cornerHeight - 141, 101, 141, 1, cx, 160, 20);
			GraphicsUtils.drawImageRegion(graphics, corner, cornerWidth
					- 101, cornerHeight - 141, 101, 141, 3, 120, 160, 20);
		}
		if (stripe != null) {
			int imageW = stripe.getWidth();
			int imageH = stripe.getHeight();
			GraphicsUtils.drawImageRegion(graphics, stripe, 0, 0, imageW,
					imageH, 0, 120 - imageW / 2, 160 - imageH / 2, 20);
		}
		int height = images[2].getHeight();
		this.tileImage(graphics, images[2], 16, 19, 208, height, 0);
		GraphicsUtils.drawOutlinedText(graphics, text, 120, 19 + height
				/ 2 - GraphicsUtils.fontDefaultHeight / 2, Colors.palette[0],
				Colors.palette[1], GraphicsUtils.fontDefault, 17);
		int offsetY = 3;
		this.tileImage(graphics, images[2], 16, 304 - height - offsetY,
				208, height, 0);
		GraphicsUtils.drawNineSlice(graphics, images[0], 16, 16, 208, 288);
	}

	/**
	 * Draws a one-line notice box 178 pixels wide, centered at (120,160), with its text centered
	 * inside. The box is the small-font height plus 10, so a 16-pixel font gives 26 pixels
	 * spanning y 147 to 173.
	 */
	private static void drawCenteredBox(Graphics graphics, Image image,
			String text, int x, int y) {
		Font smallFont;
		int smallFontHeight;
		int textWidth = (smallFont = GraphicsUtils.fontSmall)
				.stringWidth(text);
		int boxHeight = (smallFontHeight = GraphicsUtils.fontSmallHeight) + 10;
		GraphicsUtils.drawNineSlice(graphics, image, 31,
				160 - boxHeight / 2, 178, boxHeight);
		GraphicsUtils.drawOutlinedText(graphics, text, 120 - textWidth / 2,
				160 - smallFontHeight / 2, Colors.palette[0], Colors.palette[2],
				smallFont, 20);
	}

	/**
	 * Repeats the image across the band from x = 16 to 224 at height y, clipped to that band, and
	 * cuts the last tile to the width that remains.
	 */
	private void tileImage(Graphics graphics, Image image, int x, int y,
			int clipW, int clipH, int unusedArg) {
		if (image == null) {
			return;
		}
		int width = image.getWidth();
		int height = image.getHeight();
		int tileX = 16 - 0 % width;
		graphics.setClip(16, y, 208, clipH);
		while (tileX < 224) {
			if (tileX + width > 0) {
				int tileW;
				tileW = 224 - tileX;
				GraphicsUtils.drawImageRegion(graphics, image, 0, 0, Math.min(tileW,
						width), height, 0, tileX, y, 20);
				tileX += width;
			}
		}
	}

	/**
	 * Advances the active quest's phases and draws their overlays. Phase 0 shows progress banners
	 * until completion; 1 runs the completion script or starts the countdown; 2 does nothing here;
	 * 3 counts down to sending the player back; 4 closes the quest and opens the reward dialog if
	 * the quest finished.
	 */
	public final void paintPhase(Graphics graphics) {
		if (!active) {
			return;
		}
		switch (phase) {
		case 0: {
			int fontGap = 40;
			int unusedOffset = 0;
			graphics.setClip(0, 0, 240, 320);
			// Each banner is drawn four times in black, shifted by one pixel around its spot, and
			// then once in 0xff00 on top, which gives an outline.
			if (this.gainTimer-- > 0) {
				String s = GraphicsUtils.stripTags(this.gainText);
				GraphicsUtils.drawColoredLine(graphics, s, -1, -1, 40, 240, 0,
						17, GraphicsUtils.fontSmall);
				GraphicsUtils.drawColoredLine(graphics, s, -1, 1, 40, 240, 0,
						17, GraphicsUtils.fontSmall);
				GraphicsUtils.drawColoredLine(graphics, s, -1, 0, 39, 240, 0,
						17, GraphicsUtils.fontSmall);
				GraphicsUtils.drawColoredLine(graphics, s, -1, 0, 41, 240, 0,
						17, GraphicsUtils.fontSmall);
				GraphicsUtils.drawColoredLine(graphics, this.gainText, -1, 0,
						40, 240, 0xff00, 17, GraphicsUtils.fontSmall);
			}
			if (this.loseTimer-- > 0) {
				// The second banner sits one small-font line plus 2 pixels below the first.
				fontGap += GraphicsUtils.fontSmallHeight + 2;
				String s = GraphicsUtils.stripTags(this.loseText);
				GraphicsUtils.drawColoredLine(graphics, s, -1, -1, fontGap,
						240, 0, 17, GraphicsUtils.fontSmall);
				GraphicsUtils.drawColoredLine(graphics, s, -1, 1, fontGap, 240,
						0, 17, GraphicsUtils.fontSmall);
				GraphicsUtils.drawColoredLine(graphics, s, -1, 0, fontGap - 1,
						240, 0, 17, GraphicsUtils.fontSmall);
				GraphicsUtils.drawColoredLine(graphics, s, -1, 0, fontGap + 1,
						240, 0, 17, GraphicsUtils.fontSmall);
				GraphicsUtils.drawColoredLine(graphics, this.loseText, -1, 0,
						fontGap, 240, 0xff00, 17, GraphicsUtils.fontSmall);
			}
			// completeTimer keeps falling every frame; after completion sets it to 20, phase 0
			// ends on the 21st decrement, when the timer drops below zero.
			this.completeTimer--;
			if (finished && completeTimer < 0) {
				phase = 1;
				return;
			}
			break;
		}
		case 1: {
			// A quest with a completion script runs it through game state 4 and waits in phase 2.
			// Otherwise a 10-second countdown starts and actors with animId 6 to 38 get their done
			// flag cleared.
			if (soundId >= 0) {
				Script.setScript(soundId);
				Game.instance.setState((byte) 4);
				phase = 2;
				return;
			}
			loadImages();
			this.startTimer(10);
			this.countdownVisible = true;
			Actor[] actors = Actor.world.actors;
			for (int i = 0; i < actors.length; i++) {
				if (actors[i].animId >= 6 && actors[i].animId <= 38) {
					actors[i].done = false;
				}
			}
			break;
		}
		case 2:
			return;
		case 3: {
			int remaining;
			// remaining is whole seconds left, rounded toward zero. Once 8 or fewer remain, key 16
			// ends the wait at once, matching the one-button dialog shown from then on.
			if ((remaining = (int) ((deadline - System.currentTimeMillis()) / 1000L)) <= 8
					&& MainCanvas.isPressed(16)) {
				remaining = 0;
			}
			if (remaining <= 0) {
				phase = 4;
				Scene.sceneId = 78;
				Scene.entryActor = 40;
				Scene.entryFacing = 0;
				releaseImages();
				Game.instance.setState((byte) 0);
				break;
			}
			if (!countdownVisible) {
				return;
			}
			String s = "" + "#c0b" + remaining + "s#c0e后返回赏金堂";
			if (remaining <= 8) {
				drawChoiceDialog(graphics, 1, s, "立即返回", null, 0, 40, 240);
				return;
			}
			drawChoiceDialog(graphics, 0, s, "立即返回", null, 0, 40, 240);
			return;
		}
		case 4: {
			// Only a finished quest reopens the board in state 6 for the payouts and runs script
			// 213.
			active = false;
			if (this.finished) {
				this.finished = false;
				this.loadImages();
				this.state = 6;
				Game.instance.setState((byte) 6);
				Script.setScript(213);
				Game.instance.setState((byte) 4);
				break;
			}
			break;
		}
		}
	}

	/**
	 * Draws a framed dialog three large-font lines plus 14 pixels tall, with a backing inset by 3
	 * and one text line clipped to its row. buttonCount 1 draws one centered button, 2 draws two
	 * buttons 20 pixels in from each side, and any other value draws none (phase 3 passes 0 early
	 * on).
	 */
	private void drawChoiceDialog(Graphics graphics, int buttonCount,
			String text, String label1, String label2, int x, int y, int w) {
		int boxH = GraphicsUtils.fontLargeHeight * 3 + 14;
		GraphicsUtils.drawNineSlice(graphics, panelImage, x + 3, y + 3, w - 6,
				boxH - 6);
		GraphicsUtils.drawNineSlice(graphics, images[0], x, y, w, boxH);
		int textY = y + (7 + GraphicsUtils.fontLargeHeight / 2);
		graphics.setClip(x, textY, w, GraphicsUtils.fontSmallHeight);
		GraphicsUtils.drawColoredLine(graphics, text, -1, x, textY, w, 0xff00,
				17, GraphicsUtils.fontSmall);
		int btnH = GraphicsUtils.fontSmallHeight + 4;
		int btnY = y + boxH - 10 - GraphicsUtils.fontSmallHeight - 4;
		switch (buttonCount) {
		case 1:
			int btnW = w / 2;
			int btnX = x + (w - btnW >> 1);
			GraphicsUtils.drawNineSlice(graphics, images[5], btnX, btnY, btnW,
					btnH);
			GraphicsUtils.drawCenteredText(graphics, label1, btnX + btnW / 2,
					btnY + 2, 17, 0xffff00, GraphicsUtils.fontSmall);
			break;
		case 2:
			// Two buttons split the width minus 40 of margin and 5 of gap; w = 188 gives
			// (188-45)/2 = 71 each.
			btnW = (w - 40 - 5) / 2;
			btnX = x + 20;
			GraphicsUtils.drawNineSlice(graphics, images[5], btnX, btnY, btnW,
					btnH);
			GraphicsUtils.drawCenteredText(graphics, label1, btnX + btnW / 2,
					btnY + 2, 17, 0xffff00, GraphicsUtils.fontSmall);
			int rightBtnX = x + w - 20 - btnW;
			GraphicsUtils.drawNineSlice(graphics, images[5], rightBtnX, btnY, btnW,
					btnH);
			GraphicsUtils.drawCenteredText(graphics, label2, rightBtnX + btnW / 2,
					btnY + 2, 17, 0xffff00, GraphicsUtils.fontSmall);
			break;
		}
	}

	/**
	 * Draws the soft-key labels near the bottom: the left label is top-left anchored at x = 31
	 * (anchor 20), and the right label is top-right anchored at x = 209 (anchor 24).
	 */
	private static void drawButtons(Graphics graphics, int unusedCount,
			String left, String right) {
		int smallFontHeight = GraphicsUtils.fontSmallHeight;
		int y = 304 - smallFontHeight - 8;
		GraphicsUtils.drawOutlinedText(graphics, left, 20 + 11, y,
				Colors.palette[0], Colors.palette[5], GraphicsUtils.fontSmall, 20);
		GraphicsUtils.drawOutlinedText(graphics, right, 209, y, Colors.palette[0],
				Colors.palette[5], GraphicsUtils.fontSmall, 24);
	}

	/**
	 * Prepares a free-standing text dialog: each '|' becomes the backslash-n sequence the detail
	 * texts use for breaks, and the text is laid out in the same 144x192 box as the quest details.
	 */
	public final void setDialog(String title, String s) {
		loadImages();
		this.title = title;
		body = GraphicsUtils.replace(s, "|", "\\n");
		GraphicsUtils.setScrollText(body, 48, 64, 144, 192,
				GraphicsUtils.fontSmall);
	}

	/**
	 * Once GraphicsUtils reports the text finished, releases the images, clears the dialog text
	 * and sets Game.refreshPending.
	 */
	public final void resetIfDone() {
		boolean finished;
		if (finished = GraphicsUtils.isFinished()) {
			releaseImages();
			this.title = null;
			this.body = null;
			Game.instance.refreshPending = true;
		}
	}

	public final void paintTitle(Graphics graphics) {
		drawPanel(graphics, title);
		GraphicsUtils.drawScrollText(graphics, 2, 0, 17);
	}

	/**
	 * Deactivates the quest and drops the completion flags; the next open() starts an all-zero
	 * array unless load() supplies one first.
	 */
	public final void stop() {
		active = false;
		questStatus = null;
	}

	/**
	 * Writes the active flag, a status length byte and the raw status bytes, then a
	 * completeRewards length byte and its shorts. load() reads each length back as a signed byte,
	 * so both arrays round-trip only up to 127 entries.
	 */
	public final void save(DataOutputStream stream) throws IOException {
		stream.writeBoolean(active);
		if (questStatus == null) {
			stream.writeByte(0);
		} else {
			stream.writeByte(questStatus.length);
			stream.write(questStatus);
		}
		if (completeRewards == null) {
			stream.writeByte(0);
		} else {
			stream.writeByte(completeRewards.length);
			for (int i = 0; i < completeRewards.length; i++) {
				stream.writeShort(completeRewards[i]);
			}
		}
	}

	/**
	 * Reads back what save() wrote; a zero length leaves the existing array in place instead of
	 * clearing it.
	 */
	public final void load(DataInputStream stream) throws IOException {
		active = stream.readBoolean();
		byte statusLength;
		if ((statusLength = stream.readByte()) > 0) {
			questStatus = new byte[statusLength];
			stream.read(questStatus);
		}
		byte rewardLength;
		if ((rewardLength = stream.readByte()) > 0) {
			completeRewards = new short[rewardLength];
			for (int i = 0; i < rewardLength; i++) {
				completeRewards[i] = stream.readShort();
			}
		}
	}

	// ========================= STATIC INIT =========================
	static {
		// Creates the shared instance when the class loads.
		instance = null;
		short[] rawQuests = { 225, 201, 202, 206, 207, 214, 216, 212, 215 };

		if (instance == null) {
			instance = new QuestBoard();
		}
	}
}
