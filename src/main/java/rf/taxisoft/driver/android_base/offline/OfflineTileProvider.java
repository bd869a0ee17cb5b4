package rf.taxisoft.driver.android_base.offline;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.LruCache;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import java.io.ByteArrayOutputStream;

/**
 * Provides map tiles from the downloaded offline archive (zooms 11 to 16).
 * Zooms without stored tiles are upscaled from a parent tile up to
 * {@link #MAX_UPSCALE} levels higher; in night mode tiles are recolored
 * through a color matrix filter.
 */
final class OfflineTileProvider implements TileProvider {
    /** Tile edge in pixels. */
    private static final int SIZE = 512;
    /** How many zoom levels a parent tile may be upscaled. */
    private static final int MAX_UPSCALE = 3;
    /** Recently decoded parent tiles. */
    private final LruCache<Long, Bitmap> parents = new LruCache<>(6);
    private final OfflineMap map;
    private final Paint night;

    OfflineTileProvider(OfflineMap map, boolean night) {
        this.map = map;
        // A null paint means day mode, in which stored tiles are returned unchanged.
        this.night = night ? nightPaint() : null;
    }

    /**
     * Night recoloring: invert, shift the hues back, reduce saturation,
     * then lift the blacks toward dark grey.
     */
    private static Paint nightPaint() {
        ColorMatrix color = new ColorMatrix(new float[]{
                -1, 0, 0, 0, 255,
                0, -1, 0, 0, 255,
                0, 0, -1, 0, 255,
                0, 0, 0, 1, 0
        });
        // Each postConcat runs after the matrices before it: invert, then the hue shift, then
        // saturation, then the lift.
        color.postConcat(new ColorMatrix(new float[]{
                -0.574f, 1.430f, 0.144f, 0, 0,
                0.426f, 0.430f, 0.144f, 0, 0,
                0.426f, 1.430f, -0.856f, 0, 0,
                0, 0, 0, 1, 0
        }));
        ColorMatrix saturation = new ColorMatrix();
        saturation.setSaturation(0.6f);
        color.postConcat(saturation);
        // Dim and lift the blacks to a dark grey
        ColorMatrix gamma = new ColorMatrix(new float[]{
                0.82f, 0, 0, 0, 22,
                0, 0.82f, 0, 0, 24,
                0, 0, 0.82f, 0, 28,
                0, 0, 0, 1, 0
        });
        color.postConcat(gamma);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setColorFilter(new ColorMatrixColorFilter(color));
        return paint;
    }

    @Override
    public Tile getTile(int x, int y, int zoom) {
        // The archive holds zooms 11 to 16
        if (zoom < 11 || !map.hasTiles()) return NO_TILE;
        // Stored tile at this zoom
        if (zoom <= 16) {
            byte[] piece = map.read(zoom, x, y);
            if (piece != null) {
                // Night mode re-encodes the stored tile through the filter
                if (night != null) {
                    Bitmap bitmap = BitmapFactory.decodeByteArray(piece, 0, piece.length);
                    byte[] data = bitmap != null ? encode(bitmap, night) : null;
                    if (bitmap != null) bitmap.recycle();
                    return data != null ? new Tile(SIZE, SIZE, data) : NO_TILE;
                }
                return new Tile(SIZE, SIZE, piece);
            }
        }
        // Otherwise upscale the matching piece of a stored parent tile
        for (int up = 1; up <= MAX_UPSCALE; up++) {
            int from = zoom - up;
            if (from < 11) break;
            if (from > 16) continue;
            // The shift gives the parent index and the mask gives the position inside it. At up=2,
            // x=1003 maps to parent 250, sub 3.
            Bitmap parent = parent(from, x >> up, y >> up);
            if (parent != null) {
                byte[] piece = crop(parent, up, x & ((1 << up) - 1), y & ((1 << up) - 1), night);
                return piece != null ? new Tile(SIZE, SIZE, piece) : NO_TILE;
            }
        }
        return NO_TILE;
    }

    /** Parent tile, decoded and cached; null if it is not stored or cannot be decoded. */
    private Bitmap parent(int zoom, int tileX, int tileY) {
        // The cache holds six entries. Decoding happens outside the lock, so concurrent calls for
        // one parent may each decode it, and the later put wins.
        long key = OfflineMap.key(zoom, tileX, tileY);
        synchronized (parents) {
            Bitmap cached = parents.get(key);
            if (cached != null) return cached;
        }
        byte[] piece = map.read(zoom, tileX, tileY);
        if (piece == null) return null;
        // RGB_565 takes half the memory of ARGB_8888
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap bitmap = BitmapFactory.decodeByteArray(piece, 0, piece.length, options);
        if (bitmap == null) return null;
        synchronized (parents) {
            parents.put(key, bitmap);
        }
        return bitmap;
    }

    /** Cuts the (sub, subY) square of a 2^up grid out of the parent and scales it to SIZE. */
    private static byte[] crop(Bitmap parent, int up, int sub, int subY, Paint night) {
        // For a 512-px parent at up=3, step is 64 and scale is 8. Pieces under 8 px are not
        // upscaled.
        int step = parent.getWidth() >> up;
        if (step < 8) return null;
        Matrix matrix = new Matrix();
        float scale = SIZE / (float) step;
        matrix.setScale(scale, scale);
        Bitmap square = Bitmap.createBitmap(parent, sub * step, subY * step, step, step, matrix, true);
        byte[] data = encode(square, night);
        square.recycle();
        return data;
    }

    /** Encodes the bitmap as JPEG at quality 88, applying the given paint's filter first if any. */
    private static byte[] encode(Bitmap source, Paint night) {
        Bitmap bitmap = source;
        if (night != null) {
            // Filter into a copy, the source stays untouched
            bitmap = Bitmap.createBitmap(source.getWidth(), source.getHeight(),
                    Bitmap.Config.RGB_565);
            new Canvas(bitmap).drawBitmap(source, 0, 0, night);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(64 * 1024);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 88, out);
        // Only the filtered copy is recycled here; the caller owns and recycles the source.
        if (bitmap != source) bitmap.recycle();
        return out.toByteArray();
    }
}
