/*
 * Tracks active quests through one shared instance, turning game events into awards, counting
 * objective progress and showing a short-lived progress message. Active quests live in quests;
 * callers fill pendingQuests and questLog, which are only turned into string rows for display.
 * checkObjectives tests each unfinished quest against the current scene and a foe id.
 * advanceObjective bumps the matching quest, sets the message that drawMessage shows for the
 * following frames, and drops the quest once it is done. readFrom and writeTo save and restore
 * only the active list.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class QuestManager {
	/**
	 * The static initializer creates this, so it exists as soon as the class is loaded.
	 */
	public static QuestManager shared;
	private Vector quests;
	private Vector pendingQuests;
	private Vector questLog;
	/**
	 * Holds the number of frames left to show message. advanceObjective sets it to 15, and every
	 * drawMessage call decrements it.
	 */
	private int messageTimer;
	private String message;
	private String completion;

	static {
		QuestManager.shared = null;
		if (null == QuestManager.shared) {
			QuestManager.shared = new QuestManager();
		}
	}

	public QuestManager() {
		this.quests = new Vector();
		this.pendingQuests = new Vector();
		this.questLog = new Vector();
		this.messageTimer = 0;
		this.message = null;
		this.completion = null;
	}

	public final void drawMessage(final Graphics graphics) {
		graphics.setClip(0, 0, 240, 320);
		// The post-decrement means a timer of 15 shows the message on the next 15 calls.
		if (this.messageTimer-- > 0) {
			// The text baseline sits at 42 plus the small font height.
			int yPos = 40 + (GraphicsUtils.fontSmallHeight + 2);
			final String plain = GraphicsUtils.stripTags(this.message);
			// dark outline drawn around the message text
			GraphicsUtils.drawColoredLine(graphics, plain, -1, -1, yPos, 240, 0, 17, GraphicsUtils.fontSmall);
			GraphicsUtils.drawColoredLine(graphics, plain, -1, 1, yPos, 240, 0, 17, GraphicsUtils.fontSmall);
			GraphicsUtils.drawColoredLine(graphics, plain, -1, 0, yPos - 1, 240, 0, 17, GraphicsUtils.fontSmall);
			GraphicsUtils.drawColoredLine(graphics, plain, -1, 0, yPos + 1, 240, 0, 17, GraphicsUtils.fontSmall);
			// Only this final pass uses the raw message, which keeps the #c0b and #c0e markers
			// built in advanceObjective. The outline passes draw the stripped text in color 0.
			GraphicsUtils.drawColoredLine(graphics, this.message, -1, 0, yPos, 240, 65280, 17, GraphicsUtils.fontSmall);
		}
	}

	public final void addQuest(final Quest quest) {
		this.quests.addElement(quest);
	}

	/**
	 * Returns the most recently added active quest, or null when there is none.
	 */
	public final Quest currentQuest() {
		if (this.quests.size() > 0) {
			return (Quest) this.quests.lastElement();
		}
		return null;
	}

	/**
	 * Only unfinished quests are checked. An empty list, or one starting with -1, matches
	 * anything. requiredScenes is tested against Scene.sceneId and requiredFoes against animId.
	 */
	public final void checkObjectives(final int animId, final int param1, final int param2) {
		for (int i = 0; i < this.quests.size(); ++i) {
			final Quest quest = (Quest) this.quests.elementAt(i);
			short[] sceneIds = quest.requiredScenes;
			short[] foeIds = quest.requiredFoes;
			short objective = quest.objectiveId;
			final short progress = quest.progress;
			final short goal = quest.goal;
			if (progress < goal) {
				// Empty arrays are replaced by a local {-1} so that index 0 exists; the quest's
				// own arrays are not changed.
				if (sceneIds.length <= 0) {
					sceneIds = new short[]{-1};
				}
				if (foeIds.length <= 0) {
					foeIds = new short[]{-1};
				}
				if ((sceneIds[0] == -1 || GraphicsUtils.contains(Scene.sceneId, sceneIds)) && (foeIds[0] == -1 || GraphicsUtils.contains(animId, foeIds))) {
					// Every matching unfinished quest creates its own award, so one event can
					// produce several awards.
					Award.createAward(objective, param1, param2, true);
				}
			}
		}
	}

	/**
	 * Only the first quest whose objectiveId equals the argument is advanced, and always by
	 * exactly one step.
	 */
	public final void advanceObjective(final int objectiveId, final int delta) {
		for (int i = 0; i < this.quests.size(); ++i) {
			final Quest quest = (Quest) this.quests.elementAt(i);
			final short questId = quest.objectiveId;
			if (questId != objectiveId) {
				continue;
			}
			quest.progress += 1;
			this.messageTimer = 15;
			// For example, objectiveId 7 at progress 2 of 5 looks up NAME_1007, and the message
			// ends in 2/5.
			this.message = LocaleText.translate("GAIN") + " #c0b" + LocaleText.translate("NAME_" + (questId + 1000)) + "#c0e\uff1a" + quest.progress + "/" + quest.goal;
			if (quest.progress >= quest.goal) {
				this.completion = "\u652f\u7ebf    " + quest.name + "  \u5b8c\u6210!";
				Game.instance.showNotice(this.completion);
				// A completed quest leaves the active list, so writeTo no longer saves it and
				// checkObjectives stops testing it.
				this.quests.removeElement(quest);
			}
			return;
		}
	}

	public final void clearPending() {
		this.pendingQuests.removeAllElements();
	}

	public final void addPending(final String name, final String description) {
		final Quest quest = new Quest();
		// Pending entries keep priority -1, which getPendingRows prints as "-1".
		quest.goal = 0;
		quest.setName(name);
		quest.setDescription(description);
		this.pendingQuests.addElement(quest);
	}

	public final void clearLog() {
		this.questLog.removeAllElements();
	}

	public final void addLogEntry(final String name, final String description, final int order) {
		final Quest quest = new Quest();
		quest.setName(name);
		quest.setDescription(description);
		quest.priority = (byte) order;
		this.questLog.addElement(quest);
	}

	/**
	 * Returns null when there are no pending entries; otherwise each row holds the name,
	 * description and priority.
	 */
	public final String[][] getPendingRows() {
		String[][] array = null;
		if (this.pendingQuests != null && this.pendingQuests.size() > 0) {
			final int size = this.pendingQuests.size();
			array = new String[size][3];
			// newest entries first
			for (int i = size - 1, n = 0; i >= 0; ++n, --i) {
				final Quest quest = (Quest) this.pendingQuests.elementAt(i);
				array[n][0] = quest.name;
				array[n][1] = quest.description;
				array[n][2] = Integer.toString(quest.priority);
			}
		}
		return array;
	}

	/**
	 * Uses the same row format as getPendingRows but keeps insertion order, and returns null when
	 * the log is empty.
	 */
	public final String[][] getLogRows() {
		String[][] array = null;
		if (this.questLog != null && this.questLog.size() > 0) {
			final int size = this.questLog.size();
			array = new String[size][3];
			for (int i = 0; i < size; ++i) {
				final Quest quest = (Quest) this.questLog.elementAt(i);
				array[i][0] = quest.name;
				array[i][1] = quest.description;
				array[i][2] = Integer.toString(quest.priority);
			}
		}
		return array;
	}

	/**
	 * Replaces only the active list and leaves pending and log entries as they are. Each record
	 * mirrors writeTo: a byte count and the scene id shorts, a byte count and the foe id shorts, a
	 * short objective id, a byte progress, a byte goal and a UTF name.
	 */
	public final void readFrom(final DataInputStream stream) throws IOException {
		final int questCount = stream.readByte();
		this.quests.removeAllElements();
		for (int i = 0; i < questCount; ++i) {
			final Quest quest = new Quest();
			final short[] requiredScenes = new short[stream.readByte()];
			for (int j = 0; j < requiredScenes.length; ++j) {
				requiredScenes[j] = stream.readShort();
			}
			final short[] requiredFoes = new short[stream.readByte()];
			for (int k = 0; k < requiredFoes.length; ++k) {
				requiredFoes[k] = stream.readShort();
			}
			quest.requiredScenes = requiredScenes;
			quest.requiredFoes = requiredFoes;
			quest.objectiveId = stream.readShort();
			quest.progress = stream.readByte();
			quest.goal = stream.readByte();
			quest.name = stream.readUTF();
			this.quests.addElement(quest);
		}
	}

	public final void writeTo(final DataOutputStream stream) throws IOException {
		final int count = this.quests.size();
		// Counts, progress and goal are written as single bytes and read back as signed bytes, so
		// they round-trip only within -128..127. Description and priority are not saved.
		stream.writeByte(count);
		for (int i = 0; i < count; ++i) {
			final Quest quest = (Quest) this.quests.elementAt(i);
			final short[] requiredScenes = quest.requiredScenes;
			final short[] requiredFoes = quest.requiredFoes;
			final short currentObjId = quest.objectiveId;
			final short progress = quest.progress;
			final short goal = quest.goal;
			final String name = quest.name;
			stream.writeByte(requiredScenes.length);
			for (int j = 0; j < requiredScenes.length; ++j) {
				stream.writeShort(requiredScenes[j]);
			}
			stream.writeByte(requiredFoes.length);
			for (int k = 0; k < requiredFoes.length; ++k) {
				stream.writeShort(requiredFoes[k]);
			}
			stream.writeShort(currentObjId);
			stream.writeByte(progress);
			stream.writeByte(goal);
			stream.writeUTF(name);
		}
	}
}
