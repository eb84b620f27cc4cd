/*
 * Parses the whole placements file on every call, then keeps only the requested documents.
 */
package com.talbetro.bidicode.dependencies

import android.content.Context
import com.talbetro.bidicode.BidiCodeManager
import com.talbetro.bidicode.entities.BidiCodePlacement
import com.talbetro.bidicode.entities.BidiCodeType
import com.talbetro.vddocumentcapture.R

/**
 * Reads the placements from res/raw/bidi_code_placements.csv: one line per code,
 * "document id,side,type,rotation" with side "obverse" or "reverse", type a BidiCodeType name and
 * rotation in degrees. Lines starting with '#' are comments.
 */
class ResourceBidiCodePlacementsProvider : BidiCodePlacementsProvider {

    override fun getPlacementsForDocuments(context: Context, documents: List<String>): Map<String, List<BidiCodePlacement>?> {
        val placements = mutableMapOf<String, MutableList<BidiCodePlacement>>()
        // Each line is split on commas and trimmed. Fewer than four fields throw in the
        // destructuring, while extra fields are ignored. An unknown type name throws
        // IllegalArgumentException from valueOf, and a non-numeric rotation throws
        // NumberFormatException.
        context.resources.openRawResource(R.raw.bidi_code_placements).bufferedReader().useLines { lines ->
            lines.map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.forEach { line ->
                val (document, side, type, rotation) = line.split(",").map { it.trim() }
                // Lines for the same document accumulate in file order, so two lines for one id
                // give a two-item list.
                placements.getOrPut(document) { mutableListOf() }
                    .add(BidiCodePlacement(sideOf(side), BidiCodeType.valueOf(type).ordinal, rotation.toFloat()))
            }
        }
        // A requested id missing from the file maps to null rather than to an empty list.
        // Duplicate requested ids collapse into one key.
        return documents.associateWith { placements[it] }
    }

    /**
     * Only the exact lowercase words match; surrounding spaces were already trimmed.
     */
    private fun sideOf(side: String): Int {
        return when (side) {
            "obverse" -> BidiCodeManager.OBVERSE
            "reverse" -> BidiCodeManager.REVERSE
            else -> throw IllegalArgumentException("Unknown side in bidi_code_placements: $side")
        }
    }
}
