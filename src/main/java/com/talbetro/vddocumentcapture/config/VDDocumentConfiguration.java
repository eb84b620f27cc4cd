/*
 * The constructor turns the resource array into an ordered map of defaults and hands it to the
 * inherited load, so defaults are in place before any later load call.
 */
package com.talbetro.vddocumentcapture.config;

import android.content.res.Resources;

import com.talbetro.config.Configuration;
import com.talbetro.vddocumentcapture.R;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The SDK's configuration. Every key and its default come from the string array
 * vd_document_configuration, whose items read "key=value" (the value is all after the first '=').
 */
public class VDDocumentConfiguration extends Configuration {

    public VDDocumentConfiguration(Resources resources) {
        Map<String, String> defaults = new LinkedHashMap<>();
        for (String item : resources.getStringArray(R.array.vd_document_configuration)) {
            int separator = item.indexOf('=');
            // For example, "a=b=c" gives key a and value b=c. An item without '=' makes substring
            // throw, and a repeated key keeps its last value.
            defaults.put(item.substring(0, separator), item.substring(separator + 1));
        }
        load(defaults);
    }
}
