/*
 * Each constant carries a fixed lowercase hyphenated name, which ExifMetadataIO writes into
 * TAG_IMAGE_DESCRIPTION; DOCUMENT_REVERSE, for example, gives "document-reverse".
 */
package com.talbetro.metadata.entities;

import org.jetbrains.annotations.NotNull;

/**
 * The kind of image a capture produces; its class name goes into the image metadata.
 */
public enum ArtifactClass {
    DOCUMENT_OBVERSE("document-obverse"),
    DOCUMENT_REVERSE("document-reverse");
    @NotNull
    private final String className;

    private ArtifactClass(String className) {
        this.className = className;
    }

    @NotNull
    public final String getClassName() {
        return this.className;
    }
}
