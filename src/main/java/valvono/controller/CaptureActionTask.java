/*
 * Wraps a camera action as a Runnable so it can be posted to another thread.
 */
package valvono.controller;

import com.talbetro.camera.CameraAction;

/**
 * Runs a camera action once the controller's camera is ready, telling it whether there is one.
 */
public class CaptureActionTask implements Runnable {
    public final CameraController controller;
    public final CameraAction action;

    public CaptureActionTask(CameraController controller, CameraAction action) {
        this.controller = controller;
        this.action = action;
    }

    @Override
    public void run() {
        // The camera is checked when the task runs, not when it is built, so a camera opened or
        // released in between is seen.
        action.execute(controller.camera != null);
    }
}
