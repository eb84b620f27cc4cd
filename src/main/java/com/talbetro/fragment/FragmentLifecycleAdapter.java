/*
 * Gives all sixteen FragmentLifecycleListener callbacks a body that does nothing. Implementing the
 * interface directly would demand a body for every one of them. None of these bodies reads the
 * fragment, the context or the bundle, and the class keeps no fields. One instance can therefore
 * serve any number of fragments, and a subclass that overrides a callback has no superclass
 * behaviour to keep with a super call.
 */
package com.talbetro.fragment;

import android.content.Context;
import android.os.Bundle;

/**
 * Empty FragmentLifecycleListener, so a listener overrides only the events it needs.
 */
public class FragmentLifecycleAdapter implements FragmentLifecycleListener {

    @Override
    public void onActivityCreated(final DasFragment fragment) {
    }

    @Override
    public void onAfterPaused(final DasFragment fragment) {
    }

    @Override
    public void onAfterResumed(final DasFragment fragment) {
    }

    @Override
    public void onAttached(final DasFragment fragment, final Context context) {
    }

    @Override
    public void onBeforeCreated(final DasFragment fragment, final Bundle savedInstanceState) {
    }

    @Override
    public void onBeforeDestroyed(final DasFragment fragment) {
    }

    @Override
    public void onBeforePaused(final DasFragment fragment) {
    }

    @Override
    public void onBeforeResumed(final DasFragment fragment) {
    }

    @Override
    public void onBeforeStopped(final DasFragment fragment) {
    }

    @Override
    public void onCreated(final DasFragment fragment, final Bundle savedInstanceState) {
    }

    @Override
    public void onDestroyed(final DasFragment fragment) {
    }

    @Override
    public void onDetached(final DasFragment fragment) {
    }

    @Override
    public void onPaused(final DasFragment fragment) {
    }

    @Override
    public void onResumed(final DasFragment fragment) {
    }

    @Override
    public void onStarted(final DasFragment fragment) {
    }

    @Override
    public void onStopped(final DasFragment fragment) {
    }
}
