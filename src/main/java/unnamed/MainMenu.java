/*
 * Runs the title menu as a GameState. Enter loads images and music, update advances a state
 * machine from key presses each tick, render draws the current state, and exit hands over to
 * screen 2. menuState 0 is the six-item list, 1 a two-row difficulty choice, 2 the two save slots,
 * 8 a timed empty-slot warning, 4 the sound toggle, and 5 and 6 scrolling help and about text.
 * Confirming a difficulty or a filled slot only sets canvas.pendingSwitch and the Game start
 * flags, and exit then performs the switch. Every state draws the main list underneath first.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainMenu implements GameState {

    private MainCanvas canvas = null;

    /**
     * Current mode; update and render both switch on it, so a new mode needs a case in each.
     */
    private byte menuState = 0;
    private byte selectedIndex = 0;
    /**
     * Ticks left before the empty-slot warning of state 8 returns to the slot list.
     */
    private int countdown = 0;
    private int tickCount = 0;
    /**
     * Advanced only while the main list is shown; it drives the sliding of the highlight pieces.
     */
    private int frameCounter = 0;
    private int scrollOffset = 0;
    /**
     * Maps a list position to the action run on confirm; here position and action match.
     */
    private static final byte[] menuOrder = new byte[]{0, 1, 2, 3, 4, 5};
    /**
     * Height above the soft keys: the screen height less one default-font line and 20 pixels; the
     * help and about text boxes are sized from it.
     */
    private static final int bottomY = 320 - GraphicsUtils.fontDefaultHeight - 2 * 10;
    /**
     * Save-slot panel height from margins and two rows of three small-font lines; with a 12-pixel
     * small font this is 20 + 52 * 2 + 10 + 20 = 154.
     */
    private static final int panelHeight = 2 * 10 + (15 + GraphicsUtils.fontSmallHeight * 3 + 1) * 2 + 10 + 2 * 10;
    /**
     * Subtraction binds tighter than the shift, so this is (320 - panelHeight) / 2, centring the
     * panel; 154 gives 83.
     */
    private static final int panelY = 320 - panelHeight >> 1;
    /**
     * Row chosen in the difficulty panel: 0 or 1.
     */
    private byte subSelection = 0;
    /**
     * Difficulty panel height; with a 12-pixel small font it is 20 + 23 * 2 + 10 + 20 = 96.
     */
    private static int itemHeight = 2 * 10 + (10 + GraphicsUtils.fontSmallHeight + 1) * 2 + 10 + 2 * 10;
    /**
     * Centred like panelY, giving (320 - 96) >> 1 = 112 in that example; render passes it as the
     * difficulty panel's position alongside itemHeight.
     */
    private static int panelX = 320 - itemHeight >> 1;

    private Image background = null;
    private Image highlight = null;
    private Image frame = null;
    private Image itemBackground = null;
    private Image cursor = null;
    /**
     * Two translucent fills built in enter: index 0 backs the panels and index 1 backs rows and
     * text areas.
     */
    private Image[] panelBackgrounds = new Image[2];

    public MainMenu(MainCanvas canvas) {
        this.canvas = canvas;
    }

    /**
     * Selects Continue when save data exists and Start otherwise; the state always restarts at the
     * main list.
     */
    public final void enter() {
        // readImages returns an array indexed by image number, so images 5 and 6 are read back at
        // those indices.
        Image[] statusImages = GraphicsUtils.readImages("/status.png", new short[]{5, 6});
        this.background = GraphicsUtils.loadImage(30);
        this.highlight = GraphicsUtils.loadImage(31);
        this.frame = GraphicsUtils.readImages("/main.png", new short[]{12})[12];
        this.itemBackground = statusImages[5];
        this.cursor = statusImages[6];

        // The fills are built only when missing; releaseImages clears them, so the next entry
        // rebuilds them.
        if (panelBackgrounds[0] == null) {
            panelBackgrounds[0] = GraphicsUtils.createColorImage(0x133071, 36, 36, 0xAAFFFFFF);
        }

        if (panelBackgrounds[1] == null) {
            panelBackgrounds[1] = GraphicsUtils.createColorImage(0xFFFFFF, 36, 36, 0xAAFFFFFF);
        }

        Game.setFlag(1, true);
        Game.setFlag(2, true);

        canvas.setPendingSound((byte) 9, (byte) -1);
        canvas.playPendingSound();

        selectedIndex = (byte) (Game.hasSaveData() ? 1 : 0);
        menuState = 0;
    }

    public final void exit() {
        // Does nothing until a confirm in state 1 or 2 has set pendingSwitch; clearing it first
        // makes the switch run once.
        if (canvas.pendingSwitch) {
            canvas.pendingSwitch = false;
            releaseImages();
            canvas.closeScreen(1);
            canvas.openScreen(2);
            canvas.screenIndex = 2;
        }
    }

    /**
     * Handles at most one key action per tick; the else-if chains give earlier masks priority when
     * several keys are down.
     */
    public final void update() {
        tickCount++;

        switch (menuState) {
            case 0:
                frameCounter++;
                // Masks 4 and 8 step through this list with wraparound. In the two-row panels,
                // masks 1 and 2 move the choice, 16 and 32 confirm, and 64 goes back.
                if (MainCanvas.isPressed(4)) {
                    selectedIndex--;
                    if (selectedIndex < 0) {
                        selectedIndex = 5;
                    }
                } else if (MainCanvas.isPressed(8)) {
                    selectedIndex++;
                    if (selectedIndex > 5) {
                        selectedIndex = 0;
                    }
                } else if (MainCanvas.isPressed(16)) {
                    // Resetting the counter restarts the highlight slide from its inner position
                    // whenever a choice is made.
                    frameCounter = 0;
                    switch (menuOrder[selectedIndex]) {
                        case 0:
                            subSelection = 0;
                            menuState = 1;
                            return;
                        case 1:
                            // The slot choice always starts on the first slot.
                            Game.slot = 0;
                            menuState = 2;
                            return;
                        case 2:
                            menuState = 4;
                            return;
                        case 3:
                            // Lays the text out in a 190-wide box at (20, 30), its height the area
                            // above the soft keys less 60 pixels.
                            GraphicsUtils.setScrollText(LocaleText.translate("HELP"), 20, 30, 190, bottomY - 2 * 30, GraphicsUtils.fontSmall);
                            scrollOffset = 0;
                            menuState = 5;
                            return;
                        case 4:
                            GraphicsUtils.setScrollText(LocaleText.translate("ABOUT"), 20, 30, 190, bottomY - 2 * 30, GraphicsUtils.fontSmall);
                            scrollOffset = 0;
                            menuState = 6;
                            return;
                        case 5:
                            // The menu's own images are released first and the global resources
                            // next, with canvas.shutdown() last.
                            releaseImages();
                            GraphicsUtils.release();
                            LocaleText.clear();
                            Script.release();
                            Game.resetState();
                            canvas.shutdown();
                            return;
                    }
                }
                return;
            case 1:
                if (MainCanvas.isPressed(1)) {
                    subSelection--;
                    if (subSelection < 0) {
                        subSelection = 1;
                    }
                } else if (MainCanvas.isPressed(2)) {
                    subSelection++;
                    if (subSelection > 1) {
                        subSelection = 0;
                    }
                } else if (MainCanvas.isPressed(16) || MainCanvas.isPressed(32)) {
                    // Row 0 maps to difficulty 1 and row 1 to difficulty 2.
                    if (subSelection == 0) {
                        Game.difficulty = 1;
                    } else {
                        Game.difficulty = 2;
                    }
                    // Only flags are set here; the screen change itself happens in exit.
                    canvas.pendingSwitch = true;
                    Game.loadSlot = false;
                    Game.startNew = true;
                    return;
                } else if (MainCanvas.isPressed(64)) {
                    menuState = 0;
                }
                return;
            case 2:
                if (MainCanvas.isPressed(1)) {
                    Game.slot--;
                    if (Game.slot < 0) {
                        Game.slot = 1;
                    }
                } else if (MainCanvas.isPressed(2)) {
                    Game.slot++;
                    if (Game.slot > 1) {
                        Game.slot = 0;
                    }
                } else if (MainCanvas.isPressed(16) || MainCanvas.isPressed(32)) {
                    // A zero in element 0 marks a slot empty; drawStatusPanel uses the same test.
                    if (Game.saveSlots[Game.slot][0] == 0) {
                        // empty slot: show a short warning before returning to the slot list
                        countdown = 10;
                        menuState = 8;
                        return;
                    }
                    canvas.pendingSwitch = true;
                    Game.loadSlot = true;
                    Game.startNew = false;
                    return;
                } else if (MainCanvas.isPressed(64)) {
                    menuState = 0;
                }
                return;
            case 8:
                // Counts down once per update, so the warning stays for 10 ticks.
                countdown--;
                if (countdown <= 0) {
                    menuState = 2;
                }
                return;
            case 4:
                if (MainCanvas.isPressed(16) || MainCanvas.isPressed(32)) {
                    // Turning sound on replays the pending sound set in enter; turning it off
                    // stops effects.
                    MainCanvas.soundOn = !MainCanvas.soundOn;
                    if (MainCanvas.soundOn) {
                        canvas.playPendingSound();
                    } else {
                        canvas.stopFx();
                    }
                } else if (MainCanvas.isPressed(64)) {
                    menuState = 0;
                }
                return;
            case 5:
            case 6:
                // Scrolling continues while a key is held, 16 pixels per tick; render then stores
                // back whatever drawScrollBar returns.
                if (MainCanvas.isPressed(1) || MainCanvas.isHeld(1)) {
                    scrollOffset -= 16;
                } else if (MainCanvas.isPressed(2) || MainCanvas.isHeld(2)) {
                    scrollOffset += 16;
                } else if (MainCanvas.isPressed(64)) {
                    menuState = 0;
                }
                return;
        }
    }

    /**
     * Any exception while drawing is printed with the current state instead of propagating.
     */
    public final void render(Graphics g) {
        try {
            switch (menuState) {
                case 0:
                    drawMainMenu(g);
                    break;
                case 1:
                    drawMainMenu(g);
                    GraphicsUtils.drawNineSlice(g, panelBackgrounds[0], 63, panelX + 3, 120 - 6, itemHeight - 6);
                    GraphicsUtils.drawNineSlice(g, frame, 60, panelX, 120, itemHeight);
                    
                    int rowY = panelX + 20;
                    // The two rows share the panel height less 50 pixels; with itemHeight 96, each
                    // row is 23 high, and rows are 10 apart.
                    int rowH = itemHeight - 50 >> 1;
                    for (int i = 0; i < 2; i++) {
                        GraphicsUtils.drawNineSlice(g, itemBackground, 70, rowY, 100, rowH);
                        if (i == subSelection) {
                            // Anchor 3 is HCENTER | VCENTER, centring the cursor on the row.
                            GraphicsUtils.drawImageRegion(g, cursor, 0, 0, cursor.getWidth(), cursor.getHeight(), 0, 120, rowY + rowH / 2, 3);
                        }
                        if (i == 0) {
                            // Anchor 17 is TOP | HCENTER; the y offset centres one small-font line
                            // within the row.
                            GraphicsUtils.drawOutlinedText(g, LocaleText.translate("NORMAL"), 120, rowY + (rowH - GraphicsUtils.fontSmallHeight >> 1), Colors.palette[0], Colors.palette[1], GraphicsUtils.fontSmall, 17);
                        } else {
                            GraphicsUtils.drawOutlinedText(g, LocaleText.translate("HARD"), 120, rowY + (rowH - GraphicsUtils.fontSmallHeight >> 1), Colors.palette[0], Colors.palette[1], GraphicsUtils.fontSmall, 17);
                        }
                        rowY += rowH + 10;
                    }
                    MainCanvas.drawSoftKeys(g, null, LocaleText.translate("BACK"), 0xFFFFFF, GraphicsUtils.fontSmall, false);
                    break;
                case 2:
                    drawMainMenu(g);
                    drawStatusPanel(g);
                    break;
                case 4:
                    drawMainMenu(g);
                    // Same value as bottomY: the area above the soft keys.
                    int panelH = 320 - GraphicsUtils.fontDefaultHeight - 2 * 10;
                    GraphicsUtils.drawNineSlice(g, panelBackgrounds[0], 3, 3, 240 - 6, panelH - 6);
                    GraphicsUtils.drawNineSlice(g, frame, 0, 0, 240, panelH);
                    // Centres a bar one small-font line plus 2 pixels high within the panel.
                    int indicatorY = panelH - GraphicsUtils.fontSmallHeight - 2 >> 1;
                    GraphicsUtils.drawNineSlice(g, panelBackgrounds[1], 10, indicatorY, 230 - 10, GraphicsUtils.fontSmallHeight + 2);
                    
                    String soundText = MainCanvas.soundOn ? LocaleText.translate("SOUNDON") : LocaleText.translate("SOUNDOFF");
                    GraphicsUtils.drawOutlinedText(g, soundText, 120, panelH - GraphicsUtils.fontSmallHeight >> 1, Colors.palette[0], Colors.palette[1], GraphicsUtils.fontSmall, 17);
                    MainCanvas.drawSoftKeys(g, null, LocaleText.translate("BACK"), 0xFFFFFF, GraphicsUtils.fontSmall, false);
                    break;
                case 5:
                case 6:
                    drawMainMenu(g);
                    panelH = 320 - GraphicsUtils.fontDefaultHeight - 2 * 10;
                    GraphicsUtils.drawNineSlice(g, panelBackgrounds[0], 3, 3, 240 - 6, panelH - 6);
                    GraphicsUtils.drawNineSlice(g, frame, 0, 0, 240, panelH);
                    GraphicsUtils.drawNineSlice(g, panelBackgrounds[1], 10, 20, 230 - 10, panelH - 2 * 20);
                    // drawScrollBar's result replaces scrollOffset, so any limit it applies
                    // carries into the next update.
                    scrollOffset = GraphicsUtils.drawScrollBar(g, scrollOffset, 0, 17, false, 1);
                    MainCanvas.drawSoftKeys(g, null, LocaleText.translate("BACK"), 0xFFFFFF, GraphicsUtils.fontSmall, false);
                    break;
                case 8:
                    drawMainMenu(g);
                    drawStatusPanel(g);
                    int barHeight = GraphicsUtils.fontSmallHeight + 2;
                    // Centres the warning bar on the 320-pixel screen height.
                    int barY = 320 - barHeight >> 1;
                    GraphicsUtils.drawNineSlice(g, panelBackgrounds[0], 0, barY, 240, barHeight);
                    GraphicsUtils.drawOutlinedText(g, LocaleText.translate("STATUS_1131"), 120, barY + 1, Colors.palette[0], Colors.palette[1], GraphicsUtils.fontSmall, 17);
                    break;
            }
        } catch (Exception e) {
            System.out.println("MenuGUI.draw() :: menu_state = " + menuState + "\t" + e);
        }
    }

    /**
     * Draws the background centred at (120, 160) and only the selected item's label near the
     * bottom, flanked by two halves of the highlight image.
     */
    private void drawMainMenu(Graphics g) {
        String[] items = {
            LocaleText.translate("START"),
            LocaleText.translate("CONTINUE"),
            LocaleText.translate("GAMEOPTION"),
            LocaleText.translate("GAMEHELP"),
            LocaleText.translate("GAMEABOUT"),
            LocaleText.translate("QUITGAME")
        };
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        GraphicsUtils.drawImageRegion(g, background, 0, 0, background.getWidth(), background.getHeight(), 0, 120, 160, 3);
        
        // Anchor 33 is BOTTOM | HCENTER, so the label's bottom sits at y 310.
        int textY = 310;
        GraphicsUtils.drawOutlinedText(g, items[selectedIndex], 120, textY, 0xFBAA50, 0x890200, font, 33);
        
        // redraw the upper half of the label in a lighter colour
        g.setFont(font);
        g.setColor(0xFFEE5A);
        // The clip covers only the top half of a default-font line above textY, so only that half
        // of the redrawn string takes the lighter colour.
        g.setClip(0, textY - GraphicsUtils.fontDefaultHeight, 240, GraphicsUtils.fontDefaultHeight / 2);
        g.drawString(items[selectedIndex], 120, textY, 33);
        
        int textWidth = font.stringWidth(items[selectedIndex]);
        // The highlight image holds a left and a right piece side by side, each half its width.
        int imgWidth = highlight.getWidth() >> 1;
        int imgHeight = highlight.getHeight();
        // Left edge of the label, widened by one pixel on each side.
        int xOffset = 120 - (textWidth + 2 >> 1);
        // Cycles 0 to 4, changing every second tick; frameCounter 7 gives 3, pushing both pieces 3
        // pixels outward.
        int waveOffset = frameCounter / 2 % 5;
        
        // Anchor 36 is BOTTOM | LEFT: the left piece ends at the label's left edge and the right
        // piece starts at its right edge.
        GraphicsUtils.drawImageRegion(g, highlight, 0, 0, imgWidth, imgHeight, 0, xOffset - imgWidth - waveOffset, textY - 2, 36);
        GraphicsUtils.drawImageRegion(g, highlight, imgWidth, 0, imgWidth, imgHeight, 0, xOffset + (textWidth + 2) + waveOffset, textY - 2, 36);
    }

    /**
     * Draws both save slots, with the cursor and the highlight colour on Game.slot; empty slots
     * show one message and filled ones show four fields.
     */
    private void drawStatusPanel(Graphics g) {
        GraphicsUtils.drawNineSlice(g, panelBackgrounds[0], 28, panelY + 3, 184, panelHeight - 6);
        GraphicsUtils.drawNineSlice(g, frame, 25, panelY, 215 - 25, panelHeight);
        
        int rowY = panelY + 20;
        int rowH = panelHeight - 50 >> 1;
        
        for (int i = 0; i < 2; i++) {
            GraphicsUtils.drawNineSlice(g, panelBackgrounds[1], 35, rowY, 205 - 35, rowH);
            if (i == Game.slot) {
                GraphicsUtils.drawImageRegion(g, cursor, 0, 0, cursor.getWidth(), cursor.getHeight(), 0, 120, rowY + 5 + GraphicsUtils.fontSmallHeight / 2, 3);
            }
            
            int textColor = (i == Game.slot) ? Colors.palette[1] : Colors.palette[4];
            // Slots 0 and 1 use the text keys STATUS_1052 and STATUS_1053.
            GraphicsUtils.drawOutlinedText(g, LocaleText.translate("STATUS_" + (i + 1052)), 120, rowY + 5, textColor, Colors.palette[2], GraphicsUtils.fontSmall, 17);
            GraphicsUtils.drawNineSlice(g, itemBackground, 40, rowY + 10 + GraphicsUtils.fontSmallHeight, 200 - 40, (GraphicsUtils.fontSmallHeight << 1) + 3);
            
            if (Game.saveSlots[i][0] == 0) {
                GraphicsUtils.drawOutlinedText(g, LocaleText.translate("STATUS_1074"), 120, rowY + GraphicsUtils.fontSmallHeight + 10, Colors.palette[0], Colors.palette[1], GraphicsUtils.fontSmall, 17);
            } else {
                // Field 1 is padded to two digits, field 2 to five and field 3 to two, and field 4
                // indexes GameLogic.weaponNames.
                GraphicsUtils.drawOutlinedText(g, LocaleText.translate("STATUS_1054") + GraphicsUtils.padWithZeros(Game.saveSlots[i][1], 2), 45, rowY + GraphicsUtils.fontSmallHeight + 10, Colors.palette[0], Colors.palette[1], GraphicsUtils.fontSmall, 20);
                
                String levelText = LocaleText.translate("STATUS_1055") + GraphicsUtils.padWithZeros(Game.saveSlots[i][2], 5);
                // Anchor 24 is TOP | RIGHT, so this text ends at x 195.
                GraphicsUtils.drawOutlinedText(g, levelText, 200 - 5, rowY + GraphicsUtils.fontSmallHeight + 10, Colors.palette[0], Colors.palette[1], GraphicsUtils.fontSmall, 24);
                int levelTextWidth = GraphicsUtils.fontSmall.stringWidth(levelText);
                
                GraphicsUtils.drawOutlinedText(g, LocaleText.translate("STATUS_1141") + GraphicsUtils.padWithZeros(Game.saveSlots[i][3], 2), 45, rowY + (GraphicsUtils.fontSmallHeight << 1) + 11, Colors.palette[0], Colors.palette[1], GraphicsUtils.fontSmall, 20);
                // Starting at 195 less the width of the right-aligned text above gives both lines
                // the same left edge.
                GraphicsUtils.drawOutlinedText(g, LocaleText.translate("STATUS_1142") + GameLogic.weaponNames[Game.saveSlots[i][4]], 195 - levelTextWidth, rowY + (GraphicsUtils.fontSmallHeight << 1) + 11, Colors.palette[0], Colors.palette[1], GraphicsUtils.fontSmall, 20);
            }
            rowY += rowH + 10;
        }
        
        MainCanvas.drawSoftKeys(g, null, LocaleText.translate("BACK"), 0xFFFFFF, GraphicsUtils.fontSmall, false);
    }

    /**
     * Render cannot run again until enter reloads every image.
     */
    private void releaseImages() {
        this.background = null;
        this.highlight = null;
        this.frame = null;
        this.itemBackground = null;
        this.cursor = null;
        this.panelBackgrounds[0] = null;
        this.panelBackgrounds[1] = null;
    }
}
