/*
 * Pairs each SDK module constant with its fixed hyphenated string key, stored in a final field and
 * returned unchanged by getKey.
 */
package com.talbetro.metadata.entities;

import org.jetbrains.annotations.NotNull;

public enum SdkModule {
    SDK_DOCUMENT_CAPTURE("sdk-document-capture"),
    SDK_PHOTO_SELFIE_CAPTURE("sdk-photo-selfie-capture"),
    SDK_SELFIE_ALIVE_CAPTURE("sdk-selfie-alive-capture"),
    SDK_VIDEO_SELFIE_CAPTURE("sdk-video-selfie-capture"),
    SDK_NFC("sdk-nfc");
    @NotNull
    private final String key;

    private SdkModule(String key) {
        this.key = key;
    }

    @NotNull
    public final String getKey() {
        return this.key;
    }
}
