package org.lansania.navigation

/** Position am Routenverlauf nach Map-Matching der GPS-Position. */
public data class NavProgress(
    /** Nächste Abbiegehandlung auf der Route. */
    public val upcomingManeuverIndex: Int,
    /** Verbleibende Strecke bis zu dieser Abbiegehandlung, in Metern, entlang der Route. */
    public val distanceToManeuver: Double,
    /** Verbleibende Strecke zum Ziel, in Metern. */
    public val distanceRemaining: Double,
    /** Verbleibende Zeit zum Ziel, in Sekunden. */
    public val timeRemaining: Double,
    /** Shape-Segmentindex der Projektion. */
    public val shapeIndex: Int,
    /** Die auf die Route gesnappte Position. */
    public val snapped: NavCoordinate,
    /** Abstand in Metern zwischen GPS-Position und gesnappter Position. */
    public val deviation: Double,
    /** Fahrtrichtung in Grad. */
    public val course: Double,
    /** Eigengeschwindigkeit in m/s. */
    public val speed: Double,
    /** true, wenn die Position als abseits der Route gilt. */
    public val offRoute: Boolean,
)
