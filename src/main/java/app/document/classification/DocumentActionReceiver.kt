/*
 * Routes the capture module's broadcasts to the classification activity that owns this receiver.
 * Each action string maps to one reaction: finish the activity, finish with a result, pass the
 * validation outcome or captured image to the activity's companion handlers, or re-send a
 * no-capture timeout under the activity's own action name. The receiver keeps a direct reference
 * to one activity. That activity registers it in setupActivity and unregisters it before
 * destruction.
 */
package app.document.classification

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.talbetro.lifecycle.VeridasPackageBroadcastHelper
import com.talbetro.vddocumentcapture.other.VDEnums

class DocumentActionReceiver(val activity: DocumentClassificationBaseActivity) : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Actions that match none of the branches are ignored without any effect.
        when (intent.action) {
            "com.veridas.documentCapture.stopSdk" -> {
                activity.finish()
            }

            "com.veridas.documentCapture.checkDocument.documentValidated" -> {
                // If the extra is missing, the value defaults to true, so the flow moves on rather
                // than asking for the same side again.
                val continueCapturing = intent.getBooleanExtra("com.veridas.documentCapture.checkDocument.documentValidated", true)
                DocumentClassificationBaseActivity.handleDocumentValidated(activity, continueCapturing)
            }

            "com.veridas.documentCapture.documentFragment.finishFragment" -> {
                // If the extra is missing, the finish counts as a failure.
                val success = intent.getBooleanExtra("com.veridas.documentCapture.documentFragment.finishFragment", false)
                activity.finishWithResult(success)
            }

            "com.veridas.documentCapture.dialogFragment.cameraFailure" -> {
                // A camera failure ends the session with an unsuccessful result.
                activity.finishWithResult(false)
            }

            "com.veridas.documentCapture.documentFragment.timeWithoutCapture" -> {
                // The configured secondsWithoutPicture is only a fallback for a missing extra, but
                // it is still read from the configuration on every call, because the argument is
                // evaluated before the lookup.
                val seconds = intent.getIntExtra("com.veridas.documentCapture.documentFragment.timeWithoutCapture.seconds",
                        DocumentClassificationBaseActivity.getConfiguration(activity).getInteger("secondsWithoutPicture"))
                // The cast throws if the type extra is missing.
                val type = intent.getSerializableExtra("com.veridas.documentCapture.documentFragment.timeWithoutCapture.type") as VDEnums.VDCaptureType
                // The passport obverse type is re-sent as the plain obverse type, which matches
                // how handleImageCaptured stores it.
                val realType = if (type === VDEnums.VDCaptureType.VD_OBVERSE_PASSPORT_WITHOUT_FLASH) { VDEnums.VDCaptureType.VD_OBVERSE_WITHOUT_FLASH } else { type }
                val actionIntent = Intent("com.veridas.documentCapture.documentClassificationActivity.timeWithoutCapture")
                actionIntent.putExtra("com.veridas.documentCapture.documentClassificationActivity.timeWithoutCapture.seconds", seconds)
                actionIntent.putExtra("com.veridas.documentCapture.documentClassificationActivity.timeWithoutCapture.type", realType)
                // Re-broadcast under the activity-level action, so listeners of the classification
                // activity get the timeout without knowing about the fragment's action.
                VeridasPackageBroadcastHelper.send(activity, actionIntent)
            }

            "com.veridas.documentCapture.documentFragment.imageCaptured" -> {

                // The path and document list are required, and the non-null assertions throw if
                // the sender leaves either one out.
                val path = intent.getStringExtra("com.veridas.documentCapture.documentFragment.imageCaptured.path")!!
                val type = intent.getSerializableExtra("com.veridas.documentCapture.documentFragment.imageCaptured.type") as VDEnums.VDCaptureType
                val documents = intent.getStringArrayListExtra("com.veridas.documentCapture.documentFragment.imageCaptured.documents")!!
                val blurry = intent.getBooleanExtra("com.veridas.documentCapture.documentFragment.imageCaptured.blurry", false)
                val hasBrights = intent.getBooleanExtra("com.veridas.documentCapture.documentFragment.imageCaptured.hasBrights", false)
                val cut = intent.getBooleanExtra("com.veridas.documentCapture.documentFragment.imageCaptured.cut", false)

                // The cut flag decides which path field of the view model receives this image.
                DocumentClassificationBaseActivity.handleImageCaptured(activity, path, type, documents, blurry, hasBrights, cut)
            }
        }
    }
}
