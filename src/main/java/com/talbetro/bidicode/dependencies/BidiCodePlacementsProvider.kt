package com.talbetro.bidicode.dependencies

import android.content.Context
import com.talbetro.bidicode.entities.BidiCodePlacement

/**
 * Tells which codes each document carries, on which side and at what rotation.
 */
interface BidiCodePlacementsProvider {
    /**
     * Maps each given document id to its placements, or to null when it carries no code.
     */
    fun getPlacementsForDocuments(context: Context, documents: List<String>): Map<String, List<BidiCodePlacement>?>
}
