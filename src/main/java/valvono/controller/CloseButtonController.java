/*
 * Reads the close button's three settings once from the configuration and keeps them beside the
 * fragment and the button for the fragment to use. Nothing here creates or wires the button.
 */
package valvono.controller;

import android.widget.ImageButton;

import com.talbetro.config.Configuration;
import com.talbetro.config.PropertyNameNotFoundException;
import com.talbetro.log.Log;

import valvono.capture.DocumentCaptureFragment2;

/**
 * The close button's settings (closebutton, closebuttoncustomimage, closebuttonimage) and the
 * button itself, which the fragment creates when enabled.
 */
public class CloseButtonController {
    public static final String TAG = CloseButtonController.class.getSimpleName();

    /**
     * Implemented by the capture fragment that the close button ends.
     */
    public interface CloseButtonListener {
    }

    public final DocumentCaptureFragment2<?, ?> fragment;
    public boolean enabled;
    public boolean customImage;
    /**
     * Name of the drawable used when customImage is set.
     */
    public String customImageName;
    /**
     * Null until assigned from outside this class.
     */
    public ImageButton button;

    public CloseButtonController(Configuration configuration, DocumentCaptureFragment2<?, ?> fragment) {
        this.fragment = fragment;
        // The keys are read in order within one try block. If closebutton is missing, all three
        // fields keep false, false and null. If only closebuttonimage is missing, enabled and
        // customImage are kept. Errors are logged, not thrown.
        try {
            enabled = configuration.getBoolean("closebutton");
            customImage = configuration.getBoolean("closebuttoncustomimage");
            customImageName = configuration.getString("closebuttonimage");
        } catch (PropertyNameNotFoundException ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }
    }
}
