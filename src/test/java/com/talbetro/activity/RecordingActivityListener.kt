/*
 * Appends one string per lifecycle callback to a list shared by several listeners, each prefixed
 * with the listener's name, so a test can compare the call order across listeners. Callbacks that
 * are not overridden fall through to ActivityLifecycleAdapter and leave no entry.
 */
package com.talbetro.activity

import android.os.Bundle
import com.talbetro.lifecycle.DasViewModel

/**
 * Records each event as "name event"; overrides with the types the SDK's Kotlin activities use.
 */
class RecordingActivityListener(private val events: MutableList<String>, private val name: String) : ActivityLifecycleAdapter() {

    override fun onCreated(activity: DasActivity<*, out DasViewModel<*>>?, savedInstanceState: Bundle?) {
        events.add("$name created")
    }

    override fun onResumed(activity: DasActivity<*, out DasViewModel<*>>?) {
        events.add("$name resumed")
    }

    override fun onPaused(activity: DasActivity<*, out DasViewModel<*>>?) {
        events.add("$name paused")
    }

    override fun onBeforeDestroyed(activity: DasActivity<*, out DasViewModel<*>>?) {
        events.add("$name beforeDestroyed")
    }
}
