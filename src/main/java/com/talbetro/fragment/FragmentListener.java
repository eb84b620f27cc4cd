package com.talbetro.fragment;

/**
 * Common type of the listeners a DasFragment notifies.
 */
public interface FragmentListener {
}
