/*
 * Checks that DocumentMapper turns entries of the bundled document database into VDDocument
 * values. It also checks that every entry's legacy numeric id agrees with VDDocumentType in both
 * directions, with out-of-range numbers falling back to the error constant.
 */
package app.document.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.talbetro.vddocumentcapture.other.VDDocument;
import com.talbetro.vddocumentcapture.other.VDEnums.VDDocumentType;
import com.talbetro.vdlibraryimageprocessing.VDDocumentsDB;
import com.talbetro.vdlibraryimageprocessing.ValiDasDocument;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DocumentMapperTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Looks the id up in the bundled document database, then maps the entry; both steps need the
     * Robolectric application context.
     */
    private VDDocument map(String id) {
        return DocumentMapper.toVDDocument(context, VDDocumentsDB.getDocumentWithId(context, id));
    }

    @Test
    public void mapsIdCountryTypeAndFaces() {
        // The last two arguments are true, false for the ID card and the licence but false, true
        // for the passport, so a mapper that fixed or swapped them fails here.
        assertEquals(new VDDocument("ES_IDCard_2015", "ES", VDDocumentType.ES_IDCARD_2015, true, false),
                map("ES_IDCard_2015"));
        assertEquals(new VDDocument("ES_Passport_2003", "ES", VDDocumentType.ES_PASSPORT_2003, false, true),
                map("ES_Passport_2003"));
        assertEquals(new VDDocument("AT_DrivingLicense_2004", "AT", VDDocumentType.AT_DRIVINGLICENSE_2004, true, false),
                map("AT_DrivingLicense_2004"));
    }

    @Test
    public void legacyIdsBothWays() {
        int documents = 0;
        for (List<ValiDasDocument> group : VDDocumentsDB.getAllDocumentsByGroup(context).values()) {
            for (ValiDasDocument document : group) {
                // Each legacy id must parse as a decimal int, and fromInt must give the constant
                // whose name equals the document id ignoring case, e.g. ES_IDCard_2015 and
                // ES_IDCARD_2015.
                VDDocumentType type = VDDocumentType.fromInt(Integer.parseInt(document.getLegacyID()));
                assertTrue(document.getId(), type.name().equalsIgnoreCase(document.getId()));
                // The reverse lookup goes through getOrdinal, so the stored legacy id has to equal
                // that number exactly, not just lead to the same name.
                assertEquals(document.getId(), VDDocumentsDB.getDocumentWithLegacyID(
                        context, String.valueOf(type.getOrdinal())).getId());
                documents++;
            }
        }
        // Every constant but one has exactly one document, and the spare is VD_ERROR_DOCUMENT.
        // fromInt gives it for 0, negatives and values().length, so valid legacy ids run from 1 to
        // values().length - 1.
        assertEquals(VDDocumentType.values().length - 1, documents);
        assertEquals(VDDocumentType.VD_ERROR_DOCUMENT, VDDocumentType.fromInt(0));
        assertEquals(VDDocumentType.VD_ERROR_DOCUMENT, VDDocumentType.fromInt(-1));
        assertEquals(VDDocumentType.VD_ERROR_DOCUMENT, VDDocumentType.fromInt(VDDocumentType.values().length));
    }
}
