/*
 * The declaration order matters: placements and found codes store ordinals, so reordering changes
 * their meaning.
 */
package com.talbetro.bidicode.entities

/**
 * The 2-D code formats that documents carry. BidiCodePlacement.type and BidiCodeInfo.type hold the
 * ordinal of one of these.
 */
enum class BidiCodeType {
    QR_CODE,
    PDF_417,
    DATA_MATRIX,
    AZTEC
}
