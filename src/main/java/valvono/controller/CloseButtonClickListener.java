/*
 * Ends the capture when the close button is tapped by having the controller's fragment send its
 * finish broadcast with false.
 */
package valvono.controller;

import android.view.View;

/**
 * A tap on the close button ends the capture unsuccessfully.
 */
public class CloseButtonClickListener implements View.OnClickListener {
    public final CloseButtonController controller;

    public CloseButtonClickListener(CloseButtonController controller) {
        this.controller = controller;
    }

    @Override
    public void onClick(View view) {
        controller.fragment.sendFinishBroadcast(false);
    }
}
