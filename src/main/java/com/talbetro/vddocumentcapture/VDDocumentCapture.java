/*
 * Static entry point for a document capture session that allows one session at a time through an
 * atomic started flag. startWithDocumentIDs stores the delegate, loads configuration, starts
 * logging and the image-processing library, filters the requested ids and registers a receiver for
 * four package broadcasts. It then opens either a tutorial screen or the classification screen.
 * The receiver relays captured images, idle-time notices and tutorial results to the delegate.
 * finishSdk, reached from a broadcast or from stop, unregisters the receiver, ends the logger
 * session, finishes the library and reports the outcome. The delegate, document ids and receiver
 * are shared between these calls through static fields.
 */
package com.talbetro.vddocumentcapture;

import app.document.classification.DocumentClassificationBaseActivity;
import app.document.classification.Tags;
import app.document.support.DocumentMapper;
import app.document.support.LogsDelegateAdapter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.talbetro.activity.DasActivity;
import com.talbetro.config.Configuration;
import com.talbetro.config.InvalidDisplayOrientationException;
import com.talbetro.config.PropertyNameNotFoundException;
import com.talbetro.display.DisplayOrientation;
import com.talbetro.lifecycle.VeridasPackageBroadcastHelper;
import com.talbetro.log.Log;
import com.talbetro.logger.VDLogger;
import com.talbetro.logger.exception.VDLoggerException;
import com.talbetro.logger.firebase.FirebaseConfiguration;
import com.talbetro.util.Util;
import com.talbetro.vddocumentcapture.activities.LandscapeDocumentCaptureTutorialActivity;
import com.talbetro.vddocumentcapture.activities.PortraitDocumentCaptureTutorialActivity;
import com.talbetro.vddocumentcapture.config.VDDocumentConfiguration;
import com.talbetro.vddocumentcapture.other.VDDocument;
import com.talbetro.vddocumentcapture.other.VDEnums.VDCaptureType;
import com.talbetro.vddocumentcapture.other.VDEnums.VDDocumentType;
import com.talbetro.vdlibraryimageprocessing.VDDocumentsDB;
import com.talbetro.vdlibraryimageprocessing.ValiDas;
import com.talbetro.vdlibraryimageprocessing.ValiDasDocument;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

@Keep
public final class VDDocumentCapture {
    private static final String TAG = "VDDocumentCapture";
    /**
     * Action that stop broadcasts to the package before tearing the session down.
     */
    public static final String FORCE_STOP = "com.veridas.documentCapture.stopSdk";
    /**
     * Filtered document ids of the current session, set in startWithDocumentIDs and read again
     * when classification starts after the tutorial.
     */
    private static List<String> mDocuments;
    /**
     * Actions the session receiver is registered for; onReceive dispatches each of them.
     */
    private static final List<String> RECEIVER_LIST = Arrays.asList(new String[]{"com.veridas.documentCapture.documentClassificationActivity.finishSdk", "com.veridas.documentCapture.documentTutorialFragment.tutorialFinished", "com.veridas.documentCapture.documentClassificationActivity.timeWithoutCapture", "com.veridas.documentCapture.documentClassificationActivity.imageCapture"});
    /**
     * Replaced on every start call, even while a session runs, so callbacks from a running session
     * go to the latest delegate.
     */
    private static IVDDocumentCapture mDelegate = null;
    /**
     * Set by the first start and cleared by finishSdk; getAndSet makes setup and teardown each run
     * once per session.
     */
    private static final AtomicBoolean started = new AtomicBoolean(false);
    /**
     * Built anew for each session and kept so finishSdk can unregister it.
     */
    private static BroadcastReceiver receiver = null;
    public static final int CLOSE_SDK_DELAY_MILLIS = 200;

    /**
     * Builds a map from group key to that group's public document models. Documents whose numeric
     * legacy id maps to VD_ERROR_DOCUMENT are logged and skipped, and groups left empty are
     * dropped, so the result can have fewer groups than the database.
     */
    public static Map<String, List<VDDocument>> getCountryDocuments(Context context) {
        try {
            // Its return value is unused; an IllegalArgumentException from it is only logged, and
            // the database read still happens.
            ValiDas.getCountryDocuments(context);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        Map<String, List<ValiDasDocument>> documentsByGroup = VDDocumentsDB.getAllDocumentsByGroup(context);
        Map<String, List<VDDocument>> countryDocuments = new HashMap<>();
        Iterator<Entry<String, List<ValiDasDocument>>> groupIterator = documentsByGroup.entrySet().iterator();

        while(groupIterator.hasNext()) {
            Entry<String, List<ValiDasDocument>> group = groupIterator.next();
            List<VDDocument> documents = new ArrayList<>();
            Iterator<ValiDasDocument> documentIterator = group.getValue().iterator();

            while(documentIterator.hasNext()) {
                ValiDasDocument document = documentIterator.next();
                // Integer.parseInt throws NumberFormatException for a non-numeric legacy id, and
                // nothing here catches it.
                VDDocumentType documentType = VDDocumentType.fromInt(Integer.parseInt(document.getLegacyID()));
                if (documentType != VDDocumentType.VD_ERROR_DOCUMENT) {
                    documents.add(DocumentMapper.toVDDocument(context, document));
                } else {
                    Log.i("VDDocumentDB", "Document " + document.getId() + " is not in VDEnums and it will not be included");
                }
            }

            if (!documents.isEmpty()) {
                countryDocuments.put(group.getKey(), documents);
            }
        }

        return countryDocuments;
    }

    /**
     * Keeps input order and gives one model per id, duplicates included; the for loop's update
     * clause adds the document built in the body.
     */
    private static List<VDDocument> parseIDToVDDocumentList(Context context, List<String> documentIds) {
        List<VDDocument> documents = new ArrayList<>();

        VDDocument document;
        for(Iterator<String> iterator = documentIds.iterator(); iterator.hasNext(); documents.add(document)) {
            String documentId = iterator.next();
            ValiDasDocument valiDasDocument = VDDocumentsDB.getDocumentWithId(context, documentId);
            document = DocumentMapper.toVDDocument(context, valiDasDocument);
        }

        return documents;
    }

    /**
     * Begins a session unless one is running; a call made while started only swaps the delegate.
     * Properties override the configuration only when non-null.
     */
    public static void startWithDocumentIDs(@NonNull IVDDocumentCapture delegate, @NonNull Context context, List<String> documentIds, Map<String, String> properties) {
        Objects.requireNonNull(delegate, "Delegate must not be null");
        Objects.requireNonNull(context, "Context must not be null");
        mDelegate = delegate;
        // getAndSet claims the session atomically, so of concurrent callers only one runs the
        // setup.
        if (!started.getAndSet(true)) {
            Context applicationContext = context.getApplicationContext();
            // Final so the receiver's startClassification reuses this session's configuration
            // later.
            final Configuration configuration = new VDDocumentConfiguration(applicationContext.getResources());
            if (properties != null) {
                configuration.load(properties);
            }

            LogsDelegateAdapter logsDelegate = new LogsDelegateAdapter();
            // The logger reads the configuration after the properties are loaded, so the passed
            // properties affect logging too.
            startLogger(applicationContext, configuration);
            ValiDas.getInstance(applicationContext);
            ValiDas.setLogsDelegate(logsDelegate);
            // Set before the receiver is registered, so a tutorialFinished broadcast already finds
            // the filtered ids.
            mDocuments = filterDocumentsThatMustBePassedAlone(applicationContext, documentIds);
            // Must be assigned before registerReceivers, which registers whatever the static field
            // holds.
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context receiverContext, Intent intent) {
                    String action = intent.getAction();
                    switch(action) {
                        case "com.veridas.documentCapture.documentClassificationActivity.timeWithoutCapture":
                            this.timeWithoutCapture(receiverContext, intent);
                            break;
                        case "com.veridas.documentCapture.documentClassificationActivity.imageCapture":
                            this.imageCapture(receiverContext, intent);
                            break;
                        case "com.veridas.documentCapture.documentClassificationActivity.finishSdk":
                            this.finishSdk(receiverContext, intent);
                            break;
                        case "com.veridas.documentCapture.documentTutorialFragment.tutorialFinished":
                            this.startClassification(receiverContext, intent);
                            break;
                        default:
                            break;
                    }

                }

                private void startClassification(Context receiverContext, Intent intent) {
                    // A missing extra counts as finished; false ends the session unsuccessfully
                    // instead of starting classification.
                    if (intent.getBooleanExtra("com.veridas.documentCapture.documentTutorialFragment.tutorialFinished", true)) {
                        // Checked because stop may have ended the session while the tutorial was
                        // showing.
                        if (VDDocumentCapture.isStarted()) {
                            DocumentClassificationBaseActivity.start(receiverContext, configuration, VDDocumentCapture.mDocuments);
                        }
                    } else {
                        VDDocumentCapture.finishSdk(receiverContext, false);
                    }

                }

                private void finishSdk(Context receiverContext, Intent intent) {
                    // A missing result extra is treated as unsuccessful.
                    VDDocumentCapture.finishSdk(receiverContext, intent.getBooleanExtra("com.veridas.documentCapture.documentClassificationActivity.finishSdk", false));
                }

                private void imageCapture(Context receiverContext, Intent intent) {
                    String imagePath = intent.getStringExtra("com.veridas.documentCapture.documentClassificationActivity.imageCapture");
                    VDCaptureType captureType = (VDCaptureType)intent.getSerializableExtra("com.veridas.documentCapture.documentClassificationActivity.imageCapture.type");
                    ArrayList<String> capturedDocumentIds = intent.getStringArrayListExtra("com.veridas.documentCapture.documentClassificationActivity.imageCapture.documents");
                    // The same ids are turned into both an enum list and model list, so each
                    // callback pair below gets both forms.
                    List<VDDocumentType> documentTypes = VDDocumentCapture.parseIDToEnumList(receiverContext, capturedDocumentIds);
                    List<VDDocument> documents = VDDocumentCapture.parseIDToVDDocumentList(receiverContext, capturedDocumentIds);
                    boolean cut = intent.getBooleanExtra("com.veridas.documentCapture.documentClassificationActivity.imageCapture.cut", false);
                    File imageFile = new File(imagePath);

                    try {
                        // A missing file produces no callback, only the delete in finally.
                        if (imageFile.exists()) {
                            byte[] imageBytes = Util.fileToByteArray(imageFile);
                            ByteArrayInputStream imageStream = new ByteArrayInputStream(imageBytes);
                            // The cut flag picks the cut callbacks. Each capture is delivered
                            // twice, stream with enum list first and then bytes with document
                            // models, both built over the same byte array.
                            if (cut) {
                                VDDocumentCapture.mDelegate.VDDocumentCutCaptured(imageStream, captureType, documentTypes);
                                VDDocumentCapture.mDelegate.VDDocumentCutCaptured(imageBytes, captureType, documents);
                            } else {
                                VDDocumentCapture.mDelegate.VDDocumentCaptured(imageStream, captureType, documentTypes);
                                VDDocumentCapture.mDelegate.VDDocumentCaptured(imageBytes, captureType, documents);
                            }
                        }
                    } catch (IOException e) {
                        Log.e(TAG, e.getMessage(), e);
                    } finally {
                        // The captured image is only handed over once; its file is always removed
                        Util.deleteRecursive(imageFile);
                    }

                }

                private void timeWithoutCapture(Context receiverContext, Intent intent) {
                    // Seconds default to 0 when the extra is absent.
                    int seconds = intent.getIntExtra("com.veridas.documentCapture.documentClassificationActivity.timeWithoutCapture.seconds", 0);
                    VDCaptureType captureType = (VDCaptureType)intent.getSerializableExtra("com.veridas.documentCapture.documentClassificationActivity.timeWithoutCapture.type");
                    VDDocumentCapture.mDelegate.VDTimeWithoutPhotoTaken(seconds, captureType);
                }
            };
            registerReceivers(applicationContext);

            try {
                // If showtutorial cannot be found, the outer catch only logs it; no screen opens
                // and the started flag stays set.
                if (configuration.getBoolean("showtutorial")) {
                    try {
                        DisplayOrientation orientation = configuration.getDisplayOrientation("tutorialscreenorientation");
                        // Any orientation other than PORTRAIT gets the landscape tutorial. If the
                        // orientation property is missing or invalid, the error is logged, no
                        // screen starts, and the session ends unsuccessful.
                        DasActivity.startActivity(applicationContext, orientation == DisplayOrientation.PORTRAIT ? PortraitDocumentCaptureTutorialActivity.class : LandscapeDocumentCaptureTutorialActivity.class, configuration);
                    } catch (InvalidDisplayOrientationException | PropertyNameNotFoundException e) {
                        Log.e(Tags.TAG, e.getMessage(), e);
                        finishSdk(applicationContext, false);
                    }
                } else {
                    // Without the tutorial, classification starts at once with the filtered ids.
                    DocumentClassificationBaseActivity.start(applicationContext, configuration, mDocuments);
                }
            } catch (PropertyNameNotFoundException e) {
                Log.e(TAG, e.getMessage(), e);
            }

        }
    }

    /**
     * With more than one id, drops ids whose document must be passed alone (logging each) and ids
     * of unknown documents, keeping order. A single id or an empty list comes back as the same
     * list object, unchecked. Example: [a, b] where b must be passed alone gives [a], but [b]
     * alone stays [b].
     */
    private static List<String> filterDocumentsThatMustBePassedAlone(Context context, List<String> documentIds) {
        List<String> filtered = new ArrayList<>();
        if (documentIds.size() > 1) {
            Iterator<String> iterator = documentIds.iterator();

            while(iterator.hasNext()) {
                String documentId = iterator.next();
                ValiDasDocument document = VDDocumentsDB.getDocumentWithId(context, documentId);
                if (document.getMustBePassedAlone()) {
                    Log.e(TAG, "Document %s must be passed alone and it will be removed", documentId);
                } else if (!document.isUnknown()) {
                    filtered.add(documentId);
                }
            }
        } else {
            filtered = documentIds;
        }

        return filtered;
    }

    /**
     * getAndSet(false) lets teardown run only once, so a later call, such as a finishSdk broadcast
     * after stop, does nothing. The steps run in this order: unregister the receiver, log and end
     * the logger session, finish the library, and finally tell the delegate.
     */
    private static void finishSdk(Context context, boolean successful) {
        if (started.getAndSet(false)) {
            if (receiver != null) {
                VeridasPackageBroadcastHelper.INSTANCE.unregister(context, receiver);
            }

            VDLogger.logTag("FINISH_SDK", "Successfully: " + successful);
            VDLogger.endSession(successful);
            ValiDas.finish(context);
            mDelegate.VDDocumentCaptureFinished(successful);
        }

    }

    /**
     * Reads the keys from a fresh configuration built from the given resources; it does not depend
     * on a running session.
     */
    public static ArrayList<String> getConfigurationKeys(Context context) {
        return (new VDDocumentConfiguration(context.getResources())).getKeys();
    }

    public static String getVersion() {
        return "4.8.0";
    }

    public static boolean isStarted() {
        return started.get();
    }

    /**
     * Looks up each enum's document by its getOrdinal value as a legacy id string, the reverse of
     * the parse in parseIDToEnumList. Example: a value of 5 is looked up as "5".
     */
    private static List<String> parseEnumToIDlist(Context context, List<VDDocumentType> documentTypes) {
        List<String> documentIds = new ArrayList<>();
        Iterator<VDDocumentType> iterator = documentTypes.iterator();

        while(iterator.hasNext()) {
            VDDocumentType documentType = iterator.next();
            ValiDasDocument document = VDDocumentsDB.getDocumentWithLegacyID(context, String.valueOf(documentType.getOrdinal()));
            documentIds.add(document.getId());
        }

        return documentIds;
    }

    /**
     * One enum per id, in order, parsed from the numeric legacy id; unlike getCountryDocuments,
     * nothing is filtered out here.
     */
    private static List<VDDocumentType> parseIDToEnumList(Context context, List<String> documentIds) {
        List<VDDocumentType> documentTypes = new ArrayList<>();

        VDDocumentType documentType;
        for(Iterator<String> iterator = documentIds.iterator(); iterator.hasNext(); documentTypes.add(documentType)) {
            String documentId = iterator.next();
            ValiDasDocument document = VDDocumentsDB.getDocumentWithId(context, documentId);
            documentType = VDDocumentType.fromInt(Integer.parseInt(document.getLegacyID()));
        }

        return documentTypes;
    }

    /**
     * Registers the static receiver, so that field must already be set.
     */
    private static void registerReceivers(Context context) {
        VeridasPackageBroadcastHelper.INSTANCE.register(context, receiver, RECEIVER_LIST);
    }

    /**
     * Converts the enum types to document ids and starts with no properties.
     */
    @Deprecated
    public static void start(@NonNull IVDDocumentCapture delegate, @NonNull Context context, @NonNull List<VDDocumentType> documentTypes) {
        try {
            // Called before the enum-to-id lookup, as getCountryDocuments also does; an
            // IllegalArgumentException is only logged.
            ValiDas.getCountryDocuments(context);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        startWithDocumentIDs(delegate, context, parseEnumToIDlist(context, documentTypes), null);
    }

    /**
     * Same as the three-argument start, except that the properties are passed through.
     */
    @Deprecated
    public static void start(@NonNull IVDDocumentCapture delegate, @NonNull Context context, @NonNull List<VDDocumentType> documentTypes, Map<String, String> properties) {
        try {
            ValiDas.getCountryDocuments(context);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        startWithDocumentIDs(delegate, context, parseEnumToIDlist(context, documentTypes), properties);
    }

    /**
     * Reads logging settings in order. If one lookup throws, the values after it keep their empty
     * or false defaults, and the logger still starts. Example: with projectid missing,
     * applicationId and the firebase flag are read, while projectId, storageBucket and userId stay
     * empty.
     */
    private static void startLogger(Context context, Configuration configuration) {
        String applicationId = "";
        String projectId = "";
        boolean firebaseEnabled = false;
        String storageBucket = "";
        String userId = "";
        String userSuffix = "";
        try {
            applicationId = configuration.getString("applicationid");
            firebaseEnabled = configuration.getBoolean("firebase");
            projectId = configuration.getString("projectid");
            storageBucket = configuration.getString("storagebucket");
            userId = configuration.getString("userid");
        } catch (PropertyNameNotFoundException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        // A user id made of two parts joined by "_" is passed on as id and suffix
        String[] userIdParts = userId.split("_");
        // Example: "abc_12" gives id "abc" and suffix "12"; "a_b_c" splits into three parts, so it
        // is kept whole with an empty suffix.
        if (userIdParts.length == 2) {
            userId = userIdParts[0];
            userSuffix = userIdParts[1];
        }

        // Built even when Firebase is off, but only passed to the logger when the flag is set.
        FirebaseConfiguration firebaseConfiguration = new FirebaseConfiguration(userId, userSuffix, applicationId, projectId, storageBucket, "document");

        try {
            // The Android logger is requested first; a VDLoggerException at any step is logged and
            // skips the remaining steps, including startSession.
            VDLogger.addLogger(VDLogger.ANDROID, null);
            if (firebaseEnabled) {
                VDLogger.addLogger(VDLogger.FIREBASE, firebaseConfiguration);
            }

            VDLogger.startSession(context);
        } catch (VDLoggerException e) {
            Log.e(TAG, e.getMessage(), e);
        }

    }

    /**
     * Does nothing unless a session runs. Otherwise it broadcasts FORCE_STOP to the package and
     * then tears down as unsuccessful, so the delegate gets VDDocumentCaptureFinished(false).
     */
    public static void stop(@NonNull Context context) {
        if (isStarted()) {
            Intent intent = new Intent(FORCE_STOP);
            VeridasPackageBroadcastHelper.INSTANCE.send(context, intent);
            finishSdk(context, false);
        }

    }

    private VDDocumentCapture() {
    }

    /**
     * Callbacks the session makes on the delegate: the session outcome, each captured image and
     * idle-time notices.
     */
    @Keep
    public interface IVDDocumentCapture {
        /**
         * Called from finishSdk as the last step of teardown, at most once per session.
         */
        void VDDocumentCaptureFinished(boolean successful);

        @Deprecated
        void VDDocumentCaptured(ByteArrayInputStream image, VDCaptureType captureType, List<VDDocumentType> documentTypes);

        /**
         * Sent right after the stream variant for the same capture, with models for the documents
         * named in the broadcast.
         */
        void VDDocumentCaptured(byte[] image, VDCaptureType captureType, List<VDDocument> documents);

        @Deprecated
        void VDDocumentCutCaptured(ByteArrayInputStream image, VDCaptureType captureType, List<VDDocumentType> documentTypes);

        @Deprecated
        void VDDocumentCutCaptured(byte[] image, VDCaptureType captureType, List<VDDocument> documents);

        /**
         * Seconds and capture type come from the timeWithoutCapture broadcast extras; seconds is 0
         * when absent.
         */
        void VDTimeWithoutPhotoTaken(int seconds, VDCaptureType captureType);
    }
}
