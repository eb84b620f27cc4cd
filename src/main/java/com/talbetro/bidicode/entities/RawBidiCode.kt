package com.talbetro.bidicode.entities

/**
 * A code as the finder decoded it: its format and its text.
 */
data class RawBidiCode(
    val bidiCodeType: BidiCodeType,
    val rawText: String?,
)
