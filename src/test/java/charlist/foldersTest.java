/*
 * Checks that folders.files returns the absolute paths of all .dat files under a root, at any
 * depth.
 */
package charlist;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class foldersTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void findsDatFilesInEverySubfolderAndNothingElse() throws Exception {
        Set<String> expected = new HashSet<>();
        for (String name : new String[] {"a.dat", "sub/b.dat", "sub/deeper/c.dat"}) {
            // Only the existence of each file matters, so one byte is enough.
            expected.add(DatFile.write(new File(tmp.getRoot(), name), new byte[1]).getAbsolutePath());
        }
        DatFile.write(new File(tmp.getRoot(), "notes.txt"), new byte[1]);
        // Neither a .dat.bak ending nor a .txt file counts.
        DatFile.write(new File(tmp.getRoot(), "sub/b.dat.bak"), new byte[1]);

        String root = tmp.getRoot().getPath();
        assertEquals(expected, new folders(root).files(root));

        // A missing root gives an empty set, not an error.
        String missing = new File(root, "missing").getPath();
        assertEquals(new HashSet<String>(), new folders(missing).files(missing));
    }
}
