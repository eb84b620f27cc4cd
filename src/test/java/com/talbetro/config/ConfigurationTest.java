/*
 * Tests Configuration through VDDocumentConfiguration, whose defaults come from resources. It
 * checks typed getters on the defaults, load overriding keys and appending new ones, exceptions
 * for unknown keys and malformed colours or orientations, and a round trip of the values through
 * an Intent written to a Parcel and read back.
 */
package com.talbetro.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Parcel;

import com.talbetro.display.DisplayOrientation;
import com.talbetro.vddocumentcapture.config.VDDocumentConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationTest {

    /**
     * Every call builds a new instance filled from resource defaults, so no test sees another's
     * loaded values.
     */
    private static Configuration defaults() {
        return new VDDocumentConfiguration(RuntimeEnvironment.getApplication().getResources());
    }

    /**
     * The defaults with one key overridden through load.
     */
    private static Configuration with(String key, String value) {
        Configuration configuration = defaults();
        Map<String, String> properties = new HashMap<>();
        properties.put(key, value);
        configuration.load(properties);
        return configuration;
    }

    @Test
    public void defaultsComeFromResources() {
        Configuration configuration = defaults();
        assertFalse(configuration.getBoolean("showtutorial"));
        assertFalse(configuration.getBoolean("showdocument"));
        assertTrue(configuration.getBoolean("shutterbuttonshow"));
        assertEquals(20, configuration.getInteger("secondsWithoutPicture"));
        // Colours come back as ARGB ints; 0xFF000000 is opaque black.
        assertEquals(0xFF000000, configuration.getColor("capturebackgroundcolor"));
        assertEquals(DisplayOrientation.PORTRAIT, configuration.getDisplayOrientation("screenorientation"));
        assertEquals("white", configuration.getString("alertstyle"));
        assertEquals("", configuration.getString("userid"));
        List<String> keys = configuration.getKeys();
        // One key per item of the vd_document_configuration array, in the array's order, with
        // showtutorial first.
        assertEquals(RuntimeEnvironment.getApplication().getResources()
                .getStringArray(com.talbetro.vddocumentcapture.R.array.vd_document_configuration).length, keys.size());
        assertEquals("showtutorial", keys.get(0));
        // Every listed key must be readable as a string, so each listed key has a default behind
        // it.
        for (String key : keys) {
            configuration.getString(key);
        }
    }

    @Test
    public void loadOverridesAndAddsKeys() {
        Map<String, String> properties = new HashMap<>();
        properties.put("megapixels", "8");
        // getBoolean reads TRUE as true, so case is ignored.
        properties.put("obverseflash", "TRUE");
        // Six hex digits get full alpha, #123456 becoming 0xFF123456; eight digits keep their own
        // alpha, so #80ffffff gives 0x80FFFFFF.
        properties.put("shutterbuttonbordercolor", "#123456");
        properties.put("capturebackgroundcolor", "#80ffffff");
        // Landscape, with a capital L, still maps to LANDSCAPE.
        properties.put("screenorientation", "Landscape");
        // A key that has no default is added, and its value may itself contain '='.
        properties.put("hostkey", "x=y");
        Configuration configuration = defaults();
        int defaultKeys = configuration.getKeys().size();
        configuration.load(properties);
        assertEquals(8, configuration.getInteger("megapixels"));
        assertTrue(configuration.getBoolean("obverseflash"));
        assertEquals(0xFF123456, configuration.getColor("shutterbuttonbordercolor"));
        assertEquals(0x80FFFFFF, configuration.getColor("capturebackgroundcolor"));
        assertEquals(DisplayOrientation.LANDSCAPE, configuration.getDisplayOrientation("screenorientation"));
        assertEquals("x=y", configuration.getString("hostkey"));
        // New keys are appended after the defaults, so the count rises by one and hostkey sits at
        // index defaultKeys.
        assertEquals(defaultKeys + 1, configuration.getKeys().size());
        assertEquals("hostkey", configuration.getKeys().get(defaultKeys));
    }

    @Test
    public void unknownKeyThrows() {
        Configuration configuration = defaults();
        assertThrows(PropertyNameNotFoundException.class, () -> configuration.getString("nokey"));
        assertThrows(PropertyNameNotFoundException.class, () -> configuration.getBoolean("nokey"));
        assertThrows(PropertyNameNotFoundException.class, () -> configuration.getColor("nokey"));
        assertThrows(PropertyNameNotFoundException.class, () -> configuration.getDisplayOrientation("nokey"));
    }

    @Test
    public void badColorsThrow() {
        // Each value is rejected: no '#', five or seven digits, non-hex digits, a colour name, and
        // nothing at all. Only '#' with six or eight hex digits is accepted above.
        for (String color : new String[]{"123456", "#12345", "#1234567", "#GG0000", "red", ""}) {
            Configuration configuration = with("brightshelpcolor", color);
            // The colour is the assertion message, naming the value that failed to throw.
            assertThrows(color, IllegalColorValueException.class, () -> configuration.getColor("brightshelpcolor"));
        }
    }

    @Test
    public void badOrientationThrows() {
        Configuration configuration = with("screenorientation", "upside down");
        assertThrows(InvalidDisplayOrientationException.class,
                () -> configuration.getDisplayOrientation("screenorientation"));
    }

    @Test
    public void intentRoundTrip() {
        // front differs from the default back, so the round trip has to carry loaded values, not
        // just defaults.
        Configuration sent = with("facing", "front");
        Intent intent = new Intent("start");
        sent.save(intent);
        // Writing the intent to a Parcel and rebuilding it puts the extras through real
        // serialisation, not just an in-memory Intent.
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // Rewinds the parcel before reading; otherwise reading starts at the end of the written
        // data.
        parcel.setDataPosition(0);
        Intent received = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        // An anonymous Configuration with no resource defaults, so every key it ends up with must
        // come from the intent.
        Configuration loaded = new Configuration() {
        };
        loaded.load(received);
        assertEquals(sent.getKeys().size(), loaded.getKeys().size());
        for (String key : sent.getKeys()) {
            assertEquals(key, sent.getString(key), loaded.getString(key));
        }

        // An intent holding no saved configuration leaves every default as it was.
        Configuration untouched = defaults();
        untouched.load(new Intent("other"));
        assertEquals("back", untouched.getString("facing"));
    }
}
