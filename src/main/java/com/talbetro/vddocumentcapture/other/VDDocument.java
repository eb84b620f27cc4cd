/*
 * Immutable value holder: every field is final and set once in the constructor, and the getters
 * return them as stored. Equality and hashing use all five fields, so two entries sharing an id
 * but differing in country, type or a flag are different documents, both in sets and as map keys.
 */
package com.talbetro.vddocumentcapture.other;

import java.util.Objects;

/**
 * A document the SDK can capture, as the host sees it.
 */
public final class VDDocument {
    private final String id;
    private final String country;
    private final VDEnums.VDDocumentType type;
    private final boolean reverse;
    private final boolean passport;

    public VDDocument(String id, String country, VDEnums.VDDocumentType type, boolean reverse, boolean passport) {
        this.id = id;
        this.country = country;
        this.type = type;
        this.reverse = reverse;
        this.passport = passport;
    }

    /**
     * Gets the document id, e.g. ES_IDCard_2015.
     */
    public String getId() {
        return id;
    }

    /**
     * Gets the country (the group of the document database), e.g. ES.
     */
    public String getCountry() {
        return country;
    }

    /**
     * Gets the legacy type, VD_ERROR_DOCUMENT when the document has none.
     */
    public VDEnums.VDDocumentType getType() {
        return type;
    }

    /**
     * Whether the document has a reverse to capture.
     */
    public boolean hasReverse() {
        return reverse;
    }

    /**
     * Whether the document is a passport (one face).
     */
    public boolean isPassport() {
        return passport;
    }

    @Override
    public boolean equals(Object other) {
        // instanceof is false for null, so equals(null) is false; the class is final, so no
        // subclass can make the comparison one-sided.
        if (!(other instanceof VDDocument)) {
            return false;
        }
        VDDocument document = (VDDocument) other;
        return id.equals(document.id) && country.equals(document.country) && type == document.type
                && reverse == document.reverse && passport == document.passport;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, country, type, reverse, passport);
    }

    @Override
    public String toString() {
        // For example, id ES_IDCard_2015, country ES, type ES_IDCARD_2015 and a reverse give
        // "ES_IDCard_2015 (ES, ES_IDCARD_2015, with reverse)".
        return id + " (" + country + ", " + type + (passport ? ", passport" : "") + (reverse ? ", with reverse" : "") + ")";
    }
}
