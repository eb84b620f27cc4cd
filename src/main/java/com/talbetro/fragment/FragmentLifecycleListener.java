/*
 * Declares one callback per lifecycle step of a DasFragment, each taking the fragment so one
 * listener can serve several fragments. Create, destroy, pause, resume and stop have Before
 * variants, and pause and resume also After variants, giving hooks on both sides of those steps.
 * Extending the empty FragmentListener lets these listeners be held wherever that common type is
 * expected.
 */
package com.talbetro.fragment;

import android.content.Context;
import android.os.Bundle;

/**
 * Receives the lifecycle events of a DasFragment. DasFragment documents when each one fires
 * relative to the framework callback.
 */
public interface FragmentLifecycleListener extends FragmentListener {

    void onActivityCreated(DasFragment fragment);

    void onAfterPaused(DasFragment fragment);

    void onAfterResumed(DasFragment fragment);

    void onAttached(DasFragment fragment, Context context);

    void onBeforeCreated(DasFragment fragment, Bundle savedInstanceState);

    void onBeforeDestroyed(DasFragment fragment);

    void onBeforePaused(DasFragment fragment);

    void onBeforeResumed(DasFragment fragment);

    void onBeforeStopped(DasFragment fragment);

    void onCreated(DasFragment fragment, Bundle savedInstanceState);

    void onDestroyed(DasFragment fragment);

    void onDetached(DasFragment fragment);

    void onPaused(DasFragment fragment);

    void onResumed(DasFragment fragment);

    void onStarted(DasFragment fragment);

    void onStopped(DasFragment fragment);
}
