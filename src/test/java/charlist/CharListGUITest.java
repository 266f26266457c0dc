/*
 * Runs the whole program end to end: each test writes charlist_settings.ini to the working
 * directory, shows a new CharListGUI, and checks its text areas, log file and database. Private
 * fields are read by reflection, File menu items are clicked on the event thread, and waits poll
 * the output for "Processing finished." lines. The update thread is static, so @After interrupts
 * it and disposes the window, and launch resets running first.
 */
package charlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.TestName;

/**
 * The program as Charlist.main starts it, in the working directory that surefire sets, against the
 * SQL Server stand-in: each test has a database of its own, named after it.
 */
public class CharListGUITest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The method name names the database, so tests share no tables.
     */
    @Rule
    public TestName test = new TestName();

    private CharListGUI gui;

    /**
     * Removes earlier databases so that each test's first run must create its tables.
     */
    @BeforeClass
    public static void freshDatabases() throws Exception {
        File data = new File("standin-data");
        for (File file : data.exists() ? data.listFiles() : new File[0]) {
            Files.delete(file.toPath());
        }
    }

    @After
    public void stop() throws Exception {
        // The field is static, so the owner is null, and the thread is joined for up to 10 s.
        // Tests also call this method to end one program before relaunching on the same database.
        Thread loop = (Thread) field(null, "mainLoop");
        if (loop != null) {
            loop.interrupt();
            loop.join(10000);
        }
        if (gui != null) {
            gui.dispose();
        }
    }

    /**
     * The program reads this file from the working directory; the database is named after the test
     * and the log goes to the temporary folder.
     */
    private File ini(File folder, String timeout) throws Exception {
        File log = new File(tmp.getRoot(), "charlist.log");
        Files.write(new File("charlist_settings.ini").toPath(), Arrays.asList("[Database]", "hostname = localhost",
                "database = " + test.getMethodName(), "table = Chars", "username = tester", "password = secret",
                "[Parser]", "folderPath = " + folder, "timeout = " + timeout, "log = true", "logPath = " + log));
        return log;
    }

    /** Starts the program as Charlist.main does. */
    private void launch() throws Exception {
        // A new program starts with its thread allowed to run.
        Field running = CharListGUI.class.getDeclaredField("running");
        running.setAccessible(true);
        // The field is static, so a value left by an earlier test would carry over.
        running.set(null, true);
        gui = new CharListGUI();
        gui.setVisible(true);
    }

    private void start() throws Exception {
        launch();
        awaitRuns(1);
    }

    private static Object field(Object owner, String name) throws Exception {
        Field field = CharListGUI.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** The update thread, once it has ended. */
    private static Thread endedLoop() throws Exception {
        // Returns the thread even if it is still alive after 10 s, so callers check isAlive.
        Thread loop = (Thread) field(null, "mainLoop");
        loop.join(10000);
        return loop;
    }

    /** The last window of the type that is on the screen, or null. */
    private static <T extends Window> T showing(Class<T> type) {
        T found = null;
        // The last match in Window.getWindows order wins.
        for (Window window : Window.getWindows()) {
            found = type.isInstance(window) && window.isShowing() ? type.cast(window) : found;
        }
        return found;
    }

    private String text(String area) throws Exception {
        return ((JTextArea) field(gui, area)).getText();
    }

    private void click(AbstractButton button) throws Exception {
        // The listeners of doClick finish on the event thread before this returns.
        SwingUtilities.invokeAndWait(button::doClick);
    }

    private void click(String menuItem) throws Exception {
        // Menu 0 is File, and getItem gives null for separators.
        JMenu file = gui.getJMenuBar().getMenu(0);
        for (int i = 0; i < file.getItemCount(); i++) {
            if (file.getItem(i) != null && file.getItem(i).getText().equals(menuItem)) {
                click(file.getItem(i));
            }
        }
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        // Polls every 100 ms and fails after 300 tries, about 30 s.
        for (int tries = 0; !condition.call(); tries++) {
            assertTrue("timed out", tries < 300);
            Thread.sleep(100);
        }
    }

    private void awaitRuns(int runs) throws Exception {
        // With limit -1, n finished runs give n + 1 parts: one run gives 2 parts, and 2 > 1 ends
        // the wait.
        await(() -> text("txtOutput").split("Processing finished\\.", -1).length > runs);
    }

    /** File > Stop, then File > Start once the thread has ended: an update run at once. */
    private void nextRun() throws Exception {
        // This counts the finished runs plus one, so awaitRuns waits for one run more: with 1
        // finished, runs is 2 and the wait ends at 2.
        int runs = text("txtOutput").split("Processing finished\\.", -1).length;
        click("Stop");
        // Start while the old thread is alive only reports that it is already running.
        endedLoop();
        click("Start");
        awaitRuns(runs);
    }

    private List<String> column(String query) throws Exception {
        // A separate connection to the test's database, which returns column 1 of each row as
        // text.
        mssql con = new mssql("localhost", test.getMethodName(), "tester", "secret", null);
        assertTrue(con.connect());
        List<String> values = new ArrayList<>();
        ResultSet rs = con.query(query);
        while (rs.next()) {
            values.add(rs.getString(1));
        }
        con.close();
        return values;
    }

    private void update(String statement) throws Exception {
        mssql con = new mssql("localhost", test.getMethodName(), "tester", "secret", null);
        assertTrue(con.connect());
        assertTrue(con.update(statement));
        con.close();
    }

    private File folderWith(String... names) throws Exception {
        File folder = tmp.newFolder();
        for (String name : names) {
            DatFile.write(new File(folder, name + ".dat"), DatFile.character(name, "acct", 10));
        }
        return folder;
    }

    @Test
    public void firstStartCreatesTheTablesAndLaterStartsFindThem() throws Exception {
        File folder = folderWith("Hero");
        File log = ini(folder, "60");

        start();

        // An empty database reports the missing table, and then both tables are made.
        assertTrue(text("txtOutput").contains("Table Chars Does Not Exist\nSuccessfully created tables: Chars & Fields\n"));
        // Each setting sits on its own line after a space, and a timeout of 60 shows as 60.0
        // Minutes.
        assertEquals(" localhost\n " + test.getMethodName() + "\n Chars\n " + folder + "\n 60.0 Minutes\n true\n " + log,
                text("txtSettings"));
        String progress = "";
        for (Window window : Window.getWindows()) {
            progress = window instanceof loading ? ((loading) window).txtLoading.getText() : progress;
        }
        assertEquals("Connecting to SQL Database...\u2714\nCreating Tables: \nFields...\u2714\nChars...\u2714\n"
                + "Populating Fields...\u2714\nCreating Field Trigger...\u2714\n", progress);
        // Fields is filled on creation, and Hero's Field is stored as text although the file holds
        // 3 at byte 484.
        assertEquals(Arrays.asList("59"), column("SELECT COUNT(*) FROM Fields"));
        assertEquals(Arrays.asList("Ricarten"), column("SELECT Field FROM Chars"));

        // Relaunching keeps the database, so the table is found and the unchanged Hero file gives
        // no changes.
        stop();
        start();

        assertTrue(text("txtOutput").contains("Table Chars Exists\n"));
        assertTrue(text("txtOutput").contains("Updated: 0\nInserted: 0\nRemoved: 0\n"));

        // A character table made again beside the filled Fields table still gets its trigger.
        stop();
        update("DROP TABLE Chars");
        start();

        assertEquals(Arrays.asList("Ricarten"), column("SELECT Field FROM Chars"));
    }

    @Test
    public void updateRunInsertsUpdatesAndRemovesCharacters() throws Exception {
        // Alice lies in a subfolder with 0xFFFFFFFF at byte 340, and the empty Broken.dat cannot
        // be read.
        File folder = folderWith("Bob", "Carl");
        byte[] alice = DatFile.character("Alice", "acct2", 20);
        DatFile.put(alice, 340, 0xFFFFFFFFL, 4);
        File aliceFile = DatFile.write(new File(folder, "sub/Alice.dat"), alice);
        DatFile.write(new File(folder, "Broken.dat"), new byte[0]);
        ini(folder, "60");

        start();

        String first = text("txtOutput");
        assertTrue(first.contains("Error processing /Broken.dat"));
        // Broken.dat is skipped, so the three readable files give 3 inserts.
        assertTrue(first.contains("Updated: 0\nInserted: 3\nRemoved: 0\n"));
        // The full 32-bit value comes back unsigned.
        assertEquals(Arrays.asList("4294967295"), column("SELECT Gold FROM Chars WHERE CharName = 'Alice'"));

        // Bob rises to level 11 and Alice's file goes, while Carl stays as it was.
        DatFile.write(new File(folder, "Bob.dat"), DatFile.character("Bob", "acct", 11));
        Files.delete(aliceFile.toPath());
        nextRun();

        String second = text("txtOutput").substring(first.length());
        assertTrue(second.contains("Error processing /Broken.dat"));
        assertTrue(second.matches("(?s).*Updated: +acct +Bob +11\n.*"));
        assertTrue(second.matches("(?s).*Removed: +alice +\n.*"));
        // There are two matches: the removed character's line and the total line Removed: 1.
        assertEquals(2, second.split("Removed:", -1).length - 1);
        // Unchanged characters get no line.
        assertFalse(second.contains("Carl"));
        assertTrue(second.contains("Updated: 1\nInserted: 0\nRemoved: 1\n"));
        assertEquals(Arrays.asList("Bob", "Carl"), column("SELECT CharName FROM Chars ORDER BY CharName"));
        assertEquals(Arrays.asList("11", "10"), column("SELECT CharLevel FROM Chars ORDER BY CharName"));
    }

    @Test
    public void anUpdateChangesOnlyTheCharacterOfThatName() throws Exception {
        // In a SQL LIKE pattern _ matches any one character, so a_c could match abc; the test
        // expects only a_c at level 11.
        File folder = folderWith("a_c", "abc");
        ini(folder, "60");
        start();

        DatFile.write(new File(folder, "a_c.dat"), DatFile.character("a_c", "acct", 11));
        nextRun();

        assertEquals(Arrays.asList("11", "10"), column("SELECT CharLevel FROM Chars ORDER BY CharName"));
    }

    @Test
    public void aDatabaseErrorIsReportedAndTheRunsGoOn() throws Exception {
        // A timeout of 0.01 minutes is 0.6 s between runs on an empty folder.
        File log = ini(folderWith(), "0.01");
        start();

        update("DROP TABLE Chars");

        // Waits for a second "SQL Error: " after the first, which shows the thread kept going.
        await(() -> text("txtOutput").split("SQL Error: ", -1).length > 2);
        assertTrue(Files.readAllLines(log.toPath()).stream().anyMatch(line -> line.contains(": SQL Error: ")));
    }

    @Test
    public void aFolderPathThatIsNoFolderStopsTheRun() throws Exception {
        File missing = new File(tmp.getRoot(), "missing");
        // This uses launch, not start, because no run ever finishes here.
        ini(missing, "60");
        launch();

        await(() -> showing(JDialog.class) != null);
        JDialog dialog = showing(JDialog.class);
        // A JOptionPane dialog holds the pane as the first component of its content pane.
        JOptionPane pane = (JOptionPane) dialog.getContentPane().getComponent(0);
        assertEquals("Invalid Directory Set: " + missing, pane.getMessage());
        SwingUtilities.invokeAndWait(dialog::dispose);

        assertFalse(endedLoop().isAlive());
        assertFalse(text("txtOutput").contains("Processing finished"));
    }

    @Test
    public void stopAndStartTheUpdateThread() throws Exception {
        ini(folderWith(), "60");
        start();

        click("Stop");
        assertFalse(endedLoop().isAlive());
        click("Stop");
        assertTrue(text("txtOutput").endsWith("Char List Updater is already stopped\n\n"));

        // awaitRuns counts the whole output, so 2 means one run after the restart.
        click("Start");
        awaitRuns(2);
        click("Start");
        assertTrue(text("txtOutput").endsWith("Char List Updater is already running\n\n"));
    }

    @Test
    public void reloadConfigShowsAndUsesTheNewSettings() throws Exception {
        ini(folderWith(), "60");
        start();

        File other = folderWith("Zed");
        // A new folder and a 30-minute timeout for Reload Config to read.
        ini(other, "30");
        click("Reload Config");

        assertTrue(text("txtSettings").contains(" " + other + "\n 30.0 Minutes\n"));
        // The run reads the new folder, so Zed is inserted.
        nextRun();
        assertTrue(text("txtOutput").matches("(?s).*Inserted: +acct +Zed +10\n.*"));
    }

    @Test
    public void clearOutputEmptiesTheOutputPane() throws Exception {
        ini(folderWith(), "60");
        start();

        // btnClear is private, so it is fetched by reflection.
        click((AbstractButton) field(gui, "btnClear"));

        assertEquals("", text("txtOutput"));
    }

    @Test
    public void aboutOpensItsWindow() throws Exception {
        ini(folderWith(), "60");
        start();

        click("About");

        About about = showing(About.class);
        assertTrue(about != null);
        about.dispose();
    }

    @Test
    public void eventsAreLoggedWithATimeStamp() throws Exception {
        File log = ini(folderWith("Hero"), "60");
        start();

        List<String> lines = Files.readAllLines(log.toPath());

        // The log is new for each test, so its first line is the program start, stamped yyyy/MM/dd
        // HH:mm:ss.
        assertTrue(lines.get(0).matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d: Service Started"));
        assertTrue(lines.stream().anyMatch(line -> line.endsWith(": Inserted: acct, Hero, 10")));
    }
}
