package com.talbetro.bidicode.entities

/**
 * A code that a document carries: the side (BidiCodeManager.OBVERSE or REVERSE), the
 * BidiCodeType ordinal and the rotation in degrees.
 */
data class BidiCodePlacement(
    val side: Int,
    val type: Int,
    val rotation: Float,
)
