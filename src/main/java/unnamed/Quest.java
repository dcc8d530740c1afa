package unnamed;

public final class Quest {
	public byte priority;
	public short[] requiredA;
	public short[] requiredB;
	public short objectiveId;
	public short progress;
	public short goal;
	public String name;
	public String description;

	/**
	 * Empty requirement lists act as wildcards in QuestManager.checkObjectives. An objectiveId of
	 * -1 matches no id passed to advanceObjective.
	 */
	public Quest() {
		this.priority = -1;
		this.requiredA = new short[0];
		this.requiredB = new short[0];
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
	 * Adds the value only when it is absent, so the list never holds duplicates. The value is
	 * narrowed to short, and each add copies the whole array.
	 */
	public final void addRequiredA(final int value) {
		if (GraphicsUtils.contains(value, this.requiredA)) {
			return;
		}
		int length;
		final short[] newList = new short[length = this.requiredA.length + 1];
		System.arraycopy(this.requiredA, 0, newList, 0, length - 1);
		newList[length - 1] = (short) value;
		this.requiredA = newList;
	}

	public final void addRequiredB(final int value) {
		if (GraphicsUtils.contains(value, this.requiredB)) {
			return;
		}
		int length;
		final short[] newList = new short[length = this.requiredB.length + 1];
		System.arraycopy(this.requiredB, 0, newList, 0, length - 1);
		newList[length - 1] = (short) value;
		this.requiredB = newList;
	}

	public final void setName(final String name) {
		this.name = name;
	}

	public final void setDescription(final String description) {
		this.description = description;
	}
}
