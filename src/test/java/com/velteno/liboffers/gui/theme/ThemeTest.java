/*
 * Reads bubble.xml for the bubbles theme from data/layout and checks that each value comes back
 * with its own type: Float, Integer, Boolean or String. The same file asked for under
 * data/layout-large, where it does not exist, must throw IllegalStateException, which is
 * unchecked.
 */
package com.velteno.liboffers.gui.theme;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class ThemeTest
{
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void settingsComeBackTypedAndAMissingFileThrowsUnchecked()
    {
        HashMap<String, Object> values = new Theme("bubbles").hashMapWithContentsOfXMLFile("bubble.xml", app, "data/layout");
        assertEquals(128.0f, values.get("size"));
        assertEquals(2, values.get("cornerPulseIconCount"));
        assertEquals(Boolean.TRUE, values.get("reflectionsEnabled"));
        assertEquals("bubble_bg.png", values.get("image"));

        try
        {
            new Theme("bubbles").hashMapWithContentsOfXMLFile("bubble.xml", app, "data/layout-large");
            // Reached only if the call above returned without throwing.
            throw new AssertionError("a missing file must throw");
        }
        catch (IllegalStateException expected)
        {
            // The GUI keeps its defaults.
        }
    }
}
