/*
 * Static converter from the image-processing library's document model to the SDK's VDDocument.
 */
package app.document.support;

import android.content.Context;

import com.talbetro.vddocumentcapture.other.VDDocument;
import com.talbetro.vddocumentcapture.other.VDEnums.VDDocumentType;
import com.talbetro.vdlibraryimageprocessing.ValiDasDocument;

/**
 * Turns documents of the document database into the SDK's public VDDocument.
 */
public final class DocumentMapper {

    private DocumentMapper() {
    }

    /**
     * Maps one document; its legacy id gives the type (VD_ERROR_DOCUMENT when it names none).
     */
    public static VDDocument toVDDocument(Context context, ValiDasDocument document) {
        // The legacy id must be a decimal integer string. Anything else makes parseInt throw
        // NumberFormatException before fromInt is reached.
        VDDocumentType type = VDDocumentType.fromInt(Integer.parseInt(document.getLegacyID()));
        // Passport status comes from the document id, not from the mapped type.
        return new VDDocument(document.getId(), document.getCountry(), type, document.hasReverse(),
                ValiDasDocument.isOfPassportType(document.getId()));
    }
}
