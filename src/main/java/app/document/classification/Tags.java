/*
 * Holds the shared log tag; the private constructor prevents instances.
 */
package app.document.classification;

/**
 * Log tag of the document classification screens.
 */
public final class Tags {
    public static final String TAG = "DocumentClassification";

    private Tags() {
    }
}
