/*
 * Maps each scan feature constant to the fixed string key that getKey returns, set once by the
 * constructor.
 */
package com.talbetro.metadata.entities;

import org.jetbrains.annotations.NotNull;

public enum ScanFeature {
    AUDIO("snr"),
    BIDI_CODE("bidi-code"),
    MRZ("mrz");
    @NotNull
    private final String key;

    private ScanFeature(String key) {
        this.key = key;
    }

    @NotNull
    public final String getKey() {
        return this.key;
    }
}
