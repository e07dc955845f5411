import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// Loads and draws sprite animations ("s2" container format).
// An Animation is a set of frames: each frame has an image, optional
// drawing offsets/size, an optional clip rectangle and optional point
// lists. Some animations don't store separate images per frame;
// instead they store a single tile-strip image and cut frames out of it
// (the "tileSize != null" path below).
//
// STRUCTURE OF AN "S2" FILE
// -------------------------
//  read frameCount (byte); size[] = animation canvas width,height (short,short)
//  read chunkCount (byte); then for each chunk:
//      byte type; size (short if type < 0, else byte);
//      handle chunk by type:
//          1 = shared clip rect (4 bytes)
//          2 = point pairs
//          3 = tile size (2 bytes) - enables the tilestrip path
//          5 = tile flag (cut the strip into separate images after loading)
//         -1 = key definitions: list of keys, each with optional data bytes
//         -2 = prefix bytes inserted into every frame's PNG after the header
//         other = skipped
//  then frameCount x (offsets, per-frame chunks, image)

public final class Animation {

    // The PNG file signature. Every frame image in an S2 file is stored without
    // the signature (for compactness), so we re-add it before feeding the bytes
    // to Image.createImage().
    private static final byte[] pngSignature = { -119, 80, 78, 71,
            13, 10, 26, 10 };
    // The fixed PNG end marker (IEND chunk) appended after the image data.
    private static final byte[] pngEnd = { 0, 0, 0, 0, 73, 69, 78, 68, -82, 66,
            96, -126 };

    public Image[] images = null;           // Per-frame images (or one strip in tilestrip mode).
    public short[] size = null;              // Canvas size: { 0, 0, width, height }.
    public short[][] offsets = null;          // Per-frame drawing rect: { off_x, off_y, draw_w, draw_h }.
    public short[][] clips = null;             // Per-frame clip rectangle, or null.
    public byte[][] data = null;             // Per-key raw byte data.
    public byte[] keys = null;               // Key ids read from the -1 chunk.
    public short[][] pairs = null;            // Point pairs from the global type-2 chunk.
    public short[][][] frameParts = null;        // Per-frame point pairs from the frame's type-2 chunk.

    public int frameCount = 0;               // Number of frames in this animation.
    public short[] tileSize = null;           // Tile size { w, h } for tilestrip animations; null = not a tilestrip.

    // Read one full S2 animation file from `stream`.
    public Animation(InputStream stream) throws IOException {
        // Unsigned 0..255, because readByte() returns is.read() as a short; it is -1 only if the
        // stream has already ended.
        this.frameCount = ResourceLoader.readByte(stream);
        // Elements 2 and 3 of size[] (width, height) are filled from the file;
        // elements 0 and 1 stay 0.
        short[] canvasSize = new short[4];
        // The width and height are read as unsigned 16-bit values, so values above 32767 turn
        // negative after the cast to short.
        canvasSize[2] = (short) ResourceLoader.readShort(stream);
        canvasSize[3] = (short) ResourceLoader.readShort(stream);
        this.size = canvasSize;
        short chunkCount = ResourceLoader.readByte(stream);
        short[] globalClip = null;           // Current shared clip rectangle (if any).
        byte[] globalPrefix = null;              // Current global image prefix stream (if any).
        int tileFlag = 0;                   // Tile flag set by chunk type 5.
        // Declared outside the chunk loop because the per-frame chunk loop below reuses it.
        byte chunkType = 0;            // Type of the most recently processed chunk.
        for (int i = 0; i < chunkCount; i++) {
            // Read straight from the stream instead of through readByte(), so this byte does not
            // advance the loading progress.
            chunkType = (byte) stream.read();
            // Big or small chunk size depending on the sign of the type byte
            int chunkSize = chunkType < 0 ? ResourceLoader.readShort(stream)
                    : ResourceLoader.readByte(stream);
            switch (chunkType) {
            case -2:
                // If there are several -2 chunks, each one replaces the previous prefix, so the
                // last one applies to every frame.
                globalPrefix = new byte[chunkSize];
                ResourceLoader.readFully(stream, globalPrefix, 0, globalPrefix.length);
                break;
            case -1:
                // keys[] and data[] are indexed alike, so keys[j] owns data[j]. A second -1 chunk
                // replaces both arrays.
                short keyCount = ResourceLoader.readByte(stream);
                keys = new byte[keyCount];
                data = new byte[keyCount][];
                for (int j = 0; j < keyCount; j++) {
                    keys[j] = (byte) ResourceLoader.readByte(stream);
                    short keySize = ResourceLoader.readByte(stream);
                    // A zero-length entry stores null, and so does end of stream, where readByte()
                    // returns -1.
                    if (keySize > 0) {
                        data[j] = new byte[keySize];
                        ResourceLoader.readFully(stream, data[j], 0, data[j].length);
                    } else {
                        data[j] = null;
                    }
                }
                break;
            case 1:
                // Array initializers evaluate left to right, so the four file bytes land at
                // indices 0..3 in file order.
                globalClip = new short[] { ResourceLoader.readByte(stream),
                        ResourceLoader.readByte(stream), ResourceLoader.readByte(stream),
                        ResourceLoader.readByte(stream) };
                break;
            case 2:
                // Each pair takes two bytes. For example, a chunkSize of 6 gives 3 pairs.
                pairs = new short[chunkSize / 2][2];
                for (int j = 0; j < pairs.length; j++) {
                    pairs[j][0] = ResourceLoader.readByte(stream);
                    pairs[j][1] = ResourceLoader.readByte(stream);
                }
                break;
            case 3:
                tileSize = new short[2];
                tileSize[0] = ResourceLoader.readByte(stream); // width
                tileSize[1] = ResourceLoader.readByte(stream); // height
                break;
            case 5:
                tileFlag = 1;
                break;
            default:
                // Unknown types are skipped by their declared size, so the next type byte is read
                // from the right place.
                ResourceLoader.skipFully(stream, chunkSize);
                break;
            }
        }
        // With a tile size and no type-5 chunk, a single slot holds the whole strip. Otherwise
        // there is one slot per frame, and the tile cut below fills all of them from slot 0.
        this.images = new Image[((tileSize != null) && tileFlag == 0) ? 1 : frameCount];
        byte[] imgBuffer = null;
        // A null entry means the frame is drawn with the canvas rectangle (see getRect()).
        offsets = new short[frameCount][];
        for (int i = 0; i < offsets.length; i++) {
            offsets[i] = null;
        }
        // Now read each frame: its drawing offsets, optional per-frame chunks,
        // and then its image.
        for (int f = 0; f < frameCount; f++) {
            short off_x, off_y;
            // Drawing offsets
            if (((off_x = ResourceLoader.readByte(stream)) | (off_y = ResourceLoader
                    .readByte(stream))) != 0) {
                offsets[f] = new short[] { off_x, off_y, 0, 0 };
            }
            short[] clip = null;
            short[][] pts = null;
            short partCount = ResourceLoader.readByte(stream);
            for (int i = 0; i < partCount; i++) {
                chunkType = (byte) stream.read();
                int chunkSize = chunkType < 0 ? ResourceLoader.readShort(stream)
                        : ResourceLoader.readByte(stream);
                switch (chunkType) {
                case 1:
                    clip = new short[] { ResourceLoader.readByte(stream),
                            ResourceLoader.readByte(stream), ResourceLoader.readByte(stream),
                            ResourceLoader.readByte(stream) };
                    break;
                case 2:
                    pts = new short[chunkSize / 2][2];
                    for (int j = 0; j < pts.length; j++) {
                        pts[j][0] = ResourceLoader.readByte(stream);
                        pts[j][1] = ResourceLoader.readByte(stream);
                    }
                    // Create frameParts array
                    if (frameParts == null) {
                        frameParts = new short[frameCount][][];
                        for (int j = 0; j < frameParts.length; j++) {
                            frameParts[f] = null;
                        }
                    }
                    frameParts[f] = pts;
                    break;
                case 4:
                    short dx = ResourceLoader.readByte(stream);
                    short dy = ResourceLoader.readByte(stream);
                    // A type-4 chunk sets the drawing size. A frame without offsets gets origin
                    // 0,0.
                    if (offsets[f] == null) {
                        offsets[f] = new short[] { 0, 0, dx, dy };
                    } else {
                        offsets[f][2] = dx;
                        offsets[f][3] = dy;
                    }
                    break;
                default:
                    ResourceLoader.skipFully(stream, chunkSize);
                    break;
                }
            }
            // Frame clip: a per-frame rectangle wins; otherwise inherit the
            // global one (if any).
            if (clip != null || globalClip != null) {
                // Allocated only once some frame has a clip, so clips stays null when neither
                // per-frame nor global clips exist.
                if (clips == null) {
                    clips = new short[frameCount][];
                    for (int j = 0; j < clips.length; j++) {
                        clips[j] = null;
                    }
                }
                // The global clip array is shared by reference by every frame that inherits it.
                clips[f] = clip != null ? clip : globalClip;
            }
            // ── Build the PNG image for this frame ──────────────────────
            // Each frame is stored as a PNG without its signature and end
            // marker. In tilestrip mode only frame 0 carries an image (the
            // whole strip), so only rebuild a PNG at frame 0 there.
            if (tileSize == null || f == 0) {
                // This size covers the 25-byte IHDR chunk plus the remaining chunks, but not the
                // signature or the end marker.
                int imgSize = ResourceLoader.readInt(stream); // Stored image bytes (header + data)
                // Example: imgSize 100 with a 10-byte prefix gives 100 + 8 + 12 + 10 = 130 bytes.
                imgBuffer = new byte[imgSize
                                     + pngSignature.length + pngEnd.length + (globalPrefix != null ? globalPrefix.length : 0)];
                int imgLen = 0;
                System.arraycopy(pngSignature, 0, imgBuffer, imgLen, pngSignature.length);
                imgLen += pngSignature.length;
                // Copy the 25-byte IHDR chunk from the stream
                ResourceLoader.readFully(stream, imgBuffer, imgLen, 25);
                imgLen += 25;
                if (globalPrefix != null) {
                    System.arraycopy(globalPrefix, 0, imgBuffer, imgLen, globalPrefix.length);
                    imgLen += globalPrefix.length;
                }
                ResourceLoader.readFully(stream, imgBuffer, imgLen, imgSize - 25);
                // Continuing the example: imgLen is 8 + 25 + 10 = 43, and 75 data bytes follow, so
                // the end marker fills bytes 118..129.
                System.arraycopy(pngEnd, 0, imgBuffer, imgLen + (imgSize - 25), pngEnd.length);
                // Image.createImage() throws IllegalArgumentException if the rebuilt bytes are not
                // a decodable image.
                images[f] = Image.createImage(imgBuffer, 0, imgBuffer.length);
                // Outside tilestrip mode, the drawing size is always overwritten with the decoded
                // image size. A frame exactly the canvas size with no offsets keeps a null entry
                // and is drawn with size[].
                if (tileSize == null && (offsets[f] != null || images[f].getWidth() != size[2] || images[f].getHeight() != size[3])) {
                    if (offsets[f] == null) {
                        offsets[f] = new short[] { 0, 0, (short) images[f].getWidth(),
                                (short) images[f].getHeight() };
                    } else {
                        offsets[f][2] = (short) images[f].getWidth();
                        offsets[f][3] = (short) images[f].getHeight();
                    }
                }
            }
        }
        // ── Tilestrip post-processing ───────────────────────────────────
        // If this animation was saved as a single strip image and the tile
        // flag is set, cut each frame out of it (sized by getRect(), so a
        // frame without offsets gets the canvas size), then forget the tile size.
        if (tileSize != null && tileFlag != 0) {
            Image strip = images[0];
            for (int f = 0; f < frameCount; f++) {
                // Example: a strip 128 wide with 32-wide tiles has 4 tiles per row, so frame 5
                // sits at column 1, row 1, i.e. source (32, 32).
                int col = f % (strip.getWidth() / tileSize[0]),
                row = f / (strip.getWidth() / tileSize[0]);
                short[] rect = getRect(f + 1);
                images[f] = Image.createImage(strip, col * tileSize[0], row
                        * tileSize[1], rect[2], rect[3],  0);
            }
            // Clearing tileSize makes draw() use the per-frame images from now on.
            tileSize = null;
        }
    }

    // Return the rectangle of a frame: { x, y, w, h }.
    // Order of preference: frame drawing offsets -> whole canvas.
    // Returns null for frame 0 (an empty frame).
    // A negative index means "this frame, mirrored" — sign is stripped here.
    public final short[] getRect(int frame) {
        if (frame != 0) {
            if (frame < 0) {
                frame = -frame;
            }
            // Frame numbers are 1-based, so this converts to an array index.
            frame--;
            short[] rect;
            if ((offsets != null) && ((rect = offsets[frame]) != null)) {
                return rect;
            }
            // This returns the shared size array, whose x and y are always 0; callers must not
            // modify it.
            return size;
        }
        return null;
    }

    // Draw a single frame at screen position (x,y). `frame` is 1-based; a
    // negative value means "mirrored" (we just flip the horizontal flag and
    // use the positive index). Tilestrip animations keep the whole strip
    // in one image and we draw just a region of it.
    public final void draw(Graphics g, int x, int y, int frame, boolean mirror) {
        if (frame != 0) {
            // Taken before the sign is stripped below, because getRect() strips the sign itself.
            short[] rect = getRect(frame);
            if (frame < 0) {
                frame = -frame;
                // A negative frame toggles the mirror flag, so a negative frame with mirror=true
                // draws unmirrored.
                mirror = !mirror;
            }
            frame--;
            if (tileSize == null) {
                if (!mirror) {
                    // Normal path: image already contains exactly this frame.
                    g.drawImage(images[frame], x + rect[0], y + rect[1], 0);
                } else {
                    // Flipped path: ask the renderer to mirror the image.
                    g.drawRegion(images[frame], 0, 0, rect[2],
                            rect[3], Sprite.TRANS_MIRROR, x + (size[2] - (rect[0] + rect[2])),
                            y + rect[1], 0);
                }
            } else {
                // Tilestrip path: work out where this frame lives inside the
                // single strip image, then draw that region.
                int tilesPerRow = images[0].getWidth() / tileSize[0];
                // This uses the same row-major tile layout as the cut in the constructor.
                int srcX = (frame % tilesPerRow) * tileSize[0];
                int srcY = (frame / tilesPerRow) * tileSize[1];
                int mirrorFlag = 0;
                int destX;
                if (mirror) {
                    destX = x + (size[2] - (rect[0] + rect[2]));
                    mirrorFlag = Sprite.TRANS_MIRROR;
                } else {
                    destX = x + rect[0];
                }
                g.drawRegion(images[0], srcX, srcY, rect[2], rect[3],
                        mirrorFlag, destX, y + rect[1], 0);
            }
        }
    }
}
