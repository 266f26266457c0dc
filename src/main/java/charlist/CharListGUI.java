/*
 * Keeps an SQL table of character records in step with the character files in a configured folder,
 * inside a Swing window that shows progress and the current settings. At start, the settings file
 * is read into static fields and the table is checked or created. A background thread then calls
 * runTool, sleeps for the configured number of minutes, and repeats. Each run loads every table
 * row and parses every file, inserts or updates rows whose values differ, and deletes rows whose
 * name has no matching file. The menu starts and stops that thread through the shared running flag
 * and interrupts, reloads the settings, and opens the settings file for editing.
 */
package charlist;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigInteger;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.text.DefaultCaret;

/**
 * The static fields are shared by two threads: the event thread sets them through getSettings, and
 * the updater thread reads them on every run of runTool.
 */
public class CharListGUI extends javax.swing.JFrame {
    // runTool variables
    static private String host;
    /**
     * Connection values and the table name are copied from settings in getSettings; runTool reads
     * them at the start of each run, so a reload takes effect on the next run.
     */
    static private String database;
    static private String table;
    static private String uid;
    static private String pwd;
    /**
     * Folder scanned on every run; runTool stops the loop if it is not a directory.
     */
    static private String path;
    /**
     * Interval between runs in minutes; getSettings converts it to milliseconds in timer.
     */
    static private Double sleep;
    /**
     * Every "if (log)" unboxes this Boolean, so getSettings must have filled it before any of
     * those checks run.
     */
    static private Boolean log;
    /**
     * File that debugLog appends to; it is read on every log call, so a reload redirects later
     * entries.
     */
    static private String logPath;
    /**
     * The most recent updater thread; each call to mainThread replaces it, and kill and
     * mniStartActionPerformed inspect it.
     */
    static private Thread mainLoop;
    /**
     * Set true only once the table is found or created; it gates the first call to mainThread
     * during startup.
     */
    static private boolean tableOk;
    /**
     * Creates new form CharListGUI
     * @throws java.lang.InterruptedException
     * @throws java.sql.SQLException
     * @throws java.io.IOException
     */
    public CharListGUI() throws InterruptedException, SQLException, IOException {
        // initComponents must run first, because getSettings writes txtSettings and CharListInit
        // writes txtOutput, and both are created there.
        initComponents();
        // Loads the window icon from the classpath; this replaces the empty icon list that
        // initComponents sets.
        setIconImage(ImageIO.read(getClass().getResource("/charlist/icon.bmp")));
        DefaultCaret caret = (DefaultCaret)txtOutput.getCaret();
        // ALWAYS_UPDATE moves the caret to the end even when the updater thread changes the text,
        // so the output area keeps scrolling to the newest line; the default policy follows only
        // changes made on the event thread.
        caret.setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);
        // Runs last because it may end the process with System.exit or start the updater thread.
        CharListInit();
    }
    // End runTool variables
    static private boolean running = true;
    /**
     * Milliseconds slept between runs, derived from sleep in getSettings and read again before
     * each sleep.
     */
    static private long timer;
    /**
     * Relative name, resolved against the working directory; getSettings replaces it with the name
     * it is given.
     */
    static private String iniFile = "charlist_settings.ini";
    /**
     * The connections built in runTool receive this static field, while CharListInit creates and
     * disposes a local loading window of its own.
     */
    static private loading Loading;
    
    // Unicode Icons 
    private char tick = '\u2714';
    private char cross = '\u274C';
    
    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        // The window is built on the event dispatch thread, and the constructor checks the
        // database there, so the window appears only after those startup checks finish.
        EventQueue.invokeLater(() -> {
            try {
                new CharListGUI().setVisible(true);
            } catch (SQLException | InterruptedException | IOException e){
                // Reads settings.log directly through Boolean.TRUE.equals, which tolerates null,
                // because the failure may come before getSettings has copied the flag.
                if (Boolean.TRUE.equals(settings.log)) debugLog("Program start error: " + e.getMessage());
                JOptionPane.showMessageDialog(null, "Program start error: " + e.getMessage());
            }
            });
    }
    
    /**
     * Reads the settings, writes a start line, then opens one connection to confirm the database
     * and the table, creating the table if needed and checking it again. A failed connection or a
     * failed creation shows a dialog and ends the process with status 1; only success reaches
     * mainThread.
     */
    private void CharListInit() throws SQLException, InterruptedException, IOException {
        getSettings(iniFile);
        {
            // Get Time and display status string to User
            DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            Date date = new Date();
            String today = dateFormat.format(date);
            if (log) debugLog("Service Started");
            txtOutput.setText("Service Started: " + today + "\n");
        }
        loading Loading = new loading();
        // This connection serves only the table check and is closed before the loop starts; each
        // run opens connections of its own.
        mssql con = new mssql(host, database, uid, pwd, Loading);
            Loading.txtLoading.setText("Connecting to SQL Database...");
            if (con.connect()){
                Loading.txtLoading.setText(Loading.txtLoading.getText() + tick + "\n");
                // When the table is missing, it is created and then looked up a second time, so
                // success rests on the table really existing and not on createTable alone.
                if (!con.tableExists(table)){
                    Loading.txtLoading.setText(Loading.txtLoading.getText() + "Creating Tables: \n");
                    txtOutput.setText(txtOutput.getText() + "Table " + table + " Does Not Exist\n");
                    tableOk = false;
                    con.createTable(table);
                    // The second check is the real test of creation; if it fails, the program
                    // cannot run, so it exits after the dialog.
                    if (!con.tableExists(table)){
                        Loading.txtLoading.setText(Loading.txtLoading.getText() + cross + "\n");
                        JOptionPane.showMessageDialog(this, "Error creating tables in database. \nPlease ensure sql account has rights to create tables \nand that database name is correct.\n");
                        System.exit(1);
                        tableOk = false;
                    } else {
                        txtOutput.setText(txtOutput.getText() + "Successfully created tables: " + table + " & Fields\n");
                        tableOk = true;
                        if (log) {
                            debugLog("Tables Created: " + table + " & Fields.");
                        }
                    }
                } else {
                    Loading.txtLoading.setText(Loading.txtLoading.getText() + "Table Exists: " + tick + "\n");
                    txtOutput.setText(txtOutput.getText() + "Table " + table + " Exists\n");
                    tableOk = true;
                    if (log) debugLog("Table " + table + " already exists.");
                }
                // Closed on both table paths before the loop begins, so no connection stays open
                // between startup and the first run.
                con.close();
                if (tableOk){
                    // Holds the event thread for one second while the loading window shows its
                    // result marks, then closes that window.
                    Thread.sleep(1000);
                    Loading.dispose();
                    mainThread();
                }
            } else {
                Loading.txtLoading.setText(Loading.txtLoading.getText() + cross);
                // Replaces the output text rather than appending to it, since only the start line
                // was there.
                txtOutput.setText("Unable to connect to database. \nPlease check connection settings and try again");
                if (log) debugLog("Error connecting to database");
                JOptionPane.showMessageDialog(this, "SQL Connection Error. \nCheck SQL Connection Settings And Try Again");
                System.exit(1);
            }
    }
    
    /**
     * Main loop Thread. Runs runTool() repeatedly, sleeping for the configured interval between runs.
     */
    public void mainThread(){
        // Each call creates and starts a new thread and stores it in mainLoop; the caller must
        // have set running to true, which the field initializer does at startup and
        // mniStartActionPerformed does on restart.
        mainLoop = new Thread(){
            @Override
            public void run() {
                Thread.currentThread().setName("Char List Updater");
                // kill clears running, so the loop ends at this check once the current iteration
                // finishes.
                while(running){
                    try {  
                        try {
                            // An SQLException fails only the current run; any other exception
                            // thrown by runTool leaves this loop and ends the thread.
                            runTool();
                        } catch (SQLException e) {
                            // The error is shown and logged, and the next run comes as usual.
                            txtOutput.setText(txtOutput.getText() + "SQL Error: " + e.getMessage() + "\n");
                            if (log) debugLog("SQL Error: " + e.getMessage());
                        }
                        // timer is read before every sleep, so after Reload Config the new
                        // interval applies from the next sleep onward. If runTool interrupted this
                        // same thread through kill, the sleep throws at once and the loop ends.
                        Thread.sleep(timer);
                    } catch (InterruptedException e) {
                        // Clearing running and restoring the interrupt status stop the loop even
                        // if the interrupt came from something other than kill.
                        running = false;
                        Thread.currentThread().interrupt();
                    }
                }
            }
        };
        mainLoop.start();
    }
    
    /**
     * Builds two sets of comma-joined field strings, one from the table and one from the files, in
     * the same field order. Rows that differ are written, and table names with no file are
     * deleted. Each change is appended to the output and, when logging is on, to the log file.
     */
    private void runTool() throws SQLException {
        // Get Time and display status string to User
        DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        Date date = new Date();
        String today = dateFormat.format(date);
        txtOutput.setText(txtOutput.getText() + "\nExecuting: " + today + "\n");
        // Declare Objects
        HashSet <String> currList = new HashSet <>();
        // Full rows built from the files; a string equal to one in currList means that row is
        // unchanged.
        HashSet <String> newList = new HashSet <>();
        folders folderScanner = new folders(path);
        File chkPath = new File(path);
        // A bad folder shows a dialog, stops the loop and returns before any database access. kill
        // interrupts this same thread, so the sleep that follows in mainThread throws and the loop
        // ends.
        if (!chkPath.isDirectory()) {
            JOptionPane.showMessageDialog(this, "Invalid Directory Set: " + path);
            kill(mainLoop);
            return;
        }
        int updated = 0;
        int inserted = 0;
        int removed = 0;
        // Full path strings of the files in the folder; they are used both for parsing and for the
        // removal step.
        HashSet <String> files = folderScanner.files(path);
        HashSet <String> subFiles = new HashSet<>();
        if (log) debugLog("Processing");
        // The first connection is used only to read, and it is closed before the files are parsed.
        mssql con = new mssql(host, database, uid, pwd, Loading);
        if (con.connect()) {
            // This column order must match the join order below, the split indices 0 to 44 further
            // down, and the column list of the INSERT.
            ResultSet rs = con.query("SELECT Account, CharName, CharClass, CharLevel, Exp, "
                    + "JobCode, Gold, Field_No, Strength, Talent, Spirit, Agility, Health "
                    + ", t1_1, t1_2, t1_3, t1_4, t1_1t, t1_2t, t1_3t, t1_4t, t2_1, t2_2, t2_3, t2_4"
                    + ", t2_1t, t2_2t, t2_3t, t2_4t, t3_1, t3_2, t3_3, t3_4, t3_1t, t3_2t, t3_3t, t3_4t"
                    + ", t4_1, t4_2, t4_3, t4_4, t5_1, t5_2, t5_3, t5_4 FROM " + table);
            while(rs.next()){
                // getString returns each column's text, so a row counts as unchanged only when
                // that text matches the decimal text built from the file exactly; for example, a
                // stored 255 matches a file's t1_1 value "FF".
                currList.add(rs.getString("Account")
                             + "," + rs.getString("CharName")
                             + "," + rs.getString("CharClass")
                             + "," + rs.getString("CharLevel")
                             + "," + rs.getString("Exp")
                             + "," + rs.getString("JobCode")
                             + "," + rs.getString("Gold")
                             + "," + rs.getString("Field_No")
                             + "," + rs.getString("Strength")
                             + "," + rs.getString("Talent")
                             + "," + rs.getString("Spirit")
                             + "," + rs.getString("Agility")
                             + "," + rs.getString("Health")
                             + "," + rs.getString("t1_1")
                             + "," + rs.getString("t1_2")
                             + "," + rs.getString("t1_3")
                             + "," + rs.getString("t1_4")
                             + "," + rs.getString("t1_1t")
                             + "," + rs.getString("t1_2t")
                             + "," + rs.getString("t1_3t")
                             + "," + rs.getString("t1_4t")
                             + "," + rs.getString("t2_1")
                             + "," + rs.getString("t2_2")
                             + "," + rs.getString("t2_3")
                             + "," + rs.getString("t2_4")
                             + "," + rs.getString("t2_1t")
                             + "," + rs.getString("t2_2t")
                             + "," + rs.getString("t2_3t")
                             + "," + rs.getString("t2_4t")
                             + "," + rs.getString("t3_1")
                             + "," + rs.getString("t3_2")
                             + "," + rs.getString("t3_3")
                             + "," + rs.getString("t3_4")
                             + "," + rs.getString("t3_1t")
                             + "," + rs.getString("t3_2t")
                             + "," + rs.getString("t3_3t")
                             + "," + rs.getString("t3_4t")
                             + "," + rs.getString("t4_1")
                             + "," + rs.getString("t4_2")
                             + "," + rs.getString("t4_3")
                             + "," + rs.getString("t4_4")
                             + "," + rs.getString("t5_1")
                             + "," + rs.getString("t5_2")
                             + "," + rs.getString("t5_3")
                             + "," + rs.getString("t5_4")
                );
                    // The name key lets the write step tell an insert from an update and lets the
                    // removal step find names that have no file.
                    currList.add(rs.getString("CharName").trim().toLowerCase());

            }
            // Closed before the files are parsed, so the connection is not held during file work.
            con.close();
            for (String file1 : files) {
                // The map's "Error" key takes precedence; a file with an error adds nothing to
                // newList, so its row is neither written nor changed.
                Map<String, String> results = fileProcess.process(file1);
                String Error = results.get("Error");
                if (Error != null){
                    // Drops the configured folder prefix for display, which relies on each
                    // returned path starting with path.
                    txtOutput.setText(txtOutput.getText() + "Error processing " + file1.substring(path.length()) + ": " + Error + "\n");
                    if (log) debugLog("Error processing file: " + file1.substring(path.length()));
                } else {
                    String Account = results.get("Account");
                    String Name = results.get("Name");
                    // A file without a Name adds nothing to newList, yet its file name still
                    // counts in the removal step, so its row is kept.
                    if (Name != null) {
                        // Set variables from HashMap
                        int Level = Integer.parseInt(results.get("Level"));
                        int CharClass = Integer.parseInt(results.get("Class"));
                        int JobCode = Integer.parseInt(results.get("JobCode"));
                        // Exp and Gold are BigInteger, so values beyond the long range stay exact;
                        // String.format's %d accepts BigInteger as well.
                        BigInteger Exp = new BigInteger(results.get("Exp"));
                        BigInteger Gold = new BigInteger(results.get("Gold"));
                        int Field = Integer.parseInt(results.get("Field"));
                        int Strength = Integer.parseInt(results.get("Strength"));
                        int Talent = Integer.parseInt(results.get("Talent"));
                        int Spirit = Integer.parseInt(results.get("Spirit"));
                        int Agility = Integer.parseInt(results.get("Agility"));
                        int Health = Integer.parseInt(results.get("Health"));
                        // Slot values without the trailing t are parsed as hexadecimal, so "1A"
                        // becomes 26, while the t-suffixed ones are decimal. Both are joined below
                        // as decimal text, and that decimal text is what the table stores.
                        int t1_1 = Integer.parseInt(results.get("t1_1"), 16);
                        int t1_2 = Integer.parseInt(results.get("t1_2"), 16);
                        int t1_3 = Integer.parseInt(results.get("t1_3"), 16);
                        int t1_4 = Integer.parseInt(results.get("t1_4"), 16);
                        int t1_1t = Integer.parseInt(results.get("t1_1t"));
                        int t1_2t = Integer.parseInt(results.get("t1_2t"));
                        int t1_3t = Integer.parseInt(results.get("t1_3t"));
                        int t1_4t = Integer.parseInt(results.get("t1_4t"));
                        int t2_1 = Integer.parseInt(results.get("t2_1"), 16);
                        int t2_2 = Integer.parseInt(results.get("t2_2"), 16);
                        int t2_3 = Integer.parseInt(results.get("t2_3"), 16);
                        int t2_4 = Integer.parseInt(results.get("t2_4"), 16);
                        int t2_1t = Integer.parseInt(results.get("t2_1t"));
                        int t2_2t = Integer.parseInt(results.get("t2_2t"));
                        int t2_3t = Integer.parseInt(results.get("t2_3t"));
                        int t2_4t = Integer.parseInt(results.get("t2_4t"));
                        int t3_1 = Integer.parseInt(results.get("t3_1"), 16);
                        int t3_2 = Integer.parseInt(results.get("t3_2"), 16);
                        int t3_3 = Integer.parseInt(results.get("t3_3"), 16);
                        int t3_4 = Integer.parseInt(results.get("t3_4"), 16);
                        int t3_1t = Integer.parseInt(results.get("t3_1t"));
                        int t3_2t = Integer.parseInt(results.get("t3_2t"));
                        int t3_3t = Integer.parseInt(results.get("t3_3t"));
                        int t3_4t = Integer.parseInt(results.get("t3_4t"));
                        int t4_1 = Integer.parseInt(results.get("t4_1"), 16);
                        int t4_2 = Integer.parseInt(results.get("t4_2"), 16);
                        int t4_3 = Integer.parseInt(results.get("t4_3"), 16);
                        int t4_4 = Integer.parseInt(results.get("t4_4"), 16);
                        int t5_1 = Integer.parseInt(results.get("t5_1"), 16);
                        int t5_2 = Integer.parseInt(results.get("t5_2"), 16);
                        int t5_3 = Integer.parseInt(results.get("t5_3"), 16);
                        int t5_4 = Integer.parseInt(results.get("t5_4"), 16);
                        // Same field order as the currList strings, so an identical row gives an
                        // identical string.
                        newList.add(Account
                                    + "," + Name
                                    + "," + CharClass
                                    + "," + Level
                                    + "," + Exp
                                    + "," + JobCode
                                    + "," + Gold
                                    + "," + Field
                                    + "," + Strength
                                    + "," + Talent
                                    + "," + Spirit
                                    + "," + Agility
                                    + "," + Health
                                    + "," + t1_1
                                    + "," + t1_2
                                    + "," + t1_3
                                    + "," + t1_4
                                    + "," + t1_1t
                                    + "," + t1_2t
                                    + "," + t1_3t
                                    + "," + t1_4t
                                    + "," + t2_1
                                    + "," + t2_2
                                    + "," + t2_3
                                    + "," + t2_4
                                    + "," + t2_1t
                                    + "," + t2_2t
                                    + "," + t2_3t
                                    + "," + t2_4t
                                    + "," + t3_1
                                    + "," + t3_2
                                    + "," + t3_3
                                    + "," + t3_4
                                    + "," + t3_1t
                                    + "," + t3_2t
                                    + "," + t3_3t
                                    + "," + t3_4t
                                    + "," + t4_1
                                    + "," + t4_2
                                    + "," + t4_3
                                    + "," + t4_4
                                    + "," + t5_1
                                    + "," + t5_2
                                    + "," + t5_3
                                    + "," + t5_4
                        );

                    }
                 
                }      
            }
            // A second connection carries the inserts, updates and deletes of this run.
            mssql conn = new mssql(host, database, uid, pwd, Loading);
            if (conn.connect()) {
                String query;
                for (String info : newList) {
                    // Unchanged rows are skipped with no write; a change in any one field makes
                    // the whole string differ and sends the row to be written.
                    if (!currList.contains(info)) {
                        // Splitting gives 45 fields at indices 0 to 44; every number is already
                        // decimal text here, so no radix is passed when parsing.
                        String[] accArr = info.split(",");
                        String Account = accArr[0];
                        String Name = accArr[1];
                        int CharClass = Integer.parseInt(accArr[2]);
                        int Level = Integer.parseInt(accArr[3]);
                        BigInteger Exp = new BigInteger(accArr[4]);
                        int JobCode = Integer.parseInt(accArr[5]);
                        BigInteger Gold = new BigInteger(accArr[6]);
                        int Field = Integer.parseInt(accArr[7]);
                        int Strength = Integer.parseInt(accArr[8]);
                        int Talent = Integer.parseInt(accArr[9]);
                        int Spirit = Integer.parseInt(accArr[10]);
                        int Agility = Integer.parseInt(accArr[11]);
                        int Health = Integer.parseInt(accArr[12]);
                        int t1_1 = Integer.parseInt(accArr[13]);
                        int t1_2 = Integer.parseInt(accArr[14]);
                        int t1_3 = Integer.parseInt(accArr[15]);
                        int t1_4 = Integer.parseInt(accArr[16]);
                        int t1_1t = Integer.parseInt(accArr[17]);
                        int t1_2t = Integer.parseInt(accArr[18]);
                        int t1_3t = Integer.parseInt(accArr[19]);
                        int t1_4t = Integer.parseInt(accArr[20]);
                        int t2_1 = Integer.parseInt(accArr[21]);
                        int t2_2 = Integer.parseInt(accArr[22]);
                        int t2_3 = Integer.parseInt(accArr[23]);
                        int t2_4 = Integer.parseInt(accArr[24]);
                        int t2_1t = Integer.parseInt(accArr[25]);
                        int t2_2t = Integer.parseInt(accArr[26]);
                        int t2_3t = Integer.parseInt(accArr[27]);
                        int t2_4t = Integer.parseInt(accArr[28]);
                        int t3_1 = Integer.parseInt(accArr[29]);
                        int t3_2 = Integer.parseInt(accArr[30]);
                        int t3_3 = Integer.parseInt(accArr[31]);
                        int t3_4 = Integer.parseInt(accArr[32]);
                        int t3_1t = Integer.parseInt(accArr[33]);
                        int t3_2t = Integer.parseInt(accArr[34]);
                        int t3_3t = Integer.parseInt(accArr[35]);
                        int t3_4t = Integer.parseInt(accArr[36]);
                        int t4_1 = Integer.parseInt(accArr[37]);
                        int t4_2 = Integer.parseInt(accArr[38]);
                        int t4_3 = Integer.parseInt(accArr[39]);
                        int t4_4 = Integer.parseInt(accArr[40]);
                        int t5_1 = Integer.parseInt(accArr[41]);
                        int t5_2 = Integer.parseInt(accArr[42]);
                        int t5_3 = Integer.parseInt(accArr[43]);
                        int t5_4 = Integer.parseInt(accArr[44]);
                        // The name key decides the statement: with no table row of that name the
                        // row is inserted; otherwise it is updated. The match is trimmed and
                        // lower-case, so "Hero " and "hero" refer to the same row.
                        if (!currList.contains(Name.trim().toLowerCase())) {
                                // Single quotes in the text values are doubled inside their quoted
                                // literals; every numeric value is written with %d.
                                query = String.format("INSERT INTO " + database + ".dbo." + table + " "
                                + "(Account, CharName, CharClass, CharLevel, Exp, JobCode, Gold, Field_No, Strength, Talent, Spirit, Agility, Health"
                                + ", t1_1, t1_2, t1_3, t1_4, t1_1t, t1_2t, t1_3t, t1_4t, t2_1, t2_2, t2_3, t2_4"
                                + ", t2_1t, t2_2t, t2_3t, t2_4t, t3_1, t3_2, t3_3, t3_4, t3_1t, t3_2t, t3_3t, t3_4t"
                                + ", t4_1, t4_2, t4_3, t4_4, t5_1, t5_2, t5_3, t5_4) VALUES "
                                + "('%s','%s',%d,%d,%d,%d,%d,%d,%d,%d,%d,%d"
                                + ",%d,%d,%d,%d,%d,%d,%d,%d,%d,%d"
                                + ",%d,%d,%d,%d,%d,%d,%d,%d,%d,%d"
                                + ",%d,%d,%d,%d,%d,%d,%d,%d,%d,%d"
                                + ",%d,%d,%d)"
                                , Account.replace("'", "''"), Name.replace("'", "''"), CharClass, Level, Exp, JobCode, Gold, Field, Strength
                                , Talent, Spirit, Agility, Health, t1_1, t1_2, t1_3, t1_4, t1_1t, t1_2t, t1_3t
                                , t1_4t, t2_1, t2_2, t2_3, t2_4, t2_1t, t2_2t, t2_3t, t2_4t
                                , t3_1, t3_2, t3_3, t3_4, t3_1t, t3_2t, t3_3t, t3_4t, t4_1, t4_2, t4_3, t4_4
                                , t5_1, t5_2, t5_3, t5_4);
                                // Only a write that succeeds is counted; a failed one is shown and
                                // logged, and the loop goes on to the next row.
                                if (conn.update(query)) {
                                    txtOutput.setText(txtOutput.getText() + String.format("%-20s%-30s%-30s%d\n", "Inserted:", Account, Name, Level));
                                    inserted++;
                                    if (log) debugLog(String.format("Inserted: %s, %s, %d", Account, Name, Level));
                                } else {
                                    txtOutput.setText(txtOutput.getText() + String.format("%-20s%-30s%-30s%d\n", "Error Inserting:", Account, Name, Level));
                                    if (log) debugLog(String.format("Error inserting: %s, %s, %d", Account, Name, Level));
                                }
                           
                        } else {
                                // Keyed by CharName, so every other column is overwritten,
                                // including Account, which may change.
                                query = String.format("UPDATE " + database + ".dbo." + table + " "
                                + "SET Account='%s', CharClass=%d, CharLevel=%d, Exp=%d, JobCode=%d, Gold=%d, Field_No=%d, Strength=%d, Talent=%d, Spirit=%d, Agility=%d, Health=%d, t1_1=%d, t1_2=%d, t1_3=%d, t1_4=%d, t1_1t=%d, t1_2t=%d, t1_3t=%d, t1_4t=%d, t2_1=%d, t2_2=%d, t2_3=%d, t2_4=%d, t2_1t=%d, t2_2t=%d, t2_3t=%d, t2_4t=%d, t3_1=%d, t3_2=%d, t3_3=%d, t3_4=%d, t3_1t=%d, t3_2t=%d, t3_3t=%d, t3_4t=%d, t4_1=%d, t4_2=%d, t4_3=%d, t4_4=%d, t5_1=%d, t5_2=%d, t5_3=%d, t5_4=%d WHERE CharName = '%s'"
                                        , Account.replace("'", "''"), CharClass, Level, Exp, JobCode, Gold, Field, Strength, Talent, Spirit, Agility
                                        , Health, t1_1, t1_2, t1_3, t1_4, t1_1t, t1_2t, t1_3t, t1_4t, t2_1, t2_2, t2_3, t2_4, t2_1t, t2_2t, t2_3t, t2_4t, t3_1, t3_2, t3_3
                                        , t3_4, t3_1t, t3_2t, t3_3t, t3_4t, t4_1, t4_2, t4_3, t4_4, t5_1, t5_2, t5_3, t5_4, Name.replace("'", "''"));
                                if (conn.update(query)) {
                                    // The padded widths line the entries up under the column
                                    // header shown in jTextField2.
                                    txtOutput.setText(txtOutput.getText() + String.format("%-18s%-30s%-30s%d\n", "Updated:", Account, Name, Level));
                                    updated++;
                                    if (log) debugLog(String.format("Updated: %s, %s, %d", Account, Name, Level));
                                } else {
                                    txtOutput.setText(txtOutput.getText() + String.format("%-20s%-30s%-30s%d\n", "Error Updating:", Account, Name, Level));
                                    if (log) debugLog(String.format("Error updating: %s, %s, %d", Account, Name, Level));
                                }
                            
                        }
                    }
                }
                // Cleared because only the sets built in this call are needed; the next run builds
                // new ones.
                newList.clear();
                // Delete characters no longer in directory.
                if(!files.isEmpty()){
                    files.forEach((fileName) -> {
                        try {
                            // Takes the text between the last separator and the last dot, so a
                            // path ending in Hero.chr gives "hero". A name without a dot makes the
                            // end index -1, and substring throws; that error is logged and the
                            // file is left out.
                            String name = fileName.substring(fileName.lastIndexOf(File.separator) + 1, fileName.lastIndexOf("."));
                            subFiles.add(name.trim().toLowerCase());

                        } catch (Exception e){
                            if (log) debugLog("Error processing in cleanup: " + e.getMessage());
                        }
                    });
                    files.clear();
                    // A second guard: if no file name could be read, nothing is deleted.
                    if (!subFiles.isEmpty()) {
                        for (String chName : currList) {
                            // Only name entries are checked, and against file names, not against
                            // the Name parsed inside the files; a name containing a comma is never
                            // considered for removal.
                            if (!chName.contains(",") && !subFiles.contains(chName.trim().toLowerCase())) {
                                // Quotes in the name are doubled, as for the writes above.
                                query = String.format("DELETE FROM %s.dbo.%s WHERE CharName = '%s'", database, table, chName.replace("'", "''"));
                                if (log) debugLog(query);
                                // Only a successful delete is counted and shown; a failed one is
                                // passed over without a message.
                                if (conn.update(query)) {
                                    txtOutput.setText(txtOutput.getText() + String.format("%-20s%-30s\n", "Removed:", chName));
                                    removed++;
                                    if (log) debugLog(String.format("Removed: %s", chName));
                                }
                            }
                        }
                    }
                    subFiles.clear();
                    currList.clear();
                }
            // Totals for this run only; the counters start at zero on every call.
            txtOutput.setText(txtOutput.getText() + "\nProcessing finished.\nUpdated: " + updated + "\nInserted: " + inserted + "\nRemoved: " + removed + "\n");
            if (log) debugLog(String.format("Finished Processing: \r\nUpdated:%d "
                                                + "\r\nInserted:%d "
                                                + "\r\nRemoved:%d", updated, inserted, removed));
            } else {
                // The read connection worked but the write connection failed: the loop is stopped
                // and the process exits with status 1.
                kill(mainLoop);
                txtOutput.setText("Unable to connect to database. \r\nPlease check connection settings and try again");
                JOptionPane.showMessageDialog(this, "SQL Connection Error. \nCheck SQL Connection Settings And Try Again");
                System.exit(1);
            }
            // Closed after all writes and deletes of this run.
            conn.close();
        } else {
            // No table rows could be read: the loop is stopped and the process exits with status
            // 1.
            kill(mainLoop);
            txtOutput.setText("Unable to connect to database. \r\nPlease check connection settings and try again");
            JOptionPane.showMessageDialog(this, "SQL Connection Error. \nCheck SQL Connection Settings And Try Again");
            System.exit(1);
        }
    }
    
    /**
     * Replaces iniFile, builds a settings object from that file, copies its static values into
     * this class, derives timer and rewrites the settings panel. It runs at startup and on Reload
     * Config, on the event thread, and its changes reach a running loop at the start of its next
     * run.
     */
    public void getSettings(String inIniFile) {
        iniFile = inIniFile;
        // The values read below are taken only after this settings object has been built from the
        // file.
        new settings(iniFile);
        host = settings.host;
        database = settings.database;
        table = settings.table; 
        uid = settings.uid; 
        pwd = settings.pwd;
        path = settings.path;
        sleep = settings.sleep;
        // Minutes become milliseconds: 2.5 gives 2.5 × 60 × 1000 = 150000. The cast drops any
        // fraction, so 0.0001 minutes gives 6 ms.
        timer = (long) (sleep * 60 * 1e3);
        log = settings.log;
        logPath = settings.logPath;
        // Seven lines in the same order as the labels in jTextArea1; uid and pwd are not shown.
        txtSettings.setText(" " + host
                + "\n " + database
                + "\n " + table
                + "\n " + path
                + "\n " + sleep + " Minutes"
                + "\n " + log
                + "\n " + logPath
        );
    }
    
    /**
     * Static so that main can call it before a window exists. Each call opens logPath in append
     * mode and closes it again through try-with-resources. An IOException is printed to standard
     * output and not rethrown, so a logging failure never interrupts a run.
     */
    public static void debugLog(String message) {
        // Get Time for the log entry
        DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        Date date = new Date();
        String today = dateFormat.format(date);
        try(FileWriter writer = new FileWriter(logPath,true)){
            writer.write(today + ": " + message + System.lineSeparator());
        }catch(IOException e){
            System.out.println(e.getMessage());
        }
    }

    /**
     * Clears running and interrupts the thread. A thread that is sleeping stops at once; a thread
     * in the middle of a run finishes that run, then its sleep throws and the loop ends. For a
     * stopped thread only a note is appended.
     */
    private void kill(Thread inThread) {
        if (inThread.isAlive()){
            running = false;
            inThread.interrupt();
        } else txtOutput.setText(txtOutput.getText() + mainLoop.getName() + " is already stopped\n\n");
    }

    /**
     * This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {

        outputHeading = new JTextField();
        settingsHeading = new JTextField();
        jScrollPane1 = new JScrollPane();
        txtOutput = new JTextArea();
        jScrollPane2 = new JScrollPane();
        txtSettings = new JTextArea();
        jTextField2 = new JTextField();
        jTextArea1 = new JTextArea();
        btnClear = new JButton();
        jMenuBar1 = new JMenuBar();
        jMenu1 = new JMenu();
        mniStart = new JMenuItem();
        mniStop = new JMenuItem();
        btnEdit = new JMenuItem();
        mniReload = new JMenuItem();
        jSeparator1 = new JPopupMenu.Separator();
        mniAbout = new JMenuItem();
        mniQuit = new JMenuItem();

        // Closing the window ends the JVM, updater thread included, without going through kill.
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setTitle("Char List Updater | By Quillmere");
        setBackground(new Color(255, 255, 255));
        setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        // Replaced by the setIconImage call that the constructor makes after this method returns.
        setIconImages(null);
        // Fixed at 450 by 500 with resizing off; the layout below is sized to fit that.
        setPreferredSize(new Dimension(450, 500));
        setResizable(false);

        outputHeading.setEditable(false);
        outputHeading.setBackground(new Color(255, 255, 255));
        outputHeading.setFont(new Font("Tahoma", Font.BOLD, 14)); // NOI18N
        outputHeading.setText("      Output:");

        settingsHeading.setEditable(false);
        settingsHeading.setBackground(new Color(255, 255, 255));
        settingsHeading.setFont(new Font("Tahoma", Font.BOLD, 14)); // NOI18N
        settingsHeading.setText("      Settings:");

        // Read-only; the text comes only from the code, and Clear Output empties it.
        txtOutput.setEditable(false);
        txtOutput.setColumns(20);
        txtOutput.setRows(5);
        jScrollPane1.setViewportView(txtOutput);

        txtSettings.setEditable(false);
        txtSettings.setColumns(18);
        txtSettings.setFont(new Font("Monospaced", Font.BOLD, 13)); // NOI18N
        txtSettings.setRows(5);
        jScrollPane2.setViewportView(txtSettings);

        // Header for the output lines; its four columns match the fields printed in runTool.
        jTextField2.setText(" Action | Account Name | Character Name | Character Level");

        jTextArea1.setEditable(false);
        jTextArea1.setColumns(8);
        jTextArea1.setFont(new Font("Monospaced", Font.BOLD, 13)); // NOI18N
        jTextArea1.setRows(5);
        // These labels line up row for row with the seven lines that getSettings writes into
        // txtSettings, so the two must change together.
        jTextArea1.setText("SQL Host:\nSQL Database:\nSQL Table:\nFolder Path:\nTimeout:\nLogging:\nLogging Path:");
        jTextArea1.setBorder(BorderFactory.createCompoundBorder(null, BorderFactory.createLineBorder(new Color(0, 0, 0))));

        btnClear.setText("Clear Output");
        // Each listener only forwards the event to the matching handler method below.
        btnClear.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnClearActionPerformed(evt);
            }
        });

        jMenu1.setText("File");

        mniStart.setText("Start");
        mniStart.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                mniStartActionPerformed(evt);
            }
        });
        jMenu1.add(mniStart);

        mniStop.setText("Stop");
        mniStop.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                mniStopActionPerformed(evt);
            }
        });
        jMenu1.add(mniStop);

        btnEdit.setText("Edit Settings");
        btnEdit.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnEditActionPerformed(evt);
            }
        });
        jMenu1.add(btnEdit);

        mniReload.setText("Reload Config");
        mniReload.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                mniReloadActionPerformed(evt);
            }
        });
        jMenu1.add(mniReload);
        jMenu1.add(jSeparator1);

        mniAbout.setText("About");
        mniAbout.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                mniAboutActionPerformed(evt);
            }
        });
        jMenu1.add(mniAbout);

        mniQuit.setText("Quit");
        mniQuit.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                mniQuitActionPerformed(evt);
            }
        });
        jMenu1.add(mniQuit);

        jMenuBar1.add(jMenu1);

        setJMenuBar(jMenuBar1);

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // Width: the labels (120), a 7 gap and the settings values (299) add up to 426, the same
        // width as the header field and the output pane.
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(settingsHeading, GroupLayout.PREFERRED_SIZE, 120, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(btnClear))
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(layout.createSequentialGroup()
                                .addGap(12, 12, 12)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                    .addComponent(jTextField2, GroupLayout.PREFERRED_SIZE, 426, GroupLayout.PREFERRED_SIZE)
                                    .addComponent(jScrollPane1, GroupLayout.PREFERRED_SIZE, 426, GroupLayout.PREFERRED_SIZE)
                                    .addGroup(layout.createSequentialGroup()
                                        .addComponent(jTextArea1, GroupLayout.PREFERRED_SIZE, 120, GroupLayout.PREFERRED_SIZE)
                                        .addGap(7, 7, 7)
                                        .addComponent(jScrollPane2, GroupLayout.PREFERRED_SIZE, 299, GroupLayout.PREFERRED_SIZE))))
                            .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(outputHeading, GroupLayout.PREFERRED_SIZE, 120, GroupLayout.PREFERRED_SIZE)))
                        .addGap(0, 0, Short.MAX_VALUE)))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        // Height: the output pane is fixed at 196, and the settings row may grow from 136.
        layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(13, 13, 13)
                .addComponent(outputHeading, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(7, 7, 7)
                .addComponent(jTextField2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(7, 7, 7)
                .addComponent(jScrollPane1, GroupLayout.PREFERRED_SIZE, 196, GroupLayout.PREFERRED_SIZE)
                .addGap(7, 7, 7)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(settingsHeading, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(btnClear))
                .addGap(5, 5, 5)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                    .addComponent(jScrollPane2)
                    .addComponent(jTextArea1, GroupLayout.DEFAULT_SIZE, 136, Short.MAX_VALUE))
                .addContainerGap(33, Short.MAX_VALUE))
        );

        getAccessibleContext().setAccessibleDescription("Priston Tale Character List Updater - Made By Quillmere");

        // Sizes the frame from the preferred sizes set above.
        pack();
    }// </editor-fold>                        

    /**
     * An IOException while building the About window is caught and nothing more happens.
     */
    private void mniAboutActionPerformed(ActionEvent evt) {                                         
        try {
            new About();
        } catch (IOException e) {}
    }                                        

    /**
     * Allows only one live updater thread at a time; running is set back to true first because
     * kill cleared it.
     */
    private void mniStartActionPerformed(ActionEvent evt) {                                         
        if (mainLoop.isAlive()) {
            txtOutput.setText(txtOutput.getText() + mainLoop.getName() + " is already running\n\n");
        } else {
            running = true;
            mainThread();
            if (log) {
                debugLog("Starting Char List Updater");
            }
        }
    }                                        

    /**
     * Stops the loop, logs, then exits with status 0; the exit ends the thread in any case.
     */
    private void mniQuitActionPerformed(ActionEvent evt) {                                        
        kill(mainLoop);
        if (log) debugLog("Closing Program");
        System.exit(0);
    }                                       

    /**
     * The loop stops after the run in progress, or at once if it is sleeping; the window stays
     * open.
     */
    private void mniStopActionPerformed(ActionEvent evt) {                                        
        kill(mainLoop);
        if (log) debugLog("Stopping Char List Updater");
    }                                       

    /**
     * The values reach a running loop at its next run; the database connection and table are not
     * checked again here.
     */
    private void mniReloadActionPerformed(ActionEvent evt) {                                          
        getSettings(iniFile);
        if (log) {
            debugLog("Setting updated");
        }

    }                                         

    /**
     * Clears only the display; the log file keeps its entries.
     */
    private void btnClearActionPerformed(ActionEvent evt) {                                         
        txtOutput.setText("");
    }                                        

    /**
     * Opens the settings file in the platform's editor for that file type; saved changes apply
     * only after Reload Config.
     */
    private void btnEditActionPerformed(ActionEvent evt) {                                        
        try{
            Desktop.getDesktop().edit(new File(iniFile));
        } catch (IOException e) {
            JOptionPane.showMessageDialog(this, "Unable to open " + iniFile + ": " + e.getMessage());
        }
    }                                       

    // Variables declaration - do not modify                     
    private JButton btnClear;
    private JMenuItem btnEdit;
    private JMenu jMenu1;
    private JMenuBar jMenuBar1;
    private JScrollPane jScrollPane1;
    private JScrollPane jScrollPane2;
    private JPopupMenu.Separator jSeparator1;
    private JTextArea jTextArea1;
    private JTextField jTextField2;
    private JMenuItem mniAbout;
    private JMenuItem mniQuit;
    private JMenuItem mniReload;
    private JMenuItem mniStart;
    private JMenuItem mniStop;
    private JTextField outputHeading;
    private JTextField settingsHeading;
    /**
     * Appended to by startup, by every run and by kill, from both the event thread and the updater
     * thread.
     */
    private JTextArea txtOutput;
    /**
     * Rewritten in full each time getSettings runs.
     */
    private JTextArea txtSettings;
    // End of variables declaration                   
}
