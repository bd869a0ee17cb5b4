package org.lansania.navigation

/**
 * Route: dekodierte Shape plus Manöver-Liste. Die kumulierte Strecke wird
 * einmal im Konstruktor vorberechnet.
 */
public class NavRoute(
    public val shape: List<NavCoordinate>,
    public val maneuvers: List<NavManeuver>,
    totalDistance: Double,
    public val totalTime: Double,
    public val language: String? = null,
    public val engineLanguage: String? = null,
) {
    /** Strecke in Metern von shape[0] bis shape[i]. */
    public val cumulative: List<Double>
    public val totalDistance: Double

    init {
        val cumulative = ArrayList<Double>(shape.size)
        // An empty shape leaves cumulative empty, so totalDistance falls back to 0.0.
        if (shape.isNotEmpty()) {
            cumulative.add(0.0)
            for (i in 1 until shape.size) {
                // This is a running sum, so cumulative.size equals shape.size. For example,
                // segment lengths 100 and 50 give [0, 100, 150].
                cumulative.add(cumulative[i - 1] + NavGeometry.distance(shape[i - 1], shape[i]))
            }
        }
        this.cumulative = cumulative
        // Ohne positive Vorgabe gilt die aus der Shape berechnete Länge.
        this.totalDistance = if (totalDistance > 0) totalDistance else (cumulative.lastOrNull() ?: 0.0)
    }

    /**
     * A single point has no segment.
     */
    public val isEmpty: Boolean get() = shape.size < 2
}
