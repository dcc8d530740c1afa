/*
 * Holds one quest's data: the scene and foe ids it requires, the objective id whose events advance
 * it, a progress counter toward goal, and its display text and priority. The constructor's empty
 * id arrays mean no restriction when QuestManager.checkObjectives tests them, and -1 marks an
 * unset priority and objective.
 */
package unnamed;

public final class Quest {
	public byte priority;
	public short[] requiredScenes;
	public short[] requiredFoes;
	public short objectiveId;
	public short progress;
	public short goal;
	public String name;
	public String description;

	public Quest() {
		this.priority = -1;
		this.requiredScenes = new short[0];
		this.requiredFoes = new short[0];
		this.objectiveId = -1;
		this.progress = 0;
		this.goal = 0;
		this.name = null;
		this.description = null;
	}

	public final void setObjectiveId(final short objectiveId) {
		this.objectiveId = objectiveId;
	}

	public final void setGoal(final short goal) {
		this.goal = goal;
	}

	/**
	 * Appends value only if it is absent, copying into an array one longer: [3,5] plus 7 gives
	 * [3,5,7], while [3,5] plus 5 stays unchanged. The value is narrowed to short.
	 */
	public final void addRequiredScene(final int value) {
		if (GraphicsUtils.contains(value, this.requiredScenes)) {
			return;
		}
		int length;
		final short[] newList = new short[length = this.requiredScenes.length + 1];
		System.arraycopy(this.requiredScenes, 0, newList, 0, length - 1);
		newList[length - 1] = (short) value;
		this.requiredScenes = newList;
	}

	/**
	 * Uses the same append-if-absent rule as addRequiredScene, applied to requiredFoes.
	 */
	public final void addRequiredFoe(final int value) {
		if (GraphicsUtils.contains(value, this.requiredFoes)) {
			return;
		}
		int length;
		final short[] newList = new short[length = this.requiredFoes.length + 1];
		System.arraycopy(this.requiredFoes, 0, newList, 0, length - 1);
		newList[length - 1] = (short) value;
		this.requiredFoes = newList;
	}

	public final void setName(final String name) {
		this.name = name;
	}

	public final void setDescription(final String description) {
		this.description = description;
	}
}
