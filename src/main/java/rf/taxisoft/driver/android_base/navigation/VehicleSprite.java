package rf.taxisoft.driver.android_base.navigation;

import java.util.Locale;

/**
 * Selection of the vehicle sprite: the active product's category picks one of
 * five sheets, the driver's heading picks one of eight rotation frames 45 deg
 * apart, named `nav_sprite_<category>_<angle>`.
 */
public final class VehicleSprite {

    /**
     * Volatile so a category set on one thread is seen by renderers on others.
     */
    private static volatile String current = "standard_car";

    private VehicleSprite() {
    }

    /** The category currently rendered. */
    public static String current() {
        return current;
    }

    /** Sets the current category from a product name. */
    public static void setCurrent(String category) {
        current = category(category);
    }

    /**
     * The vehicle category for a product name: Russian catalog names and
     * English keywords both land on one of the five sheets. Checked in order —
     * pedestrian, moto, tow/truck/tent, business/premium, default car.
     */
    public static String category(String productName) {
        // Locale.ROOT keeps lowercasing independent of the device locale.
        String value = productName == null ? "" : productName.toLowerCase(Locale.ROOT);
        // Substring match, first rule wins. For example, "premium cargo" lands on delivery_truck,
        // because trucks are checked before business.
        if (has(value, "pedestrian", "пеш", "foot")) return "pedestrian";
        if (has(value, "motorcycle", "moto", "мото", "мотоц", "bicycle", "велос", "scooter")) {
            return "motorcycle_courier";
        }
        if (has(value, "tow", "эвакуат", "truck", "cargo", "грузов", "фургон", "tent", "minibus", "минибас")) {
            return "delivery_truck";
        }
        if (has(value, "business", "premium", "бизнес", "премиум")) return "business_suv";
        return "standard_car";
    }

    /**
     * Nearest of the eight 45-deg rotation frames, as 0/45/.../315; 0 for
     * NaN or infinite bearings.
     */
    public static int direction(double bearingDegrees) {
        if (Double.isNaN(bearingDegrees) || Double.isInfinite(bearingDegrees)) return 0;
        // Java % keeps the sign, so -90 gives -90 and is then lifted to 270.
        double normalized = bearingDegrees % 360;
        if (normalized < 0) normalized += 360;
        // Halfway rounds up: 22.5 becomes 45, and 337.5 rounds to 8, which wraps to 0.
        long direction = (Math.round(normalized / 45.0) % 8) * 45;
        return (int) direction;
    }

    private static boolean has(String value, String... needles) {
        for (String needle : needles) {
            if (value.contains(needle)) return true;
        }
        return false;
    }

    /**
     * Resource name of the sprite frame for a category and direction.
     */
    public static String resource(String category, int direction) {
        return "nav_sprite_" + category + "_" + direction;
    }
}
