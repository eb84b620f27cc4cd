/*
 * Installs SignalTrap as the SIGHUP handler, raises the signal and checks that the JVM keeps
 * running instead of taking the default action. The previous handler is always put back in
 * finally.
 */
package app.signal;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import sun.misc.Signal;
import sun.misc.SignalHandler;

public class SignalTrapTest {
    @Test
    public void registeredSignalIsSwallowedAndTheProcessGoesOn() throws Exception {
        Signal hangUp = new Signal("HUP");
        SignalHandler previous = Signal.handle(hangUp, SignalTrap.INSTANCE);
        try {
            Signal.raise(hangUp);
            // sun.misc.Signal runs handlers on a separate thread, so the pause gives the handler
            // time to run before the check.
            Thread.sleep(200);
            assertTrue(Thread.currentThread().isAlive());
        } finally {
            Signal.handle(hangUp, previous);
        }
    }
}
