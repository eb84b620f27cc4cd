/*
 * A subclass registered with DasActivity.addActivityLifecycleListener receives every event but
 * acts only on the ones it overrides; the others return at once.
 */
package com.talbetro.activity;

import android.os.Bundle;

import com.talbetro.lifecycle.DasViewModel;

/**
 * Empty ActivityLifecycleListener, so a listener overrides only the events it needs.
 */
public class ActivityLifecycleAdapter implements ActivityLifecycleListener {

    @Override
    public void onCreated(final DasActivity<?, ? extends DasViewModel<?>> activity, final Bundle savedInstanceState) {
    }

    @Override
    public void onResumed(final DasActivity<?, ? extends DasViewModel<?>> activity) {
    }

    @Override
    public void onPaused(final DasActivity<?, ? extends DasViewModel<?>> activity) {
    }

    /**
     * An override of this runs before super.onDestroy, while the activity's fragments and view
     * model are still reachable.
     */
    @Override
    public void onBeforeDestroyed(final DasActivity<?, ? extends DasViewModel<?>> activity) {
    }
}
