/*
 * Runs a document capture session: capture side by side, optional preview, validation, and the
 * decision to go on, repeat or finish. A lifecycle listener set up in init wires everything. On
 * create it fixes the orientation, layout and broadcast receiver. On resume it re-shows the
 * current fragment. Before destroy it unregisters the receiver. Captured images reach
 * handleImageCaptured through the receiver. It stores each path in the view model by capture type
 * and cut flag, then either opens the preview or forwards the images by broadcast.
 * handleDocumentValidated then forwards what was kept and chooses the next face, a repeat, or
 * finishWithResult, which always broadcasts the outcome before closing.
 */
package app.document.classification

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import com.talbetro.activity.ActivityLifecycleAdapter
import com.talbetro.activity.DasActivity
import com.talbetro.config.Configuration
import com.talbetro.config.InvalidDisplayOrientationException
import com.talbetro.config.PropertyNameNotFoundException
import com.talbetro.display.DisplayOrientation
import com.talbetro.lifecycle.DasViewModel
import com.talbetro.lifecycle.VeridasPackageBroadcastHelper
import com.talbetro.log.Log
import com.talbetro.logger.VDLogger
import com.talbetro.vddocumentcapture.R
import com.talbetro.vddocumentcapture.activities.LandscapeDocumentClassificationActivity
import com.talbetro.vddocumentcapture.activities.PortraitDocumentClassificationActivity
import com.talbetro.vddocumentcapture.config.VDDocumentConfiguration
import com.talbetro.vddocumentcapture.document.DocumentFace
import com.talbetro.vddocumentcapture.model.DocumentClassificationViewModel
import com.talbetro.vddocumentcapture.other.VDEnums
import com.talbetro.vdlibraryimageprocessing.VDDocumentsDB
import com.talbetro.vdlibraryimageprocessing.ValiDasDocument
import valvono.capture.DocumentCaptureFragment
import valvono.capture.DocumentPreviewFragment

/**
 * All capture state (paths, flags, current face and fragment) is kept in viewModel, not in fields
 * of this class.
 */
abstract class DocumentClassificationBaseActivity : DocumentBaseActivity<VDDocumentConfiguration, DocumentClassificationViewModel>() {

    /**
     * Broadcast actions the receiver listens to.
     */
    val receiverActions = listOf(
        "com.veridas.documentCapture.stopSdk",
        "com.veridas.documentCapture.checkDocument.documentValidated",
        "com.veridas.documentCapture.documentFragment.finishFragment",
        "com.veridas.documentCapture.documentFragment.timeWithoutCapture",
        "com.veridas.documentCapture.documentFragment.imageCaptured",
        "com.veridas.documentCapture.dialogFragment.cameraFailure"
    )

    /**
     * Broadcast receiver used to communicate with capture module fragments.
     */
    lateinit var receiver: BroadcastReceiver

    // region Lifecycle

    init {
        // Every lifecycle step is handled through this listener. The companion handlers take the
        // activity explicitly, so the listener passes this instance.
        addActivityLifecycleListener(object : ActivityLifecycleAdapter() {
            override fun onCreated(activity: DasActivity<*, out DasViewModel<*>>?, savedInstanceState: Bundle?) {
                setupActivity(this@DocumentClassificationBaseActivity)
            }

            override fun onResumed(activity: DasActivity<*, out DasViewModel<*>>?) {
                handleResume(this@DocumentClassificationBaseActivity)
            }

            override fun onPaused(activity: DasActivity<*, out DasViewModel<*>>?) {
                VDLogger.logTag("ON_PAUSE", "capture onPause")
                // The screen-on setting is dropped while paused and turned back on in
                // handleResume.
                keepScreenAutoOff()
            }

            override fun onBeforeDestroyed(activity: DasActivity<*, out DasViewModel<*>>?) {
                // receiver is lateinit and is only assigned in setupActivity, so this access
                // throws if onCreated never ran.
                VeridasPackageBroadcastHelper.unregister(this@DocumentClassificationBaseActivity, receiver)
            }
        })
    }

    // endregion

    // region Communication

    fun sendCaptureBroadcast(path: String, type: VDEnums.VDCaptureType, documents: List<String>, cutImage: Boolean) {
        // Each image goes out as its own broadcast, so a cut image and its full image arrive as
        // two intents told apart by the cut extra.
        val intent = Intent("com.veridas.documentCapture.documentClassificationActivity.imageCapture")
                .putExtra("com.veridas.documentCapture.documentClassificationActivity.imageCapture", path)
                .putExtra("com.veridas.documentCapture.documentClassificationActivity.imageCapture.type", type)
                .putStringArrayListExtra("com.veridas.documentCapture.documentClassificationActivity.imageCapture.documents", ArrayList(documents))
                .putExtra("com.veridas.documentCapture.documentClassificationActivity.imageCapture.cut", cutImage)
        VeridasPackageBroadcastHelper.send(this@DocumentClassificationBaseActivity, intent)
    }

    fun finishWithResult(success: Boolean) {
        val intent = Intent("com.veridas.documentCapture.documentClassificationActivity.finishSdk")
                .putExtra("com.veridas.documentCapture.documentClassificationActivity.finishSdk", success)
        // The broadcast goes out before finish() so that listeners learn the outcome even though
        // the activity is closing.
        VeridasPackageBroadcastHelper.send(this@DocumentClassificationBaseActivity, intent)
        finish()
    }

    // endregion

    // region Configuration

    fun shouldUseObverseFlash(): Boolean {
        return configuration().getBoolean("obverseflash")
    }

    // endregion

    // region Fragments

    fun showDocumentPreview() {
        // When the preview is turned off in the configuration, this does nothing and currentAction
        // stays as it was.
        if (configuration().getBoolean("showdocument")) {
            // currentAction is set before the duplicate check, so a later resume routes back to
            // the preview.
            viewModel.currentAction = DocumentPreviewFragment::class.java

            val documentFragmentId = R.id.vd_document_document_fragment
            val documentFragment = supportFragmentManager.findFragmentById(documentFragmentId)
            // This avoids replacing a preview that is already attached, for example when the
            // activity resumes.
            if (documentFragment is DocumentPreviewFragment) {
                return
            }

            startFragment(documentFragmentId, DocumentPreviewFragment())
        }
    }

    // endregion

    // region Processing

    fun processObverse() {
        // Send obverse cut
        if (!viewModel.cutObversePath.isNullOrEmpty()) {
            // Cut images are forwarded before full ones. The documents assertion relies on
            // handleImageCaptured or showCurrentFragment having filled the list.
            sendCaptureBroadcast(viewModel.cutObversePath!!, VDEnums.VDCaptureType.VD_OBVERSE_WITHOUT_FLASH, viewModel.documents!!, true)
        }

        // Send obverse full
        if (!viewModel.obversePath.isNullOrEmpty()) {
            sendCaptureBroadcast(viewModel.obversePath!!, VDEnums.VDCaptureType.VD_OBVERSE_WITHOUT_FLASH, viewModel.documents!!, false)
        }
    }

    fun processObverseFlash() {
        // Handles the flash obverse pair the same way: the cut image first, then the full image,
        // each only if its path is non-empty.
        if (!viewModel.cutObverseFlashPath.isNullOrEmpty()) {
            sendCaptureBroadcast(viewModel.cutObverseFlashPath!!, VDEnums.VDCaptureType.VD_OBVERSE_WITH_FLASH, viewModel.documents!!, true)
        }

        if (!viewModel.obverseFlashPath.isNullOrEmpty()) {
            sendCaptureBroadcast(viewModel.obverseFlashPath!!, VDEnums.VDCaptureType.VD_OBVERSE_WITH_FLASH, viewModel.documents!!, false)
        }

    }

    /**
     * Handles the reverse pair without flash: the cut image first, then the full image.
     */
    fun processReverse() {
        if (!viewModel.cutReversePath.isNullOrEmpty()) {
            sendCaptureBroadcast(viewModel.cutReversePath!!, VDEnums.VDCaptureType.VD_REVERSE_WITHOUT_FLASH, viewModel.documents!!, true)
        }

        if (!viewModel.reversePath.isNullOrEmpty()) {
            sendCaptureBroadcast(viewModel.reversePath!!, VDEnums.VDCaptureType.VD_REVERSE_WITHOUT_FLASH, viewModel.documents!!, false)
        }
    }

    /**
     * Same as processReverse for the flash pair: cut image first, then full.
     */
    fun processReverseFlash() {
        if (!viewModel.cutReverseFlashPath.isNullOrEmpty()) {
            sendCaptureBroadcast(viewModel.cutReverseFlashPath!!, VDEnums.VDCaptureType.VD_REVERSE_WITH_FLASH, viewModel.documents!!, true)
        }

        if (!viewModel.reverseFlashPath.isNullOrEmpty()) {
            sendCaptureBroadcast(viewModel.reverseFlashPath!!, VDEnums.VDCaptureType.VD_REVERSE_WITH_FLASH, viewModel.documents!!, false)
        }
    }

    /**
     * A reverse is skipped only when exactly one document is chosen and the database says it has
     * no reverse. For example, ["A"] with no reverse gives false at once. A null list, an empty
     * list or ["A","B"] fall through to the onlyobverse setting.
     */
    fun requiresReverseSide(): Boolean {
        viewModel.documents?.let { documents ->
            if (documents.size == 1) {
                val document = VDDocumentsDB.getDocumentWithId(applicationContext, documents[0])
                if (!document.hasReverse()) {
                    return false
                }
            }
        }

        return !configuration().getBoolean("onlyobverse")
    }


    // endregion

    // region Other

    fun showCurrentFragment() {
        // Any other value, including null on the first resume, leads to the capture fragment.
        if (viewModel.currentAction == DocumentPreviewFragment::class.java) {
            showDocumentPreview()

        } else {
            viewModel.currentAction = DocumentCaptureFragment::class.java

            val documentFragmentId = R.id.vd_document_document_fragment
            val documentFragment = supportFragmentManager.findFragmentById(documentFragmentId)
            // The document list is reloaded from the launch intent only when a new capture
            // fragment must be created. An attached fragment keeps the list stored by
            // handleImageCaptured.
            if (documentFragment !is DocumentCaptureFragment) {
                viewModel.documents = intent.getStringArrayListExtra("com.veridas.documentCapture.documentClassificationActivity.imageCapture.documents")
                startFragment(documentFragmentId, DocumentCaptureFragment())
            }
        }
    }

    // endregion

    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        VDLogger.logTag("CLOSE", "ON_BACK_PRESSED")
        // Pressing back ends the session as unsuccessful.
        finishWithResult(false)
    }

    companion object {

        val TAG = DocumentClassificationBaseActivity::class.simpleName

        fun setupActivity(activity: DocumentClassificationBaseActivity) {
            // Orientation
            val isPortrait = activity.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            // Any requested orientation other than portrait, including unspecified, is stored and
            // applied as landscape.
            activity.viewModel.screenOrientation = when (isPortrait) {
                true -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                else -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            }
            activity.requestedOrientation = activity.viewModel.screenOrientation

            // Set content view
            activity.setContentView(R.layout.activity_document)

            // The receiver is created and registered only after the content view is set, so
            // fragment broadcasts reach an activity that already has a layout.
            activity.receiver = DocumentActionReceiver(activity)
            VeridasPackageBroadcastHelper.register(activity, activity.receiver, activity.receiverActions)
        }

        fun handleResume(activity: DocumentClassificationBaseActivity) {
            VDLogger.logTag("ON_RESUME", "capture onResume")
            activity.keepScreenAutoOn()
            // The layout is refreshed before the fragment is shown, so the fragment attaches to
            // the current layout.
            activity.refreshLayout()
            activity.showCurrentFragment()
        }

        fun handleImageCaptured(activity: DocumentClassificationBaseActivity, path: String, type: VDEnums.VDCaptureType, documents: List<String>,
                            blurry: Boolean, hasBrights: Boolean, cut: Boolean) {

            // THIS PROCESSOR WILL SEND THE CAPTURES THROUGH BROADCAST TO THE ANDROID ACTIVITY WHEN SHOW DOCUMENT IS FALSE.

            activity.viewModel.apply {
                this.blurry = blurry
                this.hasBrights = hasBrights
                this.documents = documents
                // The raw type is stored first. The passport branch below replaces it with the
                // plain obverse type, so handleDocumentValidated later sees
                // VD_OBVERSE_WITHOUT_FLASH for passports.
                captureType = type

                when (type) {
                    VDEnums.VDCaptureType.VD_OBVERSE_WITH_FLASH -> if (cut) {
                        cutObverseFlashPath = path
                    } else {
                        obverseFlashPath = path
                    }
                    VDEnums.VDCaptureType.VD_OBVERSE_WITHOUT_FLASH, VDEnums.VDCaptureType.VD_OBVERSE_PASSPORT_WITHOUT_FLASH -> {
                        // Passport obverse captures are stored as VD_OBVERSE_WITHOUT_FLASH.
                        captureType = VDEnums.VDCaptureType.VD_OBVERSE_WITHOUT_FLASH

                        if (cut) {
                            cutObversePath = path
                        } else {
                            obversePath = path
                            // checkImagePath is set only for full (not cut) images taken without
                            // flash, on either side.
                            checkImagePath = path
                        }
                    }
                    VDEnums.VDCaptureType.VD_REVERSE_WITHOUT_FLASH -> if (cut) {
                        cutReversePath = path
                    } else {
                        reversePath = path
                        checkImagePath = path
                    }
                    VDEnums.VDCaptureType.VD_REVERSE_WITH_FLASH -> if (cut) {
                        cutReverseFlashPath = path
                    } else {
                        reverseFlashPath = path
                    }
                    else -> { }
                }

                // Choose what to do next, depending on if it's showing document preview window or not.
                if (activity.configuration().getBoolean("showdocument")) {
                    // This matches on the raw type parameter, not the mapped captureType, so
                    // passport captures still reach their own case. A plain obverse opens the
                    // preview only when no flash obverse will follow. A reverse with flash never
                    // opens it here.
                    if (when (type) {
                        VDEnums.VDCaptureType.VD_OBVERSE_WITHOUT_FLASH -> !activity.shouldUseObverseFlash()
                        VDEnums.VDCaptureType.VD_OBVERSE_WITH_FLASH, VDEnums.VDCaptureType.VD_REVERSE_WITHOUT_FLASH,
                        VDEnums.VDCaptureType.VD_OBVERSE_PASSPORT_WITHOUT_FLASH -> true
                        else -> false
                    }) {
                        activity.showDocumentPreview()
                    }

                } else {
                    // Without a preview, images are forwarded right away. Most branches return, so
                    // only the flash obverse and a plain obverse that is waiting for a flash
                    // capture reach the face change below.
                    when (type) {
                        VDEnums.VDCaptureType.VD_OBVERSE_WITH_FLASH -> {
                            activity.processObverse()
                            activity.processObverseFlash()
                        }
                        VDEnums.VDCaptureType.VD_OBVERSE_WITHOUT_FLASH -> {
                            if (!activity.shouldUseObverseFlash()) {
                                activity.processObverse()
                                return
                            }
                        }
                        VDEnums.VDCaptureType.VD_OBVERSE_PASSPORT_WITHOUT_FLASH -> {
                            activity.processObverse()
                            return
                        }
                        VDEnums.VDCaptureType.VD_REVERSE_WITHOUT_FLASH -> {
                            activity.processReverse()
                            return
                        }
                        VDEnums.VDCaptureType.VD_REVERSE_WITH_FLASH -> {
                            activity.processReverseFlash()
                            return
                        }
                        else -> return
                    }

                    // The next capture is set to the reverse face. The obverse images still in the
                    // view model are forwarded again if another flash obverse arrives.
                    activity.viewModel.documentFace = DocumentFace.REVERSE
                }
            }
        }

        fun handleDocumentValidated(activity: DocumentClassificationBaseActivity, continueCapturing: Boolean) {
            // This is the type stored by handleImageCaptured, where passports are already mapped
            // to the plain obverse.
            val captureType = activity.viewModel.captureType

            // The obverse check only chooses which face to repeat when validation asks for another
            // capture.
            val obverse = captureType == VDEnums.VDCaptureType.VD_OBVERSE_WITH_FLASH
                    || captureType == VDEnums.VDCaptureType.VD_OBVERSE_WITHOUT_FLASH
                    || captureType == VDEnums.VDCaptureType.VD_OBVERSE_PASSPORT_WITHOUT_FLASH

            if (continueCapturing) {
                VDLogger.logTag("CONTINUE", "continue with type: $captureType")

                // This is only evaluated when continuing. It throws if the document list is null
                // or empty, and only the first document decides the passport check.
                val isPassport = ValiDasDocument.isOfPassportType(activity.viewModel.documents!![0])

                when (captureType) {
                    VDEnums.VDCaptureType.VD_OBVERSE_WITHOUT_FLASH -> {
                        activity.processObverse()
                        // When the flash obverse is still expected, this returns without changing
                        // the face or fragment, and waits for that capture.
                        if (!isPassport && activity.requiresReverseSide()) {
                            if (!activity.shouldUseObverseFlash()) {
                                activity.viewModel.documentFace = DocumentFace.REVERSE
                            } else {
                                return
                            }

                        } else {
                            // A passport, or a document that needs no reverse, ends the session
                            // successfully once the obverse images have been sent.
                            activity.finishWithResult(true)
                            return
                        }
                    }
                    VDEnums.VDCaptureType.VD_OBVERSE_WITH_FLASH -> {
                        activity.processObverse()
                        // Both obverse pairs are sent, plain first and then flash, before the
                        // reverse is decided.
                        activity.processObverseFlash()
                        if (!isPassport && activity.requiresReverseSide()) {
                            activity.viewModel.documentFace = DocumentFace.REVERSE
                        } else {
                            activity.finishWithResult(true)
                            return
                        }
                    }
                    VDEnums.VDCaptureType.VD_REVERSE_WITHOUT_FLASH -> {
                        activity.processReverse()
                        // A validated reverse without flash always ends the session. Other types,
                        // such as the reverse with flash, return here without finishing.
                        activity.finishWithResult(true)
                        return
                    }
                    else -> return
                }

            } else {
                VDLogger.logTag("REPEAT", "repeat")
                // A repeat stays on the same side. Any type that is not an obverse, including
                // null, maps to REVERSE.
                activity.viewModel.documentFace = if (obverse) {
                    DocumentFace.OBVERSE
                } else {
                    DocumentFace.REVERSE
                }
            }

            // This is reached on a repeat or on the move to the reverse. If a capture fragment is
            // already attached, showCurrentFragment keeps it and only the face in the view model
            // changes.
            activity.viewModel.currentAction = DocumentCaptureFragment::class.java
            activity.showCurrentFragment()
        }

        @JvmStatic
        fun start(context: Context, configuration: Configuration, documents: List<String>) {
            try {
                // Any orientation other than PORTRAIT, such as landscape, opens the landscape
                // subclass.
                val activityClass = when (configuration.getDisplayOrientation("screenorientation")) {
                    DisplayOrientation.PORTRAIT -> PortraitDocumentClassificationActivity::class.java
                    else -> LandscapeDocumentClassificationActivity::class.java
                }

                val intent = Intent(context, activityClass)
                        .putStringArrayListExtra("com.veridas.documentCapture.documentClassificationActivity.imageCapture.documents", ArrayList(documents))

                // The configuration goes along with the intent, and the activity later reads it
                // through configuration().
                DasActivity.startActivity(context, intent, configuration)

            } catch (e: InvalidDisplayOrientationException) {
                // When the orientation is invalid, no screen opens and the finish broadcast is
                // sent without the success extra.
                Log.e(TAG, e.message, e)
                // No screen opens: the session ends unsuccessful.
                VeridasPackageBroadcastHelper.send(context, Intent("com.veridas.documentCapture.documentClassificationActivity.finishSdk"))

            } catch (e: PropertyNameNotFoundException) {
                Log.e(TAG, e.message, e)
                // A missing configuration property ends the session the same way, with the finish
                // broadcast and no success extra.
                VeridasPackageBroadcastHelper.send(context, Intent("com.veridas.documentCapture.documentClassificationActivity.finishSdk"))
            }
        }

        @JvmStatic
        fun getConfiguration(activity: DocumentClassificationBaseActivity): VDDocumentConfiguration {
            // This gives the receiver access to the typed configuration, for example to read
            // secondsWithoutPicture.
            return activity.configuration()
        }
    }
}
