/*
 * Plain mutable properties with no observers, so a reader sees a change only when it reads again.
 * DocumentPreviewFragment fetches the model from the activity, so it outlives the fragments that
 * fill it. Each face keeps four capture paths, plain and cut, each with and without flash, and
 * checkImagePath is the one the preview decodes and shows.
 */
package com.talbetro.vddocumentcapture.model

import com.talbetro.lifecycle.DasViewModel
import com.talbetro.vddocumentcapture.config.VDDocumentConfiguration
import com.talbetro.vddocumentcapture.document.DocumentFace
import com.talbetro.vddocumentcapture.other.VDEnums

/**
 * State of one classification session, shared by its activity and fragments: the documents, the
 * face being captured, the screen shown and the paths of the saved captures.
 */
class DocumentClassificationViewModel : DasViewModel<VDDocumentConfiguration>() {
    var documents: List<String>? = null
    /**
     * A new session starts on the obverse.
     */
    var documentFace: DocumentFace = DocumentFace.OBVERSE
    var screenOrientation: Int = 0
    var alreadyFlipped: Boolean = false

    /**
     * Fragment class on screen (capture or preview).
     */
    var currentAction: Class<*>? = null
    var captureType: VDEnums.VDCaptureType? = null
    var blurry: Boolean = false
    var hasBrights: Boolean = false

    var obversePath: String? = null
    var cutObversePath: String? = null
    var obverseFlashPath: String? = null
    var cutObverseFlashPath: String? = null
    var reversePath: String? = null
    var cutReversePath: String? = null
    var reverseFlashPath: String? = null
    var cutReverseFlashPath: String? = null
    var checkImagePath: String? = null
}
