/*
 * Reads big-endian integers, bytes and blocks from resource streams and counts every byte read
 * toward a load target set by beginLoad. While that target is positive, each read recomputes
 * loadProgress on a 0..400 scale and passes changed values to MainCanvas.onStateChange. loadBytes
 * and loadSpriteSheet open classpath resources and wrap them as MusicPlayer or SpriteSheet
 * objects.
 */
import java.io.IOException;
import java.io.InputStream;

// -----------------------------------------------------------------------
// ResourceLoader.java - Stream-based resource loading.
// -----------------------------------------------------------------------
public final class ResourceLoader {

    private static int loadTarget = -1;
    private static int loadedBytes = 0;
    public static int loadProgress;

    public ResourceLoader() {
        // Constructing a loader turns progress tracking off.
        beginLoad(-1);
    }

    public static final int readInt(InputStream stream) throws IOException {
        // Progress counts the four bytes before they are read, even if the stream ends.
        advanceProgress(4);
        return ((stream.read() & 0xFF) << 24) |
               ((stream.read() & 0xFF) << 16) |
               ((stream.read() & 0xFF) << 8) |
               (stream.read() & 0xFF);
    }

    public static final int readShort(InputStream stream) throws IOException {
        advanceProgress(2);
        return ((stream.read() & 0xFF) << 8) | (stream.read() & 0xFF);
    }

    public static final short readByte(InputStream stream) throws IOException {
        advanceProgress(1);
        // At end of stream this returns -1.
        return (short)stream.read();
    }

    public static final int readFully(InputStream stream, byte[] buf, int off, int len) throws IOException {
        int total = 0;
        do {
            int chunk = len - total;
            // Reading in chunks of at most 256 bytes lets progress update during long blocks.
            if (chunk > 256) chunk = 256;
            int n = stream.read(buf, off, chunk);
            // On end of stream it returns the short count, which callers must compare with len.
            if (n < 1) return total;
            total += n;
            off += n;
            advanceProgress(n);
        } while (total < len);
        return total;
    }

    public static final int skipFully(InputStream stream, int n) throws IOException {
        int total = 0;
        do {
            int skipped = (int)stream.skip(n - total);
            if (skipped < 1) return total;
            total += skipped;
            advanceProgress(skipped);
        } while (total < n);
        return total;
    }

    public static MusicPlayer loadBytes(String path, int size, int type) throws IOException {
        // path.getClass() is String.class, so a leading slash resolves the path from the resource
        // root.
        InputStream is = path.getClass().getResourceAsStream(path);
        if (is == null) throw new IOException(path + " not found");
        byte[] buf = new byte[size];
        readFully(is, buf, 0, buf.length);
        is.close();
        return new MusicPlayer(buf, type);
    }

    public static SpriteSheet loadSpriteSheet(String path) throws IOException {
        InputStream is = path.getClass().getResourceAsStream(path);
        if (is == null) throw new IOException(path + " not found");
        SpriteSheet ss = new SpriteSheet(is);
        is.close();
        return ss;
    }

    public static void beginLoad(int target) {
        loadTarget = target;
        loadedBytes = 0;
        loadProgress = 0;
        // A negative target only resets the counters; zero or more also reports state 0.
        if (target < 0) return;
        MainCanvas.getInstance().onStateChange(0);
    }

    private static void advanceProgress(int bytes) {
        if (loadTarget > 0) {
            loadedBytes += bytes;
            // Target 2000 with 500 bytes read gives 500 * 400 / 2000 = 100.
            loadProgress = (loadedBytes * 400) / loadTarget;
            MainCanvas canvas = MainCanvas.getInstance();
            if (canvas == null) return;
            if (loadProgress != canvas.pendingArg) {
                canvas.onStateChange(loadProgress);
            }
        }
    }
}
