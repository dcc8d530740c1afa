package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap
{
	private int mapId = 0;

	public static int mapWidth = 0;

	public static int mapHeight = 0;

	public static int tileWidth = 0;

	public static int tileHeight = 0;

	public static int mapPixelWidth = 0;

	public static int mapPixelHeight = 0;

	private short[][] tileLayers = null;

	public byte[] tileTypes = null;

	public long flagsLow = 0;

	public long flagsHigh = 0;

	private int[] tilesetIds = new int[2];

	private int[] tilesetColumns = new int[2];

	private int bufferWidth = 0;

	private int bufferHeight = 0;

	public static Actor focus = null;

	public static int cameraX = 0;

	public static int cameraY = 0;

	public int pixelWidth = 0;

	public int maxCameraY = 0;

	public int targetX = 0;

	public int targetY = 0;

	public boolean moving = false;

	public boolean snapToTarget = false;

	public boolean followFocus = false;

	private boolean needsRedraw = false;

	private int cachedTileX0 = 0;

	private int cachedTileY0 = 0;

	private int cachedTileX1 = 0;

	private int cachedTileY1 = 0;

	private Image buffer = null;

	private Image[] tilesetImages = null;

	private Image miniMap = null;

	public TileMap(String[] args)
	{

	}

	/**
	 * Reads in this order: two longs of flags, two tileset ids (unsigned bytes), map width and
	 * height in tiles (unsigned shorts), tile width and height in pixels (unsigned bytes), two
	 * layers of width*height shorts, then width*height type bytes. Any failure is printed and
	 * swallowed, so fields read before the failure keep their new values.
	 */
	public final void loadMapData(int mapId) // 加载地图数据 从 /m<地图ID> 文件加载地图数据
	{
		try {
			this.mapId = mapId;

			// 创建数据输入流（读取地图文件）
			DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/m" + this.mapId));

			// 读取地图标志位（两个long，共16字节）
			this.flagsLow = in.readLong();
			this.flagsHigh = in.readLong();

			// 读取地图使用的两个tileset的ID（无符号byte，取值0-255）
			this.tilesetIds[0] = in.readUnsignedByte();
			this.tilesetIds[1] = in.readUnsignedByte();

			// 读取地图宽度和高度（无符号short，取值0-65535）
			mapWidth = in.readUnsignedShort();
			mapHeight = in.readUnsignedShort();

			// 读取瓦片宽度和高度（单位：像素）
			tileWidth = in.readUnsignedByte();
			tileHeight = in.readUnsignedByte();

			// 标记两个Tileset需要加载（资源管理预处理）
			Scene.loadFlags[this.tilesetIds[0]] = 1;
			// Tileset ids index Scene.loadFlags directly, so that array must have an entry for
			// every id up to 255.
			Scene.loadFlags[this.tilesetIds[1]] = 1;

			// 设置特殊标志位
			this.flagsLow |= (1L << 42);  // 设置 flagsLow 第42位
			// The file's flags are only ORed here, never cleared, so these bits are always set
			// after a load.
			this.flagsHigh |= (1L << 29); // 设置 flagsHigh 第29位
			this.flagsHigh |= (1L << 28); // 设置 flagsHigh 第28位
			this.flagsHigh |= (1L << 51); // 设置 flagsHigh 第51位
			this.flagsHigh |= (1L << 53); // 设置 flagsHigh 第53位
			this.flagsHigh |= (1L << 56); // 设置 flagsHigh 第56位

			// 如果tileLayers未初始化，分配二维数组（2层 × 地图尺寸）
			if (this.tileLayers == null) {
				// Arrays are sized only when null; release() nulls them so the next load sizes
				// them from the new width and height.
				this.tileLayers = new short[2][mapWidth * mapHeight];
			}

			// 读取第一层tile数据（short类型，共mapWidth*mapHeight个）
			for (int i = 0; i < this.tileLayers[0].length; i++) {
				this.tileLayers[0][i] = in.readShort();
			}

			// 读取第二层tile数据
			for (int i = 0; i < this.tileLayers[1].length; i++) {
				this.tileLayers[1][i] = in.readShort();
			}

			// 如果tileTypes未初始化，分配数组
			if (this.tileTypes == null) {
				this.tileTypes = new byte[mapWidth * mapHeight];
			}

			// 读取tile类型数据（byte类型）
			for (int i = 0; i < this.tileTypes.length; i++) {
				this.tileTypes[i] = in.readByte();
			}

			// 计算地图像素尺寸（用于摄像机边界约束）
			this.pixelWidth = mapWidth * tileWidth;
			TileMap.mapPixelWidth = this.pixelWidth;
			mapPixelHeight = mapHeight * tileHeight;

			// 计算摄像机最大垂直偏移（确保不超出地图底部）
			// 320是屏幕高度（硬编码）
			this.maxCameraY = (mapPixelHeight - 320);
			// Example: 40 rows of 16 px give 640 - 320 = 320. Maps no taller than the 320 px
			// screen pin it at 0.
			this.maxCameraY = Math.max(0, this.maxCameraY); // 防止负值

			// 关闭输入流
			in.close();
		}
		catch (Exception e) {
			// 异常处理：打印错误信息
			System.out.println("Map::loadMapData() " + e);
		}
	}

	/** 构建小地图图像 */
	public final void buildMiniMap() {
		// 仅当地图 ID 不是 13 且不在 98~131 之间时，才构建小地图
		if (mapId != 13 && (mapId < 98 || mapId > 131)) {
			// 创建小地图图像
			Image img = Image.createImage(mapWidth, mapHeight);
			// One pixel per tile, so the mini map is mapWidth by mapHeight pixels.
			Graphics g = img.getGraphics();

			// 1. 先填充背景色
			GraphicsUtils.fillRect(g, 0x414D77, 0, 0, img.getWidth(), img.getHeight());

			// 2. 遍历地图的所有 tile，绘制小地图
			for (int tile = 0; tile < tileTypes.length; tile++)
			{
				int mx = tile % mapWidth; // 当前 tile 的 X 坐标
				int my = tile / mapWidth; // 当前 tile 的 Y 坐标

				if (tileTypes[tile] == 0) // 类型 0
				{
					// 绘制深蓝色
					GraphicsUtils.fillRect(g, 0x162043, mx, my, 1, 1);
				}
				else if (tileTypes[tile] == 8) // 类型 8
				{
					// 上下左右任一相邻 tile 为类型 9 时，按类型 0 的颜色绘制
					int neighbour = (tile - mapWidth);
					// Neighbours use the flat index: plus or minus mapWidth for the rows above and
					// below, plus or minus 1 for left and right. The plus or minus 1 checks are
					// bounded only by the array, so at a row edge they look at the other end of
					// the adjacent row. Type 8 tiles with no type 9 neighbour keep the background
					// colour.
					if ((neighbour >= 0 && tileTypes[neighbour] == 9) || (neighbour = (tile + mapWidth)) < tileTypes.length
							&& tileTypes[neighbour] == 9 || (neighbour = (tile - 1)) >= 0 && tileTypes[neighbour] == 9
							|| (neighbour = (tile + 1)) < tileTypes.length && tileTypes[neighbour] == 9) {
						GraphicsUtils.fillRect(g, 0x162043, mx, my, 1, 1);
					}
				}
				else if (tileTypes[tile] == 4 || tileTypes[tile] == 5) // 类型 4 或 5
				{
					// 绘制黄色
					GraphicsUtils.fillRect(g, 0xF0F902, mx, my, 1, 1);
				}
			}

			// 保存构建好的小地图
			miniMap = img;
		}
		else {
			// 如果不满足条件（地图 13 或 98~131 区域），不显示小地图
			miniMap = null;
		}
	}

	/** 渲染地图 */
	public final void render(Graphics g)
	{
		// 计算摄像机视口覆盖的tile范围
		int tileX0 = cameraX / tileWidth;  // 摄像机左边对应的tile索引
		int tileY0 = cameraY / tileHeight; // 摄像机上方对应的tile索引
		// 240 and 320 are the screen size. X1 and Y1 are inclusive. Example: cameraX 8 with 16 px
		// tiles gives columns 0 to 15, which is 16 tiles.
		int tileX1 = (cameraX + 240) / tileWidth; // 摄像机右边对应的tile索引
		int tileY1 = (cameraY + 320) / tileHeight; // 摄像机底部对应的tile索引


		// 边界检查（防止摄像机位置越界）
		if (tileX0 < 0) {
			needsRedraw = true;
			tileX0 = 0;
		}
		if (tileY0 < 0) {
			needsRedraw = true;
			tileY0 = 0;
		}
		if (tileX1 >= mapWidth) tileX1 = mapWidth - 1; // 确保不超出地图宽度
		if (tileY1 >= mapHeight) tileY1 = mapHeight - 1; // 确保不超出地图高度

		// 检查是否需要重绘（如果当前视口和缓存视口差异太大，则全屏重绘）
		if (Math.abs(tileX0 - cachedTileX0) >= (bufferWidth / tileWidth) || Math.abs(tileY0 - cachedTileY0) >= (bufferHeight / tileHeight)) {
			// A jump of a full buffer width or height in tiles or more cannot be patched with
			// strips, so the whole view is redrawn.
			needsRedraw = true; // 视口变化过大，标记为需要全屏重绘
		}

		// === 需要全屏重绘 ===
		if (needsRedraw) {
			needsRedraw = false;
			redrawTiles(tileX0, tileY0, tileX1, tileY1); // 重绘所有可见tile
			// 缓存当前视口位置（用于下次判断是否需要增量更新）
			cachedTileX0 = tileX0;
			cachedTileY0 = tileY0;
			cachedTileX1 = tileX1;
			cachedTileY1 = tileY1;
		}
		// === 增量更新（仅更新变化的部分） ===
		else {
			// 水平方向变化（左右移动）
			if (cachedTileX0 != tileX0 || cachedTileX1 != tileX1) {
				int firstCol, lastCol;
				// Only newly exposed columns are drawn, across all new rows.
				if (cachedTileX0 >= tileX0 && cachedTileX1 >= tileX1) {
					firstCol = tileX0;             // 向左移动，更新新露出的左侧区域
					lastCol = (cachedTileX0 - 1);
				} else {
					firstCol = (cachedTileX1 + 1); // 向右移动，更新新露出的右侧区域
					lastCol = tileX1;
				}
				// 只更新水平变化的区域
				redrawTiles(firstCol, tileY0, lastCol, tileY1);
				// The cached columns are updated before the vertical pass, which then draws new
				// rows across the new column range. On a diagonal move the corner is drawn in both
				// passes.
				cachedTileX0 = tileX0;
				cachedTileX1 = tileX1;
			}
			// 垂直方向变化（上下移动）
			if (cachedTileY0 != tileY0 || cachedTileY1 != tileY1) {
				int firstRow, lastRow;
				if (cachedTileY0 >= tileY0 && cachedTileY1 >= tileY1) {
					firstRow = tileY0;              // 向上移动，更新新露出的上方区域
					lastRow = (cachedTileY0 - 1);
				} else {
					firstRow = (cachedTileY1 + 1);  // 向下移动，更新新露出的下方区域
					lastRow = tileY1;
				}
				// 只更新垂直变化的区域
				redrawTiles(tileX0, firstRow, tileX1, lastRow);
				cachedTileY0 = tileY0;
				cachedTileY1 = tileY1;
			}
		}

		// 分区域绘制
		final int offsetX = cameraX % bufferWidth;  // 水平偏移（0~bufferWidth，循环）
		// Tile (x, y) lives at (x*tileWidth mod bufferWidth, y*tileHeight mod bufferHeight), so
		// the view's origin in the buffer is the camera position modulo the buffer size.
		final int offsetY = cameraY % bufferHeight; // 垂直偏移（0~bufferHeight，循环）
		final int right = (cameraX + 240) % bufferWidth;  // 右侧偏移
		final int bottom = (cameraY + 320) % bufferHeight; // 底部偏移

		// Example: cameraX 300 and bufferWidth 256 give offsetX 44 and right 540 % 256 = 28. Since
		// right <= offsetX, the view wraps: 212 px are taken from buffer x 44 and 28 px from
		// buffer x 0, drawn at screen x 212.
		if (right > offsetX) // 水平方向未跨越缓冲区边界
		{
			if (bottom > offsetY) // 垂直方向未跨越缓冲区边界
			{
				drawClipped(g, offsetX, offsetY, 240, 320, 0, 0);
			}
			else // 垂直方向跨越缓冲区边界，分两段绘制
			{
				drawClipped(g, offsetX, offsetY, 240, 320 - bottom, 0, 0); // 上部分
				drawClipped(g, offsetX, 0, 240, bottom, 0, 320 - bottom); // 下部分
			}
		}
		else // 水平方向跨越缓冲区边界，分两段绘制
		{
			if (bottom > offsetY)
			{
				drawClipped(g, offsetX, offsetY, 240 - right, 320, 0, 0); // 左侧
				drawClipped(g, 0, offsetY, 0 + right, 320, 240 - right, 0); // 右侧
			}
			else // 四个角落交叉，分四段绘制
			{
				drawClipped(g, offsetX, offsetY, 240 - right, 320 - bottom, 0, 0); // 左上
				drawClipped(g, offsetX, 0, 240 - right, 0 + bottom, 0, 320 - bottom); // 左下
				drawClipped(g, 0, offsetY, 0 + right, 320 - bottom, 240 - right, 0); // 右上
				drawClipped(g, 0, 0, 0 + right, 0 + bottom, 240 - right, 320 - bottom); // 右下
			}
		}
	}

	/**
	 * 重绘指定 Tile 区域
	 * @param x0  绘制区域的起始 Tile X 坐标
	 * @param y0  绘制区域的起始 Tile Y 坐标
	 * @param x1  绘制区域的结束 Tile X 坐标
	 * @param y1  绘制区域的结束 Tile Y 坐标
	 */
	private void redrawTiles(int x0, int y0, int x1, int y1) {
		// Layer 0 is drawn first and layer 1 over it. In a tile value, 0x8000 and 0x4000 are the
		// two flip bits and the low 10 bits are the tile number; -1 is empty. Only the second
		// tileset is sampled. Example: tile 37 with 8 columns and 16 px tiles gives a source of
		// (80, 64).
		Graphics g = buffer.getGraphics(); // 获取缓冲区 Image 的 Graphics 对象


		// ===== 1. 遍历地图的两个 Layer（底层 & 顶层） =====
		for (int layer = 0; layer < tileLayers.length; layer++) {

			// ===== 2. 遍历所有需要更新的 Tile 行 =====
			for (int tileY = y0; tileY <= y1; tileY++) {

				// Rows past the map are skipped, but columns are not checked, so x1 must be below
				// mapWidth; render clamps it.
				if (tileY < mapHeight) { // 确保不越界

					// ===== 3. 计算当前 Tile 行的绘制起始 Y 像素坐标（循环缓冲区） =====
					int pixelY = ((tileY * tileHeight) % bufferHeight);
					if (pixelY >= bufferHeight) pixelY -= bufferHeight; // 确保不越界

					// ===== 4. 计算当前 Tile 列的绘制起始 X 像素坐标（循环缓冲区） =====
					int pixelX = ((x0 * tileWidth) % bufferWidth);

					// ===== 5. 遍历当前行的所有 Tile 列 =====
					for (int tileX = x0; tileX <= x1; tileX++) {
						// 获取当前 Tile 的索引
						int tileIndex = tileLayers[layer][tileY * mapWidth + tileX];

						// ===== 6. 检查 Tile 是否需要绘制（跳过 -1） =====
						if (tileIndex != -1) {
							// ===== 7. 设置 Tile 翻转标志（H/V 翻转） =====
							final int flags = GraphicsUtils.combineFlags((tileIndex & 0x8000) != 0, (tileIndex & 0x4000) != 0);

							// ===== 8. 确定当前 Tile 使用的 Tileset =====
							Image tileset = tilesetImages[1]; // 强制使用第二个 Tileset

							// ===== 9. 计算 Tile 在 Tileset 中的坐标 =====
							int srcX = (tileIndex & 0x3FF) % tilesetColumns[1] * tileWidth; // X 坐标
							int srcY = (tileIndex & 0x3FF) / tilesetColumns[1] * tileHeight; // Y 坐标

							// ===== 10. 绘制 Tile 到缓冲区 =====
							if (flags == 0) {
								// An unflipped tile is drawn by clipping to one cell and
								// offsetting the whole tileset so the wanted tile lands in that
								// cell.
								g.setClip(pixelX, pixelY, tileWidth, tileHeight); // 设置裁剪区域
								g.drawImage(tileset, pixelX - srcX, pixelY - srcY, Graphics.TOP | Graphics.LEFT); // 直接绘制
							} else {
								GraphicsUtils.drawImageRegion(g, tileset, srcX, srcY, tileWidth, tileHeight, flags, pixelX, pixelY, Graphics.TOP | Graphics.LEFT); // 绘制翻转后的 Tile
							}
						}

						// ===== 11. 更新 X 像素坐标（循环缓冲区环绕） =====
						pixelX += tileWidth;
						// A row that crosses the buffer's right edge continues from buffer x 0.
						if (pixelX >= bufferWidth) pixelX -= bufferWidth; // 确保不越界
					}
				}
			}
		}
	}

	/**
	 * 裁剪并完成相关绘图
	 * @param g          当前的 Graphics 对象，用于绘制操作
	 * @param sx         缓冲区的 X 偏移量（从缓冲区的哪个像素开始绘制）
	 * @param sy         缓冲区的 Y 偏移量（从缓冲区的哪个像素开始绘制）
	 * @param w          初始绘制宽度（可能被地图边界调整）
	 * @param h          初始绘制高度（可能被地图边界调整）
	 * @param dx         目标绘制区域的 X 坐标（在屏幕上的绘制起始点）
	 * @param dy         目标绘制区域的 Y 坐标（在屏幕上的绘制起始点）
	 */
	private void drawClipped(Graphics g, int sx, int sy, int w, int h, int dx, int dy) {
		// ---------------------------------------------------------
		// 第一阶段：根据地图边界调整绘制尺寸
		// 确保绘制区域不会超出地图的总像素范围
		// ---------------------------------------------------------
		if (dx + w > mapPixelWidth)  w = mapPixelWidth - dx;
		// Screen offsets are compared with the map's pixel size. When the map is smaller than the
		// screen, the camera stays at 0, so the draw stops at the map edge and the rest of the
		// screen is not painted.
		if (dy + h > mapPixelHeight) h = mapPixelHeight - dy;

		// ---------------------------------------------------------
		// 第二阶段：设置裁剪区域并绘制
		// 使用调整后的参数进行实际绘图
		// ---------------------------------------------------------
		g.setClip(dx, dy, w, h); // 设置裁剪区域
		g.drawImage(buffer, dx - sx, dy - sy, Graphics.TOP | Graphics.LEFT); // 绘制缓冲区图像
	}

	/** 渲染小地图 */
	public final void drawMiniMap(Graphics g, Image frame)
	{
		if (miniMap == null) return; // 如果小地图未构建，直接返回

		final int MARGIN = 2; // 地图框边距（像素）
		final int FRAME_SIZE = 1; // 地图框厚度（像素）

		// 计算小地图的实际宽高
		int myWidth = miniMap.getWidth();
		int myHeight = miniMap.getHeight();

		// 计算小地图在屏幕上的位置（右上角）
		final int startX = (240 - myWidth - MARGIN); // X 坐标
		final int startY = (FRAME_SIZE + (MARGIN - FRAME_SIZE)); // Y 坐标

		// 绘制小地图图像（无翻转）
		GraphicsUtils.drawImageRegion(g, miniMap, 0, 0, myWidth, myHeight, 0, startX, startY, Graphics.TOP | Graphics.LEFT);

		// 绘制小地图边框
		GraphicsUtils.drawNineSlice(g, frame, (startX - FRAME_SIZE), (MARGIN + (FRAME_SIZE - MARGIN)), (FRAME_SIZE + myWidth + FRAME_SIZE), (FRAME_SIZE + myHeight + FRAME_SIZE));

		// ================================================ 绘制敌人在小地图上的位置
		int drawWidth = myWidth; // 标记宽度
		int drawHeight = myHeight; // 标记高度
		int markX = 0; // 敌人的X坐标
		int markY = 0; // 敌人的Y坐标

		// Each entry is an int array: [0] x in pixels, [1] y in pixels, [2] orientation. Values
		// other than 0 to 3 reuse the previous entry's size, starting from the full mini map size.
		// The clamp keeps a mark one pixel inside the map; for example, mapWidth 60 with width 5
		// allows x 1 to 54.
		for (int i = 0; i < Scene.demonActors.size(); i++) // 遍历所有敌人
		{
			int[] demonInfo = (int[]) Scene.demonActors.elementAt(i); // 获取敌人信息
			markX = (demonInfo[0] / tileWidth); // 敌人X坐标（tile 坐标）
			markY = (demonInfo[1] / tileHeight); // 敌人Y坐标（tile 坐标）

			// 根据 demonInfo[2] 调整标记大小（其他取值沿用上一次的大小）
			switch (demonInfo[2])
			{
				case 0:
				case 1: // 横向标记
					drawWidth = 5;
					drawHeight = 2;
					markX -= 2;
					break;
				case 2:
				case 3: // 纵向标记
					drawWidth = 2;
					drawHeight = 5;
					markY -= 2;
					break;
			}

			// 绘制敌人标记（红色矩形）
			GraphicsUtils.fillRect(g, 0xFF0000,
					startX + GraphicsUtils.clamp(markX, 1, (mapWidth - drawWidth - 1)),
					startY + GraphicsUtils.clamp(markY, 1, (mapHeight - drawHeight - 1)),
					drawWidth, drawHeight);
		}
		// ===================================================== 绘制人物在小地图上的位置

		// 计算玩家在小地图上的位置
		markX = Actor.player.posX / tileWidth;
		markY = Actor.player.posY / tileHeight;
		markX = startX + markX; // 玩家X坐标（像素）
		// The cross is centred one pixel above the player's tile. The clip keeps it inside the
		// mini map and stays set after return.
		markY = startY + markY - 1; // 玩家Y坐标（像素）

		// 绘制人物标记（绿色十字）
		g.setColor(0x00FF00); // 绿色
		g.setClip(startX, startY, myWidth, myHeight); // 设置裁剪区域
		g.fillRect((markX - 2), markY, 5, 1); // 水平线
		g.fillRect(markX, (markY - 2), 1, 5); // 垂直线
	}

	public final void updateCamera()
	{
		int panX = 0;
		int panY = 0;
		if (this.followFocus)
		{
			// Only the player adds an 8 px lead: facing 0 and 1 shift Y by -8 and +8, and 2 and 3
			// shift X.
			if (Actor.player == focus)
			{
				switch (GameLogic.facing)
				{
					case 0:
						panY = -8;
						break;
					case 1:
						panY = 8;
						break;
					case 2:
						panX = -8;
						break;
					case 3:
						panX = 8;
						break;
				}
			}
			// Centres the focus in the 240x320 view.
			this.targetX = focus.posX - 120;
			this.targetY = focus.posY - 160;
			this.targetX = GraphicsUtils.clamp(this.targetX, 0, this.pixelWidth - 240);
			// The max keeps the target at 0 when the map is narrower than the screen and the
			// clamp's upper bound is negative.
			this.targetX = Math.max(0, this.targetX);
			this.targetY = GraphicsUtils.clamp(this.targetY, 0, this.maxCameraY);
			this.targetY = Math.max(0, this.targetY);
		}
		cameraX += approach(this.targetX - cameraX, panX);
		cameraY += approach(this.targetY - cameraY, panY);
		if ((this.cameraX == this.targetX) && (this.cameraY == this.targetY))
		{
			this.moving = false;
		}
		// Jumps straight to the target in one frame; prepareView sets this so a freshly loaded map
		// appears without scrolling.
		if (this.snapToTarget)
		{
			this.cameraX = this.targetX;
			this.cameraY = this.targetY;
			this.snapToTarget = false;
			this.moving = false;
		}
	}

	/**
	 * Returns this frame's step. If the distance is within the pan speed, the step is the exact
	 * distance, so the camera lands on the target. Otherwise the step grows with distance (under
	 * 4: 1, under 16: 2, under 32: 4, under 48: 9, else 16). When the pan points the same way, the
	 * pan is subtracted from the distance before picking the band and then added to the step.
	 * Example: distance 40, pan 8 gives band 32, so 4 + 8 = 12. With pan 0 it gives 9.
	 */
	private static int approach(int delta, int panSpeed)
	{
		int speed;
		if (Math.abs(delta) > Math.abs(panSpeed))
		{
			if ((panSpeed != 0) && ((delta / panSpeed) > 0))
			{
				delta -= panSpeed;
			}
			if (delta > 0)
			{
				if (delta < 4)
				{
					speed = 1;
				}
				else if (delta < 16)
				{
					speed = 2;
				}
				else if (delta < 32)
				{
					speed = 4;
				}
				else if (delta < 48)
				{
					speed = 9;
				}
				else
				{
					speed = 16;
				}
				if (panSpeed > 0)
				{
					speed += panSpeed;
				}
			}
			else
			{
				if (delta > -4)
				{
					speed = -1;
				}
				else if (delta > -16)
				{
					speed = -2;
				}
				else if (delta > -32)
				{
					speed = -4;
				}
				else if (delta > -48)
				{
					speed = -9;
				}
				else
				{
					speed = -16;
				}
				if (panSpeed < 0)
				{
					speed += panSpeed;
				}
			}
		}
		else
		{
			speed = delta;
		}
		return speed;
	}

	public static void panCamera(int pan)
	{
		// Both axes move by the same amount. The next updateCamera steps back toward the target.
		if (GameLogic.cameraLock <= 0)
		{
			cameraX += pan;
			cameraY += pan;
		}
	}

	public static int pixelToTile(int pixelValue)
	{
		// Division truncates toward zero, so pixels -1 to -(tileWidth-1) map to tile 0.
		return (pixelValue / tileWidth);
	}

	/** 加载地图资源 */
	public final void prepareView() // 初始化地图资源
	{
		// Needs loadMapData first for the tileset ids and tile size, and Scene.images filled for
		// those ids. Two equal ids share one image.
		try {
			if (this.tilesetImages == null) {
				this.tilesetImages = new Image[2];
			}
			if (this.tilesetImages[0] == null) {
				this.tilesetImages[0] = Scene.images[this.tilesetIds[0]];
			}
			if (this.tilesetIds[1] == this.tilesetIds[0]) {
				this.tilesetImages[1] = this.tilesetImages[0];
			} else if (this.tilesetImages[1] == null) {
				this.tilesetImages[1] = Scene.images[this.tilesetIds[1]];
			}
			this.tilesetColumns[0] = (this.tilesetImages[0].getWidth() / tileWidth);
			this.tilesetColumns[1] = (this.tilesetImages[1].getWidth() / tileWidth);
		} catch (Exception e) {
			System.out.println("Map::loadMapRes() " + e);
		}

		// 计算缓冲区的大小
		this.bufferWidth = (((240 + (tileWidth << 1)) - 1) / tileWidth) * tileWidth;
		this.bufferHeight = (((320 + (tileHeight << 1)) - 1) / tileHeight) * tileHeight;

		this.buffer = null;
		this.buffer = Image.createImage(this.bufferWidth, this.bufferHeight);
		Graphics g = this.buffer.getGraphics();
		GraphicsUtils.fillRect(g, 0xFFFFFF, 0, 0, 240, 320);
		// Forces the first render to fill the whole view.
		this.needsRedraw = true;
		this.snapToTarget = true;
		this.followFocus = true;
	}

	/** 释放地图数据 */
	public final void release() {
		// Only references are dropped; the tileset images are still held by Scene.images.
		if (this.buffer != null) {
			this.buffer = null;
		}

		if (tilesetImages != null) {
			for (int i = 0; i < tilesetImages.length; i++) {
				if (tilesetImages[i] != null) {
					tilesetImages[i] = null;
				}
			}
			tilesetImages = null;
		}

		for (int i = 0; tileLayers != null && i < tileLayers.length; i++) {
			tileLayers[i] = null;
		}
		tileLayers = null;
		tileTypes = null;
	}
}
