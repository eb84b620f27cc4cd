/*
 * A Kotlin object, so one stateless instance serves all callers, reached from Java as INSTANCE.
 * Senders and receivers meet only through action strings.
 */
package com.talbetro.lifecycle

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build

/**
 * Broadcasts between the SDK's screens and its facade. They stay inside the app: sent broadcasts
 * are limited to the app's package and receivers are registered as not exported.
 */
object VeridasPackageBroadcastHelper {

    /**
     * Sets the intent's package to the app's package, then sends it.
     */
    fun send(context: Context, intent: Intent) {
        // setPackage changes the caller's own Intent, so the intent keeps this package after the
        // call.
        intent.setPackage(context.packageName)
        context.sendBroadcast(intent)
    }

    /**
     * Registers the receiver for the given actions on the application context, so it may be
     * unregistered through any context of the app, e.g. an activity's.
     */
    fun register(context: Context, receiver: BroadcastReceiver, actions: List<String>) {
        val filter = IntentFilter()
        actions.forEach { filter.addAction(it) }

        val applicationContext = context.applicationContext
        // RECEIVER_NOT_EXPORTED exists from API 33, so older versions use the form without flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            applicationContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            applicationContext.registerReceiver(receiver, filter)
        }
    }

    /**
     * Throws IllegalArgumentException when the receiver is not registered.
     */
    fun unregister(context: Context, receiver: BroadcastReceiver) {
        // Only receivers added through register are found here, because both use the application
        // context. A receiver registered directly on an activity is not found.
        context.applicationContext.unregisterReceiver(receiver)
    }
}
