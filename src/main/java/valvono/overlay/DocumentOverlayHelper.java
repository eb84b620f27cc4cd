/*
 * Wraps one PopupWindow created for the activity passed in and forwards isShowing and dismiss to
 * it.
 */
package valvono.overlay;

import android.widget.PopupWindow;

import androidx.fragment.app.FragmentActivity;

import com.talbetro.config.Configuration;

/**
 * A popup that may be shown over the capture screen; the fragment dismisses it when it goes.
 */
public class DocumentOverlayHelper {
    public final PopupWindow window;

    public DocumentOverlayHelper(FragmentActivity activity, Configuration configuration) {
        this.window = new PopupWindow(activity);
    }

    /**
     * Lets a caller check whether the popup is up before deciding to dismiss it.
     */
    public boolean isShowing() {
        return window.isShowing();
    }

    public void dismiss() {
        window.dismiss();
    }
}
