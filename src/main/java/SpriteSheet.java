/*
 * Parses a sprite sheet stream into images and per-frame boxes. The stream holds a frame count and
 * unit size, then tagged chunks, then for each frame an x/y offset, tagged properties and image
 * data. That data is wrapped in a PNG signature, a trailer and an optional shared block before
 * Image.createImage decodes it. Each box is {x, y, width, height}; getOffsets falls back to
 * defaultOffsets when a frame has none, and drawFrame takes one-based indexes whose sign flips the
 * mirroring.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// -----------------------------------------------------------------------
// SpriteSheet.java - Multi-frame sprite atlas with per-frame offsets.
// -----------------------------------------------------------------------
public final class SpriteSheet {

    // Minimal PNG header and trailer used to construct embedded images.
    private static final byte[] PNG_HEADER = {(byte)0x89,0x50,0x4E,0x47,0x0D,0x0A,0x1A,0x0A};
    /**
     * Appended after each frame's bytes to close the image.
     */
    private static final byte[] PNG_TRAILER = {0,0,0,0, 73,69,78,68, (byte)0xAE,0x42,0x60,(byte)0x82};

    public Image[] frames = null;
    /**
     * Either {0, 0, unitW, unitH}, or the shared ZERO_OFFSETS when either unit size is zero.
     */
    public short[] defaultOffsets = null;
    /**
     * One box per frame; null means the frame uses defaultOffsets.
     */
    public short[][] frameOffsets = null;
    public byte[][] frameData = null;
    /**
     * Filled by chunk tag -1, with one index byte and an optional data block per entry.
     */
    public byte[] frameIndexMap = null;
    public int frameCount = 0;
    public short[] rangeOffsets = null;

    /**
     * Shared by every sheet and compared by identity in drawFrame, so its contents must stay zero.
     */
    public static final short[] ZERO_OFFSETS = new short[4];

    public SpriteSheet(InputStream stream) throws IOException {
        frameCount = ResourceLoader.readByte(stream);
        short unitW = (short)ResourceLoader.readShort(stream);
        short unitH = (short)ResourceLoader.readShort(stream);
        short[] baseOffsets;

        if (unitW != 0 && unitH != 0) {
            baseOffsets = new short[4];
            baseOffsets[2] = unitW;
            baseOffsets[3] = unitH;
        } else {
            baseOffsets = ZERO_OFFSETS;
        }

        defaultOffsets = baseOffsets;

        short chunkCount = ResourceLoader.readByte(stream);
        byte[] headerExt = null;
        for (int ci = 0; ci < chunkCount; ci++) {
            // Tag bytes are read straight from the stream and are not counted by ResourceLoader's
            // progress.
            byte tag = (byte)stream.read();
            // A tag with its top bit set carries a two-byte length and other tags a one-byte
            // length; tags 1, 3 and -1 read their content directly instead of using the length.
            int chunkLen = (tag < 0) ? ResourceLoader.readShort(stream) : ResourceLoader.readByte(stream);
            switch (tag) {
                case 1:
                    // A shared clip rectangle, which sheets do not use.
                    ResourceLoader.readByte(stream);
                    ResourceLoader.readByte(stream);
                    ResourceLoader.readByte(stream);
                    ResourceLoader.readByte(stream);
                    break;
                case 3:
                    // With tag 3 present, only the first frame carries image data, and one image
                    // is kept for all frames.
                    rangeOffsets = new short[2];
                    rangeOffsets[0] = ResourceLoader.readByte(stream);
                    rangeOffsets[1] = ResourceLoader.readByte(stream);
                    break;
                case -1: {
                    short mapCount = ResourceLoader.readByte(stream);
                    frameIndexMap = new byte[mapCount];
                    frameData = new byte[mapCount][];
                    for (int mi = 0; mi < mapCount; mi++) {
                        frameIndexMap[mi] = (byte)ResourceLoader.readByte(stream);
                        short subLen = ResourceLoader.readByte(stream);
                        if (subLen > 0) {
                            frameData[mi] = new byte[subLen];
                            ResourceLoader.readFully(stream, frameData[mi], 0, frameData[mi].length);
                        } else {
                            frameData[mi] = null;
                        }
                    }
                    break;
                }
                default:
                    // Tag 0xFE equals -2 as a byte; its payload is inserted into every frame image
                    // after the first 25 bytes of frame data.
                    if (tag == (byte)0xFE) {
                        headerExt = new byte[chunkLen];
                        ResourceLoader.readFully(stream, headerExt, 0, headerExt.length);
                    } else {
                        ResourceLoader.skipFully(stream, chunkLen);
                    }
                    break;
            }
        }

        frames = new Image[(rangeOffsets == null) ? frameCount : 1];
        frameOffsets = new short[frameCount][];
        for (int oi = 0; oi < frameOffsets.length; oi++) {
            frameOffsets[oi] = null;
        }

        for (int fr = 0; fr < frameCount; fr++) {
            short ox = ResourceLoader.readByte(stream);
            short oy = ResourceLoader.readByte(stream);
            // A box is made only when the offset is nonzero; otherwise a later property or the
            // size check may still add one.
            if ((ox | oy) != 0) {
                frameOffsets[fr] = new short[4];
                frameOffsets[fr][0] = ox;
                frameOffsets[fr][1] = oy;
            }

            short propCount = ResourceLoader.readByte(stream);
            for (int pi = 0; pi < propCount; pi++) {
                byte pTag = (byte)stream.read();
                int pLen = (pTag < 0) ? ResourceLoader.readShort(stream) : ResourceLoader.readByte(stream);
                switch (pTag) {
                    // Property 4 stores two values in the width and height slots; without tag 3,
                    // these are then replaced by the decoded image size.
                    case 4: {
                        short anchorX = ResourceLoader.readByte(stream);
                        short anchorY = ResourceLoader.readByte(stream);
                        if (frameOffsets[fr] == null) {
                            frameOffsets[fr] = new short[4];
                            frameOffsets[fr][2] = anchorX;
                            frameOffsets[fr][3] = anchorY;
                        } else {
                            frameOffsets[fr][2] = anchorX;
                            frameOffsets[fr][3] = anchorY;
                        }
                        break;
                    }
                    default:
                        ResourceLoader.skipFully(stream, pLen);
                        break;
                }
            }

            if (rangeOffsets == null || fr == 0) {
                int pngDataLen = ResourceLoader.readInt(stream);
                // Frame data of 100 bytes with no shared block gives 100 + 8 + 12 = 120 bytes.
                int totalLen = pngDataLen + PNG_HEADER.length + PNG_TRAILER.length + ((headerExt != null) ? headerExt.length : 0);
                byte[] pngData = new byte[totalLen];
                System.arraycopy(PNG_HEADER, 0, pngData, 0, PNG_HEADER.length);
                int dstOff = PNG_HEADER.length;
                // The first 25 data bytes go right after the signature, then the shared block,
                // then the other pngDataLen - 25 bytes.
                ResourceLoader.readFully(stream, pngData, dstOff, 13 + 12);
                dstOff += 25;
                if (headerExt != null) {
                    System.arraycopy(headerExt, 0, pngData, dstOff, headerExt.length);
                    dstOff += headerExt.length;
                }
                ResourceLoader.readFully(stream, pngData, dstOff, pngDataLen - 25);
                System.arraycopy(PNG_TRAILER, 0, pngData, dstOff + (pngDataLen - 25), PNG_TRAILER.length);
                frames[fr] = Image.createImage(pngData, 0, pngData.length);
                // A box is kept only when the frame has offsets or its size differs from the unit:
                // with a 32x32 unit, a plain 32x32 frame keeps null and a 24x32 frame gets {0, 0,
                // 24, 32}.
                if (rangeOffsets == null && (frameOffsets[fr] != null || frames[fr].getWidth() != defaultOffsets[2] || frames[fr].getHeight() != defaultOffsets[3])) {
                    if (frameOffsets[fr] == null) {
                        frameOffsets[fr] = new short[4];
                        frameOffsets[fr][2] = (short)frames[fr].getWidth();
                        frameOffsets[fr][3] = (short)frames[fr].getHeight();
                    } else {
                        frameOffsets[fr][2] = (short)frames[fr].getWidth();
                        frameOffsets[fr][3] = (short)frames[fr].getHeight();
                    }
                }
            }
        }
    }

    public final short[] getOffsets(int frame) {
        if (frame == 0) return ZERO_OFFSETS;
        // Indexes are one-based and unsigned here, so -3 and 3 both read frameOffsets[2].
        if (frame < 0) frame = -frame;
        frame--;
        return (frameOffsets != null && frameOffsets[frame] != null) ? frameOffsets[frame] : defaultOffsets;
    }

    public final void drawFrame(Graphics g, int x, int y, int idx, boolean mirrored) {
        if (idx == 0) return;
        short[] offs = getOffsets(idx);
        // A negative index inverts the mirrored argument, so -2 with mirrored true draws image 1
        // unflipped.
        if (idx < 0) {
            mirrored = !mirrored;
            idx = -idx;
        }
        idx--;
        if (mirrored) {
            // With a unit size, the box is mirrored inside the unit width: unit 40, x offset 5 and
            // width 20 give 40 - (5 + 20) = 15.
            DirectUtils.getDirectGraphics(g).drawImage(
                frames[idx],
                x + ((defaultOffsets == ZERO_OFFSETS) ? offs[0] : (defaultOffsets[2] - (offs[0] + offs[2]))),
                y + offs[1], Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
        } else {
            // Anchor 0 is treated as TOP | LEFT.
            g.drawImage(frames[idx], x + offs[0], y + offs[1], 0);
        }
    }
}
