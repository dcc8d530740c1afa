/*
 * Represents one rectangular slot on a map screen, loaded from a stream record and drawn as an
 * outlined box with a centered label. Reading and drawing share static state in MapNavigator:
 * readFrom can set selectedIndex, and draw compares typeId with maxMapIndex and kind with
 * selectedIndex. Those two checks decide whether the blinking icon and the player actor are drawn
 * over the slot. readFrom must run before draw, because bounds start as four zeros.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class MapSlot {
	public String label;
	public int typeId;
	public int kind;
	public short[] bounds;

	public MapSlot() {
		this.label = null;
		this.typeId = 0;
		this.kind = 0;
		this.bounds = new short[4];
	}

	/**
	 * Reads one record: UTF label, short typeId, byte kind, then four shorts for x, y, width and
	 * height. If typeId equals Scene.sceneId, this slot's kind also becomes
	 * MapNavigator.selectedIndex.
	 */
	public void readFrom(DataInputStream stream) throws IOException {
		this.label = stream.readUTF();
		this.typeId = stream.readShort();
		this.kind = stream.readByte();
		for (int i = 0; i < this.bounds.length; i++) {
			this.bounds[i] = stream.readShort();
		}
		if (this.typeId == Scene.sceneId) {
			MapNavigator.selectedIndex = this.kind;
		}
	}

	public void draw(Graphics g, int offsetX, int offsetY) {
		g.setColor(Colors.palette[0]);
		g.drawRect(this.bounds[0] + offsetX, this.bounds[1] + offsetY, this.bounds[2], this.bounds[3]);
		g.setColor(65280);
		g.setFont(GraphicsUtils.fontSmall);
		// The label is centered horizontally, and y centers the small font in the box: bounds y
		// 20, height 30 and font height 12 give 20+(18>>1)=29 before offsetY.
		g.drawString(this.label, this.bounds[0] + this.bounds[2] / 2 + offsetX, this.bounds[1] + (this.bounds[3] - GraphicsUtils.fontSmallHeight >> 1) + offsetY,
				17);
		if (MapNavigator.maxMapIndex >= 0 && this.typeId == MapNavigator.maxMapIndex) {
			// two-frame blinking icon, frames laid out side by side in the image
			int currentFrame = MapNavigator.frameCount / 5 % 2;
			int frameWidth = MapNavigator.exclamationImage.getWidth() >> 1;
			int frameHeight = MapNavigator.exclamationImage.getHeight();
			int drawX = this.bounds[0] + this.bounds[2] / 2 + offsetX - frameWidth / 2;
			int drawY = this.bounds[1] + this.bounds[3] / 2 + offsetY - frameHeight;
			// Clipping to one frame's width and shifting the image left by frameWidth*currentFrame
			// leaves only the chosen half visible.
			int[] oldClip = GraphicsUtils.intersectClip(g, drawX, drawY, frameWidth, frameHeight);
			g.drawImage(MapNavigator.exclamationImage, drawX - frameWidth * currentFrame, drawY, 20);
			g.setClip(oldClip[0], oldClip[1], oldClip[2], oldClip[3]);
		}
		if (MapNavigator.selectedIndex >= 0 && this.kind == MapNavigator.selectedIndex) {
			int centerX = this.bounds[0] + this.bounds[2] / 2 + offsetX;
			int centerY = this.bounds[1] + this.bounds[3] / 2 + offsetY;
			int[] oldClip = GraphicsUtils.intersectClip(g, 0, 0, 240, 320);
			// The shared actor is moved to this slot's center and advanced one animation frame on
			// each draw, so its animation speed follows the draw rate.
			MapNavigator.playerActor.setPosition(centerX, centerY, 0);
			MapNavigator.playerActor.renderAt(g, 0, 0);
			MapNavigator.playerActor.advanceFrame();
			g.setClip(oldClip[0], oldClip[1], oldClip[2], oldClip[3]);
		}
	}
}
