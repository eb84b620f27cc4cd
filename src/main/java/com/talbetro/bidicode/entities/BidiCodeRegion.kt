/*
 * Equality and hashing are constant, which reduces BidiCodeInfo equality to rotation, side, type
 * and text.
 */
package com.talbetro.bidicode.entities

/**
 * Where a found code lies in the frame. Codes are not located, so every region is the same empty
 * region and two found codes differ only by their other values.
 */
class BidiCodeRegion {
    override fun equals(other: Any?): Boolean = other is BidiCodeRegion

    /**
     * A constant hash is consistent with equals treating every instance as equal.
     */
    override fun hashCode(): Int = 0

    override fun toString(): String = "BidiCodeRegion()"
}
