/*
 * Holds one immutable document record whose fields are set once by the package-private
 * constructor; isOfPassportType looks the id up through VDDocumentsDB and gives false when no
 * record comes back.
 */
package com.talbetro.vdlibraryimageprocessing;

/**
 * STAND-IN for the maker's image-processing library (no registry serves it): one document of the
 * document database (documents.csv).
 */
public class ValiDasDocument {
    /** Country of a document that belongs to no country. */
    static final String UNKNOWN_COUNTRY = "XX";

    private final String id;
    private final String legacyId;
    private final String country;
    private final double proportion;
    private final boolean reverse;
    private final boolean passport;
    private final boolean mustBePassedAlone;

    ValiDasDocument(String id, String legacyId, String country, double proportion, boolean reverse,
                    boolean passport, boolean mustBePassedAlone) {
        this.id = id;
        this.legacyId = legacyId;
        this.country = country;
        this.proportion = proportion;
        this.reverse = reverse;
        this.passport = passport;
        this.mustBePassedAlone = mustBePassedAlone;
    }

    /**
     * Whether the database holds a passport under this id; false for an unknown id.
     */
    public static boolean isOfPassportType(String documentId) {
        ValiDasDocument document = VDDocumentsDB.getDocumentWithId(null, documentId);
        return document != null && document.passport;
    }

    public String getId() {
        return id;
    }

    /** The ordinal of the document's VDEnums.VDDocumentType, as a string. */
    public String getLegacyID() {
        return legacyId;
    }

    public String getCountry() {
        return country;
    }

    /** Width over height of the document. */
    public double getProportion() {
        return proportion;
    }

    public boolean hasReverse() {
        return reverse;
    }

    public boolean getMustBePassedAlone() {
        return mustBePassedAlone;
    }

    public boolean isUnknown() {
        return UNKNOWN_COUNTRY.equals(country);
    }
}
