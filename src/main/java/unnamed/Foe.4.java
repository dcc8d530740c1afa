package unnamed;

public final class Foe {

	/**
	 * Shared by every Foe. In states 29, 30, 33 and 37, while another foe holds it, that foe's
	 * draw is replaced by one fixed attack. Several choices in states 29, 30, 33, 36 and 37 claim
	 * it by storing this.
	 */
	private static Foe instance = null;
	private Actor actor = null;
	private int state = 0;
	private int stanceCycleIndex = 0;
	private int health = 0;
	private int attackDelay = 0;
	private int speciesHealth = 0;
	private int stepCount = 0;
	private int phaseTimer = 0;
	public int direction = 0;
	public int variant = 0;
	private int utilityCounter = 0;
	private int neutralizedCount = 0;
	private int resetCounter = 0;
	private int poseIndex = -1;
	private int positivityCounter = 0;
	private int comboCount = 0;
	private int burstCount = 0;
	private boolean canTransform = false;
	private int effectDuration = 0;
	private int effectType = 0;
	private int canister = 0;
	private int[][] spawnOffsets = null;

	// Picks the next attack for the current state; seeds selects which set of patterns may be drawn.
	private void configure(int seeds) {
		// Stays null unless the inner seeds switch assigns it. States 23 to 27, 31 and 32 (when no
		// burst is pending) need seeds of 0, 1 or 2 to index into it.
		int[] stanceReference = null;
		// Drawn on every call, before any early return. Only states 12, 21 and 22 read it,
		// choosing between their two delay variants.
		int disposition = Random.randomInt(0, 1);
		// Foes outside the player's area skip selection in states below 23. From state 23 up they
		// choose regardless of area.
		if (Actor.player.area != actor.area && state < 23) {
			return;
		}

		switch (state) {
			case 6:
			case 7:
				// Only seeds of zero or below get past here. State 15 uses the same gate.
				if (seeds > 0) {
					return;
				}
				break;
			case 8:
			case 9:
			case 10:
				// Only seeds equal to 2 return. Every other value, including out-of-range ones,
				// falls through to the table lookup.
				if (seeds == 2) {
					return;
				}
				setPositiveReflections(STATS_SHORTS[stanceCycleIndex][11], STATS_SHORTS[stanceCycleIndex][13]);
				break;
			case 11:
				if (seeds == 2) {
					return;
				}
				setPositiveReflections(STATS_SHORTS[stanceCycleIndex][11], STATS_SHORTS[stanceCycleIndex][13]);
				break;
			case 12:
				if (seeds == 2) {
					return;
				}
				if (disposition == 0) {
					// Player level is capped at 99 before scaling. With a table value of 2 and
					// level 120, the delay is 10 + 2 * 99 = 208.
					this.attackDelay = 10 + STATS_SHORTS[stanceCycleIndex][14] * (Player.level > 99 ? 99 : Player.level);
					this.positivityCounter = 5;
					setPositiveReflections(3, 6);
					break;
				}
				this.attackDelay = 8 + STATS_SHORTS[stanceCycleIndex][14] * (Player.level > 99 ? 99 : Player.level);
				setPositiveReflections(1, 4);
				break;
			case 14:
				// Integer division: a speciesHealth of 103 gives a threshold of 20. Above the
				// threshold nothing is assigned, but the trailing steps after the switch still
				// run.
				if (this.health <= this.speciesHealth / 5) {
					this.attackDelay = 30 + STATS_SHORTS[stanceCycleIndex][14] * (Player.level > 99 ? 99 : Player.level);
					this.canister = 20;
					this.utilityCounter = 3;
				}
				break;
			case 15:
				if (seeds > 0) {
					return;
				}
				this.neutralizedCount = 18;
				this.resetCounter = 30;
				break;
			case 16:
				// State 16 acts on seeds 0 and 1 only. Seed 1 also reapplies the table
				// reflections; any other seed returns without the trailing steps.
				if (seeds == 0) {
					this.neutralizedCount = 18;
					this.resetCounter = 30;
					break;
				}
				if (seeds == 1) {
					this.neutralizedCount = 18;
					this.resetCounter = 30;
					setPositiveReflections(STATS_SHORTS[stanceCycleIndex][11], STATS_SHORTS[stanceCycleIndex][13]);
					break;
				}
				return;
			case 18:
				if (seeds == 0) {
					this.attackDelay = 45 + STATS_SHORTS[stanceCycleIndex][14] * (Player.level > 99 ? 99 : Player.level);
					this.utilityCounter = 2;
					break;
				}
				if (seeds == 1) {
					this.attackDelay = 55 + STATS_SHORTS[stanceCycleIndex][14] * (Player.level > 99 ? 99 : Player.level);
					this.utilityCounter = 1;
					break;
				}
				return;
			case 19:
				if (seeds == 0) {
					this.attackDelay = 70 + STATS_SHORTS[stanceCycleIndex][14] * (Player.level > 99 ? 99 : Player.level);
					this.utilityCounter = 0;
					break;
				}
				if (seeds == 1) {
					this.attackDelay = 75 + STATS_SHORTS[stanceCycleIndex][14] * (Player.level > 99 ? 99 : Player.level);
					this.utilityCounter = 2;
					break;
				}
				return;
			case 20:
				if (seeds == 0) {
					this.attackDelay = 70 + STATS_SHORTS[stanceCycleIndex][14] * (Player.level > 99 ? 99 : Player.level);
					this.utilityCounter = 0;
					break;
				}
				if (seeds == 1) {
					this.attackDelay = 75 + STATS_SHORTS[stanceCycleIndex][14] * (Player.level > 99 ? 99 : Player.level);
					this.utilityCounter = 2;
					break;
				}
				return;
			case 21:
				if (seeds == 2) {
					return;
				}
				if (disposition == 0) {
					this.attackDelay = 70 + STATS_SHORTS[stanceCycleIndex][14] * (Player.level > 99 ? 99 : Player.level);
					this.utilityCounter = 2;
					break;
				}
				this.attackDelay = 75 + STATS_SHORTS[stanceCycleIndex][14] * (Player.level > 99 ? 99 : Player.level);
				this.utilityCounter = 1;
				break;
			case 22:
				if (seeds == 2) {
					return;
				}
				if (disposition == 0) {
					this.attackDelay = 90 + STATS_SHORTS[stanceCycleIndex][14] * (Player.level > 99 ? 99 : Player.level);
					this.utilityCounter = 2;
					break;
				}
				this.attackDelay = 95 + STATS_SHORTS[stanceCycleIndex][14] * (Player.level > 99 ? 99 : Player.level);
				this.utilityCounter = 1;
				break;
			case 23: {
				switch (seeds) {
					case 0:
						stanceReference = new int[]{0};
						break;
					case 1:
					case 2:
						stanceReference = new int[]{1, 2};
						break;
					default:
						break;
				}
				int choice;
				// The index ranges from 0 to length - 1, so a one-element array always yields its
				// only entry.
				if ((choice = stanceReference[Random.randomInt(0, stanceReference.length - 1)]) == 0) {
					this.attackDelay = 82;
					this.utilityCounter = 0;
					break;
				}
				if (choice == 1) {
					this.attackDelay = 56;
					this.neutralizedCount = 0;
					this.poseIndex = -1;
					this.utilityCounter = 1;
					break;
				}
				if (choice == 2) {
					this.attackDelay = 72;
					this.canister = 7;
					this.effectDuration = 10;
					this.effectType = 8;
					this.neutralizedCount = 11;
					this.poseIndex = 3;
					this.spawnOffsets = new int[][]{{-28, -48}, {19, -57}, {15, -52}, {-15, -52}};
					// This must come after effectType and canister are assigned, because it is
					// passed the values just stored in those fields.
					setPositiveReflections(effectType, canister);
					this.utilityCounter = 3;
				}
				break;
			}
			case 24: {
				switch (seeds) {
					case 0:
						stanceReference = new int[]{0};
						break;
					case 1:
						stanceReference = new int[]{3};
						break;
					case 2:
						stanceReference = new int[]{1, 2};
						break;
					default:
						break;
				}
				int choice;
				if ((choice = stanceReference[Random.randomInt(0, stanceReference.length - 1)]) == 0) {
					this.attackDelay = 164;
					this.utilityCounter = 0;
					break;
				}
				if (choice == 1) {
					this.attackDelay = 112;
					this.neutralizedCount = 0;
					this.poseIndex = -1;
					this.utilityCounter = 1;
					break;
				}
				if (choice == 2) {
					this.attackDelay = 144;
					this.canister = 7;
					this.effectDuration = 10;
					this.effectType = 8;
					this.neutralizedCount = 11;
					this.poseIndex = 3;
					this.spawnOffsets = new int[][]{{-28, -48}, {19, -57}, {15, -52}, {-15, -52}};
					setPositiveReflections(effectType, canister);
					this.utilityCounter = 3;
					break;
				}
				if (choice == 3) {
					this.attackDelay = 60;
					this.utilityCounter = 2;
				}
				break;
			}
			case 25: {
				switch (seeds) {
					case 0:
						stanceReference = new int[]{0};
						break;
					case 1:
						stanceReference = new int[]{2};
						break;
					case 2:
						stanceReference = new int[]{1};
						break;
					default:
						break;
				}
				int choice;
				if ((choice = stanceReference[Random.randomInt(0, stanceReference.length - 1)]) == 0) {
					this.attackDelay = 95;
					this.utilityCounter = 0;
					break;
				}
				if (choice == 1) {
					this.attackDelay = 30;
					this.canister = 8;
					this.effectDuration = 10;
					this.effectType = 3;
					this.neutralizedCount = 10;
					this.poseIndex = 2;
					this.spawnOffsets = new int[][]{{-12, -16}, {12, -16}, {-12, -16}, {12, -16}};
					setPositiveReflections(effectType, canister);
					this.utilityCounter = 3;
					break;
				}
				if (choice == 2) {
					this.attackDelay = 82;
					this.canister = 9;
					this.effectDuration = 10;
					this.effectType = 24;
					this.neutralizedCount = 10;
					this.poseIndex = 2;
					this.spawnOffsets = new int[][]{{12, -54}, {-12, -54}, {12, -54}, {-12, -54}};
					setPositiveReflections(effectType, canister);
					this.utilityCounter = 3;
				}
				break;
			}
			case 26: {
				switch (seeds) {
					case 0:
						stanceReference = new int[]{0};
						break;
					case 1:
						stanceReference = new int[]{2, 3};
						break;
					case 2:
						stanceReference = new int[]{1};
						break;
					default:
						break;
				}
				int choice;
				if ((choice = stanceReference[Random.randomInt(0, stanceReference.length - 1)]) == 0) {
					this.attackDelay = 190;
					this.utilityCounter = 0;
					break;
				}
				if (choice == 1) {
					this.attackDelay = 60;
					this.canister = 8;
					this.effectDuration = 10;
					this.effectType = 3;
					this.neutralizedCount = 10;
					this.poseIndex = 2;
					this.spawnOffsets = new int[][]{{-12, -16}, {12, -16}, {-12, -16}, {12, -16}};
					setPositiveReflections(effectType, canister);
					this.utilityCounter = 3;
					break;
				}
				if (choice == 2) {
					this.attackDelay = 164;
					this.canister = 9;
					this.effectDuration = 10;
					this.effectType = 24;
					this.neutralizedCount = 10;
					this.poseIndex = 2;
					this.spawnOffsets = new int[][]{{12, -54}, {-12, -54}, {12, -54}, {-12, -54}};
					setPositiveReflections(effectType, canister);
					this.utilityCounter = 3;
					break;
				}
				if (choice == 3) {
					this.attackDelay = 210;
					this.neutralizedCount = 0;
					this.utilityCounter = 2;
				}
				break;
			}
			case 27: {
				// This is checked before seeds is looked at. Reaching 5 resets the count and
				// forces this attack, whose delay is negative. Nothing in this method increments
				// comboCount.
				if (comboCount >= 5) {
					this.comboCount = 0;
					this.attackDelay = -300;
					this.canister = 14;
					this.effectType = 0;
					this.utilityCounter = 4;
					break;
				}
				switch (seeds) {
					case 0:
					case 1:
						stanceReference = new int[]{0, 1, 2};
						break;
					case 2:
						stanceReference = new int[]{0, 2};
						break;
					default:
						break;
				}
				int choice;
				if ((choice = stanceReference[Random.randomInt(0, stanceReference.length - 1)]) == 0) {
					this.attackDelay = 120;
					this.canister = 6;
					this.effectDuration = 10;
					this.effectType = 3;
					this.positivityCounter = 5;
					this.neutralizedCount = 11;
					this.poseIndex = 3;
					this.spawnOffsets = new int[][]{{-2, -60}, {-2, -60}, {-2, -60}, {-2, -60}};
					setPositiveReflections(effectType, canister);
					this.utilityCounter = 3;
					break;
				}
				if (choice == 1) {
					this.attackDelay = 92;
					this.canister = 9;
					this.effectDuration = 10;
					this.effectType = 24;
					this.neutralizedCount = 11;
					this.poseIndex = 3;
					this.positivityCounter = 60;
					this.spawnOffsets = new int[][]{{-2, -60}, {-2, -60}, {-2, -60}, {-2, -60}};
					setPositiveReflections(effectType, canister);
					this.utilityCounter = 3;
					break;
				}
				if (choice == 2) {
					this.attackDelay = 108;
					this.canister = 10;
					this.effectDuration = 10;
					this.effectType = 11;
					this.neutralizedCount = 11;
					this.poseIndex = 3;
					this.spawnOffsets = new int[][]{{-2, -60}, {-2, -60}, {-2, -60}, {-2, -60}};
					setPositiveReflections(effectType, canister);
					this.utilityCounter = 3;
				}
				break;
			}
			case 29: {
				// This is a one-shot change. Clearing canTransform stops it from repeating. No
				// attackDelay is assigned here, so the previous delay stays. With speciesHealth
				// 101 the threshold is 50.
				if (canTransform && health <= speciesHealth / 2) {
					this.canTransform = false;
					this.canister = 15;
					this.effectType = 0;
					this.neutralizedCount = 16;
					this.poseIndex = 4;
					this.spawnOffsets = new int[][]{{0, -24}, {0, -24}, {0, -24}, {0, -24}};
					setPositiveReflections(effectType, canister);
					this.utilityCounter = 3;
					break;
				}
				int choice;
				// While another foe holds instance, only choice 0 is possible, and choice 0 never
				// claims it. Choices 1 and 2 take instance even if this foe already held it.
				if (instance != null && instance != this) {
					choice = 0;
				} else {
					int[] choices = {0, 1, 2};
					choice = choices[Random.randomInt(0, choices.length - 1)];
				}
				if (choice == 0) {
					this.attackDelay = 30;
					this.canister = 11;
					this.effectDuration = 10;
					this.effectType = 1;
					this.neutralizedCount = 16;
					this.poseIndex = 4;
					this.spawnOffsets = new int[][]{{0, -24}, {0, -24}, {0, -24}, {0, -24}};
					setPositiveReflections(effectType, canister);
					this.utilityCounter = 3;
					break;
				}
				if (choice == 1) {
					this.attackDelay = 128;
					this.canister = 5;
					this.effectDuration = 10;
					this.effectType = 16;
					this.neutralizedCount = 16;
					this.poseIndex = 4;
					this.spawnOffsets = new int[][]{{0, -24}, {0, -24}, {0, -24}, {0, -24}};
					setPositiveReflections(effectType, canister);
					instance = this;
					this.utilityCounter = 3;
					break;
				}
				if (choice == 2) {
					this.attackDelay = 40;
					this.canister = 8;
					this.effectDuration = 10;
					this.effectType = 3;
					this.neutralizedCount = 16;
					this.poseIndex = 4;
					this.spawnOffsets = new int[][]{{0, -24}, {0, -24}, {0, -24}, {0, -24}};
					setPositiveReflections(effectType, canister);
					instance = this;
					this.utilityCounter = 3;
				}
				break;
			}
			case 30: {
				if (canTransform && health <= speciesHealth / 2) {
					this.canTransform = false;
					this.canister = 15;
					this.effectType = 0;
					this.neutralizedCount = 16;
					this.poseIndex = 4;
					this.spawnOffsets = new int[][]{{0, -24}, {0, -24}, {0, -24}, {0, -24}};
					setPositiveReflections(effectType, canister);
					this.utilityCounter = 3;
					break;
				}
				int choice;
				// Same forcing as state 29. Here choices 1, 2 and 3 claim instance.
				if (instance != null && instance != this) {
					choice = 0;
				} else {
					int[] choices = {0, 1, 2, 3};
					choice = choices[Random.randomInt(0, choices.length - 1)];
				}
				if (choice == 0) {
					this.attackDelay = 60;
					this.canister = 11;
					this.effectDuration = 10;
					this.effectType = 1;
					this.neutralizedCount = 17;
					this.poseIndex = 5;
					this.spawnOffsets = new int[][]{{0, -24}, {0, -24}, {0, -24}, {0, -24}};
					setPositiveReflections(effectType, canister);
					this.utilityCounter = 3;
					break;
				}
				if (choice == 1) {
					this.attackDelay = 256;
					this.canister = 5;
					this.effectDuration = 10;
					this.effectType = 16;
					this.neutralizedCount = 17;
					this.poseIndex = 5;
					this.spawnOffsets = new int[][]{{0, -24}, {0, -24}, {0, -24}, {0, -24}};
					setPositiveReflections(effectType, canister);
					instance = this;
					this.utilityCounter = 3;
					break;
				}
				if (choice == 2) {
					this.attackDelay = 80;
					this.canister = 8;
					this.effectDuration = 10;
					this.effectType = 3;
					this.neutralizedCount = 16;
					this.poseIndex = 4;
					this.spawnOffsets = new int[][]{{0, -24}, {0, -24}, {0, -24}, {0, -24}};
					setPositiveReflections(effectType, canister);
					instance = this;
					this.utilityCounter = 3;
					break;
				}
				if (choice == 3) {
					this.attackDelay = 216;
					this.canister = 10;
					this.effectDuration = 10;
					this.effectType = 11;
					this.neutralizedCount = 16;
					this.poseIndex = 4;
					this.spawnOffsets = new int[][]{{0, -24}, {0, -24}, {0, -24}, {0, -24}};
					setPositiveReflections(effectType, canister);
					instance = this;
					this.utilityCounter = 3;
				}
				break;
			}
			case 31: {
				switch (seeds) {
					case 0:
						stanceReference = new int[]{0};
						break;
					case 1:
					case 2:
						stanceReference = new int[]{1, 2, 3};
						break;
					default:
						break;
				}
				int choice;
				if ((choice = stanceReference[Random.randomInt(0, stanceReference.length - 1)]) == 0) {
					this.attackDelay = 146;
					this.utilityCounter = 0;
					break;
				}
				if (choice == 1) {
					this.attackDelay = 96;
					this.neutralizedCount = 0;
					this.poseIndex = -1;
					this.utilityCounter = 1;
					break;
				}
				if (choice == 2) {
					this.attackDelay = 122;
					this.canister = 9;
					this.effectDuration = 10;
					this.effectType = 24;
					this.neutralizedCount = 11;
					this.poseIndex = 3;
					this.positivityCounter = 60;
					this.spawnOffsets = new int[][]{{0, -60}, {0, -60}, {20, -64}, {-20, -64}};
					setPositiveReflections(effectType, canister);
					this.utilityCounter = 3;
					break;
				}
				if (choice == 3) {
					this.attackDelay = 50;
					this.canister = 8;
					this.effectDuration = 10;
					this.effectType = 3;
					this.neutralizedCount = 11;
					this.poseIndex = 3;
					this.positivityCounter = 60;
					this.spawnOffsets = new int[][]{{0, -60}, {0, -60}, {20, -64}, {-20, -64}};
					setPositiveReflections(effectType, canister);
					this.utilityCounter = 3;
				}
				break;
			}
			case 32: {
				int choice;
				// A pending burst skips the seeds draw entirely. This means seeds is not checked
				// while burstCount is above zero.
				if (burstCount > 0) {
					choice = 1;
				} else {
					switch (seeds) {
						case 0:
							stanceReference = new int[]{0};
							break;
						case 1:
						case 2:
							stanceReference = new int[]{1, 2, 3, 4};
							break;
						default:
							break;
					}
					choice = stanceReference[Random.randomInt(0, stanceReference.length - 1)];
				}
				if (choice == 0) {
					this.attackDelay = 292;
					this.utilityCounter = 0;
					break;
				}
				if (choice == 1) {
					this.attackDelay = 192;
					this.neutralizedCount = 0;
					this.poseIndex = -1;
					// The first pick sets 3 and then decrements to 2. The next two calls are
					// forced to choice 1, going 2 to 1 and 1 to 0, so the attack repeats three
					// times in a row before a fresh draw.
					if (burstCount == 0) {
						this.burstCount = 3;
					}
					burstCount--;
					this.utilityCounter = 1;
					break;
				}
				if (choice == 2) {
					this.attackDelay = 244;
					this.canister = 9;
					this.effectDuration = 10;
					this.effectType = 24;
					this.neutralizedCount = 11;
					this.poseIndex = 3;
					this.positivityCounter = 60;
					this.spawnOffsets = new int[][]{{0, -60}, {0, -60}, {20, -64}, {-20, -64}};
					setPositiveReflections(effectType, canister);
					this.utilityCounter = 3;
					break;
				}
				if (choice == 3) {
					this.attackDelay = 100;
					this.canister = 8;
					this.effectDuration = 10;
					this.effectType = 3;
					this.neutralizedCount = 11;
					this.poseIndex = 3;
					this.positivityCounter = 60;
					this.spawnOffsets = new int[][]{{0, -60}, {0, -60}, {20, -64}, {-20, -64}};
					setPositiveReflections(effectType, canister);
					this.utilityCounter = 3;
					break;
				}
				if (choice == 4) {
					this.attackDelay = 232;
					this.canister = 7;
					this.effectDuration = 10;
					this.effectType = 8;
					this.neutralizedCount = 11;
					this.poseIndex = 3;
					this.spawnOffsets = new int[][]{{0, -60}, {0, -60}, {20, -64}, {-20, -64}};
					setPositiveReflections(effectType, canister);
					this.utilityCounter = 3;
				}
				break;
			}
			case 33: {
				// Multiplying before dividing keeps the fraction exact: a speciesHealth of 250
				// gives a threshold of 150. The product overflows int once speciesHealth exceeds
				// 35791394.
				if (canTransform && health <= speciesHealth * 60 / 100) {
					this.canTransform = false;
					this.canister = 15;
					this.effectType = 0;
					this.neutralizedCount = 10;
					this.poseIndex = 2;
					this.spawnOffsets = new int[][]{{-18, -28}, {-18, -28}, {-18, -28}, {-18, -28}};
					setPositiveReflections(effectType, canister);
					this.utilityCounter = 3;
					break;
				}
				int choice;
				if (instance != null && instance != this) {
					// A held instance forces choice 2, which the >= 2 branch below catches and
					// which does not claim instance.
					choice = 2;
				} else {
					int[] choices = {0, 1, 2};
					choice = choices[Random.randomInt(0, choices.length - 1)];
				}
				if (choice == 0) {
					this.attackDelay = 310;
					this.canister = 12;
					this.effectDuration = 10;
					this.effectType = 19;
					this.neutralizedCount = 11;
					this.poseIndex = 3;
					this.spawnOffsets = new int[][]{{-18, -28}, {-18, -28}, {-18, -28}, {-18, -28}};
					setPositiveReflections(effectType, canister);
					instance = this;
					this.utilityCounter = 3;
					break;
				}
				if (choice == 1) {
					this.attackDelay = 260;
					this.canister = 13;
					this.effectDuration = 10;
					this.effectType = 27;
					this.neutralizedCount = 11;
					this.poseIndex = 3;
					this.spawnOffsets = new int[][]{{-18, -28}, {-18, -28}, {-18, -28}, {-18, -28}};
					setPositiveReflections(effectType, canister);
					instance = this;
					this.utilityCounter = 3;
					break;
				}
				if (choice >= 2) {
					this.attackDelay = 180;
					this.canister = 6;
					this.effectDuration = 10;
					this.effectType = 3;
					this.positivityCounter = 5;
					this.neutralizedCount = 11;
					this.poseIndex = 3;
					this.spawnOffsets = new int[][]{{-18, -28}, {-18, -28}, {-18, -28}, {-18, -28}};
					setPositiveReflections(effectType, canister);
					this.utilityCounter = 3;
				}
				break;
			}
			case 35: {
				// Variant 1 always takes this attack, with zero delay and no random draw.
				if (variant == 1) {
					this.attackDelay = 0;
					this.canister = 16;
					this.effectDuration = 10;
					this.effectType = 0;
					this.neutralizedCount = 13;
					this.poseIndex = 5;
					this.spawnOffsets = new int[][]{{-1, -40}, {-1, -40}, {-1, -40}, {-1, -40}};
					setPositiveReflections(effectType, canister);
					this.utilityCounter = 3;
					break;
				}
				int[] choices = {0, 1, 2};
				int choice;
				if ((choice = choices[Random.randomInt(0, choices.length - 1)]) == 0) {
					this.attackDelay = 420;
					this.canister = 12;
					this.effectDuration = 10;
					this.effectType = 19;
					this.neutralizedCount = 13;
					this.poseIndex = 5;
					this.spawnOffsets = new int[][]{{-1, -40}, {-1, -40}, {-1, -40}, {-1, -40}};
					setPositiveReflections(effectType, canister);
					this.utilityCounter = 3;
					break;
				}
				if (choice == 1) {
					this.attackDelay = 330;
					this.canister = 13;
					this.effectDuration = 10;
					this.effectType = 27;
					this.neutralizedCount = 13;
					this.poseIndex = 5;
					this.spawnOffsets = new int[][]{{-1, -40}, {-1, -40}, {-1, -40}, {-1, -40}};
					setPositiveReflections(effectType, canister);
					this.utilityCounter = 3;
					break;
				}
				if (choice == 2) {
					this.attackDelay = 280;
					this.canister = 10;
					this.effectDuration = 10;
					this.effectType = 11;
					this.neutralizedCount = 13;
					this.poseIndex = 5;
					this.spawnOffsets = new int[][]{{-1, -40}, {-1, -40}, {-1, -40}, {-1, -40}};
					setPositiveReflections(effectType, canister);
					this.utilityCounter = 3;
				}
				break;
			}
			case 36: {
				// Unlike its neighbours, state 36 never checks instance. Choice 3 claims it even
				// while another foe holds it.
				int[] choices = {0, 1, 2, 3};
				int choice;
				if ((choice = choices[Random.randomInt(0, choices.length - 1)]) == 0) {
					this.attackDelay = 520;
					this.canister = 12;
					this.effectDuration = 10;
					this.effectType = 19;
					this.neutralizedCount = 11;
					this.poseIndex = 3;
					this.spawnOffsets = new int[][]{{0, -36}, {0, -36}, {0, -36}, {0, -36}};
					setPositiveReflections(effectType, canister);
					this.utilityCounter = 3;
					break;
				}
				if (choice == 1) {
					this.attackDelay = 430;
					this.canister = 13;
					this.effectDuration = 10;
					this.effectType = 27;
					this.neutralizedCount = 11;
					this.poseIndex = 3;
					this.spawnOffsets = new int[][]{{0, -36}, {0, -36}, {0, -36}, {0, -36}};
					setPositiveReflections(effectType, canister);
					this.utilityCounter = 3;
					break;
				}
				if (choice == 2) {
					this.attackDelay = 380;
					this.canister = 10;
					this.effectDuration = 10;
					this.effectType = 11;
					this.neutralizedCount = 16;
					this.poseIndex = 4;
					this.spawnOffsets = new int[][]{{0, -36}, {0, -36}, {0, -36}, {0, -36}};
					setPositiveReflections(effectType, canister);
					this.utilityCounter = 3;
					break;
				}
				if (choice == 3) {
					this.attackDelay = 480;
					this.canister = 17;
					this.effectDuration = 10;
					this.effectType = 0;
					this.neutralizedCount = 16;
					this.poseIndex = 4;
					this.spawnOffsets = new int[][]{{0, -36}, {0, -36}, {0, -36}, {0, -36}};
					setPositiveReflections(effectType, canister);
					instance = this;
					this.utilityCounter = 3;
				}
				break;
			}
			case 37: {
				// With speciesHealth 99, integer division gives a threshold of 49. canTransform is
				// cleared so this fires once.
				if (canTransform && health <= speciesHealth * 50 / 100) {
					this.canTransform = false;
					this.canister = 18;
					this.effectType = 0;
					this.neutralizedCount = 11;
					this.poseIndex = 3;
					this.spawnOffsets = new int[][]{{0, -36}, {0, -36}, {0, -36}, {0, -36}};
					setPositiveReflections(effectType, canister);
					this.utilityCounter = 3;
					break;
				}
				int choice;
				if (instance != null && instance != this) {
					// A held instance forces choice 4, the only option here that does not claim
					// instance.
					choice = 4;
				} else {
					int[] choices = {0, 1, 2, 3, 4};
					choice = choices[Random.randomInt(0, choices.length - 1)];
				}
				if (choice == 0) {
					this.attackDelay = 550;
					this.canister = 12;
					this.effectDuration = 10;
					this.effectType = 19;
					this.neutralizedCount = 11;
					this.poseIndex = 3;
					this.spawnOffsets = new int[][]{{0, -36}, {0, -36}, {0, -36}, {0, -36}};
					setPositiveReflections(effectType, canister);
					instance = this;
					this.utilityCounter = 3;
					break;
				}
				if (choice == 1) {
					this.attackDelay = 480;
					this.canister = 13;
					this.effectDuration = 10;
					this.effectType = 27;
					this.neutralizedCount = 11;
					this.poseIndex = 3;
					this.spawnOffsets = new int[][]{{0, -36}, {0, -36}, {0, -36}, {0, -36}};
					setPositiveReflections(effectType, canister);
					instance = this;
					this.utilityCounter = 3;
					break;
				}
				if (choice == 2) {
					this.attackDelay = 420;
					this.canister = 10;
					this.effectDuration = 10;
					this.effectType = 11;
					this.neutralizedCount = 16;
					this.poseIndex = 4;
					this.spawnOffsets = new int[][]{{0, -36}, {0, -36}, {0, -36}, {0, -36}};
					setPositiveReflections(effectType, canister);
					instance = this;
					this.utilityCounter = 3;
					break;
				}
				if (choice == 3) {
					this.attackDelay = 520;
					this.canister = 17;
					this.effectDuration = 10;
					this.effectType = 0;
					this.neutralizedCount = 16;
					this.poseIndex = 4;
					this.spawnOffsets = new int[][]{{0, -36}, {0, -36}, {0, -36}, {0, -36}};
					setPositiveReflections(effectType, canister);
					instance = this;
					this.utilityCounter = 3;
					break;
				}
				if (choice == 4) {
					this.attackDelay = 380;
					this.canister = 19;
					this.effectDuration = 10;
					this.effectType = 3;
					this.neutralizedCount = 16;
					this.poseIndex = 4;
					this.spawnOffsets = new int[][]{{0, -36}, {0, -36}, {0, -36}, {0, -36}};
					setPositiveReflections(effectType, canister);
					this.utilityCounter = 3;
				}
				break;
			}
			// State 38 returns before the trailing steps, so nothing is chosen or reset.
			case 38:
				return;
			// States without a case, such as 13, 17, 28 and 34, change no attack fields but still
			// run the trailing steps.
			default:
				break;
		}
		// Every path that ends in break reaches these three steps, and every early return skips
		// them. direction is written after faceMass, so any direction faceMass sets is replaced by
		// 3.
		cleanseInstance();
		faceMass();
		this.direction = 3;
	}
}
