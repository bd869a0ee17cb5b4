package org.lansania.navigation

/**
 * Ein GPS-Fix. Fehlende Werte für accuracy, course und speed sind negativ (-1.0).
 */
public data class NavLocation(
    public val coordinate: NavCoordinate,
    /** Horizontale Genauigkeit in Metern. */
    public val accuracy: Double,
    /** Fahrtrichtung in Grad im Uhrzeigersinn ab Nord. */
    public val course: Double,
    /** Geschwindigkeit in m/s. */
    public val speed: Double,
    /** Zeitpunkt des Fixes in Epoch-Millisekunden. */
    public val timestampMillis: Long,
)
