/*
 * Applies a night map style to a GoogleMap when the dark UI, the theme and the night-map setting
 * are all on, and clears any custom style otherwise. The night style is loaded once and kept in a
 * static field shared by every map.
 */
package rf.taxisoft.driver.android_base.controls;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.MapStyleOptions;

import rf.taxisoft.driver.android_base.R;

public final class MapStyle
{
    private static MapStyleOptions night = null;
    private MapStyle(){}

    public static void apply(Context context, GoogleMap map)
    {
        // Null map or context leaves the map as it is.
        if(map == null || context == null) return;

        // A RuntimeException while loading or applying the style is swallowed, leaving the map's
        // previous style in place.
        try {
            if (night(context)) {
                if (night == null)
                    night = MapStyleOptions.loadRawResourceStyle(context, R.raw.map_night);
            }

            // A null style removes the custom style, returning the map to its default look.
            map.setMapStyle(night(context) ? night : null);
        }catch (RuntimeException e){
            /*noop*/
        }
    }

    public static boolean night(Context context){
        return Ui.DARK && UiTheme.enabled(context) && UiTheme.nightMap(context);
    }
}
