package org.lansania.navigation

/** Ergebnis der Projektion einer Koordinate auf ein Segment. */
public data class NavProjection(
    /** Projizierter Punkt auf der Strecke. */
    public val point: NavCoordinate,
    /** Segmentparameter: 0 = Segmentanfang (A), 1 = Segmentende (B). */
    public val fraction: Double,
)
