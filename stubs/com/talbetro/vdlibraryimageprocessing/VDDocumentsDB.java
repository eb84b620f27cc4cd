/*
 * Parses the CSV on the first lookup and keeps it for the process. Each line is split on commas
 * without quoting into id, legacy id, country, proportion and three booleans, and a short or
 * non-numeric line throws. Lookups scan in file order and return the first match, so a duplicate
 * id resolves to the earlier line.
 */
package com.talbetro.vdlibraryimageprocessing;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN for the maker's image-processing library (no registry serves it): the document
 * database, read once from the class resource documents.csv beside this class. The context is
 * not needed for that.
 */
public final class VDDocumentsDB {
    private static List<ValiDasDocument> documents;

    /**
     * The side of a document.
     */
    public enum CaptureSide {
        OBVERSE,
        REVERSE
    }

    private VDDocumentsDB() {
    }

    /**
     * Gets the document with this id, or an unknown document of this id when there is none.
     */
    public static ValiDasDocument getDocumentWithId(Context context, String documentId) {
        for (ValiDasDocument document : documents()) {
            if (document.getId().equals(documentId)) {
                return document;
            }
        }
        return unknown(documentId);
    }

    /**
     * Gets the document with this legacy id, or an unknown document with an empty id when there is
     * none.
     */
    public static ValiDasDocument getDocumentWithLegacyID(Context context, String legacyId) {
        for (ValiDasDocument document : documents()) {
            if (document.getLegacyID().equals(legacyId)) {
                return document;
            }
        }
        return unknown("");
    }

    /**
     * A document the database does not hold: isUnknown, the legacy id of VD_ERROR_DOCUMENT (0),
     * one face, and the guide of an ID-1 card.
     */
    private static ValiDasDocument unknown(String documentId) {
        return new ValiDasDocument(documentId, "0", ValiDasDocument.UNKNOWN_COUNTRY, 1.585, false, false, false);
    }

    /**
     * Gets the documents by country, in the order of the database.
     */
    public static Map<String, List<ValiDasDocument>> getAllDocumentsByGroup(Context context) {
        Map<String, List<ValiDasDocument>> groups = new LinkedHashMap<>();
        for (ValiDasDocument document : documents()) {
            List<ValiDasDocument> group = groups.get(document.getCountry());
            if (group == null) {
                group = new ArrayList<>();
                groups.put(document.getCountry(), group);
            }
            group.add(document);
        }
        return groups;
    }

    private static synchronized List<ValiDasDocument> documents() {
        if (documents == null) {
            List<ValiDasDocument> read = new ArrayList<>();
            try (InputStream in = VDDocumentsDB.class.getResourceAsStream("documents.csv")) {
                if (in == null) {
                    throw new IllegalStateException("documents.csv is missing from the class path");
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    if (line.trim().isEmpty() || line.startsWith("#")) {
                        continue;
                    }
                    String[] f = line.split(",");
                    read.add(new ValiDasDocument(f[0], f[1], f[2], Double.parseDouble(f[3]),
                            Boolean.parseBoolean(f[4]), Boolean.parseBoolean(f[5]), Boolean.parseBoolean(f[6])));
                }
            } catch (IOException e) {
                throw new IllegalStateException("documents.csv could not be read", e);
            }
            documents = read;
        }
        return documents;
    }
}
