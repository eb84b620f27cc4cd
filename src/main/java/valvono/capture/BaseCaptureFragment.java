/*
 * Helper tasks read and write these public fields directly instead of going through methods. The
 * listener registered in the constructor keeps active in step with resume and pause. Work that
 * arrives later from camera or worker threads can check that flag and return once the fragment is
 * paused, as ScheduleCaptureRunnable does. isReady adds the camera state to the flag.
 */
package valvono.capture;

import android.app.ProgressDialog;

import androidx.appcompat.app.AlertDialog;

import com.talbetro.config.Configuration;
import com.talbetro.fragment.DasCaptureFragment;
import com.talbetro.fragment.DasFragment;
import com.talbetro.fragment.FragmentLifecycleAdapter;
import com.talbetro.lifecycle.DasViewModel;
import com.talbetro.vddocumentcapture.R;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Capture fragment with the dialogs of the capture screen and its resumed flag.
 */
public abstract class BaseCaptureFragment<C extends Configuration, V extends DasViewModel<C>> extends DasCaptureFragment<C, V> {
    public AlertDialog alertDialog;
    /**
     * Shown by PostCreateTask once the views exist, when the configuration asks for it.
     */
    public AlertDialog infoDialog;
    /**
     * The flash-waiting dialog, which onCreateView creates.
     */
    public ProgressDialog progressDialog;
    /**
     * DialogShowListener applies this to the positive button of alerts that don't use the white
     * style.
     */
    public int dialogButtonColor;
    /**
     * True while the fragment is resumed. The detection callbacks do nothing while it is false.
     */
    public final AtomicBoolean active = new AtomicBoolean(false);
    /**
     * True while a preview frame is queued for analysis; written by the camera session.
     */
    public volatile boolean frameAnalysisPending;

    public BaseCaptureFragment() {
        addLifecycleListener(new FragmentLifecycleAdapter() {
            @Override
            public void onResumed(DasFragment fragment) {
                active.set(true);
            }

            @Override
            public void onPaused(DasFragment fragment) {
                active.set(false);
            }
        });
    }

    /**
     * Ready while resumed with an open camera.
     */
    public boolean isReady() {
        return active.get() && isCameraOpen();
    }

    /**
     * The style "white", in any case, keeps the activity's own alert theme; any other style uses
     * VeridasDialog.
     */
    public AlertDialog.Builder createAlertBuilder(String style) {
        // ExceptionAlertTask and RestartDialogRunnable repeat this check to skip recolouring the
        // button of white alerts.
        if (style.equalsIgnoreCase("white")) {
            return new AlertDialog.Builder(requireActivity());
        }
        return new AlertDialog.Builder(requireActivity(), R.style.VeridasDialog);
    }
}
