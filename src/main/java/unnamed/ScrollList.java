/*
 * Implements a vertical list of text rows driven by keys, with a highlighted cursor, scroll arrows
 * and per-row label colors. Callers set itemCount, itemTypes, itemStates, itemTexts, columnWidths
 * and the images, then call layout to size the rows. After that, update handles input on each
 * frame and paint draws the visible window starting at topIndex. The cursor moves with keys 1 and
 * 2 and wraps at both ends; pressing fireKey copies the cursor into selectedIndex for the caller
 * to read.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScrollList {
	private int originX;
	private int originY;
	public int width;
	private int height;
	private int innerPadding;
	private int headerHeight;
	private int footerHeight;
	private int itemPadX;
	private int itemGap;
	private int textWidth;
	/**
	 * Counts up once per update and drives the arrow bob in drawArrow.
	 */
	private int frameCounter;
	/**
	 * Holds the key code passed to MainCanvas.isPressed to confirm a row; it is 0 by default.
	 */
	public int fireKey;
	/**
	 * Holds the horizontal scroll state of the cursor row's label. paint passes it to drawLabel
	 * and stores the returned value each frame, and update resets it whenever the cursor moves.
	 */
	private int scrollOffset;
	private int cursor;
	/**
	 * Stays -1 until fireKey is pressed, then holds the cursor index.
	 */
	public int selectedIndex;
	public int itemCount;
	private int topIndex;
	private int visibleCount;
	private int arrowHeight;
	private int scrollStep;
	private int itemHeight;
	/**
	 * When true, layout stretches itemGap so that the rows fill the whole height.
	 */
	private boolean autoFit;
	public short[] columnWidths;
	public short[] itemTypes;
	public byte[] itemStates;
	public String[] itemTexts;
	private Font font;
	public Image itemBackground;
	public Image highlightImage;
	public Image arrowImage;

	public ScrollList() {
		this.originX = 0;
		this.originY = 0;
		this.innerPadding = 0;
		this.headerHeight = 2;
		this.footerHeight = 2;
		this.itemPadX = 4;
		this.itemGap = 2;
		this.textWidth = 20;
		this.frameCounter = 0;
		this.fireKey = 0;
		this.scrollOffset = 0;
		this.cursor = 0;
		this.selectedIndex = -1;
		this.itemCount = 0;
		this.topIndex = 0;
		this.visibleCount = 0;
		this.arrowHeight = 0;
		this.scrollStep = 0;
		this.itemHeight = 0;
		this.autoFit = true;
		this.columnWidths = new short[4];
		this.itemTypes = null;
		this.itemStates = null;
		this.itemTexts = null;
		this.font = GraphicsUtils.fontSmall;
		this.originX = 0;
		this.originY = 0;
		this.width = 240;
		this.height = 320;
	}

	public ScrollList(final int originX, final int originY, final int width, final int height) {
		this.originX = 0;
		this.originY = 0;
		this.innerPadding = 0;
		this.headerHeight = 2;
		this.footerHeight = 2;
		this.itemPadX = 4;
		this.itemGap = 2;
		this.textWidth = 20;
		this.frameCounter = 0;
		this.fireKey = 0;
		this.scrollOffset = 0;
		this.cursor = 0;
		this.selectedIndex = -1;
		this.itemCount = 0;
		this.topIndex = 0;
		this.visibleCount = 0;
		this.arrowHeight = 0;
		this.scrollStep = 0;
		this.itemHeight = 0;
		this.autoFit = true;
		this.columnWidths = new short[4];
		this.itemTypes = null;
		this.itemStates = null;
		this.itemTexts = null;
		this.font = GraphicsUtils.fontSmall;
		this.originX = originX;
		this.originY = originY;
		this.width = width;
		this.height = height;
	}

	/**
	 * Needs arrowImage and itemCount set first, and adds arrowHeight onto the current header and
	 * footer heights instead of resetting them. Example: height 200, an arrow image 8 high and a
	 * font 12 high give arrowHeight 12, header and footer 14, and itemHeight 16. visibleCount is
	 * then (200-28+2)/18=9 and the gap becomes (200-28-144)/8=3. With only 5 items, visibleCount
	 * drops to 5.
	 */
	public final void layout() {
		this.arrowHeight = this.arrowImage.getHeight() + 4;
		this.headerHeight += this.arrowHeight;
		this.footerHeight += this.arrowHeight;
		this.itemHeight = this.font.getHeight() + 4;
		this.visibleCount = (this.height - this.headerHeight - this.footerHeight + this.itemGap) / (this.itemHeight + this.itemGap);
		if (this.autoFit && this.visibleCount > 1) {
			// spread the rows evenly over the available height
			this.itemGap = (this.height - this.headerHeight - this.footerHeight - this.visibleCount * this.itemHeight) / (this.visibleCount - 1);
		}
		this.visibleCount = ((this.visibleCount > this.itemCount) ? this.itemCount : this.visibleCount);
	}

	/**
	 * Only one key acts per call, checked in the order up, down, fire.
	 */
	public final void update() {
		++this.frameCounter;
		if (MainCanvas.isPressed(1)) {
			this.scrollOffset = 0;
			--this.cursor;
			// Moving above the window scrolls it up by one. Moving past the first row sends both
			// indexes to the end: 10 items with 4 visible give topIndex 6 and cursor 9.
			if (this.cursor < this.topIndex) {
				--this.topIndex;
				if (this.topIndex < 0) {
					this.topIndex = this.itemCount - this.visibleCount;
					this.cursor = this.itemCount - 1;
					return;
				}
			}
		} else if (MainCanvas.isPressed(2)) {
			this.scrollOffset = 0;
			++this.cursor;
			// Moving below the window scrolls it down by one, and moving past the last row returns
			// both indexes to 0.
			if (this.cursor >= this.topIndex + this.visibleCount) {
				++this.topIndex;
				if (this.cursor >= this.itemCount) {
					this.topIndex = 0;
					this.cursor = 0;
					return;
				}
			}
		} else if (MainCanvas.isPressed(this.fireKey)) {
			this.selectedIndex = this.cursor;
		}
	}

	public final void paint(Graphics g) {
		int left = this.originX;
		int itemY = this.originY + this.headerHeight;
		int width = this.width;
		int height = this.itemHeight;
		for (int i = this.topIndex; i < this.itemCount; ++i) {
			int colX = 0;
			// Drawing stops at the first row whose bottom would cross into the footer, so only the
			// rows that fit are drawn even when more items follow.
			if (itemY + this.itemHeight > this.originY + this.height - this.footerHeight) {
				break;
			}
			if (this.cursor == i) {
				GraphicsUtils.drawNineSlice(g, this.highlightImage, left, itemY, width, height);
			} else if (this.itemBackground != null) {
				GraphicsUtils.drawNineSlice(g, this.itemBackground, left, itemY, width, height);
			} else {
				// Without a background image, the row is a black fill whose corners are trimmed by
				// the narrower strips on the left and right edges.
				g.setClip(left, itemY, width, height);
				g.setColor(0);
				g.fillRect(left + 1, itemY + 2, width - 2, height - 4);
				g.fillRect(left, itemY + 3, 1, height - 6);
				g.fillRect(left + width - 1, itemY + 3, 1, height - 6);
			}
			// Rows map through itemTypes to the index used for itemStates and itemTexts, so
			// several rows can share one text.
			short itemType = this.itemTypes[i];
			// A positive first column width only shifts the label right by that width plus
			// itemPadX.
			if (this.columnWidths[0] > 0) {
				colX += this.columnWidths[0] + this.itemPadX;
			}
			if (this.columnWidths[1] > 0) {
				int borderColor = Colors.palette[0];
				int borderGrayColor = Colors.palette[1];
				g.setFont(this.font);
				// States 1 and 2 both pick palette[4], and any other value keeps palette[0].
				if (this.itemStates[itemType] == 0) {
					borderColor = Colors.palette[0];
					borderGrayColor = Colors.palette[1];
				} else if (this.itemStates[itemType] == 1) {
					borderColor = Colors.palette[4];
					borderGrayColor = Colors.palette[1];
				} else if (this.itemStates[itemType] == 2) {
					borderColor = Colors.palette[4];
					borderGrayColor = Colors.palette[1];
				}
				this.scrollOffset = GraphicsUtils.drawLabel(g, this.itemTexts[itemType], this.scrollOffset, left + colX + 6,
						itemY + (this.itemHeight - GraphicsUtils.fontSmallHeight) / 2, this.columnWidths[1] - 12, -1, borderColor, borderGrayColor, this.textWidth,
						this.cursor == i);
			}
			itemY += this.itemHeight + this.itemGap;
		}
		// The top arrow appears only when rows are hidden above, and the bottom arrow only when
		// rows remain past topIndex+visibleCount.
		this.drawArrow(g, this.originX + this.width / 2, this.originY + this.headerHeight - this.arrowHeight, 0, this.topIndex > 0);
		this.drawArrow(g, this.originX + this.width / 2, this.originY + this.height - this.footerHeight + this.arrowHeight, 1,
				this.topIndex + this.visibleCount < this.itemCount);
	}

	private void drawArrow(final Graphics g, final int centerX, final int anchorY, final int direction, final boolean enabled) {
		if (!enabled) {
			return;
		}
		// small bobbing offset for the scroll arrows
		int currentFrame = this.frameCounter / 2 % 3;
		int width = this.arrowImage.getWidth();
		int height = this.arrowImage.getHeight();
		int drawX = centerX - (width >> 1);
		switch (direction) {
			case 0: {
				GraphicsUtils.drawImageRegion(g, this.arrowImage, 0, 0, width, height, 0, drawX, anchorY + 2 - currentFrame, 20);
				break;
			}
			case 1: {
				// Passes 1 instead of 0 as the region's transform argument and anchors the image
				// above anchorY.
				GraphicsUtils.drawImageRegion(g, this.arrowImage, 0, 0, width, height, 1, drawX, anchorY - height - 2 + currentFrame, 20);
				break;
			}
		}
	}
}
