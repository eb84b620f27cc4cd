/*
 * Checks that the package broadcast helper delivers only the actions a receiver registered for,
 * sends them to the app's own package, and stops delivering after unregister. Each send goes
 * through the helper and then drains the main looper. The receiver records "action@package"
 * strings, so one list checks both the action filter and the target package.
 */
package com.talbetro.lifecycle;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VeridasPackageBroadcastHelperTest {
    private final List<String> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Joins the action and the target package, so "a" sent in this app is recorded as "a@"
            // plus the app's package name.
            received.add(intent.getAction() + "@" + intent.getPackage());
        }
    };

    private void send(Context context, String action) {
        VeridasPackageBroadcastHelper.INSTANCE.send(context, new Intent(action));
        // Runs the delivery posted to the main looper before the next send, so received keeps the
        // send order.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void deliversRegisteredActionsInThePackageUntilUnregistered() {
        Context context = RuntimeEnvironment.getApplication();
        VeridasPackageBroadcastHelper.INSTANCE.register(context, receiver, Arrays.asList("a", "b"));

        send(context, "a");
        send(context, "c");
        send(context, "b");
        // "c" was never registered, so only "a" and "b" arrive, in the order they were sent.
        assertEquals(Arrays.asList("a@" + context.getPackageName(), "b@" + context.getPackageName()), received);

        VeridasPackageBroadcastHelper.INSTANCE.unregister(context, receiver);
        send(context, "a");
        // After unregister the extra "a" adds nothing, and the two earlier entries remain.
        assertEquals(2, received.size());
    }
}
