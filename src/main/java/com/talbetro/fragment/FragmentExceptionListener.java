/*
 * A single callback that receives both the reporting fragment and the throwable it passed on.
 */
package com.talbetro.fragment;

/**
 * Receives the exceptions a DasFragment reports through notifyException.
 */
public interface FragmentExceptionListener extends FragmentListener {

    void onException(DasFragment fragment, Throwable cause);
}
