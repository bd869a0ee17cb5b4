/*
 * Stand-in for osmbonuspack's OverlayWithIW, which no package registry reachable here serves: an osmdroid
 * Overlay that RouteOverlay extends; the info-window members of the real class are not called by the app.
 */
package org.osmdroid.bonuspack.overlays;

import org.osmdroid.ResourceProxy;
import org.osmdroid.views.overlay.Overlay;

public abstract class OverlayWithIW extends Overlay {
    public OverlayWithIW(ResourceProxy resourceProxy) {
        super(resourceProxy);
    }
}
