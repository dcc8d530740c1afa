/*
 * Loads sprite animation data from a binary stream and draws one part list onto a Graphics at a
 * position, with optional mirroring. The data is a flat table of source rectangles, lists of
 * placed parts, and per-frame index lists with offsets. The three read methods must run in the
 * order rects, parts, frames because they consume one stream in sequence. The resource-file paths
 * then decode the sheet image from the rest of the stream, while the scene-stream constructor
 * leaves the image to be fetched from Scene.images on first draw. Animations built for the
 * resource hero.png also draw parts from a static weapon image shared by all instances.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Animation {

    /**
     * Sprite sheet the rectangles are cut from; null until decoded from a resource file or taken
     * from Scene.images by draw.
     */
    private Image image = null;

    /**
     * Index into Scene.loadFlags, Scene.images and the resource-name array, read as the first
     * unsigned short of the scene stream.
     */
    private int animId = 0;

    /**
     * Four entries per rectangle (x, y, width, height), so rectangle n starts at n << 2.
     */
    private short[] sourceRects = null;

    /**
     * One array per part list, four entries per part: rectangle index, flag bits, x offset and y
     * offset; draw picks a list by its frame index.
     */
    private short[][] frameParts = null;

    /**
     * Per-frame lists of 16-bit indices that readFrames decodes little-endian; draw does not read
     * them.
     */
    public short[][] frameOrder = null;

    private byte[] offsets = null;

    /**
     * Static, so one weapon image is shared by every hero animation; null when no weapon is
     * equipped or after clearWeapon.
     */
    private static Image weaponImage = null;

    /**
     * Set only by the stream constructor when the resource name is hero.png; it selects the
     * weapon-aware branch of draw.
     */
    private boolean isHero = false;

    public Animation() {
    }

    /**
     * Reads an animation embedded in a scene stream; any exception is printed and leaves the
     * object with whatever tables were read so far.
     */
    public Animation(DataInputStream is, String[] resourceNames) {
        try {
            animId = is.readUnsignedShort();
            // Marks this resource as loaded in the scene; the sheet itself is fetched from
            // Scene.images on the first draw.
            Scene.loadFlags[animId] = 1;
            isHero = false;

            if (resourceNames[animId].equals("hero.png")) {
                isHero = true;
                // Refreshes the shared weapon image each time a hero animation is built, so it
                // follows the currently equipped weapon.
                loadWeapon();
            }

            readRects(is);
            readParts(is);
            readFrames(is);
        } catch (Exception e) {
            System.out.println("Animation::Animation(DataInputStream, String[]) " + e);
        }
    }

    public Animation(String resourceName) {
        this(resourceName, 0);
    }

    /**
     * Reads the tables from /name.bin and then decodes the sheet, in the given colour format, from
     * the bytes that follow them.
     */
    public Animation(String resourceName, int colorFormat) {
        try {
            String path = "/" + resourceName + ".bin";
            DataInputStream is = new DataInputStream(getClass().getResourceAsStream(path));

            readRects(is);
            readParts(is);
            readFrames(is);

            if (image == null) {
                image = GraphicsUtils.decodeImage(colorFormat, is);
            }

            is.close();
        } catch (Exception e) {
            System.out.println("Animation::Animation(String, int) " + e);
        }
    }

    /**
     * Loads the same way as the two-argument constructor, but returns null on any failure instead
     * of a partly filled object.
     */
    public static Animation create(String resourceName, int colorMode) {
        Animation anim = new Animation();
        try {
            String path = "/" + resourceName + ".bin";
            DataInputStream is = new DataInputStream("".getClass().getResourceAsStream(path));

            anim.readRects(is);
            anim.readParts(is);
            anim.readFrames(is);

            if (anim.image == null) {
                anim.image = GraphicsUtils.decodeImage(colorMode, is);
            }

            is.close();
        } catch (Exception e) {
            anim = null;
            System.out.println("Animation::createAnimation(String, int) " + e);
        }
        return anim;
    }

    /**
     * Reads an int count, then four ints per rectangle, each narrowed to short; a count of 3 gives
     * a 12-entry array.
     */
    private void readRects(DataInputStream is) throws IOException {
        int numRects = is.readInt();
        sourceRects = new short[numRects << 2];

        for (int i = 0; i < numRects; i++) {
            sourceRects[i << 2] = (short) is.readInt();
            sourceRects[(i << 2) + 1] = (short) is.readInt();
            sourceRects[(i << 2) + 2] = (short) is.readInt();
            sourceRects[(i << 2) + 3] = (short) is.readInt();
        }
    }

    /**
     * For each part list, skips two bytes, reads a part count and then four unsigned shorts per
     * part. The cast to short makes values above 32767 negative. Draw undoes this with & 0xFFFF
     * for the index and flags but not for the offsets, so offsets act as signed 16-bit: 0xFFF6
     * becomes -10.
     */
    private void readParts(DataInputStream is) throws IOException {
        int numParts = is.readUnsignedByte();
        frameParts = new short[numParts][];

        for (int i = 0; i < numParts; i++) {
            is.skipBytes(2);
            int subCount = is.readUnsignedByte();
            frameParts[i] = new short[subCount << 2];

            for (int j = 0; j < subCount << 2; j++) {
                frameParts[i][j] = (short) is.readUnsignedShort();
            }
        }
    }

    private void readFrames(DataInputStream is) throws IOException {
        int numFrames = is.readUnsignedByte();
        frameOrder = new short[numFrames][];
        // Two offset bytes per frame, so frame i uses entries 2i and 2i + 1.
        offsets = new byte[numFrames << 1];

        for (int i = 0; i < numFrames; i++) {
            is.skipBytes(1);
            int numParts = is.readUnsignedByte();
            frameOrder[i] = new short[numParts];

            for (int j = 0; j < numParts; j++) {
                // stored little-endian
                int lowByte = is.readUnsignedByte();
                int highByte = is.readUnsignedByte();
                frameOrder[i][j] = (short) ((highByte << 8) + lowByte);
            }

            // Shifting right by 8 keeps the high byte of each stored short, so 0x0A00 becomes 10.
            offsets[i << 1] = (byte) (is.readShort() >> 8);
            offsets[(i << 1) + 1] = (byte) (is.readShort() >> 8);
        }
    }

    /**
     * Draws every part of frameParts[frameIdx] at (x, y) plus the part's offset. flipX and flipY
     * mirror the offsets around (x, y) and are XORed with each part's flag bits 0x01 and 0x02.
     * Parts are clamped to the image size and skipped when that leaves nothing.
     */
    public final void draw(Graphics g, int x, int y, boolean flipX, boolean flipY, int frameIdx) {
        if (image == null) {
            // Lazily takes the sheet loaded by the scene for this id; if it is still null, the
            // non-hero branch draws nothing.
            image = Scene.images[animId];
        }

        if (isHero) {
            try {
                short[] parts = frameParts[frameIdx];
                // Zero sizes make the clamping below discard parts when an image is missing.
                int imgW = 0, imgH = 0, weaponH = 0;

                if (image != null) {
                    imgW = image.getWidth();
                    imgH = image.getHeight();
                }
                if (weaponImage != null) {
                    weaponH = weaponImage.getHeight();
                }

                for (int p = 0; p < parts.length; p += 4) {
                    int rectIdx = (parts[p] & 0xFFFF) << 2;
                    int flags = parts[p + 1] & 0xFFFF;

                    short rx = sourceRects[rectIdx];
                    short ry = sourceRects[rectIdx + 1];
                    short rw = sourceRects[rectIdx + 2];
                    short rh = sourceRects[rectIdx + 3];

                    if (rx + rw > imgW) rw = (short)(imgW - rx);
                    // Height is clamped against the hero sheet and the weapon image stacked below
                    // it, since rectangles may reach into the weapon area.
                    if (ry + rh > imgH + weaponH) rh = (short)(imgH + weaponH - ry);
                    if (rw <= 0 || rh <= 0) continue;

                    // rects below the hero sheet address the weapon image
                    Image drawImg;
                    // ry is rebased to the weapon image's own top; with a 100-pixel hero sheet, ry
                    // 112 becomes 12.
                    if (ry >= imgH) {
                        drawImg = weaponImage;
                        ry -= imgH;
                    } else {
                        drawImg = image;
                    }

                    boolean partFlipX = flipX ^ ((flags & 0x01) != 0);
                    boolean partFlipY = flipY ^ ((flags & 0x02) != 0);
                    // With x 100, offset 10 and width 20, flipping gives dx 90 and then 70 below,
                    // so the part covers 70 to 90, the mirror of 110 to 130.
                    int dx = flipX ? x - parts[p + 2] : x + parts[p + 2];
                    int dy = flipY ? y - parts[p + 3] : y + parts[p + 3];

                    if (partFlipX) dx -= rw;
                    if (partFlipY) dy -= rh;

                    int transform = GraphicsUtils.combineFlags(partFlipX, partFlipY);
                    // Parts wholly outside the 240 by 320 area are skipped; only the hero branch
                    // makes this test.
                    if (dx >= 240 || dx + rw < 0 || dy >= 320 || dy + rh < 0) continue;

                    // Unflipped parts are drawn by clipping to the destination and placing the
                    // whole sheet so the source rectangle lands at (dx, dy); 0x14 is TOP | LEFT.
                    if (transform == 0) {
                        g.setClip(dx, dy, rw, rh);
                        g.drawImage(drawImg, dx - rx, dy - ry, 0x14);
                    } else {
                        GraphicsUtils.drawImageRegion(g, drawImg, rx, ry, rw, rh, transform, dx, dy, 0x14);
                    }
                }
            } catch (Exception e) {
                // An exception here stops the remaining parts of this call; the non-hero branch
                // has no handler.
                System.out.println("Animation::drawHeroAnimation() " + e);
            }
        } else {
            Image img;
            if ((img = image) != null) {
                short[] parts = frameParts[frameIdx];
                int imgWidth = img.getWidth();
                int imgHeight = img.getHeight();

                for (int p = 0; p < parts.length; p += 4) {
                    int rectIdx = (parts[p] & 0xFFFF) << 2;
                    int flags = parts[p + 1] & 0xFFFF;

                    short rx = sourceRects[rectIdx];
                    short ry = sourceRects[rectIdx + 1];
                    short rw = sourceRects[rectIdx + 2];
                    short rh = sourceRects[rectIdx + 3];

                    if (rx + rw > imgWidth) rw = (short)(imgWidth - rx);
                    if (ry + rh > imgHeight) rh = (short)(imgHeight - ry);
                    if (rw <= 0 || rh <= 0) continue;

                    boolean partFlipX = flipX ^ ((flags & 0x01) != 0);
                    boolean partFlipY = flipY ^ ((flags & 0x02) != 0);
                    int dx = flipX ? x - parts[p + 2] : x + parts[p + 2];
                    int dy = flipY ? y - parts[p + 3] : y + parts[p + 3];

                    if (partFlipX) dx -= rw;
                    if (partFlipY) dy -= rh;

                    int transform = GraphicsUtils.combineFlags(partFlipX, partFlipY);
                    if (transform == 0) {
                        g.setClip(dx, dy, rw, rh);
                        g.drawImage(img, dx - rx, dy - ry, 0x14);
                    } else {
                        GraphicsUtils.drawImageRegion(g, img, rx, ry, rw, rh, transform, dx, dy, 0x14);
                    }
                }
            }
        }
    }

    /**
     * Picks from weapon.png with twelve entries per weapon type; type 2 with equipped value 15
     * gives 2 * 12 + 3 = 27.
     */
    public static void loadWeapon() {
        if (Colors.getEquipped(GameLogic.weaponType) == -1) {
            weaponImage = null;
        } else {
            short resIndex = (short)(GameLogic.weaponType * 12 + Colors.getEquipped(GameLogic.weaponType) % 12);
            // readImages returns an array indexed by the requested image number, hence the
            // [resIndex] lookup.
            weaponImage = GraphicsUtils.readImages("/weapon.png", new short[]{resIndex})[resIndex];
        }
    }

    public static void clearWeapon() {
        weaponImage = null;
    }

    /**
     * Drops every reference so the arrays and image can be collected; the object must not be drawn
     * afterwards because frameParts and sourceRects are gone.
     */
    public final void release() {
        if (image != null) image = null;
        if (sourceRects != null) sourceRects = null;
        if (offsets != null) offsets = null;

        if (frameParts != null) {
            for (int i = 0; i < frameParts.length; i++) {
                frameParts[i] = null;
            }
            frameParts = null;
        }

        if (frameOrder != null) {
            for (int i = 0; i < frameOrder.length; i++) {
                frameOrder[i] = null;
            }
            frameOrder = null;
        }
    }
}
