/*
 * Forwards each tag and message unchanged to VDLogger.logTag, so the library's own tags appear in
 * the SDK's log.
 */
package app.document.support;

import com.talbetro.logger.VDLogger;
import com.talbetro.vdlibraryimageprocessing.ValiDas;

/**
 * Hands what the image-processing library logs to the SDK's logger.
 */
public class LogsDelegateAdapter implements ValiDas.ILogsDelegate {

    @Override
    public void log(String tag, String message) {
        VDLogger.logTag(tag, message);
    }
}
