package com.talbetro.bidicode.entities

/**
 * A found code: region, rotation of the search that found it (0f or 90f), side, BidiCodeType
 * ordinal and text. Equal by value, so a set keeps each found code once.
 */
data class BidiCodeInfo(
    val region: BidiCodeRegion,
    val rotation: Float,
    val side: Int,
    val type: Int,
    val rawText: String,
)
