/*
 * Checks that settings, given a path with no ini, writes one with defaults and reads them back
 * through listSettings.
 */
package charlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class settingsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void writesAndLoadsDefaultsWhenTheIniIsMissing() {
        File ini = new File(tmp.getRoot(), "charlist_settings.ini");

        Map<String, String> loaded = new settings(ini.getPath()).listSettings();

        // The file exists after the constructor alone.
        assertTrue(ini.isFile());
        assertEquals("GameDB", loaded.get("database"));
        assertEquals("LevelList", loaded.get("table"));
        assertEquals("PTSQL", loaded.get("uid"));
        // The sleep value comes back as the text of a double, 5.0.
        assertEquals("5.0", loaded.get("sleep"));
        assertEquals("true", loaded.get("log"));
        assertEquals("charlist.log", loaded.get("logPath"));
    }
}
