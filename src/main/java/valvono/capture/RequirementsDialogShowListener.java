/*
 * Adds nothing to DialogShowListener; it only gives the requirements alert its own listener type.
 */
package valvono.capture;

/**
 * Colours the button of the hardware requirements alert like every other capture alert.
 */
public class RequirementsDialogShowListener extends DialogShowListener {

    public RequirementsDialogShowListener(DocumentCaptureFragment2<?, ?> fragment) {
        super(fragment);
    }
}
