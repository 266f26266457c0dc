/*
 * Checks fileProcess.process, which reads one character file into a map of named text values,
 * against bytes placed at known offsets.
 */
package charlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class fileProcessTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void noLog() {
        // Logging is off for these tests.
        settings.log = false;
    }

    @Test
    public void decodesEveryValueOfOneFile() throws Exception {
        byte[] bytes = DatFile.character("Hero", "", 120);
        // The slot at 720 is left empty, and the account is read from 704 instead.
        DatFile.put(bytes, 704, "second");
        bytes[196] = 5;
        bytes[388] = 2;
        bytes[484] = 0x1a;
        for (int stat = 0; stat < 5; stat++) {
            DatFile.put(bytes, 204 + 4 * stat, 300 + stat, 2);
        }
        // Exp takes its high 32 bits from offset 404 and its low 32 bits from 332: 1 × 2^32 + 2 =
        // 4294967298.
        DatFile.put(bytes, 404, 1, 4);
        DatFile.put(bytes, 332, 2, 4);
        DatFile.put(bytes, 340, 0xFFFFFFFFL, 4);
        // Twenty skill bytes hold 1 to 20 under the keys t1_1 to t5_4, and each is written as two
        // hex digits, so 20 becomes 14.
        for (int skill = 0; skill < 20; skill++) {
            bytes[508 + skill] = (byte) (skill + 1);
        }
        // Twelve 2-byte training values go under the keys t1_1t to t3_4t, the twelfth being 1011.
        for (int training = 0; training < 12; training++) {
            DatFile.put(bytes, 528 + 2 * training, 1000 + training, 2);
        }

        Map<String, String> results = fileProcess.process(DatFile.write(tmp.newFile("Hero.dat"), bytes).getPath());

        assertEquals("second", results.get("Account"));
        assertEquals("Hero", results.get("Name"));
        assertEquals("120", results.get("Level"));
        assertEquals("5", results.get("Class"));
        assertEquals("3", results.get("JobCode"));
        // Field is the byte at 484 as a decimal: 0x1a gives 26.
        assertEquals("26", results.get("Field"));
        assertEquals(Arrays.asList("300", "301", "302", "303", "304"), Arrays.asList(results.get("Strength"),
                results.get("Spirit"), results.get("Talent"), results.get("Agility"), results.get("Health")));
        assertEquals("4294967298", results.get("Exp"));
        assertEquals("4294967295", results.get("Gold"));
        assertEquals("01", results.get("t1_1"));
        assertEquals("14", results.get("t5_4"));
        assertEquals("1000", results.get("t1_1t"));
        assertEquals("1011", results.get("t3_4t"));
        // 13 named values, 20 skills and 12 training values make 45.
        assertEquals(45, results.size());
    }

    @Test
    public void shortFileGivesOnlyAnError() throws Exception {
        // A 735-byte file, shorter than the 768 bytes of the written files, yields only an Error
        // entry.
        File file = DatFile.write(tmp.newFile("Short.dat"), new byte[735]);

        Map<String, String> results = fileProcess.process(file.getPath());

        assertEquals(1, results.size());
        assertTrue(results.containsKey("Error"));
    }
}
