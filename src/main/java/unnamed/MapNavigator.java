/*
 * Shows the in-game map screen from bundled binary resources. load uses the /midx index to find
 * the map group that holds the current scene, reads that map's shapes and labels from /mapN with
 * readData, and switches the game to state 9. update counts frames and either scrolls the single
 * map view or steps between rooms of the world overview read from /map9. draw paints whichever map
 * is loaded. Map data, scroll offsets and mode live in instance fields that readData and the
 * centering methods overwrite together, while the two images stay in static fields until the
 * screen is left.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Map screen: world overview and single map view
public final class MapNavigator
{
	public static MapNavigator instance = null;
	// 0: world overview, 1: single map view, 2: no map available
	private int mode = 0;
	/**
	 * Index of the loaded map group: a row of navIndex and the number in its /mapN resource name,
	 * or -1 while no group matches the scene.
	 */
	private int currentMap = 0;
	public static int frameCount = 0;
	/**
	 * Room last used by centerOnRoom, so the overview recenters only when the highlighted room
	 * changes.
	 */
	private static int centeredRoom = 0;
	/**
	 * Index into rooms of the highlighted room in the world overview.
	 */
	public static int currentRoom = 0;
	/**
	 * Slot that centerView puts in the middle of the view, or -1 for none.
	 */
	public static int selectedIndex = 0;
	public static int maxMapIndex = 0;
	/**
	 * One row per map group, each listing the scene ids that open that map; read from /midx and
	 * dropped by clear.
	 */
	private short[][] navIndex = null;
	private String mapName = null;
	private int mapWidth = 0;
	private int mapHeight = 0;
	private MapSlot[] slots = null;
	private MenuButton[] rooms = null;
	private RectShape[] rects = null;
	private ShortTriple[] triangles = null;
	private Record[] texts = null;
	private ShortArrayReader[] lines = null;
	/**
	 * Translation added to every map coordinate when drawing; scrolling keeps it between the
	 * matching min offset and 0.
	 */
	private int offsetX = 0;
	private int offsetY = 0;
	/**
	 * View size minus map size (240 by 280); negative only when the map overflows the view on that
	 * axis, which is when scrolling is allowed.
	 */
	private int minOffsetX = 0;
	private int minOffsetY = 0;
	private static Image background = null;
	public static Image exclamationImage = null;
	public static Actor playerActor = null;
	
	public final void load()
	{
		try
		{
			// Index format: a short group count, then for each group a short length followed by
			// that many short scene ids.
			DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/midx"));
			navIndex = new short[in.readShort()][];
			for (int i = 0; i < navIndex.length; i++)
			{
				navIndex[i] = new short[in.readShort()];
				for (int j = 0; j < navIndex[i].length; j++)
				{
					navIndex[i][j] = in.readShort();
				}
			}
			in.close();
		}
		catch (Exception e)
		{
			System.out.println(new StringBuffer().append("readNavIndex() :: ").append(e).toString());
		}
		maxMapIndex = Script.data[33] - 1;
		currentMap = -1;
		// The first group whose list contains the current scene wins, so a scene listed twice
		// opens the lower-numbered map.
		for (int i = 0; i < navIndex.length; i++)
		{
			if (GraphicsUtils.contains(Scene.sceneId, navIndex[i]))
			{
				currentMap = i;
				break;
			}
		}
		// No map covers this scene: release the data, show a status message and keep the current
		// game state.
		if (currentMap == -1)
		{
			mode = 2;
			clear();
			Game.instance.showMessage(LocaleText.translate("STATUS_1133"));
			return;
		}
		mode = 1;
		selectedIndex = -1;
		playerActor = new Actor();
		playerActor.sprite = Actor.world.animations[Actor.player.animId];
		playerActor.setAnim(56, false);
		readData(new StringBuffer().append("/map").append(currentMap).toString());
		centerView(true);
		// Images are built only once and kept across openings until releaseImages clears them on
		// exit.
		if (background == null)
		{
			background = GraphicsUtils.createColorImage(0, 36, 36, -1426063361);
		}
		if (exclamationImage == null)
		{
			exclamationImage = GraphicsUtils.loadImage("tanhao");
		}
		Game.instance.setState((byte) 9);
	}
	
	public final void update()
	{
		frameCount++;
		switch (mode)
		{
			case 0:
			// Directions 1, 2, 4 and 8 follow the current room's data[0] to data[3], each holding
			// the index of another room to highlight.
			if (MainCanvas.isPressed(1))
			{
				currentRoom = rooms[currentRoom].data[0];
			}
			else if (MainCanvas.isPressed(2))
			{
				currentRoom = rooms[currentRoom].data[1];
			}
			else if (MainCanvas.isPressed(4))
			{
				currentRoom = rooms[currentRoom].data[2];
			}
			else if (MainCanvas.isPressed(8))
			{
				currentRoom = rooms[currentRoom].data[3];
			}
			else if (MainCanvas.isPressed(48))
			{
				// Key 48 opens the highlighted room's map, where typeId is the /mapN number; -1
				// means the room has no map, so nothing happens.
				currentMap = rooms[currentRoom].typeId;
				if (currentMap != -1)
				{
					selectedIndex = -1;
					readData(new StringBuffer().append("/map").append(currentMap).toString());
					centerView(true);
					mode = 1;
				}
			}
			else if (MainCanvas.isPressed(2112))
			{
				// Key 2112 leaves: drop map data and images and return to Game.previousState.
				clear();
				releaseImages();
				Game.instance.setState(Game.previousState);
			}
			// Runs on every overview frame but only moves the view when the highlighted room
			// changed since the last centering.
			centerOnRoom(true, centeredRoom != currentRoom);
			return;
			case 1:
			// Pressing or holding a direction scrolls 8 pixels per frame, only on an axis where
			// the map overflows; e.g. with minOffsetY -100, offsetY -4 plus 8 gives 4, which is
			// clamped to 0.
			if (MainCanvas.isPressed(1) || MainCanvas.isHeld(1))
			{
				if (minOffsetY < 0)
				{
					offsetY += 8;
					offsetY = GraphicsUtils.clamp(offsetY, minOffsetY, 0);
				}
			}
			else if (MainCanvas.isPressed(2) || MainCanvas.isHeld(2))
			{
				if (minOffsetY < 0)
				{
					offsetY -= 8;
					offsetY = GraphicsUtils.clamp(offsetY, minOffsetY, 0);
				}
			}
			else if (MainCanvas.isPressed(4) || MainCanvas.isHeld(4))
			{
				if (minOffsetX < 0)
				{
					offsetX += 8;
					offsetX = GraphicsUtils.clamp(offsetX, minOffsetX, 0);
				}
			}
			else if (MainCanvas.isPressed(8) || MainCanvas.isHeld(8))
			{
				if (minOffsetX < 0)
				{
					offsetX -= 8;
					offsetX = GraphicsUtils.clamp(offsetX, minOffsetX, 0);
				}
			}
			else if (MainCanvas.isPressed(48))
			{
				// Key 48 switches to the world overview in /map9 and highlights the room whose
				// typeId is this map; if several match, the last one's kind wins.
				readData("/map9");
				for (int i = 0; i < rooms.length; i++)
				{
					if (currentMap == rooms[i].typeId)
					{
						currentRoom = rooms[i].kind;
					}
				}
				// Forced, because centeredRoom may already equal the new room.
				centerOnRoom(true, true);
				mode = 0;
			}
			else if (MainCanvas.isPressed(2112))
			{
				clear();
				releaseImages();
				Game.instance.setState(Game.previousState);
			}
			else
			{
				return;
			}
			
			// The handled branches fall through to here, which only returns.
			default:
			return;
		}
	}
	
	/**
	 * Both axes start centered as in centerView and are then pushed so the room's box sits at
	 * least 5 pixels inside the view. E.g. mapWidth 400 gives offsetX -80; a room at x 20 would
	 * land at -60, so offsetX becomes 5 - 20 = -15. The first parameter is not read, and the
	 * result is not clamped to the scroll range.
	 */
	private void centerOnRoom(boolean _recenter, boolean _applyNow)
	{
		if (!_applyNow)
		{
			return;
		}
		centeredRoom = currentRoom;
		minOffsetX = 240 - mapWidth;
		minOffsetY = 280 - mapHeight;
		offsetX = minOffsetX >> 1;
		offsetY = minOffsetY >> 1;
		// keep the room's bounds inside the visible area
		if (rooms[currentRoom].bounds[0] + offsetX < 5)
		{
			offsetX = 5 - rooms[currentRoom].bounds[0];
		}
		else if (rooms[currentRoom].bounds[0] + rooms[currentRoom].bounds[2] + offsetX > 235)
		{
			offsetX = 235 - rooms[currentRoom].bounds[0] - rooms[currentRoom].bounds[2];
		}
		if (rooms[currentRoom].bounds[1] + offsetY < 5)
		{
			offsetY = 5 - rooms[currentRoom].bounds[1];
			// Returning here skips the bottom-edge check once the top edge was adjusted.
			return;
		}
		if (rooms[currentRoom].bounds[1] + rooms[currentRoom].bounds[3] + offsetY > 275)
		{
			offsetY = 275 - rooms[currentRoom].bounds[1] - rooms[currentRoom].bounds[3];
		}
	}
	
	/**
	 * A map smaller than the view gets a positive offset of half the spare space, which centers
	 * it; a larger one starts at half its overflow. The parameter is not read.
	 */
	private void centerView(boolean _preferSelected)
	{
		minOffsetX = 240 - mapWidth;
		minOffsetY = 280 - mapHeight;
		offsetX = minOffsetX >> 1;
		offsetY = minOffsetY >> 1;
		if (selectedIndex != -1)
		{
			if (minOffsetX < 0)
			{
				// Center the selected slot on each overflowing axis, then clamp; e.g. a slot 40
				// wide at x 300 gives (240 - 40 >> 1) - 300 = -200, raised to minOffsetX if that
				// is higher.
				offsetX = (240 - slots[selectedIndex].bounds[2] >> 1) - slots[selectedIndex].bounds[0];
			}
			if (minOffsetY < 0)
			{
				offsetY = (280 - slots[selectedIndex].bounds[3] >> 1) - slots[selectedIndex].bounds[1];
			}
			offsetX = GraphicsUtils.clamp(offsetX, minOffsetX, 0);
			offsetY = GraphicsUtils.clamp(offsetY, minOffsetY, 0);
		}
	}
	
	public final void draw(Graphics g)
	{
		GraphicsUtils.drawNineSlice(g, background, 0, 0, 240, 320);
		// Map content is clipped to the band from y 20 to 300 and shifted down 20, leaving the top
		// and bottom strips for the title and key hints.
		g.setClip(0, 20, 240, 280);
		// Layers paint as triangles, polylines, slots, rooms, red rectangles and then labels, so
		// later layers cover earlier ones.
		for (int i = 0; i < triangles.length; i++)
		{
			ShortTriple triangle = triangles[i];
			int dx = 0 + offsetX;
			int dy = 20 + offsetY;
			g.setColor(65280);
			g.fillTriangle(triangle.values[0] + dx, triangle.values[1] + dy, triangle.values[2] + dx, triangle.values[3] + dy, triangle.values[4] + dx, triangle.values[5] + dy);
		}
		for (int i = 0; i < lines.length; i++)
		{
			ShortArrayReader polyline = lines[i];
			int dx = 0 + offsetX;
			int dy = 20 + offsetY;
			g.setColor(65280);
			// Values are x,y pairs joined point to point: six values give three points and two
			// segments, at j 0 and 2.
			for (int j = 0; j <= polyline.values.length - 4; j += 2)
			{
				g.drawLine(polyline.values[j] + dx, polyline.values[j + 1] + dy, polyline.values[j + 2] + dx, polyline.values[j + 3] + dy);
			}
		}
		for (int i = 0; i < slots.length; i++)
		{
			slots[i].draw(g, offsetX, offsetY + 20);
		}
		for (int i = 0; i < rooms.length; i++)
		{
			rooms[i].draw(g, offsetX, offsetY + 20);
		}
		for (int i = 0; i < rects.length; i++)
		{
			RectShape rect = rects[i];
			int dx = 0 + offsetX;
			int dy = 20 + offsetY;
			g.setColor(16711680);
			g.fillRect(rect.coords[0] + dx, rect.coords[1] + dy, rect.coords[2], rect.coords[3]);
		}
		for (int i = 0; i < texts.length; i++)
		{
			Record label = texts[i];
			int dx = 0 + offsetX;
			int dy = 20 + offsetY;
			g.setColor(65280);
			g.setFont(GraphicsUtils.fontSmall);
			// Anchor 17 is TOP|HCENTER, so x is the label's center.
			g.drawString(label.text, label.x + dx, label.y + dy, 17);
		}
		int fillColor = Colors.palette[0];
		int outlineColor = Colors.palette[1];
		String leftHint = null;
		String rightHint = LocaleText.translate("STATUS_1129");
		switch (mode)
		{
			case 0:
			leftHint = LocaleText.translate("STATUS_1127");
			break;
			case 1:
			leftHint = LocaleText.translate("STATUS_1128");
			break;
			default:
			break;
		}
		// Anchor 24 is TOP|RIGHT for the title; 36 (BOTTOM|LEFT) and 40 (BOTTOM|RIGHT) place the
		// key hints in the bottom corners.
		GraphicsUtils.drawOutlinedText(g, mapName, 238, 2, fillColor, 16711680, GraphicsUtils.fontDefault, 24);
		GraphicsUtils.drawOutlinedText(g, leftHint, 2, 318, fillColor, outlineColor, GraphicsUtils.fontSmall, 36);
		GraphicsUtils.drawOutlinedText(g, rightHint, 238, 318, fillColor, outlineColor, GraphicsUtils.fontSmall, 40);
	}
	
	/**
	 * Reads a map resource in a fixed order: UTF name, short width and height, then six sections
	 * each led by a short count: slots, rooms, rectangles, triangles, labels (UTF text plus short
	 * x and y) and polylines. On error the message is printed, and the sections already read keep
	 * their new values while the rest keep the old ones.
	 */
	private void readData(String path)
	{
		Object obj = null;
		try
		{
			DataInputStream in = new DataInputStream(getClass().getResourceAsStream(path));
			mapName = in.readUTF();
			mapWidth = in.readShort();
			mapHeight = in.readShort();
			slots = new MapSlot[in.readShort()];
			for (int i = 0; i < slots.length; i++)
			{
				slots[i] = new MapSlot();
				slots[i].readFrom(in);
			}
			rooms = new MenuButton[in.readShort()];
			for (int i = 0; i < rooms.length; i++)
			{
				rooms[i] = new MenuButton();
				rooms[i].readFrom(in);
			}
			rects = new RectShape[in.readShort()];
			for (int i = 0; i < rects.length; i++)
			{
				rects[i] = new RectShape();
				rects[i].read(in);
			}
			triangles = new ShortTriple[in.readShort()];
			for (int i = 0; i < triangles.length; i++)
			{
				triangles[i] = new ShortTriple();
				triangles[i].read(in);
			}
			texts = new Record[in.readShort()];
			for (int i = 0; i < texts.length; i++)
			{
				texts[i] = new Record();
				Record record = texts[i];
				record.text = in.readUTF();
				record.x = in.readShort();
				record.y = in.readShort();
			}
			lines = new ShortArrayReader[in.readShort()];
			for (int i = 0; i < lines.length; i++)
			{
				lines[i] = new ShortArrayReader();
				lines[i].read(in);
			}
			in.close();
			return;
		}
		catch (Exception e)
		{
			System.out.println(new StringBuffer().append("Navigator.readData() :: ").append(e).toString());
			return;
		}
	}
	
	/**
	 * Drops all map data, including navIndex, so the next load re-reads /midx; the static images
	 * are left for releaseImages.
	 */
	private void clear()
	{
		navIndex = null;
		mapName = null;
		slots = null;
		rooms = null;
		rects = null;
		triangles = null;
		texts = null;
		lines = null;
		playerActor = null;
	}
	
	private static void releaseImages()
	{
		background = null;
		exclamationImage = null;
	}
	
	/**
	 * Resets the statics and creates the shared instance when the class loads.
	 */
	static
	{
		instance = null;
		frameCount = 0;
		centeredRoom = 0;
		currentRoom = 0;
		selectedIndex = 0;
		maxMapIndex = 0;
		background = null;
		exclamationImage = null;
		playerActor = null;
		if (instance == null)
		{
			instance = new MapNavigator();
		}
	}
}
