/*
 * Checks how JsApiConfig picks a class name. A non-empty explicit name is kept. Otherwise a
 * "group:name:version" coordinate becomes the group as package plus the capitalised name. Null,
 * colonless, two-part or empty-group coordinates give an empty string.
 */
package com.prideren.jsapi.config;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsApiConfigTest {

    /**
     * The name and namespace are placeholders; only the class name and the coordinate affect the
     * result.
     */
    private static String derive(String clazzName, String buildImplementation) {
        return new JsApiConfig("n", "ns", clazzName, buildImplementation).clazzNameFromBuildImplementation();
    }

    @Test
    public void explicitClassNameWins() {
        assertEquals("a.B", derive("a.B", "com.prideren.mobile.android:location:0.3.3"));
    }

    @Test
    public void groupNameVersionGivesPackageAndCapitalisedClass() {
        assertEquals("com.prideren.mobile.android.Location", derive(null, "com.prideren.mobile.android:location:0.3.3"));
        // An empty explicit name counts as absent, like null.
        assertEquals("com.prideren.hybridtemplate.js.RoboBusJsApi", derive("", "com.prideren.hybridtemplate.js:RoboBusJsApi:0.0.1"));
        assertEquals("g.X", derive(null, "g:x:1"));
    }

    @Test
    public void missingOrLeadingColonsGiveEmpty() {
        assertEquals("", derive(null, null));
        assertEquals("", derive(null, "nocolon"));
        assertEquals("", derive(null, "name:1.0"));
        assertEquals("", derive(null, ":name:1.0"));
    }
}
