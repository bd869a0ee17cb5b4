package org.lansania.navigation

/** Ein Punkt in WGS84-Grad. */
public data class NavCoordinate(
    public val latitude: Double,
    public val longitude: Double,
)
