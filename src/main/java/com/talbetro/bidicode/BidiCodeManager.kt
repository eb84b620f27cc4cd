/*
 * Searches camera frames for codes expected on one side of a set of documents, and keeps the codes
 * found so far across frames. Each frame first passes a gate. The gate skips the frame while a
 * search is still running. It reloads the expected placements and clears the found codes when the
 * side or document list changes. It also skips the frame once every placement is covered. An
 * accepted frame is searched on one background thread: one pass for types placed unrotated and one
 * for types placed rotated. The results are added to the shared found set, which callers read by
 * polling the completion checks or by blocking on the last search.
 */
package com.talbetro.bidicode

import android.content.Context
import android.graphics.Bitmap
import com.talbetro.bidicode.dependencies.BidiCodeFinder
import com.talbetro.bidicode.dependencies.BidiCodeLogger
import com.talbetro.bidicode.dependencies.BidiCodePlacementsProvider
import com.talbetro.bidicode.entities.BidiCodeInfo
import com.talbetro.bidicode.entities.BidiCodePlacement
import com.talbetro.bidicode.entities.BidiCodeRegion
import com.talbetro.bidicode.entities.BidiCodeType
import com.talbetro.bidicode.entities.RawBidiCode
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.Future
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * The finder and placements provider are used by every accepted search. The logger is optional,
 * and every log call is skipped when it is null.
 */
class BidiCodeManager(
    private val bidiCodeFinder: BidiCodeFinder,
    private val bidiCodePlacementsProvider: BidiCodePlacementsProvider,
    private val bidiCodeLogger: BidiCodeLogger? = null,
    ) {

    companion object {
        const val OBVERSE = 0
        const val REVERSE = 1
    }

    /**
     * A single thread runs the submitted searches one after another, so they never overlap. It
     * ends after a second without searches, so a manager that is no longer used holds no thread.
     */
    private val executor = ThreadPoolExecutor(1, 1, 1L, TimeUnit.SECONDS, LinkedBlockingQueue())
        .apply { allowCoreThreadTimeOut(true) }
    /**
     * Holds the last submitted search; isSearching and the wait methods both read it. The task's
     * value is only the codes added by that run, not the full found set.
     */
    private var latestSearch: Future<List<BidiCodeInfo>>? = null
    /**
     * The side and document list of the current configuration, null until the first frame passes
     * the gate; the completion checks return false while it is null. Pair and list equality
     * compare by content and order, so the same documents in another order count as a change.
     */
    private var currentConfiguration: Pair<Int, List<String>>? = null
    /**
     * Placements per document key for the current configuration, leaving out documents whose
     * provider value was null. It is a plain map read by the search thread, and the gate rebuilds
     * it only after finding that no search is running.
     */
    private val toBeFoundCodePlacementsMap: MutableMap<String, List<BidiCodePlacement>> = mutableMapOf()
    /**
     * Added to by the search thread while callers read it: each read sees a snapshot.
     */
    private val foundCodes: MutableSet<BidiCodeInfo> = CopyOnWriteArraySet()

    /**
     * False when no search was ever submitted or the last one has finished, including one that
     * ended by throwing.
     */
    private val isSearching: Boolean
        get() = latestSearch?.isDone == false

    /**
     * False before any configuration; otherwise this is the same check the gate uses to stop
     * searching.
     */
    fun areAllCodesFoundForAllDocuments(): Boolean {
        val side = currentConfiguration?.first ?: return false
        return areAllCodesFoundForSide(toBeFoundCodePlacementsMap, foundCodes, side)
    }

    /**
     * Runs the same per-document test as areAllCodesFoundForSide but passes when any one document
     * is covered. A document with no placements on the side gives an empty list and so counts as
     * covered. An empty placements map gives false.
     */
    fun areAllCodesFoundForAtLeastOneDocument(): Boolean {
        val side = currentConfiguration?.first ?: return false
        val toBeFound = toBeFoundCodePlacementsMap.keys.any { key ->
            val placements = toBeFoundCodePlacementsMap[key]!!
                .filter { it.side == side }
                .map { it.type }
                .sorted()
            // Found types come from every found code, not just this document's, so codes found for
            // one document also count toward another.
            val found = foundCodes
                .map { it.type }
                .sorted()
            return@any placements.all { field -> placements.count { it == field } <= found.count { it == field } }
        }
        return toBeFound
    }

    /**
     * Returns a copy, so later additions from the search thread don't change it.
     */
    fun getFoundCodes(): List<BidiCodeInfo> {
        return foundCodes.toList()
    }

    init {
        bidiCodeLogger?.log("BidiCodeManager instance creation")
    }
    /**
     * Unlike the search path, this loads placements for the given documents fresh from the
     * provider instead of using the stored map. It still compares them with the codes found under
     * the current configuration, and the cast relies on the null-filtered map holding only
     * non-null lists.
     */
    fun getToBeFoundBidiCodeTypesForSide(
        context: Context,
        documents: List<String>,
        side: Int
    ): List<BidiCodeType> {
        val placementsMap = bidiCodePlacementsProvider.getPlacementsForDocuments(context, documents)
            .filterValues { it != null } as Map<String, List<BidiCodePlacement>>
        val toBeFound = getToBeFoundBidiCodeTypesForSide(placementsMap, foundCodes, side)
        return toBeFound
    }

    fun searchBidiCodesInBitmapFrame(
        context: Context,
        bitmap: Bitmap,
        side: Int,
        documents: List<String>
    ) {
        // Must run before submitting, because it may reconfigure and clear the found set that the
        // task then reads.
        if (!hasSearchToBeSubmittedForDocumentsAndSide(context, side, documents)) return
        latestSearch = executor.submit<List<BidiCodeInfo>> {
            val startTime = System.currentTimeMillis()
            // Worked out inside the task so it reflects codes added by earlier searches, which
            // have all finished on the single thread before this one starts.
            val toBeFoundBidiCodeTypes = getToBeFoundBidiCodeTypesForSide(toBeFoundCodePlacementsMap, foundCodes, side)
            // A type can land in both lists when this side has placements of it at rotation 0 and
            // above 0.
            val notRotatedToBeFoundPlacements = getNotRotatedToBeFoundPlacementsForSide(toBeFoundCodePlacementsMap, toBeFoundBidiCodeTypes, side)
            val rotatedToBeFoundPlacements = getRotatedToBeFoundPlacementsForSide(toBeFoundCodePlacementsMap, toBeFoundBidiCodeTypes, side)
            val notRotatedFoundCodes = getBidiCodeInfoFromSearch(
                rawBidiCode = if (!notRotatedToBeFoundPlacements.isNullOrEmpty())
                    bidiCodeFinder.search(bitmap, notRotatedToBeFoundPlacements) else null,
                0f,
                side)
            // Codes from this pass are tagged 90 whatever positive rotation their placements
            // carry.
            val rotatedFoundCodes = getBidiCodeInfoFromSearch(
                rawBidiCode = if (!rotatedToBeFoundPlacements.isNullOrEmpty())
                    bidiCodeFinder.search(bitmap, rotatedToBeFoundPlacements) else null,
                90f,
                side)
            // This local list shadows the field, which is reached through this@BidiCodeManager
            // below. If building the entries threw, for example on a null raw text, nothing from
            // this search is added.
            val foundCodes = mutableListOf<BidiCodeInfo>()
            if (notRotatedFoundCodes != null) { foundCodes.addAll(notRotatedFoundCodes) }
            if (rotatedFoundCodes != null) { foundCodes.addAll(rotatedFoundCodes) }
            foundCodes.forEach {
                this@BidiCodeManager.foundCodes.add(it)
                bidiCodeLogger?.log("Bidis found: $it")
            }
            val elapsed = System.currentTimeMillis() - startTime
            bidiCodeLogger?.log("Bidi search took $elapsed ms")
            return@submit foundCodes
        }
    }

    /**
     * Same flow as searchBidiCodesInBitmapFrame, but it hands the finder the raw YUV bytes with
     * their width and height instead of a bitmap.
     */
    fun searchBidiCodesInFrame(
        context: Context,
        yuvData: ByteArray,
        dataWidth: Int,
        dataHeight: Int,
        side: Int,
        documents: List<String>
    ) {
        if (!hasSearchToBeSubmittedForDocumentsAndSide(context, side, documents)) return
        latestSearch = executor.submit<List<BidiCodeInfo>> {
            val startTime = System.currentTimeMillis()
            val toBeFoundBidiCodeTypes = getToBeFoundBidiCodeTypesForSide(toBeFoundCodePlacementsMap, foundCodes, side)
            val notRotatedToBeFoundPlacements = getNotRotatedToBeFoundPlacementsForSide(toBeFoundCodePlacementsMap, toBeFoundBidiCodeTypes, side)
            val rotatedToBeFoundPlacements = getRotatedToBeFoundPlacementsForSide(toBeFoundCodePlacementsMap, toBeFoundBidiCodeTypes, side)
            val notRotatedFoundCodes = getBidiCodeInfoFromSearch(
                rawBidiCode = if (!notRotatedToBeFoundPlacements.isNullOrEmpty())
                    bidiCodeFinder.search(yuvData, dataWidth, dataHeight, notRotatedToBeFoundPlacements) else null,
                0f,
                side)
            val rotatedFoundCodes = getBidiCodeInfoFromSearch(
                rawBidiCode = if (!rotatedToBeFoundPlacements.isNullOrEmpty())
                    bidiCodeFinder.search(yuvData, dataWidth, dataHeight, rotatedToBeFoundPlacements) else null,
                90f,
                side)
            val foundCodes = mutableListOf<BidiCodeInfo>()
            if (notRotatedFoundCodes != null) { foundCodes.addAll(notRotatedFoundCodes) }
            if (rotatedFoundCodes != null) { foundCodes.addAll(rotatedFoundCodes) }
            foundCodes.forEach {
                this@BidiCodeManager.foundCodes.add(it)
                bidiCodeLogger?.log("Bidis found: $it")
            }
            val elapsed = System.currentTimeMillis() - startTime
            bidiCodeLogger?.log("Bidi search took $elapsed ms")
            return@submit foundCodes
        }
    }

    /**
     * Clearing the found codes here means a side or document change starts from nothing, even when
     * the old codes would still match.
     */
    private fun configureDocuments(context: Context, documents: List<String>) {
        foundCodes.clear()
        toBeFoundCodePlacementsMap.clear()
        toBeFoundCodePlacementsMap.putAll(bidiCodePlacementsProvider.getPlacementsForDocuments(context, documents).filterValues { it != null } as Map<String, List<BidiCodePlacement>>)
    }

    /**
     * Order matters. The running-search check comes first, so the map and found set are never
     * replaced under a running task. The completion check comes last, so it sees any reset state.
     * Example: side 0 with documents [a, b] is accepted; a later call with side 1 and [a, b]
     * reconfigures and clears the found codes.
     */
    private fun hasSearchToBeSubmittedForDocumentsAndSide(
        context: Context,
        side: Int,
        documents: List<String>
    ): Boolean {
        if (isSearching) {
            bidiCodeLogger?.log("Skip frame, searching BidiCode in progress")
            return false
        }
        if (documents.isEmpty()) {
            bidiCodeLogger?.log("Documents list is empty, skip search")
            return false
        }
        val currentConfig = currentConfiguration
        if (currentConfig == null) {
            currentConfiguration = Pair(side, documents)
            configureDocuments(context, documents)
            bidiCodeLogger?.log("First Config $currentConfiguration")
            bidiCodeLogger?.log("$toBeFoundCodePlacementsMap")
        }
        else if (currentConfig != Pair(side, documents)){
            currentConfiguration = Pair(side, documents)
            configureDocuments(context, documents)
            bidiCodeLogger?.log("Config Changed $currentConfiguration")
            bidiCodeLogger?.log("$toBeFoundCodePlacementsMap")
        } else {
            bidiCodeLogger?.log("Config Reused $currentConfiguration")
            bidiCodeLogger?.log("$toBeFoundCodePlacementsMap")

        }
        // Empty when the provider returned no documents or only documents with null placements.
        if (toBeFoundCodePlacementsMap.isEmpty()) {
            bidiCodeLogger?.log("CodePlacements is empty, skip bidicode search")
            return false
        }
        if (areAllCodesFoundForSide(toBeFoundCodePlacementsMap, foundCodes, side)) {
            bidiCodeLogger?.log("All bidiCodes for side already found")
            return false
        }
        return true
    }

    /**
     * Null input, meaning that pass was skipped, gives null. Each raw code becomes an entry with a
     * default region, the given rotation and side, and its type stored as an ordinal. A null raw
     * text throws, which fails the whole task.
     */
    private fun getBidiCodeInfoFromSearch(rawBidiCode: List<RawBidiCode>?, rotation: Float, side: Int): List<BidiCodeInfo>? {
        return rawBidiCode?.map {
                BidiCodeInfo(BidiCodeRegion(), rotation, side, it.bidiCodeType.ordinal, it.rawText!!)
            }
    }

    /**
     * A type is needed when some document places it on the side more times than it has been found
     * in total. Example: a document places type 3 twice and one type 3 code has been found, so
     * type 3 is returned. The set keeps each type once across documents, and the result is sorted
     * by ordinal.
     */
    private fun getToBeFoundBidiCodeTypesForSide(
        codePlacementsMap: Map<String, List<BidiCodePlacement>>,
        foundCodes: Set<BidiCodeInfo>,
        side: Int
    ): List<BidiCodeType> {
        val result = mutableSetOf<BidiCodeType>()
        for (key in codePlacementsMap.keys) {
            val placements = codePlacementsMap[key]!!.filter { it.side == side }
            for (bidiCodeType in BidiCodeType.values()) {
                val placementsCount = placements.count { it.type == bidiCodeType.ordinal }
                val foundCodesCount = foundCodes.count { it.type == bidiCodeType.ordinal }
                if (placementsCount > 0 && placementsCount > foundCodesCount) {
                    result.add(bidiCodeType)
                }
            }
        }
        return result.toList().sortedBy { it.ordinal }
    }

    /**
     * Keeps, in input order, the needed types that some document places on the side with rotation
     * exactly 0.
     */
    private fun getNotRotatedToBeFoundPlacementsForSide(
        toBeFoundCodePlacementsMap: Map<String, List<BidiCodePlacement>>,
        toBeFoundBidiCodeTypes: List<BidiCodeType>,
        side: Int
    ): List<BidiCodeType> {
        val list = mutableListOf<BidiCodeType>()
        for (bidiCodeType in toBeFoundBidiCodeTypes) {
            if (toBeFoundCodePlacementsMap.any { it.value.any { codePlacement -> codePlacement.side == side && codePlacement.type == bidiCodeType.ordinal && codePlacement.rotation == 0f } })
                list.add(bidiCodeType)
        }
        return list
    }

    /**
     * Keeps the needed types that any document places on the side with a rotation above 0.
     */
    private fun getRotatedToBeFoundPlacementsForSide(
        toBeFoundCodePlacementsMap: Map<String, List<BidiCodePlacement>>,
        toBeFoundBidiCodeTypes: List<BidiCodeType>,
        side: Int
    ): List<BidiCodeType> {
        val list = mutableListOf<BidiCodeType>()
        for (bidiCodeType in toBeFoundBidiCodeTypes) {
            if (toBeFoundCodePlacementsMap.any { it.value.any { codePlacement -> codePlacement.side == side && codePlacement.type == bidiCodeType.ordinal && codePlacement.rotation > 0f } })
                list.add(bidiCodeType)

        }
        return list
    }

    private fun countNotRotatedToBeFoundPlacementsForSide(
        toBeFoundCodePlacementsMap: Map<String, List<BidiCodePlacement>>,
        toBeFoundBidiCodeTypes: List<BidiCodeType>,
        side: Int
    ): Int {
        var count = 0
        for (key in toBeFoundCodePlacementsMap.keys) {
            count += toBeFoundCodePlacementsMap[key]!!.filter { codePlacement ->
                codePlacement.side == side && toBeFoundBidiCodeTypes.map { it.ordinal }.contains(codePlacement.type) && codePlacement.rotation < 1f
            }.size
        }
        return count
    }

    private fun countRotatedToBeFoundPlacementsForSide(
        toBeFoundCodePlacementsMap: Map<String, List<BidiCodePlacement>>,
        toBeFoundBidiCodeTypes: List<BidiCodeType>,
        side: Int
    ): Int {
        var count = 0
        for (key in toBeFoundCodePlacementsMap.keys) {
            count += toBeFoundCodePlacementsMap[key]!!.filter { codePlacement ->
                codePlacement.side == side && toBeFoundBidiCodeTypes.map { it.ordinal }.contains(codePlacement.type) && codePlacement.rotation > 0f
            }.size
        }
        return count
    }

    /**
     * Blocks until the last search ends. If that search threw, get rethrows it wrapped in an
     * ExecutionException and no list is returned.
     */
    fun waitUntilLastSearchCompletesAndGetFoundCodes(): List<BidiCodeInfo> {
        latestSearch?.get()
        return getFoundCodes()
    }

    /**
     * Blocks the caller the same way without reading the found codes.
     */
    fun waitUntilLastSearchCompletes() {
        latestSearch?.get()
        return
    }

    // True when, for every document, each code type placed on the side has been found at least as often as it is placed.
    private fun areAllCodesFoundForSide(
        toBeFoundCodePlacementsMap: Map<String, List<BidiCodePlacement>>,
        foundCodes: Set<BidiCodeInfo>,
        side: Int
    ): Boolean {
        // Example: a document places types [2, 2, 5] and the found types are [2, 5, 5]; type 2
        // needs two and has one, so the result is false. A document with no placements on the side
        // passes, and an empty map gives true.
        val toBeFound = toBeFoundCodePlacementsMap.keys.all { key ->
            val placements = toBeFoundCodePlacementsMap[key]!!
                .filter { it.side == side }
                .map { it.type }
                .sorted()
            val found = foundCodes
                .map { it.type }
                .sorted()
            return@all placements.all { field -> placements.count { it == field } <= found.count { it == field } }
        }
        return toBeFound
    }
}
