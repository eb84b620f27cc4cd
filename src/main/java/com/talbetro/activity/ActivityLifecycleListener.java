/*
 * Callback contract for DasActivity. Each event receives the activity itself, so one listener
 * instance can tell several activities apart.
 */
package com.talbetro.activity;

import android.os.Bundle;

import com.talbetro.lifecycle.DasViewModel;

/**
 * Receives the lifecycle events of a DasActivity. DasActivity documents when each one fires
 * relative to the framework callback.
 */
public interface ActivityLifecycleListener {

    /**
     * Following the framework rule, savedInstanceState is null on a first start and holds the
     * saved state on recreation.
     */
    void onCreated(DasActivity<?, ? extends DasViewModel<?>> activity, Bundle savedInstanceState);

    void onResumed(DasActivity<?, ? extends DasViewModel<?>> activity);

    void onPaused(DasActivity<?, ? extends DasViewModel<?>> activity);

    void onBeforeDestroyed(DasActivity<?, ? extends DasViewModel<?>> activity);
}
