/*
 * Stores every property as a string in an insertion-ordered map and converts it on each read, so a
 * bad value fails only when it is read. Every typed getter goes through getString, which throws
 * for a missing key, and trims the value before parsing. Both load methods merge into the map and
 * replace values of keys already held; save(Intent) writes the whole map as one Bundle so
 * load(Intent) on the receiving screen can rebuild it.
 */
package com.talbetro.config;

import android.content.Intent;
import android.os.Bundle;

import com.talbetro.display.DisplayOrientation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * String properties by key, with typed reads. Subclasses fill the defaults; load(Map) overrides
 * them, and save/load(Intent) carry the whole set from one screen to the next.
 */
public abstract class Configuration {
    /**
     * Extra under which save(Intent) puts the properties, as a Bundle of strings.
     */
    public static final String INTENT_EXTRA = "com.talbetro.config.Configuration";

    /**
     * Keeps keys in first-insertion order; replacing a value keeps the key's place, which getKeys
     * relies on.
     */
    private final Map<String, String> properties = new LinkedHashMap<>();

    /**
     * Gets the value of a key as it is stored.
     *
     * @param key the key
     * @return the value
     * @throws PropertyNameNotFoundException when the key is not held
     */
    public String getString(String key) {
        // A key held with a null value, which either load can store, is reported as missing too.
        String value = properties.get(key);
        if (value == null) {
            throw new PropertyNameNotFoundException("Property not found: " + key);
        }
        return value;
    }

    /**
     * Gets a value as a boolean: "true" in any case is true, anything else false.
     */
    public boolean getBoolean(String key) {
        // E.g. " TRUE " gives true, while "yes" or "1" gives false; no text throws.
        return Boolean.parseBoolean(getString(key).trim());
    }

    /**
     * Gets a value as a decimal integer.
     *
     * @throws NumberFormatException when the value is not an integer
     */
    public int getInteger(String key) {
        return Integer.parseInt(getString(key).trim());
    }

    /**
     * Gets a colour written as #RRGGBB (opaque) or #AARRGGBB.
     *
     * @return the colour as an ARGB int
     * @throws IllegalColorValueException when the value has another form
     */
    public int getColor(String key) {
        String value = getString(key).trim();
        // The number of characters after the #, e.g. 6 for "#FF8800".
        int digits = value.length() - 1;
        if (!value.startsWith("#") || (digits != 6 && digits != 8)) {
            throw new IllegalColorValueException("Illegal color for " + key + ": " + value);
        }
        try {
            long color = Long.parseLong(value.substring(1), 16);
            // Parsed as a long so eight digits above 7FFFFFFF do not overflow; six digits get
            // alpha FF, e.g. #FF8800 gives 0xFFFF8800, and the cast keeps the low 32 bits.
            return (int) (digits == 6 ? color | 0xFF000000L : color);
        } catch (NumberFormatException e) {
            throw new IllegalColorValueException("Illegal color for " + key + ": " + value);
        }
    }

    /**
     * Gets "portrait" or "landscape" (any case) as a DisplayOrientation.
     *
     * @throws InvalidDisplayOrientationException for any other value
     */
    public DisplayOrientation getDisplayOrientation(String key) {
        String value = getString(key).trim();
        if (value.equalsIgnoreCase("portrait")) {
            return DisplayOrientation.PORTRAIT;
        } else if (value.equalsIgnoreCase("landscape")) {
            return DisplayOrientation.LANDSCAPE;
        }
        throw new InvalidDisplayOrientationException("Invalid display orientation for " + key + ": " + value);
    }

    /**
     * Sets every given property, overriding the value held for the same key.
     */
    public void load(Map<String, String> properties) {
        this.properties.putAll(properties);
    }

    /**
     * Sets the properties that save(Intent) wrote into the intent; without them nothing changes.
     */
    public void load(Intent intent) {
        // Only the bundle under INTENT_EXTRA is read; the intent's other extras are ignored.
        Bundle bundle = intent.getBundleExtra(INTENT_EXTRA);
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                properties.put(key, bundle.getString(key));
            }
        }
    }

    /**
     * Writes every property into the intent, for load(Intent) on the other side.
     */
    public void save(Intent intent) {
        // A new Bundle on each call; putExtra replaces any earlier extra of the same name.
        Bundle bundle = new Bundle();
        for (Map.Entry<String, String> property : properties.entrySet()) {
            bundle.putString(property.getKey(), property.getValue());
        }
        intent.putExtra(INTENT_EXTRA, bundle);
    }

    /**
     * Gets the keys held, defaults first in their order, then the keys added by load.
     */
    public ArrayList<String> getKeys() {
        // A copy, so changing the list leaves the properties unchanged.
        return new ArrayList<>(properties.keySet());
    }
}
