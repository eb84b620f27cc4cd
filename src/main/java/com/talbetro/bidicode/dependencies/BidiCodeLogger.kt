/*
 * Single-method sink for BidiCodeManager messages; each implementation decides where they go.
 */
package com.talbetro.bidicode.dependencies

/**
 * Receives the messages of the BidiCodeManager.
 */
interface BidiCodeLogger {
    fun log(message: String)
}
