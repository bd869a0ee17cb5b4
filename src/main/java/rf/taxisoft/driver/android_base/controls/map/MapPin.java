/*
 * A handle for one marker and the Options builder used to create it; the setters act on the drawn
 * marker, while the tag is caller data.
 */
package rf.taxisoft.driver.android_base.controls.map;

import android.graphics.Bitmap;

import com.google.android.gms.maps.model.LatLng;

/**
 * One marker on the map.
 */
public interface MapPin {

    LatLng getPosition();

    void setPosition(LatLng at);

    void setIcon(Bitmap icon);

    void setRotation(float degrees);

    void setVisible(boolean visible);

    boolean isVisible();

    void setAlpha(float alpha);

    /** Arbitrary caller data, e.g. to map a click back to a model. */
    void setTag(Object tag);

    /**
     * Returns what setTag stored, or null if nothing has been set.
     */
    Object getTag();

    void remove();

    final class Options {
        /**
         * Latitude 0, longitude 0 until at() is called.
         */
        public LatLng at = new LatLng(0, 0);
        /**
         * Null keeps the provider's default marker image.
         */
        public Bitmap icon;
        /**
         * Anchor fractions of the icon: 0.5 and 1 put the bottom centre of the image on the
         * position, as a pointer pin needs.
         */
        public float anchorU = 0.5f;
        public float anchorV = 1f;
        public boolean flat;
        public float rotation;
        public float zIndex;
        /**
         * 1 is fully opaque.
         */
        public float alpha = 1f;
        public boolean visible = true;
        public String title;
        /** Marks a pin whose position is updated frequently. */
        public boolean live;

        public Options at(LatLng at) {
            this.at = at;
            return this;
        }

        public Options icon(Bitmap icon) {
            this.icon = icon;
            return this;
        }

        public Options anchor(float u, float v) {
            anchorU = u;
            anchorV = v;
            return this;
        }

        public Options flat(boolean flat) {
            this.flat = flat;
            return this;
        }

        public Options rotation(float rotation) {
            this.rotation = rotation;
            return this;
        }

        public Options zIndex(float zIndex) {
            this.zIndex = zIndex;
            return this;
        }

        public Options alpha(float alpha) {
            this.alpha = alpha;
            return this;
        }

        public Options visible(boolean visible) {
            this.visible = visible;
            return this;
        }

        public Options title(String title) {
            this.title = title;
            return this;
        }

        public Options live(boolean live) {
            this.live = live;
            return this;
        }
    }
}
