/*
 * The two faces of a document that a capture session can target.
 */
package com.talbetro.vddocumentcapture.document;

/**
 * The side of a document being captured.
 */
public enum DocumentFace {
    OBVERSE,
    REVERSE
}
