/*
 * Checks that the Robolectric application under PortRunner reports target SDK level 27 and the
 * project's package name, so the tests run against the project's manifest.
 */
package javax.microedition;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import port.PortRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(PortRunner.class)
public class ManifestTest {
    @Test
    public void appRunsWithTheProjectsManifest() {
        assertEquals(27, RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion);
        assertEquals("com.main.JZlaucher", RuntimeEnvironment.getApplication().getPackageName());
    }
}
