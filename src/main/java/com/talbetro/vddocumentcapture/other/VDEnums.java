/*
 * A private constructor stops the holder from being instantiated, so it serves only to group the
 * nested enums.
 */
package com.talbetro.vddocumentcapture.other;

/**
 * Public enums of the SDK.
 */
public final class VDEnums {

    private VDEnums() {
    }

    /**
     * What an image handed to the host shows: the face and whether the flash was on.
     */
    public enum VDCaptureType {
        VD_OBVERSE_WITH_FLASH,
        VD_OBVERSE_WITHOUT_FLASH,
        VD_OBVERSE_PASSPORT_WITHOUT_FLASH,
        VD_REVERSE_WITH_FLASH,
        VD_REVERSE_WITHOUT_FLASH
    }

    /**
     * Legacy document types. The ordinal is the document's legacy id in the document database, so
     * constants are only ever added at the end.
     */
    public enum VDDocumentType {
        VD_ERROR_DOCUMENT,
        AT_IDCARD_2002,
        AT_IDCARD_2010,
        AT_DRIVINGLICENSE_2004,
        ES_IDCARD_2015,
        ES_PASSPORT_2003;

        /**
         * Gets the legacy id of this type.
         */
        public int getOrdinal() {
            return ordinal();
        }

        /**
         * Gets the type of a legacy id, VD_ERROR_DOCUMENT for an id no type has.
         */
        public static VDDocumentType fromInt(int legacyId) {
            VDDocumentType[] types = values();
            // Only ids from 1 up to the last ordinal map to a type; 0, negatives and larger ids
            // all give VD_ERROR_DOCUMENT. For example, fromInt(4) is ES_IDCARD_2015 and fromInt(6)
            // is VD_ERROR_DOCUMENT, and fromInt(t.getOrdinal()) gives t back for every constant.
            return legacyId > 0 && legacyId < types.length ? types[legacyId] : VD_ERROR_DOCUMENT;
        }
    }
}
