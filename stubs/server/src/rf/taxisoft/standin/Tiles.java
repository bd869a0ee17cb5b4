package rf.taxisoft.standin;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.imageio.ImageIO;

import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Objects;

/**
 * Stand-in for the offline map's tiles server that can't be had here (the manifest's OfflineTilesUrl
 * names its /tiles), on the HTTP side of the stand-in taxi server.
 *
 * GET /tiles/regions.json                  the regions: one per city of the data file,
 *                                          {"id": "cityN", "bounds": [min lon, min lat, max lon, max lat]}
 * GET /tiles/styles/cityN/Z/X/Y@2x.webp    a tile of that region's style: a plain square in a colour
 *                                          made from Z/X/Y (PNG), drawn at request time; no map data
 */
final class Tiles {
    private static final int SIZE = 256;
    private final Data data;

    Tiles(Data data) {
        this.data = data;
    }

    void serve(HttpExchange x, String path) throws IOException {
        if (path.equals("/tiles/regions.json")) {
            HttpSide.reply(x, 200, "application/json; charset=utf-8", regions().getBytes(StandardCharsets.UTF_8));
            return;
        }
        // styles/cityN/z/x/y@2x.webp
        final String[] p = path.substring("/tiles/".length()).split("/");
        if (p.length == 5 && p[0].equals("styles") && region(p[1]) && p[4].endsWith("@2x.webp")) {
            try {
                final int z = Integer.parseInt(p[2]), tx = Integer.parseInt(p[3]),
                        ty = Integer.parseInt(p[4].substring(0, p[4].length() - "@2x.webp".length()));
                if (z >= 0 && z <= 22 && tx >= 0 && ty >= 0 && tx < 1 << z && ty < 1 << z) {
                    HttpSide.reply(x, 200, "image/png", tile(z, tx, ty));
                    return;
                }
            } catch (NumberFormatException ignored) {
            }
        }
        HttpSide.reply(x, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
    }

    private String regions() {
        final StringBuilder s = new StringBuilder("[");
        for (Objects.GeoArea c : data.cities) {
            double minLat = 90, minLon = 180, maxLat = -90, maxLon = -180;
            for (Objects.PolygonPoint q : c.getPointsList()) {
                minLat = Math.min(minLat, q.getLatitude());
                maxLat = Math.max(maxLat, q.getLatitude());
                minLon = Math.min(minLon, q.getLongitude());
                maxLon = Math.max(maxLon, q.getLongitude());
            }
            if (s.length() > 1)
                s.append(',');
            s.append("{\"id\":\"city").append(c.getId()).append("\",\"bounds\":[").append(minLon).append(',')
                    .append(minLat).append(',').append(maxLon).append(',').append(maxLat).append("]}");
        }
        return s.append(']').toString();
    }

    private boolean region(String id) {
        for (Objects.GeoArea c : data.cities)
            if (id.equals("city" + c.getId()))
                return true;
        return false;
    }

    /** A plain square whose hue comes from z/x/y, so neighbouring tiles differ. */
    private static byte[] tile(int z, int x, int y) throws IOException {
        final BufferedImage image = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_RGB);
        final int rgb = Color.HSBtoRGB(((x * 37 + y * 61 + z * 17) % 360) / 360f, 0.3f, 0.95f);
        final int[] row = new int[SIZE];
        Arrays.fill(row, rgb);
        for (int i = 0; i < SIZE; i++)
            image.setRGB(0, i, SIZE, 1, row, 0, SIZE);
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
