/*
 * Static helpers that draw text, images and numbers on a MIDP Graphics, change PNG palettes, and
 * do integer trigonometry and square roots. Paged or scrolling text goes from setTextBox or
 * setScrollText through splitPages into strPages, and the draw methods read that shared static
 * state. They also read the page, line, character and colour-style counters that advance, nextPage
 * and drawTyping move. Colour spans are marked by four-character tags, which findNextTag finds and
 * drawColoredLine turns into colour changes, carrying an open span from line to line and page to
 * page. Palette effects find a PNG's palette chunk, rewrite its entries and rebuild its CRC before
 * creating the image. initialize must run before the random, marquee, CRC and sine helpers, and
 * release drops those tables and the pages.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Every member is static, so there is only one paged or scrolling text box and one set of marquee
 * slots at a time, and setting new text replaces the old pages.
 */
public final class GraphicsUtils
{
   public static boolean enabled = false;
    private static Image imgBg = null;
    /**
     * Pages of wrapped lines from splitPages, indexed [page][line]. It is null before any text is
     * set, after release, or when the text could not be split, and each text draw then does
     * nothing.
     */
    private static String[][] strPages = null;
    private static Font font = null;
    /**
     * Box in screen pixels shared by the paged and the scrolling text; clips, wrap width, lines
     * per page and the scroll start all come from it.
     */
    private static int modX = 0;
    private static int modY = 0;
    private static int modW = 0;
    private static int modH = 0;
    /**
     * Page drawn by drawText and drawTyping; after advance returns true it is one past the last
     * page.
     */
    private static int paintingPageNum = 0;
    /**
     * Top of the first scrolling line. setScrollText puts it at the box bottom, drawScrollText
     * moves it up, and drawScrollBar measures its offset from it.
     */
    private static int posY = 0;
    /**
     * Set when typing has reached the end of the page or when scrolling text has fully left its
     * box; advance and setScrollText clear it.
     */
    private static boolean typeFinished = false;
    /**
     * Typing position: the line being revealed and how many of its characters show, with tag
     * characters counted.
     */
    private static int lineNum = 0;
    private static int charNum = 0;
    /**
     * Colour-tag kind in effect at the start of the current page, or -1 for plain text; each page
     * turn copies it from styleNext.
     */
    private static int styleBase = -1;
    /**
     * Tag kind in effect after the last line drawn; every text draw writes it.
     */
    private static int styleNext = -1;
    /**
     * Marquee slots, indexed alike. initialize makes three slots, and initMarquee fills slot 0,
     * which drawMarquee reads.
     */
    private static int[] modXTable = null;
    private static int[] modYTable = null;
    private static int[] modWTable = null;
    private static int[] modHTable = null;
    private static int[] posXTable = null;
    private static int[] waitTable = null;
    /**
     * 256-entry CRC-32 table built by initCrcTable and read by computeCrc.
     */
    private static long[] crctable;
    private static byte[] rawBytes = null;
    private static byte[] byteCache;
    public static int[] indexCache;
    public static final int[] weights = { 2, 1, 6, 3, 5, 7, 1, 4 };
    private static Random random = null;
    /**
     * 512 entries built by initSineTable and read by lookupSine.
     */
    private static int[] sineTable = null;
    /**
     * Sine of 0 to 90 degrees, one entry per degree, scaled so that 90 degrees gives 4096. sin and
     * cos fold every angle into this range.
     */
    private static short[] quarterSineTable = { 0,
           71,  142,  214,  285,  356,  428,  499,  570,  640,  711,  781,  851,
          921,  990, 1060, 1129, 1197, 1265, 1333, 1400, 1467, 1534, 1600, 1665,
         1731, 1795, 1859, 1922, 1985, 2047, 2109, 2170, 2230, 2290, 2349, 2407,
         2465, 2521, 2577, 2632, 2687, 2740, 2793, 2845, 2896, 2946, 2995, 3043,
         3091, 3137, 3183, 3227, 3271, 3313, 3355, 3395, 3435, 3473, 3510, 3547,
         3582, 3616, 3649, 3681, 3712, 3741, 3770, 3797, 3823, 3848, 3872, 3895,
         3917, 3937, 3956, 3974, 3991, 4006, 4020, 4033, 4045, 4056, 4065, 4073,
         4080, 4086, 4090, 4093, 4095, 4096
    };
    /**
     * Span colours: index 0 for text in a #c0b..#c0e span and index 1 for a #c1b..#c1e span.
     */
    private static final int[] COLOR_HIGHLIGHT = { 16711680, 65280 };
    public static final Font fontSmall = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final Font fontDefault = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    private static Font fontLarge = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    /**
     * Heights of the three system fonts, read once by the static block when the class loads.
     */
    public static final int fontSmallHeight;
    public static final int fontDefaultHeight;
    public static final int fontLargeHeight;
    // length of the PLTE chunk found by the last findDataChunk call
    private static int paletteLength;

    /**
     * Must run before randomInt, initMarquee, drawMarquee, the palette effects and lookupSine,
     * which read the random source, marquee slots, CRC table and sine table made here. Calling it
     * again reseeds the random source and gives new, zeroed marquee slots.
     */
    public static void initialize() {
        GraphicsUtils.random = new Random(System.currentTimeMillis());
        GraphicsUtils.modXTable = new int[3];
        GraphicsUtils.modYTable = new int[3];
        GraphicsUtils.modWTable = new int[3];
        GraphicsUtils.modHTable = new int[3];
        GraphicsUtils.posXTable = new int[3];
        GraphicsUtils.waitTable = new int[3];
        initCrcTable();
        initSineTable();
    }
    
    /**
     * After this the CRC and sine tables are gone, so palette decoding and lookupSine need another
     * initialize. sin and cos keep working because they use the constant quarter table.
     */
    public static void release() {
        if (GraphicsUtils.sineTable != null) {
            GraphicsUtils.sineTable = null;
        }
        if (GraphicsUtils.crctable != null) {
            GraphicsUtils.crctable = null;
        }
        clearPages();
    }
    
    /**
     * Drops the current pages; text draws do nothing until new text is set.
     */
    private static void clearPages() {
        if (GraphicsUtils.strPages != null) {
            for (int i = 0; i < GraphicsUtils.strPages.length; ++i) {
                GraphicsUtils.strPages[i] = null;
            }
            GraphicsUtils.strPages = null;
        }
    }
    
    /**
     * Replaces every non-overlapping match, scanning left to right from the end of the previous
     * match, and copies the rest as it is. For example, ("aaa", "aa", "b") gives "ba", and
     * ("a-b-c", "-", "+") gives "a+b+c".
     */
    public static String replace(final String text, final String old, final String newName) {
        final StringBuffer result = new StringBuffer();
        int from = 0;
        int index;
        while ((index = text.indexOf(old, from)) >= 0) {
            result.append(text.substring(from, index)).append(newName);
            from = index + old.length();
        }
        result.append(text.substring(from));
        return result.toString();
    }
    
    /**
     * Starts a paged box at page 0 with no carried colour style. The text is split to fit modW by
     * modH, and each page holds as many lines as fit that height at font height plus 2 per line.
     * If the box cannot hold one character or one line, strPages stays null.
     */
    public static void setTextBox(final String text, final int modX, final int modY, final int modW, final int modH, final Font font) {
        GraphicsUtils.modX = modX;
        GraphicsUtils.modY = modY;
        GraphicsUtils.modW = modW;
        GraphicsUtils.modH = modH;
        GraphicsUtils.font = font;
        paintingPageNum = 0;
        styleBase = -1;
        clearPages();
        GraphicsUtils.strPages = splitPages(text, modW, modH, font);
    }
    
    /**
     * Draws every line of the current page, one pitch (font height + 2) apart, from modY down.
     * With shade, each line gets four 1-pixel offset copies in colorShade under the main copy, and
     * the text is drawn as it is. Without shade, drawColoredLine handles the colour tags and the
     * anchor.
     */
    public static void drawText(final Graphics g, final int offsetX, final int offsetY, final int color, final int colorShade, final boolean shade, final int anchor) {
        if (GraphicsUtils.strPages != null) {
            int x = GraphicsUtils.modX;
            int y = GraphicsUtils.modY;
            int style = GraphicsUtils.styleBase;
            g.setFont(GraphicsUtils.font);
            // The clip reaches one pixel past each side of the box, so the offset shade copies at
            // the edge are not cut.
            g.setClip(GraphicsUtils.modX - 1, GraphicsUtils.modY - 1, GraphicsUtils.modW + 2, GraphicsUtils.modH + 2);
            for (int i = 0; i < GraphicsUtils.strPages[GraphicsUtils.paintingPageNum].length; ++i) {
                if (shade) {
                    // 17 is HCENTER | TOP. The line moves right by half the free width; for
                    // example, box width 100 and a 60-pixel line give x = modX + 20.
                    if (anchor == 17) {
                        x = GraphicsUtils.modX + (GraphicsUtils.modW - GraphicsUtils.font.stringWidth(GraphicsUtils.strPages[GraphicsUtils.paintingPageNum][i]) >> 1);
                    }
                    g.setColor(colorShade);
                    g.drawString(GraphicsUtils.strPages[GraphicsUtils.paintingPageNum][i], x - 1, y, 20);
                    g.drawString(GraphicsUtils.strPages[GraphicsUtils.paintingPageNum][i], x + 1, y, 20);
                    g.drawString(GraphicsUtils.strPages[GraphicsUtils.paintingPageNum][i], x, y - 1, 20);
                    g.drawString(GraphicsUtils.strPages[GraphicsUtils.paintingPageNum][i], x, y + 1, 20);
                    g.setColor(color);
                    g.drawString(GraphicsUtils.strPages[GraphicsUtils.paintingPageNum][i], x, y, 20);
                }
                else {
                    // Each line goes on in the color state the line before it ended in.
                    GraphicsUtils.styleNext = style = drawColoredLine(g, GraphicsUtils.strPages[GraphicsUtils.paintingPageNum][i], style, x, y, GraphicsUtils.modW, color, anchor, GraphicsUtils.font);
                }
                y += GraphicsUtils.font.getHeight() + 2;
            }
        }
    }
    
    /**
     * Each call reveals one more character of the current page, then draws the finished lines and
     * the partial one. A finished line makes the next call start the following line at its first
     * character. Once lineNum passes the last line, typeFinished is set and the whole page shows.
     * Lines are always drawn left-aligned through drawColoredLine.
     */
    public static void drawTyping(final Graphics g, final int color, final int colorShade, final boolean shade, final int anchor) {
        if (GraphicsUtils.strPages != null) {
            int x = GraphicsUtils.modX;
            int y = GraphicsUtils.modY;
            String line = null;
            int style = GraphicsUtils.styleBase;
            if (GraphicsUtils.lineNum < GraphicsUtils.strPages[GraphicsUtils.paintingPageNum].length) {
                // charNum at the line length means the whole line showed on the last call, so this
                // call moves on to the next line.
                if (GraphicsUtils.charNum >= GraphicsUtils.strPages[GraphicsUtils.paintingPageNum][GraphicsUtils.lineNum].length()) {
                    GraphicsUtils.charNum = 0;
                    ++GraphicsUtils.lineNum;
                }
                ++GraphicsUtils.charNum;
            }
            else {
                GraphicsUtils.typeFinished = true;
            }
            g.setFont(GraphicsUtils.font);
            g.setClip(GraphicsUtils.modX - 1, GraphicsUtils.modY - 1, GraphicsUtils.modW + 2, GraphicsUtils.modH + 2);
            for (int i = 0; i < GraphicsUtils.strPages[GraphicsUtils.paintingPageNum].length; ++i) {
                if (i == GraphicsUtils.lineNum) {
                    final String fullLine = GraphicsUtils.strPages[GraphicsUtils.paintingPageNum][i];
                    int charNum = GraphicsUtils.charNum;
                    int index = 0;
                    // skip over color tags so they are never cut in half
                    while (true) {
                        // Each round tries the four tags and keeps the earliest one at or after
                        // index. For example, with the line ab#c0bcd and charNum 3, the tag at 2
                        // covers position 3, so charNum becomes 7 and the text shown is ab#c0bc,
                        // which draws as abc. A charNum before the next tag ends the search, and
                        // one past it keeps searching after that tag.
                        int min = fullLine.length();
                        String tag = null;
                        int j = 4;
                        while (j > 0) {
                            String candidate = null;
                            switch (j--) {
                                case 1: {
                                    candidate = "#c1e";
                                    break;
                                }
                                case 2: {
                                    candidate = "#c1b";
                                    break;
                                }
                                case 3: {
                                    candidate = "#c0e";
                                    break;
                                }
                                case 4: {
                                    candidate = "#c0b";
                                    break;
                                }
                            }
                            final int found;
                            if ((found = fullLine.indexOf(candidate, index)) != -1 && found < min) {
                                min = found;
                                tag = candidate;
                            }
                        }
                        // No tag remains from index on, so charNum needs no more change.
                        if (min == fullLine.length()) {
                            break;
                        }
                        index = min + tag.length();
                        if (!(charNum >= min && charNum < min + tag.length())) {
                            if (charNum < min) {
                                break;
                            }
                            continue;
                        }
                        else {
                            charNum += tag.length();
                        }
                    }
                    // The adjusted position is written back, so the next call continues after the
                    // skipped tag. A line that ends in a tag is cut at its end.
                    GraphicsUtils.charNum = Math.min(charNum, fullLine.length());
                    line = GraphicsUtils.strPages[GraphicsUtils.paintingPageNum][i].substring(0, GraphicsUtils.charNum);
                }
                else if (i < GraphicsUtils.lineNum) {
                    line = GraphicsUtils.strPages[GraphicsUtils.paintingPageNum][i];
                }
                else if (i > GraphicsUtils.lineNum) {
                    break;
                }
                style = drawColoredLine(g, line, style, x, y, GraphicsUtils.modW, color, 20, GraphicsUtils.font);
                y += GraphicsUtils.font.getHeight() + 2;
            }
            // advance copies this into styleBase, so a span left open at the end of the page
            // carries into the next page.
            GraphicsUtils.styleNext = style;
        }
    }
    
    /**
     * typeFinished is shared, so this reports both that typing reached the end of the page (or
     * advance completed it) and that scrolling text has left its box.
     */
    public static boolean isFinished() {
        return GraphicsUtils.typeFinished;
    }
    
    /**
     * With no pages it reports true, so a caller's page loop ends at once.
     */
    public static boolean isLastPage() {
        if (GraphicsUtils.strPages != null) {
            return GraphicsUtils.paintingPageNum == GraphicsUtils.strPages.length - 1;
        }
        return true;
    }
    
    /**
     * Moves one page forward but stays on the last page. The carried style comes from styleNext,
     * so the page should have been drawn before the turn. Unlike advance, it leaves lineNum,
     * charNum and typeFinished as they are.
     */
    public static void nextPage(final int n) {
        if (GraphicsUtils.strPages != null) {
            ++GraphicsUtils.paintingPageNum;
            GraphicsUtils.styleBase = GraphicsUtils.styleNext;
            if (GraphicsUtils.paintingPageNum < 0) {
                GraphicsUtils.paintingPageNum = 0;
            }
            else if (GraphicsUtils.paintingPageNum > GraphicsUtils.strPages.length - 1) {
                GraphicsUtils.paintingPageNum = GraphicsUtils.strPages.length - 1;
            }
        }
    }
    
    /**
     * On a page still being typed, the first call shows the whole page and returns false.
     * Otherwise it turns the page, resets typing, carries the colour style and returns true once
     * it has moved past the last page. After true, paintingPageNum equals the page count, so
     * drawing must wait for new text.
     */
    public static boolean advance() {
        if (!GraphicsUtils.typeFinished) {
            // With lineNum at the line count, drawTyping treats every line as finished and draws
            // them all.
            GraphicsUtils.lineNum = GraphicsUtils.strPages[GraphicsUtils.paintingPageNum].length;
            GraphicsUtils.charNum = 0;
            GraphicsUtils.typeFinished = true;
            return false;
        }
        ++GraphicsUtils.paintingPageNum;
        GraphicsUtils.lineNum = 0;
        GraphicsUtils.charNum = 0;
        GraphicsUtils.typeFinished = false;
        GraphicsUtils.styleBase = GraphicsUtils.styleNext;
        return GraphicsUtils.paintingPageNum >= GraphicsUtils.strPages.length;
    }
    
    /**
     * Sets up the scrolling box. Height -1 puts every line in page 0, and posY at the box bottom
     * makes the text rise into view from below. typeFinished is cleared here, and drawScrollText
     * sets it once the text has passed.
     */
    public static void setScrollText(final String text, final int modX, final int modY, final int modW, final int modH, final Font font) {
        GraphicsUtils.modX = modX;
        GraphicsUtils.modY = modY;
        GraphicsUtils.modW = modW;
        GraphicsUtils.modH = modH;
        GraphicsUtils.font = font;
        GraphicsUtils.posY = GraphicsUtils.modY + GraphicsUtils.modH;
        GraphicsUtils.styleBase = -1;
        clearPages();
        GraphicsUtils.strPages = splitPages(text, GraphicsUtils.modW, -1, GraphicsUtils.font);
        GraphicsUtils.typeFinished = false;
    }
    
    /**
     * Each call draws every line centred (anchor 17) with 0 as the plain colour, then moves the
     * block up 2 pixels while its bottom is still below the box top.
     */
    public static void drawScrollText(final Graphics g, final int step, final int color, final int anchor) {
        if (GraphicsUtils.strPages != null) {
            int modX = GraphicsUtils.modX;
            // The local copy draws this frame at the position before the 2-pixel move, so the
            // first call draws at the box bottom.
            int posY = GraphicsUtils.posY;
            int style = GraphicsUtils.styleBase;
            g.setColor(0);
            g.setFont(GraphicsUtils.font);
            g.setClip(GraphicsUtils.modX, GraphicsUtils.modY, GraphicsUtils.modW, GraphicsUtils.modH);
            // The block's bottom is posY plus line count times pitch. For example, 5 lines at
            // pitch 16 with modY 40 stop moving once posY + 80 is 40 or less, that is posY at -40,
            // and typeFinished is set from then on.
            if (GraphicsUtils.posY + GraphicsUtils.strPages[0].length * (GraphicsUtils.font.getHeight() + 2) > GraphicsUtils.modY) {
                GraphicsUtils.posY -= 2;
            }
            else {
                GraphicsUtils.typeFinished = true;
            }
            for (int i = 0; i < GraphicsUtils.strPages[0].length; ++i) {
                style = drawColoredLine(g, GraphicsUtils.strPages[0][i], style, modX, posY, GraphicsUtils.modW, 0, 17, GraphicsUtils.font);
                posY += GraphicsUtils.font.getHeight() + 2;
            }
            GraphicsUtils.styleNext = style;
        }
    }
    
    // Splits text into pages of lines; "\n" breaks a line, "\p" breaks a page
    private static String[][] splitPages(final String text, final int width, final int height, final Font font) {
        // Returns pages, each an array of lines. width is the box width, and height is the box height or
        // -1 for no height limit. With -1 every line goes into page 0, which drawScrollText and
        // drawScrollBar rely on. The break markers are the two-character sequences backslash-n and
        // backslash-p in the text, not newline characters.
        final Vector pages = new Vector();
        final int length = text.length();
        int linesPerPage = 0;
        int i = length;
        String line = new String();
        int lineDone = 0;
        int pageDone = 0;
        int mustWrap = 0;
        final int tagLength = "#c0b".length();
        final int tagWidth = font.stringWidth("#c0b");
        String[][] array = null;
        try {
            // A box narrower than one reference glyph, or lower than one font height, gives null
            // with no pages.
            if (width >= font.stringWidth("\u75d5")) {
                if (height == -1 || height >= font.getHeight()) {
                    if (height != -1) {
                        // n lines need n × (h + 2) − 2 pixels, because the gap follows every line
                        // but the last. For example, height 58 and font height 14 give 60 / 16 = 3
                        // lines.
                        linesPerPage = (height + 2) / (font.getHeight() + 2);
                    }
                    // i counts the characters not yet placed, so length − i is the current
                    // position. Each placed line and each consumed marker lowers i, and the loop
                    // ends when nothing is left.
                    while (i > 0) {
                        final Vector lines = new Vector();
                        int lineCount = 0;
                        do {
                            final int lineBreak = text.indexOf("\\n", length - i);
                            final int pageBreak = text.indexOf("\\p", length - i);
                            // With no marker left, the text goes through the wrap path, which also
                            // places the final line.
                            if (lineBreak == -1 && pageBreak == -1) {
                                mustWrap = 1;
                            }
                            else if (lineBreak != -1 && (pageBreak == -1 || lineBreak < pageBreak)) {
                            	line = text.substring(length - i, lineBreak);
                            	// Tag characters do not count against the width, because
                            	// measureWidth removes their widths.
                            	if (measureWidth(font, line) <= width) {
                                    lineDone = 1;
                                    // The marker's two characters are consumed here and the line's
                                    // characters at lineDone, so no marker ever appears in a line.
                                    i -= "\\n".length();
                                }
                                else {
                                    // A line too wide to reach its marker is wrapped, and the
                                    // marker is met again on a later pass.
                                    mustWrap = 1;
                                }
                            }
                            else {
                                line = text.substring(length - i, pageBreak);
                                if (measureWidth(font, line) <= width) {
                                    lineDone = 1;
                                    // With no height limit, a page marker works like a line
                                    // marker.
                                    if (height != -1) {
                                        pageDone = 1;
                                    }
                                    i -= "\\p".length();
                                }
                                else {
                                    mustWrap = 1;
                                }
                            }
                            if (mustWrap != 0) {
                                mustWrap = 0;
                                // First guess at how many characters fit: the box width divided by
                                // the reference glyph's width.
                                int j = width / font.stringWidth("\u75d5");
                                // When no more characters remain than the guess, the rest becomes
                                // the last line and ends the page. i then reaches 0, which ends
                                // the outer loop as well.
                                if (i > j) {
                                    int tail = length - i;
                                    int tagCount = 0;
                                    int[] tag;
                                    // Whole tags are taken in while the text up to and including
                                    // them still fits. Each tag counted in tagCount has its width
                                    // subtracted, using the width of #c0b for every tag.
                                    while ((tag = findNextTag(text, tail))[0] != -1) {
                                        final String upToTag = text.substring(length - i, tag[1] + tagLength);
                                        if (font.stringWidth(upToTag) - (tagCount + 1) * tagWidth > width) {
                                            break;
                                        }
                                        tail = tag[1] + tagLength;
                                        j = upToTag.length();
                                        ++tagCount;
                                    }
                                    // Grows j one character at a time until the line would be too
                                    // wide, then steps back one. Running past the end of the text
                                    // ends the page and gives the line the rest of the text.
                                    do {
                                        ++j;
                                        if (i - j < 0) {
                                            pageDone = 1;
                                            break;
                                        }
                                    } while (font.stringWidth(text.substring(length - i, length - i + j)) - tagCount * tagWidth <= width);
                                    --j;
                                    line = text.substring(length - i, length - i + j);
                                    lineDone = 1;
                                }
                                else {
                                    lineDone = 1;
                                    pageDone = 1;
                                    line = text.substring(length - i);
                                }
                            }
                            if (lineDone != 0) {
                                lineDone = 0;
                                i -= line.length();
                                lines.addElement(line);
                                line = null;
                                // A limited page closes after linesPerPage lines, and the next
                                // line starts a new page.
                                if (height != -1 && ++lineCount >= linesPerPage) {
                                    pageDone = 1;
                                }
                            }
                        } while (pageDone == 0);
                        pageDone = 0;
                        pages.addElement(lines);
                    }
                    // Copies the Vectors into a fixed array, so drawing can index pages and lines
                    // directly.
                    array = new String[pages.size()][];
                    for (int k = 0; k < pages.size(); ++k) {
                        final Vector pageLines = (Vector)pages.elementAt(k);
                        array[k] = new String[pageLines.size()];
                        for (int l = 0; l < pageLines.size(); ++l) {
                            array[k][l] = (String)pageLines.elementAt(l);
                        }
                    }
                }
            }
        }
        catch (Exception ex) {
            // Any exception during splitting gives null, so the box ends up with no pages.
            array = null;
            System.out.println("Tools::splitString() " + ex);
        }
        return array;
    }
    
    // Width of the string without its color tags
    private static int measureWidth(final Font font, final String text) {
       int from = 0;
       int j = 4;
       int width = font.stringWidth(text);
       while (j > 0) {
          String tag = null;
          switch (j) {
             case 1: {
                tag = "#c1e";
                break;
             }
             case 2: {
                tag = "#c1b";
                break;
             }
             case 3: {
                tag = "#c0e";
                break;
             }
             case 4: {
                tag = "#c0b";
                break;
             }
          }
          final int found;
          // Each match subtracts one tag's width and restarts the search over all four tags one
          // character after it. For example, ab#c0bcd#c0e measures as the whole string's width
          // less two tag widths.
          if ((found = text.indexOf(tag, from)) >= 0) {
             width -= font.stringWidth(tag);
             from = found + 1;
             j = 4;
          }
          else {
             --j;
          }
       }
       return width;
    }
    
    /**
     * Leaves the clip on the filled rectangle, so later drawing that needs a different clip must
     * set its own.
     */
    public static void fillRect(final Graphics graphics, final int color, final int x, final int y, final int width, final int height) {
        graphics.setClip(x, y, width, height);
        graphics.setColor(color);
        graphics.fillRect(x, y, width, height);
    }
    
    /**
     * The new clip is the overlap of the current clip and the rectangle. The old clip is returned
     * as {x, y, width, height} so the caller can restore it with setClip. For example, clip (0, 0,
     * 240, 320) and rectangle (200, 10, 100, 50) give (200, 10, 40, 50).
     */
    public static int[] intersectClip(final Graphics graphics, final int x, final int y, final int width, final int height) {
        final int[] oldClip = { graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight() };
        final int[] newClip = { Math.max(oldClip[0], x), Math.max(oldClip[1], y), Math.min(oldClip[0] + oldClip[2], x + width) - Math.max(oldClip[0], x), Math.min(oldClip[1] + oldClip[3], y + height) - Math.max(oldClip[1], y) };
        graphics.setClip(newClip[0], newClip[1], newClip[2], newClip[3]);
        return oldClip;
    }
    
    // Draws a line containing color tags; returns the last tag style in effect
    public static int drawColoredLine(final Graphics g, final String str, final int inStyle, int start, final int y, final int width, final int col, final int anchor, final Font font) {
       int i = 0;
       int[] tag = null;
       int spare = 0;
       int remaining = str.length();
       final int tagLength = "#c0b".length();
       int style = inStyle;
       String plain = new String();
       // For anchor 17, the line is centred on its text without tags: the tags are cut out, the
       // rest is measured, and start moves by half the spare width. For example, width 100 with 60
       // pixels of text moves start by 20. Any other anchor draws from start unchanged.
       if (anchor == 17) {
          while (remaining > 0) {
             if ((tag = findNextTag(str, i))[0] == -1) {
                break;
             }
             plain = plain.concat(str.substring(i, tag[1]));
             remaining = str.length() - tag[1] - tagLength;
             i = tag[1] + tagLength;
          }
          plain = plain.concat(str.substring(i));
          spare = width - font.stringWidth(plain);
          start += spare >> 1;
          i = 0;
          remaining = str.length();
       }
       g.setFont(font);
       // Pieces are drawn left to right, each at start, which then moves on by the piece's width.
       while (remaining > 0) {
          if ((tag = findNextTag(str, i))[0] == -1) {
             remaining = 0;
             // Text after the last tag takes its color from that tag, or from the incoming style
             // when the line has none. After #c0b it is COLOR_HIGHLIGHT[0], after #c1b it is
             // COLOR_HIGHLIGHT[1], and anything else uses col, so -1 means plain text.
             switch (style) {
                case 0: {
                   g.setColor(GraphicsUtils.COLOR_HIGHLIGHT[0]);
                   break;
                }
                case 2: {
                   g.setColor(GraphicsUtils.COLOR_HIGHLIGHT[1]);
                   break;
                }
                default: {
                   g.setColor(col);
                   break;
                }
             }
             g.drawString(str.substring(i), start, y, 20);
             continue;
          }
          remaining = str.length() - tag[1] - tagLength;
          final String piece = str.substring(i, tag[1]);
          i = tag[1] + tagLength;
          // A piece's colour comes from the tag that ends it. Text before an opening tag (#c0b or
          // #c1b) uses col, text before #c0e uses COLOR_HIGHLIGHT[0], and text before #c1e uses
          // COLOR_HIGHLIGHT[1]. So a span opened on an earlier line and closed on this one is
          // highlighted without help from the carried style.
          switch (style = tag[0]) {
             case 0:
             case 2: {
                g.setColor(col);
                break;
             }
             case 1: {
                g.setColor(GraphicsUtils.COLOR_HIGHLIGHT[0]);
                break;
             }
             case 3: {
                g.setColor(GraphicsUtils.COLOR_HIGHLIGHT[1]);
                break;
             }
          }
          g.drawString(piece, start, y, 20);
          start += font.stringWidth(piece);
       }
       // Returns the kind of the last tag on the line, or inStyle unchanged if the line has none.
       // Callers pass it into the next line so open spans carry over.
       return style;
    }
    
    /**
     * Removes all four colour tags and leaves the characters that drawColoredLine would show.
     */
    public static String stripTags(final String str) {
       String text = replace(str, "#c0b", "");
       text = replace(text, "#c0e", "");
       text = replace(text, "#c1b", "");
       text = replace(text, "#c1e", "");
       return text;
    }
    
    // Returns {tag kind, position} of the nearest color tag, or {-1, 10000}
    private static int[] findNextTag(final String text, final int from) {
       final int open1 = text.indexOf("#c1b", from);
       final int close1 = text.indexOf("#c1e", from);
       final int open0 = text.indexOf("#c0b", from);
       final int close0 = text.indexOf("#c0e", from);
       final int[] result = new int[2];
       result[0] = -1;
       result[1] = 10000;
       // The kinds are 0 for #c0b, 1 for #c0e, 2 for #c1b and 3 for #c1e. The strict comparisons
       // keep the smallest position, and callers test kind -1 for no tag.
       if (open1 != -1 || close1 != -1 || open0 != -1 || close0 != -1) {
          if (open1 != -1 && result[1] > open1) {
             result[0] = 2;
             result[1] = open1;
          }
          if (close1 != -1 && result[1] > close1) {
             result[0] = 3;
             result[1] = close1;
          }
          if (open0 != -1 && result[1] > open0) {
             result[0] = 0;
             result[1] = open0;
          }
          if (close0 != -1 && result[1] > close0) {
             result[0] = 1;
             result[1] = close0;
          }
       }
       return result;
    }
    
    /**
     * Needs the slot tables from initialize. Slot 0 gets a box at (8, 265), 224 by 30, a start x
     * of 8 and a 10-call wait.
     */
    public static void initMarquee(final int n, final int n2, final int n3, final int n4, final int n5) {
        GraphicsUtils.modXTable[0] = 8;
        GraphicsUtils.modYTable[0] = 265;
        GraphicsUtils.modWTable[0] = 224;
        GraphicsUtils.modHTable[0] = 30;
        GraphicsUtils.posXTable[0] = 8;
        GraphicsUtils.waitTable[0] = 10;
    }
    
    /**
     * Uses slot 0 set by initMarquee. Text wider than the box waits waitTable[0] calls, then moves
     * left 3 pixels per call and restarts at the right edge once it is fully past the left edge.
     * The wait is not reset, so later cycles restart at once. Narrower text is drawn still at the
     * box's left edge.
     */
    public static void drawMarquee(final Graphics g, final String text, final int offsetX, final int offsetY, final int color, final int outlineColor, final boolean shade, final Font font) {
        if (text == null) {
            return;
        }
        final int textWidth = font.stringWidth(text);
        g.setFont(font);
        g.setClip(GraphicsUtils.modXTable[0], GraphicsUtils.modYTable[0], GraphicsUtils.modWTable[0], GraphicsUtils.modHTable[0]);
        // For example, a 300-pixel text in the 224-pixel box scrolls until posX is below 8 − 300 =
        // −292, then restarts at 8 + 224 = 232, just past the right edge.
        if (textWidth > GraphicsUtils.modWTable[0]) {
            if (GraphicsUtils.waitTable[0] > 0) {
                --GraphicsUtils.waitTable[0];
            }
            else {
                GraphicsUtils.posXTable[0] -= 3;
                if (GraphicsUtils.posXTable[0] + textWidth < GraphicsUtils.modXTable[0]) {
                    GraphicsUtils.posXTable[0] = GraphicsUtils.modXTable[0] + GraphicsUtils.modWTable[0];
                }
            }
            g.setColor(outlineColor);
            g.drawString(text, GraphicsUtils.posXTable[0] - 1, GraphicsUtils.modYTable[0], 20);
            g.drawString(text, GraphicsUtils.posXTable[0] + 1, GraphicsUtils.modYTable[0], 20);
            g.drawString(text, GraphicsUtils.posXTable[0], GraphicsUtils.modYTable[0] - 1, 20);
            g.drawString(text, GraphicsUtils.posXTable[0], GraphicsUtils.modYTable[0] + 1, 20);
            g.setColor(color);
            g.drawString(text, GraphicsUtils.posXTable[0], GraphicsUtils.modYTable[0], 20);
        }
        else {
            g.setColor(outlineColor);
            g.drawString(text, GraphicsUtils.modXTable[0] - 1, GraphicsUtils.modYTable[0], 20);
            g.drawString(text, GraphicsUtils.modXTable[0] + 1, GraphicsUtils.modYTable[0], 20);
            g.drawString(text, GraphicsUtils.modXTable[0], GraphicsUtils.modYTable[0] - 1, 20);
            g.drawString(text, GraphicsUtils.modXTable[0], GraphicsUtils.modYTable[0] + 1, 20);
            g.setColor(color);
            g.drawString(text, GraphicsUtils.modXTable[0], GraphicsUtils.modYTable[0], 20);
        }
    }
    
    /**
     * The clip is reset to the 240 by 320 area, and the text is drawn with anchor 17 (HCENTER |
     * TOP), so x is the text's centre and y its top.
     */
    public static void drawCenteredText(final Graphics graphics, final String text, final int x, final int y, final int anchor, final int color, final Font font) {
        if (text == null) {
            return;
        }
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(color);
        graphics.setFont(font);
        graphics.drawString(text, x, y, 17);
    }
    
    /**
     * counter is a scroll counter that the caller keeps and passes back each call; the updated
     * value is returned. width is the box width, and height is the box height, or 0 or less for
     * font height + 2.
     */
    public static int drawLabel(final Graphics g, final String text, int counter, int x, final int y, final int width, final int height, final int color, final int outlineColor, final int anchor, final boolean scrollable) {
        // Uses the font already set on g. textWidth adds one pixel because the text is drawn at x
        // + 1.
        final Font font = g.getFont();
        final int textWidth = font.stringWidth(text) + 1;
        int offset = 0;
        int boxHeight = font.getHeight() + 2;
        if (height > 0) {
            boxHeight = height;
        }
        final int overflow = textWidth - width;
        // counter climbs 2 per call up to overflow + 50, then wraps to 0, and the offset is
        // counter − 25 kept within 0 to overflow. For example, with overflow 40 the offset stays 0
        // until counter passes 25, reaches 40 by counter 66, and holds there until counter 90,
        // when the counter restarts.
        if (scrollable && overflow > 0) {
            if (counter < overflow + 50) {
                counter += 2;
            }
            else {
                counter = 0;
            }
            final int rawOffset = counter - 25;
            if ((offset = ((rawOffset < 0) ? 0 : rawOffset)) >= overflow) {
                offset = overflow;
            }
        }
        else if (overflow <= 0) {
            // Text that fits moves inside the box by the anchor; overflow is zero or negative
            // here. For example, width 100 and textWidth 61 give overflow −39, so HCENTER gives x
            // + 17 and RIGHT gives x + 37.
            if ((anchor & Graphics.HCENTER) == Graphics.HCENTER) {
                x -= overflow / 2 + 2;
            }
            else if ((anchor & Graphics.RIGHT) == Graphics.RIGHT) {
                x -= overflow + 2;
            }
        }
        g.setClip(x, y, width, boxHeight);
        // offset pulls the text left inside the clip as the label scrolls.
        final int textX = x + 1 - offset;
        g.setColor(outlineColor);
        g.drawString(text, textX - 1, y, 20);
        g.drawString(text, textX, y - 1, 20);
        g.drawString(text, textX + 1, y, 20);
        g.drawString(text, textX, y + 1, 20);
        g.setColor(color);
        g.drawString(text, textX, y, 20);
        return counter;
    }
    
    /**
     * offset is the scroll offset in pixels. Text is drawn at posY - offset, and setScrollText leaves
     * posY at modY + modH, so offset modH puts the first line at the box top and the content
     * height puts the last line at the bottom. With autoScroll set, the offset grows 2 pixels per call and
     * is returned as is; otherwise the clamped offset is returned.
     */
    public static int drawScrollBar(final Graphics graphics, int offset, final int color, final int anchor, final boolean autoScroll, final int barStyle) {
        if (GraphicsUtils.strPages != null) {
            final int modX = GraphicsUtils.modX;
            final int modH = GraphicsUtils.modH;
            final int pitch = GraphicsUtils.font.getHeight() + 2;
            // The content height is the line count times the pitch, less the gap after the last
            // line.
            final int contentHeight = GraphicsUtils.strPages[0].length * pitch - 2;
            int style = GraphicsUtils.styleBase;
            graphics.setColor(color);
            graphics.setFont(GraphicsUtils.font);
            graphics.setClip(GraphicsUtils.modX, GraphicsUtils.modY, GraphicsUtils.modW, GraphicsUtils.modH);
            // Auto mode runs 30 pixels past the end and then restarts 30 pixels before the start.
            // The shown offset stays within modH to contentHeight, so the text pauses for 15 calls
            // at each end.
            if (autoScroll) {
                offset += 2;
                if (offset >= contentHeight + 30) {
                    offset = GraphicsUtils.modH - 30;
                }
            }
            else {
                // clamp swaps its bounds, so when the content is shorter than the box the offset
                // is kept between contentHeight and modH.
                offset = clamp(offset, modH, contentHeight);
            }
            int shownOffset = offset;
            if (offset > contentHeight) {
                shownOffset = contentHeight;
            }
            if (shownOffset < modH) {
                shownOffset = modH;
            }
            // posY is shared with drawScrollText, which moves it; this method expects the value
            // that setScrollText left.
            int lineY = GraphicsUtils.posY - shownOffset;
            for (int i = 0; i < GraphicsUtils.strPages[0].length; ++i) {
                style = drawColoredLine(graphics, GraphicsUtils.strPages[0][i], style, modX, lineY, GraphicsUtils.modW, color, anchor, GraphicsUtils.font);
                lineY += pitch;
            }
            GraphicsUtils.styleNext = style;
            if (autoScroll) {
                return offset;
            }
            // The bar sits 10 pixels right of the box, outside the text clip; fillRect sets its
            // own clip for each rectangle.
            final int barX = modX + GraphicsUtils.modW + 10;
            final int modY = GraphicsUtils.modY;
            if (contentHeight > modH) {
                switch (barStyle) {
                    case 0: {
                        fillRect(graphics, 0, barX, modY, 2, modH);
                        // The thumb's top is (shownOffset − modH) × modH / contentHeight rounded
                        // up, and its height is modH × modH / contentHeight. For example, modH 100
                        // and contentHeight 400 give a 25-pixel thumb whose top goes from modY to
                        // modY + 75 as shownOffset goes from 100 to 400.
                        fillRect(graphics, Colors.palette[1], barX, modY + ((shownOffset - modH) * modH + contentHeight - 1) / contentHeight, 2, modH * modH / contentHeight);
                        break;
                    }
                    case 1: {
                        fillRect(graphics, 8947848, barX + 1, modY, 1, modH);
                        fillRect(graphics, -1, barX, modY + ((shownOffset - modH) * modH + contentHeight - 1) / contentHeight, 2, modH * modH / contentHeight);
                        break;
                    }
                    case 2: {
                        fillRect(graphics, 16776960, barX + 1, modY, 1, modH);
                        fillRect(graphics, 16776960, barX, modY + ((shownOffset - modH) * modH + contentHeight - 1) / contentHeight, 2, modH * modH / contentHeight);
                        break;
                    }
                }
            }
            return shownOffset;
        }
        return offset;
    }
    
    /**
     * The pack is tried first under the name id + ".png". Only a miss falls back to the resource
     * /id.png, and a negative id then gives null. A load failure is printed and gives null.
     */
    public static Image loadImage(final int id) {
       Image image = findResourceImage(id + ".png");
       if (image != null) {
          return image;
       }
       if (id >= 0) {
          try {
             image = Image.createImage("/" + id + ".png");
          }
          catch (Exception ex) {
             image = null;
             System.out.println("Tools::getImage(" + id + ") " + ex);
          }
       }
       return image;
    }
    
    /**
     * Same order as the numeric version: the pack entry name + ".png" first, then the resource
     * /name.png.
     */
    public static Image loadImage(final String name) {
        Image image = findResourceImage(name + ".png");
        if (image != null) {
            return image;
        }
        if (name != null) {
            try {
                image = Image.createImage("/" + name + ".png");
            }
            catch (IOException ex) {
                System.out.println("Tools::getImage(" + name + ") " + ex);
            }
        }
        return image;
    }
    
    /**
     * A name listed in Game.instance.resourceNames is taken from the /res.png pack at the same
     * index, and each lookup reads the pack again. Returns null when the game or the name list
     * are missing or the name is not listed.
     */
    private static Image findResourceImage(final String name) {
        if (Game.instance == null) {
            return null;
        }
        final String[] resourceNames;
        // Entries in resourceNames must include the .png suffix, because the name passed in
        // already has it.
        if ((resourceNames = Game.instance.resourceNames) != null && name != null) {
            short index = -1;
            for (int i = 0; i < resourceNames.length; i++) {
                if (name.equals(resourceNames[i])) {
                    // The index is kept as a short because readImages takes a short array, and the
                    // search stops at the first match.
                    index = (short) i;
                    break;
                }
            }
            if (index < 0) {
                return null;
            }
            // Only the wanted entry is decoded, and the rest of the returned array stays null.
            return readImages("/res.png", new short[]{ index })[index];
        }
        return null;
    }
    
    /**
     * Pack format: an int entry count, then for each entry an int byte length followed by that
     * many PNG bytes. Entries with length 0 or less stay null. A null wanted decodes every entry;
     * otherwise only the listed indexes are decoded, and the rest are skipped and stay null.
     */
    public static Image[] readImages(final String path, final short[] wanted) {
        // An IOException while reading the count returns null. One later on returns the array with
        // the entries decoded so far.
        Image[] images = null;
        final DataInputStream dataInputStream = new DataInputStream("".getClass().getResourceAsStream(path));
        try {
            final int count = dataInputStream.readInt();
            images = new Image[count];
            int index = 0;
            while (index < count) {
                int size = dataInputStream.readInt();
                if (size > 0) {
                    // contains scans wanted from the start for every entry.
                    if (wanted == null || contains(index, wanted)) {
                        final byte[] data = new byte[size];
                        dataInputStream.readFully(data);
                        images[index] = Image.createImage(data, 0, data.length);
                    }
                    else {
                        // A skipped entry is passed over by its length, so the next length field
                        // is read at the right place.
                        dataInputStream.skipBytes(size);
                    }
                }
                ++index;
            }
            dataInputStream.close();
        }
        catch (IOException ex) {
            System.out.println("Tools.readImageDataFrFile() :: " + ex);
        }
        return images;
    }
    
    /**
     * Reads one length-prefixed PNG and maps colorMode to a palette effect. Mode 0 leaves the
     * bytes as they are and 1 is grayscale. Modes 2 to 4 blend toward 16777215 by one, two or
     * three thirds, and 5 to 7 do the same toward 0, so modes 4 and 7 set every entry to that
     * colour. Mode 8 inverts, and 9, 10 and 11 are effects 12, 17 and 18. Any other mode returns
     * null without reading.
     */
    public static Image decodeImage(int colorMode, final DataInputStream dataInputStream) {
        switch (colorMode) {
            // Mode 0 hands the bytes to the image decoder as they are, and any failure gives null.
            case 0: {
                try {
                    final byte[] byteArrayOfStream = readBytes(dataInputStream);
                    return Image.createImage(byteArrayOfStream, 0, byteArrayOfStream.length);
                }
                catch (Exception ex2) {
                    return null;
                }
            }
            case 1: {
                return decodeFilteredImage(dataInputStream, 4, 0, 0, 0);
            }
            case 2: {
                return decodeFilteredImage(dataInputStream, 1, 1, 3, 16777215);
            }
            case 3: {
                return decodeFilteredImage(dataInputStream, 1, 2, 3, 16777215);
            }
            case 4: {
                return decodeFilteredImage(dataInputStream, 1, 3, 3, 16777215);
            }
            case 5: {
                return decodeFilteredImage(dataInputStream, 1, 1, 3, 0);
            }
            case 6: {
                return decodeFilteredImage(dataInputStream, 1, 2, 3, 0);
            }
            case 7: {
                return decodeFilteredImage(dataInputStream, 1, 3, 3, 0);
            }
            case 8: {
                return decodeFilteredImage(dataInputStream, 3, 0, 0, 0);
            }
            case 9: {
                return decodeFilteredImage(dataInputStream, 12, 0, 0, 0);
            }
            case 10: {
                return decodeFilteredImage(dataInputStream, 17, 0, 0, 0);
            }
            case 11: {
                return decodeFilteredImage(dataInputStream, 18, 0, 0, 0);
            }
            default: {
                return null;
            }
        }
    }
    
    /**
     * The steps must stay in this order. findDataChunk sets the paletteLength that applyEffect and
     * the CRC span use, and the CRC over the chunk type and the changed data is written after the
     * data so that the PNG decoder accepts the edited chunk.
     */
    private static Image decodeFilteredImage(final DataInputStream dataInputStream, final int effect, final int amount, final int divisor, final int color) {
        final byte[] png = readBytes(dataInputStream);
        final int paletteStart = findDataChunk(png);
        applyEffect(png, paletteStart, effect, amount, divisor, color);
        final long crc = computeCrc(png, paletteStart - 4, GraphicsUtils.paletteLength + paletteStart);
        writeCrc(png, paletteStart + GraphicsUtils.paletteLength, crc);
        return Image.createImage(png, 0, png.length);
    }
    
    // Applies a color effect to the RGB palette entries starting at offset
    private static void applyEffect(final byte[] png, final int offset, final int effect, final int amount, final int divisor, final int color) {
        // Every effect walks paletteLength bytes three at a time, one RGB entry per step, so it
        // relies on findDataChunk having just run on this array.
        switch (effect) {
            case 1: {
                // Effect 1 blends each channel toward color by amount/divisor. For example, amount
                // 1 and divisor 3 take a channel of 0 with target 255 to 85.
                final int targetRed = color >> 16 & 0xFF;
                final int targetGreen = color >> 8 & 0xFF;
                final int targetBlue = color & 0xFF;
                for (int i = 0; i < GraphicsUtils.paletteLength; i += 3) {
                    final int red = png[offset + i] & 0xFF;
                    final int green = png[offset + i + 1] & 0xFF;
                    final int blue = png[offset + i + 2] & 0xFF;
                    png[offset + i] = (byte)((targetRed - red) * amount / divisor + red);
                    png[offset + i + 1] = (byte)((targetGreen - green) * amount / divisor + green);
                    png[offset + i + 2] = (byte)((targetBlue - blue) * amount / divisor + blue);
                }
                return;
            }
            case 2: {
                // Effect 2 scales each channel's distance from 128 by (amount + 256)² / 65536 and
                // clamps the result. Amount 0 leaves it as it is; amount 64 gives a factor of
                // 1.5625, so 200 becomes 128 + 112 = 240.
                for (int j = 0; j < GraphicsUtils.paletteLength; j += 3) {
                    final int red = png[offset + j] & 0xFF;
                    final int green = png[offset + j + 1] & 0xFF;
                    final int blue = png[offset + j + 2] & 0xFF;
                    final int scaledRed = (amount + 256) * (amount + 256) * (red - 128) >> 16;
                    final int scaledGreen = (amount + 256) * (amount + 256) * (green - 128) >> 16;
                    final int scaledBlue = (amount + 256) * (amount + 256) * (blue - 128) >> 16;
                    png[offset + j] = (byte)clamp(scaledRed + 128, 0, 255);
                    png[offset + j + 1] = (byte)clamp(scaledGreen + 128, 0, 255);
                    png[offset + j + 2] = (byte)clamp(scaledBlue + 128, 0, 255);
                }
                return;
            }
            case 0: {
                // Effect 0 reads amount as a packed 0xRRGGBB tint. Each entry's gray average is
                // mapped from the tint at gray 0 up to 255 at gray 255, so tint 0 gives a plain
                // grayscale.
                for (int k = 0; k < GraphicsUtils.paletteLength; k += 3) {
                    final int sum = (png[offset + k] & 0xFF) + (png[offset + k + 1] & 0xFF) + (png[offset + k + 2] & 0xFF);
                    final int gray = sum / 3;
                    final int tintRed = amount >> 16 & 0xFF;
                    final int tintGreen = amount >> 8 & 0xFF;
                    final int tintBlue = amount & 0xFF;
                    png[offset + k] = (byte)((255 - tintRed) * gray / 255 + tintRed);
                    png[offset + k + 1] = (byte)((255 - tintGreen) * gray / 255 + tintGreen);
                    png[offset + k + 2] = (byte)((255 - tintBlue) * gray / 255 + tintBlue);
                }
                return;
            }
            case 3: {
                for (int m = 0; m < GraphicsUtils.paletteLength; m += 3) {
                    // XOR with 0xFF gives 255 minus each channel.
                    png[offset + m] = (byte)(png[offset + m] ^ 0xFF);
                    png[offset + m + 1] = (byte)(png[offset + m + 1] ^ 0xFF);
                    png[offset + m + 2] = (byte)(png[offset + m + 2] ^ 0xFF);
                }
                return;
            }
            case 4: {
                for (int l = 0; l < GraphicsUtils.paletteLength; l += 3) {
                    // Effect 4 sets all three channels to their average.
                    final int gray = ((png[offset + l] & 0xFF) + (png[offset + l + 1] & 0xFF) + (png[offset + l + 2] & 0xFF)) / 3;
                    png[offset + l] = (png[offset + l + 1] = (png[offset + l + 2] = (byte)gray));
                }
                return;
            }
            case 5: {
                for (int i = 0; i < GraphicsUtils.paletteLength; i += 3) {
                    final int red = png[offset + i] & 0xFF;
                    final int green = png[offset + i + 1] & 0xFF;
                    final int blue = png[offset + i + 2] & 0xFF;
                    // Effect 5 uses amount as a threshold on the channel sum, which runs from 0 to
                    // 765. Brighter entries become all 0xFF and the rest become 0.
                    if (red + green + blue > amount) {
                        png[offset + i] = -1;
                        png[offset + i + 1] = -1;
                        png[offset + i + 2] = -1;
                    }
                    else {
                        png[offset + i] = 0;
                        png[offset + i + 1] = 0;
                        png[offset + i + 2] = 0;
                    }
                }
                return;
            }
            case 6: {
                for (int i = 0; i < GraphicsUtils.paletteLength; i += 3) {
                    final int red = png[offset + i] & 0xFF;
                    final int green = png[offset + i + 1] & 0xFF;
                    final int blue = png[offset + i + 2] & 0xFF;
                    // Only entries whose channel sum is above amount turn gray; darker entries
                    // keep their colour.
                    if (red + green + blue > amount) {
                        final int gray = (red + green + blue) / 3;
                        png[offset + i] = (png[offset + i + 1] = (png[offset + i + 2] = (byte)gray));
                    }
                }
                return;
            }
            case 7: {
                // Effect 7 adds a packed 0xRRGGBB amount to each channel, capped at 255.
                for (int i = 0; i < GraphicsUtils.paletteLength; i += 3) {
                    final int red = png[offset + i] & 0xFF;
                    final int green = png[offset + i + 1] & 0xFF;
                    final int blue = png[offset + i + 2] & 0xFF;
                    final int addRed = amount >> 16 & 0xFF;
                    final int addGreen = amount >> 8 & 0xFF;
                    final int addBlue = amount & 0xFF;
                    png[offset + i] = (byte)clamp(red + addRed, 0, 255);
                    png[offset + i + 1] = (byte)clamp(green + addGreen, 0, 255);
                    png[offset + i + 2] = (byte)clamp(blue + addBlue, 0, 255);
                }
                return;
            }
            case 8: {
                for (int i = 0; i < GraphicsUtils.paletteLength; i += 3) {
                    // Effects 8 to 10 compare each entry, as a packed 0xRRGGBB value, with amount
                    // and leave the matching color alone. Effect 8 replaces every other color with
                    // color.
                    if ((int)readInt24(png[offset + i], png[offset + i + 1], png[offset + i + 2]) != amount) {
                        png[offset + i] = (byte)(color >> 16);
                        png[offset + i + 1] = (byte)(color >> 8);
                        png[offset + i + 2] = (byte)color;
                    }
                }
                return;
            }
            case 9: {
                for (int i = 0; i < GraphicsUtils.paletteLength; i += 3) {
                    if ((int)readInt24(png[offset + i], png[offset + i + 1], png[offset + i + 2]) != amount) {
                        final int gray = ((png[offset + i] & 0xFF) + (png[offset + i + 1] & 0xFF) + (png[offset + i + 2] & 0xFF)) / 3;
                        png[offset + i] = (png[offset + i + 1] = (png[offset + i + 2] = (byte)gray));
                    }
                }
                return;
            }
            case 10: {
                for (int i = 0; i < GraphicsUtils.paletteLength; i += 3) {
                    if ((int)readInt24(png[offset + i], png[offset + i + 1], png[offset + i + 2]) != amount) {
                        final int red = png[offset + i] & 0xFF;
                        final int green = png[offset + i + 1] & 0xFF;
                        final int blue = png[offset + i + 2] & 0xFF;
                        // Clears the low amount bits of each channel; for example, amount 3 turns
                        // 157 into 152.
                        png[offset + i] = (byte)(red >> amount << amount);
                        png[offset + i + 1] = (byte)(green >> amount << amount);
                        png[offset + i + 2] = (byte)(blue >> amount << amount);
                    }
                }
                return;
            }
            case 11: {
                // Effect 11 subtracts a packed 0xRRGGBB amount from each channel, with a floor of
                // 0.
                for (int i = 0; i < GraphicsUtils.paletteLength; i += 3) {
                    final int red = png[offset + i] & 0xFF;
                    final int green = png[offset + i + 1] & 0xFF;
                    final int blue = png[offset + i + 2] & 0xFF;
                    final int subRed = amount >> 16 & 0xFF;
                    final int subGreen = amount >> 8 & 0xFF;
                    final int subBlue = amount & 0xFF;
                    png[offset + i] = (byte)clamp(red - subRed, 0, 255);
                    png[offset + i + 1] = (byte)clamp(green - subGreen, 0, 255);
                    png[offset + i + 2] = (byte)clamp(blue - subBlue, 0, 255);
                }
                return;
            }
            case 12: {
                for (int i = 0; i < GraphicsUtils.paletteLength; i += 3) {
                    final int red = png[offset + i] & 0xFF;
                    final int green = png[offset + i + 1] & 0xFF;
                    final int blue = png[offset + i + 2] & 0xFF;
                    // Each output is a weighted sum of all three inputs over 65536. The weights
                    // for red and green add up past 65536, so bright entries clamp: 255, 255, 255
                    // becomes 255, 255, 238.
                    png[offset + i] = (byte)clamp(red * 25756 + green * 50397 + blue * 12386 >> 16, 0, 255);
                    png[offset + i + 1] = (byte)clamp(red * 22872 + green * 44958 + blue * 11010 >> 16, 0, 255);
                    png[offset + i + 2] = (byte)clamp(red * 17826 + green * 34996 + blue * 8585 >> 16, 0, 255);
                }
                return;
            }
            case 13: {
                for (int i = 0; i < GraphicsUtils.paletteLength; i += 3) {
                    final int red = png[offset + i] & 0xFF;
                    final int green = png[offset + i + 1] & 0xFF;
                    final int blue = png[offset + i + 2] & 0xFF;
                    // Squares each channel, scaled back to 0..254; for example, 128 becomes 64.
                    png[offset + i] = (byte)(red * red / 256);
                    png[offset + i + 1] = (byte)(green * green / 256);
                    png[offset + i + 2] = (byte)(blue * blue / 256);
                }
                return;
            }
            case 14: {
                for (int i = 0; i < GraphicsUtils.paletteLength; i += 3) {
                    final int gray = ((png[offset + i] & 0xFF) + (png[offset + i + 1] & 0xFF) + (png[offset + i + 2] & 0xFF)) / 3;
                    png[offset + i] = (byte)clamp(gray * 255 / 255, 0, 255);
                    png[offset + i + 1] = (byte)clamp(gray * 255 / 255, 0, 255);
                    png[offset + i + 2] = (byte)clamp(gray * 0 / 255 + 255, 0, 255);
                }
                // falls through to case 15
            }
            case 15: {
                for (int i = 0; i < GraphicsUtils.paletteLength; i += 3) {
                    final int red = png[offset + i] & 0xFF;
                    final int green = png[offset + i + 1] & 0xFF;
                    final int blue = png[offset + i + 2] & 0xFF;
                    // Each channel becomes the product of the other two over 256. After effect 14,
                    // gray 128 gives (128, 128, 255) and then (127, 127, 64).
                    png[offset + i] = (byte)clamp(green * blue / 256, 0, 255);
                    png[offset + i + 1] = (byte)clamp(red * blue / 256, 0, 255);
                    png[offset + i + 2] = (byte)clamp(red * green / 256, 0, 255);
                }
                return;
            }
            case 16: {
                for (int i = 0; i < GraphicsUtils.paletteLength; i += 3) {
                    final int red = png[offset + i] & 0xFF;
                    final int green = png[offset + i + 1] & 0xFF;
                    final int blue = png[offset + i + 2] & 0xFF;
                    // Each channel becomes the signed square of the other two channels' difference
                    // over 128, so a negative difference clamps to 0. For example, green 200 and
                    // blue 100 give red 78.
                    png[offset + i] = (byte)clamp(Math.abs(green - blue) * (green - blue) / 128, 0, 255);
                    png[offset + i + 1] = (byte)clamp(Math.abs(red - blue) * (red - blue) / 128, 0, 255);
                    png[offset + i + 2] = (byte)clamp(Math.abs(red - green) * (red - green) / 128, 0, 255);
                }
                return;
            }
            case 17: {
                for (int i = 0; i < GraphicsUtils.paletteLength; i += 3) {
                    final int red = png[offset + i] & 0xFF;
                    final int green = png[offset + i + 1] & 0xFF;
                    // Rotates the channels: red takes blue, green takes red, and blue takes green.
                    png[offset + i] = (byte)(png[offset + i + 2] & 0xFF);
                    png[offset + i + 1] = (byte)red;
                    png[offset + i + 2] = (byte)green;
                }
                return;
            }
            case 18: {
                for (int i = 0; i < GraphicsUtils.paletteLength; i += 3) {
                    final int red = png[offset + i] & 0xFF;
                    final int green = png[offset + i + 1] & 0xFF;
                    final int blue = png[offset + i + 2] & 0xFF;
                    // Rotates the other way: red takes green, green takes blue, and blue takes
                    // red.
                    png[offset + i] = (byte)green;
                    png[offset + i + 1] = (byte)blue;
                    png[offset + i + 2] = (byte)red;
                }
                return;
            }
            default: {
                return;
            }
        }
    }
    
    // Replaces every palette color found in from with the matching color in to
    public static Image recolorImage(final String path, final int[] from, final int[] to) {
        // from and to are parallel arrays of packed 0xRRGGBB colours, so to needs an entry for
        // every index of from. The whole PNG is read from the resource path first.
        final byte[] png = readResource(path);
        final int offset = findDataChunk(png);
        for (int j = 0; j < GraphicsUtils.paletteLength; j += 3) {
            // Each entry is matched by its original color, read once, so a replacement is never
            // matched again by a later pair. If a color appears twice in from, the last pair
            // wins.
            final int rgb = (int)readInt24(png[offset + j], png[offset + j + 1], png[offset + j + 2]);
            for (int k = 0; k < from.length; ++k) {
                if (rgb == from[k]) {
                    png[offset + j] = (byte)(to[k] >> 16);
                    png[offset + j + 1] = (byte)(to[k] >> 8);
                    png[offset + j + 2] = (byte)to[k];
                }
            }
        }
        // As in decodeFilteredImage, the palette chunk's CRC is rebuilt after the entries change
        // so that the image still decodes.
        final long crc = computeCrc(png, offset - 4, GraphicsUtils.paletteLength + offset);
        writeCrc(png, offset + GraphicsUtils.paletteLength, crc);
        return Image.createImage(png, 0, png.length);
    }
    
    /**
     * Writes the low 32 bits of crc big-endian, high byte first, as PNG stores a CRC.
     */
    private static void writeCrc(final byte[] png, final int offset, final long crc) {
        for (int i = 0; i < 4; ++i) {
            png[offset + i] = (byte)(crc >> 24 - i * 8 & 0xFF);
        }
    }
    
    /**
     * Reads an int length, then exactly that many bytes. On IOException it prints the error and
     * returns null, or the array already allocated if the failure came while reading the bytes.
     */
    private static byte[] readBytes(final DataInputStream dataInputStream) {
        byte[] data = null;
        try {
            final int length = dataInputStream.readInt();
            data = new byte[length];
            dataInputStream.readFully(data);
        }
        catch (IOException ex) {
            System.out.println("Tools.getByteArrayOfStream() :: " + ex);
        }
        return data;
    }
    
    /**
     * Copies the resource one byte at a time. A failure prints the stack trace and returns
     * whatever was read, which may be nothing.
     */
    private static byte[] readResource(final String path) {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            // path is resolved through the String class, so it needs a leading slash to name a root
            // resource.
            final DataInputStream dataInputStream = new DataInputStream(path.getClass().getResourceAsStream(path));
            while (true) {
                final int read;
                if ((read = dataInputStream.read()) == -1) {
                    break;
                }
                byteArrayOutputStream.write(read);
            }
            dataInputStream.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        final byte[] bytes = byteArrayOutputStream.toByteArray();
        try {
            byteArrayOutputStream.close();
        }
        catch (IOException ex) {}
        return bytes;
    }
    
    // Finds the PNG "PLTE" chunk, stores its length and returns the offset of its data
    private static int findDataChunk(final byte[] png) {
        // The scan starts at 33, just past the 8-byte PNG signature and the 25-byte IHDR chunk (13
        // data bytes plus length, type and CRC). Each step skips one chunk: its 4-byte length,
        // 4-byte type, data and 4-byte CRC, which is its length plus 12.
        for (int i = 33; i < png.length; i += (int)readInt32(png[i], png[i + 1], png[i + 2], png[i + 3]) + 12) {
            if ((int)readInt32(png[i + 4], png[i + 5], png[i + 6], png[i + 7]) == 1347179589) {
                GraphicsUtils.paletteLength = (int)readInt32(png[i], png[i + 1], png[i + 2], png[i + 3]);
                return i + 4 + 4;
            }
        }
        return 0;
    }
    
    /**
     * Big-endian, which is how PNG stores its length and type fields.
     */
    private static long readInt32(final byte b, final byte b2, final byte b3, final byte b4) {
        return ((b & 0xFF) << 24) + ((b2 & 0xFF) << 16) + ((b3 & 0xFF) << 8) + (b4 & 0xFF);
    }
    
    /**
     * Packs three channel bytes into 0xRRGGBB, the form used to compare palette entries with
     * colours.
     */
    private static long readInt24(final byte b, final byte b2, final byte b3) {
        return ((b & 0xFF) << 16) + ((b2 & 0xFF) << 8) + (b3 & 0xFF);
    }
    
    /**
     * mask is an ARGB mask applied to every pixel of a box filled with color. A mutable image is
     * fully opaque, so the mask sets the alpha; for example, color 0xFF0000 with mask 0x80FFFFFF
     * gives 0x80FF0000.
     */
    public static Image createColorImage(final int color, final int width, final int height, final int mask) {
        Image image = null;
        // Any exception is printed, and null is returned.
        try {
            int[] rgb = new int[width * height];
            final Image mutableImage;
            if ((mutableImage = Image.createImage(width, height)) != null) {
                mutableImage.getRGB(rgb, 0, width, 0, 0, width, height);
                final Graphics graphics = mutableImage.getGraphics();
                graphics.setColor(color);
                graphics.setClip(0, 0, width, height);
                graphics.fillRect(0, 0, width, height);
                mutableImage.getRGB(rgb, 0, width, 0, 0, width, height);
                for (int i = 0; i < rgb.length; ++i) {
                    rgb[i] &= mask;
                }
                // Passing true keeps the alpha that the mask set.
                image = Image.createRGBImage(rgb, width, height, true);
            }
        }
        catch (Exception ex) {
            System.out.println("Tools.createAlphaImageByColor() :: " + ex);
        }
        return image;
    }
    
    /**
     * Builds the reflected CRC-32 table that PNG uses. Each byte value goes through eight shift
     * rounds, XORing 0xEDB88320 whenever the low bit is 1.
     */
    private static void initCrcTable() {
        long c = 0L;
        if (GraphicsUtils.crctable == null) {
            GraphicsUtils.crctable = new long[256];
        }
        for (int i = 0; i < 256; ++i) {
            c = i;
            for (int j = 0; j < 8; ++j) {
                if ((c & 1L) == 1L) {
                    c = 0xEDB88320L ^ c >> 1;
                }
                else {
                    c >>= 1;
                }
            }
            GraphicsUtils.crctable[i] = c;
        }
    }
    
    /**
     * CRC-32 over data[from] up to but not including data[to]: start with all ones, fold in one
     * byte per table lookup, and invert at the end. The table must exist, so initialize must have
     * run and release must not have run since.
     */
    private static int computeCrc(final byte[] data, final int from, final int to) {
        long crc = 4294967295L;
        for (int i = from; i < to; ++i) {
            crc = GraphicsUtils.crctable[(int)((crc ^ data[i]) & 0xFFL)] ^ crc >> 8;
        }
        return (int)(crc ^ 0xFFFFFFFFL);
    }
    
    /**
     * Draws a width by height box from an image split into a 3 by 3 grid of equal cells. Corners are
     * drawn once, and edges and center are tiled with the last tile trimmed to fit. A null image
     * gives a rectangle filled with color 0 instead.
     */
    public static void drawNineSlice(final Graphics graphics, final Image image, final int x, final int y, final int width, final int height) {
        if (image != null) {
            int x2 = x;
            int y2 = y;
            // Each cell is a third of the image in each direction, and the layout depends on
            // whether width and height reach two cells.
            final int cellWidth = image.getWidth() / 3;
            final int cellHeight = image.getHeight() / 3;
            int colTrim;
            // Too small both ways: each quarter of the box is clipped, and the image is drawn
            // anchored at that corner (20 top-left, 24 top-right, 36 bottom-left, 40
            // bottom-right), so each quarter shows its image corner.
            if (width < cellWidth << 1 && height < cellHeight << 1) {
                graphics.setClip(x, y, width >> 1, height >> 1);
                graphics.drawImage(image, x, y, 20);
                graphics.setClip(x + (width >> 1), y, width >> 1, height >> 1);
                graphics.drawImage(image, x + width, y, 24);
                graphics.setClip(x, y + (height >> 1), width >> 1, height >> 1);
                graphics.drawImage(image, x, y + height, 36);
                graphics.setClip(x + (width >> 1), y + (height >> 1), width >> 1, height >> 1);
                graphics.drawImage(image, x + width, y + height, 40);
                return;
            }
            // Narrow box: the left and right halves are drawn as columns. The first row uses the
            // image's top row and later rows its middle row, and the bottom row comes last.
            if (width < cellWidth << 1) {
                while (y2 < y + height - cellHeight) {
                    int rowCell;
                    if (y2 == y) {
                        rowCell = 0;
                    }
                    else {
                        rowCell = 1;
                    }
                    int rowTrim;
                    // A row that would overlap the bottom row is cut short. For example, y 0,
                    // height 35 and cellHeight 10 give rows at 0 and 10, a 5-pixel row at 20, and
                    // the bottom row at 25.
                    if (y2 + cellHeight > y + height - cellHeight) {
                        rowTrim = y2 + cellHeight - (y + height - cellHeight);
                    }
                    else {
                        rowTrim = 0;
                    }
                    graphics.setClip(x, y2, width >> 1, cellHeight - rowTrim);
                    graphics.drawImage(image, x, y2 - rowCell * cellHeight, 20);
                    graphics.setClip(x + (width >> 1), y2, width >> 1, cellHeight - rowTrim);
                    graphics.drawImage(image, x + width, y2 - rowCell * cellHeight, 24);
                    y2 = y2 + cellHeight - rowTrim;
                }
                graphics.setClip(x, y + height - cellHeight, width >> 1, cellHeight);
                graphics.drawImage(image, x, y + height - cellHeight - cellHeight * 2, 20);
                graphics.setClip(x + (width >> 1), y + height - cellHeight, width >> 1, cellHeight);
                graphics.drawImage(image, x + width, y + height, 40);
                return;
            }
            // Full grid: each row tiles the left cell, the middle cells and the right cell, and
            // the bottom row then follows the same way.
            if (height >= cellHeight << 1) {
                while (y2 < y + height - cellHeight) {
                    int rowCell;
                    if (y2 == y) {
                        rowCell = 0;
                    }
                    else {
                        rowCell = 1;
                    }
                    int rowTrim;
                    if (y2 + cellHeight > y + height - cellHeight) {
                        rowTrim = y2 + cellHeight - (y + height - cellHeight);
                    }
                    else {
                        rowTrim = 0;
                    }
                    while (x2 < x + width - cellWidth) {
                        if (x2 + cellWidth > x + width - cellWidth) {
                            colTrim = x2 + cellWidth - (x + width - cellWidth);
                        }
                        else {
                            colTrim = 0;
                        }
                        int colCell;
                        if (x2 == x) {
                            colCell = 0;
                        }
                        else {
                            colCell = 1;
                        }
                        graphics.setClip(x2, y2, cellWidth - colTrim, cellHeight - rowTrim);
                        // Shifting the image left by colCell cells and up by rowCell cells puts
                        // the wanted cell under the clip.
                        graphics.drawImage(image, x2 - colCell * cellWidth, y2 - rowCell * cellHeight, 20);
                        x2 = x2 + cellWidth - colTrim;
                    }
                    // The right edge cell is drawn with anchor 24 at x + width, so the image's
                    // right column lines up with the box's right side.
                    graphics.setClip(x2, y2, cellWidth, cellHeight - rowTrim);
                    graphics.drawImage(image, x + width, y2 - rowCell * cellHeight, 24);
                    x2 = x;
                    y2 = y2 + cellHeight - rowTrim;
                }
                while (x2 < x + width - cellWidth) {
                    int bottomTrim;
                    if (x2 + cellWidth > x + width - cellWidth) {
                        bottomTrim = x2 + cellWidth - (x + width - cellWidth);
                    }
                    else {
                        bottomTrim = 0;
                    }
                    int colCell;
                    if (x2 == x) {
                        colCell = 0;
                    }
                    else {
                        colCell = 1;
                    }
                    graphics.setClip(x2, y2, cellWidth - bottomTrim, cellHeight);
                    // y2 − 2 × cellHeight brings the image's bottom row onto the last row.
                    graphics.drawImage(image, x2 - colCell * cellWidth, y2 - cellHeight * 2, 20);
                    x2 = x2 + cellWidth - bottomTrim;
                }
                graphics.setClip(x2, y2, cellWidth, cellHeight);
                graphics.drawImage(image, x2 - cellWidth * 2, y2 - cellHeight * 2, 20);
                return;
            }
            // Short box: the top and bottom halves are drawn as rows of tiles, with the corners at
            // the right end.
            while (x2 < x + width - cellWidth) {
                int wideTrim;
                if (x2 + cellWidth > x + width - cellWidth) {
                    wideTrim = x2 + cellWidth - (x + width - cellWidth);
                }
                else {
                    wideTrim = 0;
                }
                int colCell;
                if (x2 == x) {
                    colCell = 0;
                }
                else {
                    colCell = 1;
                }
                graphics.setClip(x2, y, cellWidth - wideTrim, height >> 1);
                graphics.drawImage(image, x2 - colCell * cellWidth, y, 20);
                graphics.setClip(x2, y + (height >> 1), cellWidth - wideTrim, height >> 1);
                graphics.drawImage(image, x2 - colCell * cellWidth, y + height, 36);
                x2 = x2 + cellWidth - wideTrim;
            }
            graphics.setClip(x2, y, cellWidth, height >> 1);
            graphics.drawImage(image, x + width, y, 24);
            graphics.setClip(x2, y + (height >> 1), cellWidth, height >> 1);
            graphics.drawImage(image, x + width, y + height, 40);
            return;
        }
        // With no image the box is filled with colour 0, and the clip is left on it.
        fillRect(graphics, 0, x, y, width, height);
    }
    
    /**
     * Shortcut for a 14-cell strip: glyphs come from the top of the image (sourceY 0) at the full
     * image height, with no bounce.
     */
    public static int drawNumber(final Graphics graphics, final Image image, final int value, final int n2, final int minDigits, final byte[] extras, final int spacing, final int x, final int y, final int n7, final int anchor) {
        return drawNumber(graphics, image, value, 14, minDigits, extras, spacing, x, y, 0, -1, -1, anchor);
    }
    
    // Draws a number from a strip of cellCount glyphs, right to left; returns the total width
    public static int drawNumber(final Graphics graphics, final Image image, final int value, final int cellCount, final int minDigits, final byte[] extras, final int spacing, final int x, final int y, final int sourceY, final int glyphHeight, final int bounce, final int anchor) {
        if (image != null) {
            // Digit d is drawn from cell d, so the first ten cells hold 0 to 9, and extras can
            // name any cell.
            final int cellWidth = image.getWidth() / cellCount;
            int glyphX = 0;
            int glyphY = 0;
            byte extraIndex = 0;
            byte slot = 0;
            int height;
            if ((height = glyphHeight) == -1) {
                height = image.getHeight();
            }
            int rest = value;
            int digits = 0;
            // Counts digits by repeated division by 10, so 0 counts as one digit.
            do {
                ++digits;
            } while ((rest /= 10) > 0);
            int slots;
            // minDigits is a minimum digit count. Shorter numbers get leading 0 glyphs because i % 10
            // yields 0 once i runs out.
            if (minDigits == -1 || digits > minDigits) {
                slots = digits;
            }
            else {
                slots = minDigits;
            }
            if (extras != null) {
                // extras holds triples (slot, cell, y offset) for extra glyphs, and each triple
                // adds one slot.
                slots += extras.length / 3;
            }
            // Each slot is one cell plus spacing wide, and the total is returned so the caller can
            // place what follows.
            final int totalWidth = (cellWidth + spacing) * slots;

            // glyphX starts at the number's right edge, because slots are drawn right to left. For
            // example, value 42, minDigits 4, cellWidth 8 and spacing 1 with LEFT at x 10 give a
            // total of 36 and a start of 46. The glyphs land at 37, 28, 19 and 10 and show 0042.
            if ((anchor & Graphics.HCENTER) == Graphics.HCENTER) {
              glyphX = x + (totalWidth >> 1);
            } else if ((anchor & Graphics.LEFT) == Graphics.LEFT) {
              glyphX = x + totalWidth;
            } else if ((anchor & Graphics.RIGHT) == Graphics.RIGHT) {
              glyphX = x;
            }
            if ((anchor & Graphics.VCENTER) == Graphics.VCENTER) {
              glyphY = y - (height >> 1);
            } else if ((anchor & Graphics.TOP) == Graphics.TOP) {
              glyphY = y;
            } else if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM) {
              glyphY = y - height;
            }

            int c = 0;
            // Bounce heights are indexed by c - slot, clamped to 0..9. For example, c 3 raises
            // slot 0 by 6, slot 1 by 5, slot 2 by 2 and later slots by 0. With bounce negative, c
            // stays 0 and nothing moves.
            final byte[] bounceHeights = { 0, 2, 5, 6, 5, 2, -3, -10, -15, -18 };
            if (bounce >= 0) {
                c = bounce;
            }
            int i = value;
            while (slots > slot) {
                int bounceIndex;
                if ((bounceIndex = c - slot) < 0) {
                    bounceIndex = 0;
                }
                else if (bounceIndex > bounceHeights.length - 1) {
                    bounceIndex = bounceHeights.length - 1;
                }
                glyphX -= cellWidth + spacing;
                // Slots count from the right, starting at 0. Only the current triple is checked,
                // so triples must be in rising slot order, and a negative slot means the leftmost
                // slot. A used triple takes the slot without using a digit, and extraIndex stays
                // on the last triple once all are used.
                if (extras != null && (slot == extras[extraIndex * 3] || extras[extraIndex * 3] < 0 && slot == slots - 1)) {
                  // The triple's third byte moves the glyph down, and the bounce height moves it
                  // up.
                  graphics.setClip(glyphX, glyphY + extras[extraIndex * 3 + 2] - bounceHeights[bounceIndex], cellWidth, height);
                  graphics.drawImage(image, glyphX - extras[extraIndex * 3 + 1] * cellWidth, glyphY - sourceY + extras[extraIndex * 3 + 2] - bounceHeights[bounceIndex], 20);
                  if (++extraIndex >= extras.length / 3) {
                      --extraIndex;
                  }
                  ++slot;
                  continue;
                }
                final byte digit = (byte)(i % 10);
                graphics.setClip(glyphX, glyphY - bounceHeights[bounceIndex], cellWidth, height);
                graphics.drawImage(image, glyphX - digit * cellWidth, glyphY - sourceY - bounceHeights[bounceIndex], 20);
                i /= 10;
                ++slot;
            }
            return totalWidth;
        }
        return 0;
    }
    
    /**
     * The bounds are inclusive and may come in either order; randomInt(5, 2) returns 2 to 5.
     * random is created by initialize, which must run first.
     */
    public static int randomInt(int min, int max) {
        if (max < min) {
            final int swap = max;
            max = min;
            min = swap;
        }
        return Math.abs(GraphicsUtils.random.nextInt()) % (max - min + 1) + min;
    }
    
    /**
     * Returns the first index that holds value, or -1. values must not be null, since its length
     * is read.
     */
    public static int indexOf(final short[] values, final int value) {
        for (int i = 0; i < values.length; ++i) {
            if (value == values[i]) {
                return i;
            }
        }
        return -1;
    }
    
    /**
     * The bounds may come in either order; clamp(9, 5, 1) and clamp(9, 1, 5) both give 5.
     */
    public static int clamp(int value, int min, int max) {
        if (min > max) {
            final int swap = min;
            min = max;
            max = swap;
        }
        if (value < min) {
            value = min;
        }
        else if (value > max) {
            value = max;
        }
        return value;
    }
    
    /**
     * Searches the whole array through containsInRange.
     */
    public static boolean contains(final int value, final short[] values) {
        return containsInRange(value, values, 0, values.length);
    }
    
    /**
     * Looks at indexes from up to but not including to, both held within the array. A null array
     * contains nothing.
     */
    public static boolean containsInRange(final int value, final short[] values, final int from, final int to) {
        if (values == null) {
            return false;
        }
        // clamp keeps both ends within 0..length, so out-of-range limits only shrink the search,
        // and a from above to gives no match.
        for (int end = clamp(to, 0, values.length), i = clamp(from, 0, values.length); i < end; ++i) {
            if (value == values[i]) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Left-pads to at least width characters; for example, (7, 3) gives 007, and longer numbers are
     * left as they are.
     */
    public static String padWithZeros(final int value, final int width) {
        String str;
        int digits;
        if ((digits = (str = Integer.toString(value)).length()) < width) {
            for (int j = width - digits; j > 0; --j) {
                str = "0" + str;
            }
        }
        return str;
    }
    
    /**
     * outlineColor is the outline and fillColor the fill: four 1-pixel offset copies are drawn
     * first, then the fill on top.
     */
    public static void drawOutlinedText(final Graphics graphics, final String text, final int x, final int y, final int fillColor, final int outlineColor, final Font font, final int anchor) {
        graphics.setFont(font);
        graphics.setColor(outlineColor);
        // Resets the clip to the whole 240 by 320 area, so an earlier clip cannot cut the text.
        graphics.setClip(0, 0, 240, 320);
        graphics.drawString(text, x - 1, y, anchor);
        graphics.drawString(text, x + 1, y, anchor);
        graphics.drawString(text, x, y - 1, anchor);
        graphics.drawString(text, x, y + 1, anchor);
        graphics.setColor(fillColor);
        graphics.drawString(text, x, y, anchor);
    }
    
    /**
     * Returns sine × 4096 for a whole-degree angle of any int value. The angle is brought into
     * 0..359, angles of 180 and up give a negative sign, and angles over 90 mirror around 90. For
     * example, 210 becomes 150 with sign −1, then 30, giving −2047.
     */
    public static int sin(int degrees) {
        int sign = 1;
        while (degrees < 0) {
            degrees += 360;
        }
        while (degrees >= 360) {
            degrees -= 360;
        }
        if (degrees >= 180) {
            sign = -1;
            degrees = 360 - degrees;
        }
        if (degrees > 90) {
            degrees = 180 - degrees;
        }
        return sign * GraphicsUtils.quarterSineTable[degrees];
    }
    
    /**
     * Folds the angle like sin, but the sign is negative between 90 and 270 and the table is read
     * at 90 − degrees. For example, 120 gives sign −1 and 60, which reads entry 30: −2047.
     */
    public static int cos(int degrees) {
        int sign = 1;
        while (degrees < 0) {
            degrees += 360;
        }
        while (degrees >= 360) {
            degrees -= 360;
        }
        if (degrees >= 180) {
            degrees = 360 - degrees;
        }
        if (degrees > 90) {
            sign = -1;
            degrees = 180 - degrees;
        }
        return sign * GraphicsUtils.quarterSineTable[90 - degrees];
    }
    
    // Integer square root, computed digit by digit
    public static int sqrt(final long value) {
        String str;
        // An odd digit count gets a leading 0, so the digits split into pairs from the right. For
        // example, 144 becomes 01 and 44, which give the root digits 1 and 2, so the result is 12.
        if ((str = Long.toString(value)).length() % 2 != 0) {
            str = "0" + str;
        }
        final int length;
        final int[] pairs = new int[(length = str.length()) / 2];
        final int[] digits = new int[length / 2];
        for (int i = 0; i < pairs.length; ++i) {
            pairs[i] = Integer.parseInt(str.substring(i << 1, (i << 1) + 2));
        }
        int remainder = 0;
        int j = 0;
        int k = 0;
        while (j < pairs.length) {
            final int current = remainder * 100 + pairs[j];
            int divisor = 0;
            k = 0;
            // Rebuilds the root found so far from its digits as a decimal number.
            while (k < j) {
                divisor *= 10;
                divisor += digits[k++];
            }
            if (j > 0) {
                // The trial divisor is 20 times the root found so far, as in long-hand square
                // roots. Each new digit is the largest k with (divisor + k) * k not above the current
                // remainder. For 1000 the first digit is 3 with remainder 1; then 61 fits under
                // 100 but 124 does not, giving 1.
                divisor *= 20;
            }
            k = 0;
            // Tries k from 0 upward; the first k whose product is too big gives k − 1 as the
            // digit.
            while (k <= 10) {
                if ((divisor + k) * k > current) {
                    digits[j] = k - 1;
                    break;
                }
                ++k;
            }
            remainder = current - (divisor + digits[j]) * digits[j];
            ++j;
        }
        int result = 0;
        for (k = 0; k < digits.length; ++k) {
            result = result * 10 + digits[k];
        }
        return result;
    }
    
    /**
     * Fills 512 steps by turning the point (cosine, sine) through a small fixed angle. Each step
     * subtracts sine × 402 / 32768 from cosine, then adds the new cosine × 402 / 32768 to sine. It
     * starts from cosine 32768 and sine 0, and 402 / 32768 is close to 2π / 512, so the table
     * covers about one full turn with an amplitude near 32768.
     */
    private static void initSineTable() {
        int sine = 0;
        int cosine = 32768;
        if (GraphicsUtils.sineTable == null) {
            GraphicsUtils.sineTable = new int[512];
        }
        for (int i = 0; i < 512; ++i) {
            GraphicsUtils.sineTable[i] = sine;
            cosine -= sine * 402 >> 15;
            sine += cosine * 402 >> 15;
        }
    }
    
    /**
     * The index wraps modulo 512, negative values included, so -1 reads entry 511. initialize must
     * have built the table.
     */
    public static int lookupSine(final int index) {
        return GraphicsUtils.sineTable[index & 0x1FF];
    }
    
    /**
     * transform is a Sprite transform. TRANS_NONE clips the whole image to the region; other values
     * use drawRegion with a top-left anchor. Transforms 4 to 7 turn the region by 90 or 270 degrees, so the clip
     * swaps width and height.
     */
    public static void drawImageRegion(final Graphics graphics, final Image image, final int sourceX, final int sourceY, final int width, final int height, final int transform, final int x, final int y, final int anchor) {
        if (image != null) {
            int clipX = x;
            int clipY = y;
            // For example, with anchor 20, source (16, 0) and a 16 by 16 region at (50, 50), the
            // clip is (50, 50, 16, 16) and the image is drawn at (34, 50), so image column 16
            // lands at x 50.
            if (transform == Sprite.TRANS_NONE) {
                if ((anchor & Graphics.HCENTER) == Graphics.HCENTER) {
                    clipX -= width / 2;
                }
                else if ((anchor & Graphics.LEFT) != Graphics.LEFT && (anchor & Graphics.RIGHT) == Graphics.RIGHT) {
                    clipX -= width;
                }
                if ((anchor & Graphics.VCENTER) == Graphics.VCENTER) {
                    clipY -= height / 2;
                } else if ((anchor & Graphics.TOP) != Graphics.TOP && (anchor & Graphics.BOTTOM) == Graphics.BOTTOM) {
                   clipY -= height;
                }
                graphics.setClip(clipX, clipY, width, height);
                graphics.drawImage(image, x - sourceX, y - sourceY, anchor);
                return;
            }
            if (transform == Sprite.TRANS_ROT270 || transform == Sprite.TRANS_ROT90 || transform == Sprite.TRANS_MIRROR_ROT90 || transform == Sprite.TRANS_MIRROR_ROT270) {
                graphics.setClip(clipX, clipY, height, width);
            }
            else {
                graphics.setClip(clipX, clipY, width, height);
            }
            graphics.drawRegion(image, sourceX, sourceY, width, height, transform, clipX, clipY, 20);
        }
    }
    
    /**
     * Bit 1 is flipX and bit 0 is flipY, as in Sprite.TRANS_MIRROR and Sprite.TRANS_MIRROR_ROT180.
     */
    public static int combineFlags(final boolean flipX, final boolean flipY) {
       // Both flips together equal a 180-degree turn, TRANS_ROT180, which is the two bits
       // combined.
       int transform;
       if (flipX && flipY) {
          transform = Sprite.TRANS_ROT180;
       }
       else {
         transform = 0 | (flipX ? Sprite.TRANS_MIRROR : 0);
         transform |= (flipY ? Sprite.TRANS_MIRROR_ROT180 : 0);
       }
       return transform;
    }
    
    static {
        // The font heights are read once when the class loads and stay fixed after that.
        GraphicsUtils.byteCache = null;
        GraphicsUtils.indexCache = null;
        fontSmallHeight = GraphicsUtils.fontSmall.getHeight();
        fontDefaultHeight = GraphicsUtils.fontDefault.getHeight();
        fontLargeHeight = GraphicsUtils.fontLarge.getHeight();
    }
}
