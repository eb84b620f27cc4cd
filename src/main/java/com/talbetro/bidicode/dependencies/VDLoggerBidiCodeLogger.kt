/*
 * Sends every message to VDLogger.log under the fixed tag BidiCodeManager.
 */
package com.talbetro.bidicode.dependencies

import com.talbetro.logger.VDLogger

/**
 * Writes the BidiCodeManager messages through VDLogger.
 */
class VDLoggerBidiCodeLogger : BidiCodeLogger {

    companion object {
        private const val TAG = "BidiCodeManager"
    }

    override fun log(message: String) {
        VDLogger.log(TAG, message)
    }
}
