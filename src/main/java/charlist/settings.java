/*
 * Loads the program's configuration from an INI file into static fields, which other classes read
 * directly, such as settings.log. Constructing an instance reads the file. If that fails, it
 * writes a file of default values, reads it again, and exits if the file cannot be written.
 * listSettings returns the current values as strings.
 */
package charlist;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JOptionPane;

import org.ini4j.Wini;

public class settings {
	
	public static String host;
	public static String database;
	public static String table;
	public static String uid;
	public static String pwd;
	public static String path;
	/**
	 * Parsed from Parser/timeout as a double, so the default "5" becomes 5.0.
	 */
	public static Double sleep;
	public static Boolean log;
	public static String logPath;
	private static String iniFile;
	
	
	settings(String inIniFile){
		iniFile = inIniFile;
		// getSettings fails only on an IOException, such as a missing file, so a file that lacks
		// some keys still counts as loaded.
		if(!getSettings(iniFile)) {
			try {
				// An empty file is created first so that Wini has a file to load. The default
				// values are then put into it and stored.
				FileWriter file = new FileWriter(iniFile);
				file.close();
				
				Wini ini = new Wini(new File(iniFile));
		        ini.put("Database", "hostname", "PT-Server\\SQLEXPRESS");
		        ini.put("Database", "database", "GameDB");
		        ini.put("Database", "table", "LevelList");
		        ini.put("Database", "username", "PTSQL");
		        ini.put("Database", "password", "CHANGE_ME");
		        ini.put("Parser", "folderPath", "C:\\PT-Server\\DataServer\\userdata");
		        ini.put("Parser", "timeout", "5");
		        ini.put("Parser", "log", "true");
		        ini.put("Parser", "logPath", "charlist.log");
		        ini.store();
		        System.out.println("No settings file found, creating settings file: " + iniFile);
		        getSettings(iniFile);
			}
			catch (Exception e) {
			  // Any failure while writing the defaults shows a dialog and ends the program with
			  // status 1.
			  JOptionPane.showMessageDialog(null, "Error creating settings file");
			  System.exit(1);
			}
			getSettings(iniFile);
		}
	}
	
	/**
	 * Overwrites every static field from the file, replacing the values an earlier instance
	 * loaded.
	 */
	private boolean getSettings(String iniFile) {
		try {
			Wini ini = new Wini(new File(iniFile));
			host = ini.get("Database", "hostname");
			database = ini.get("Database", "database");
			table = ini.get("Database", "table");
			uid = ini.get("Database", "username");
			pwd = ini.get("Database", "password");
			path = ini.get("Parser", "folderPath");
			sleep = ini.get("Parser", "timeout", double.class);
			log = ini.get("Parser", "log", boolean.class);
			logPath = ini.get("Parser", "logPath");
			return true;
		} catch (IOException e) {
			return false;
		}
	}
	
	public Map<String, String> listSettings() {
		Map<String, String> allSettings = new HashMap<String, String>();
		allSettings.put("host", host);
		allSettings.put("database", database);
		allSettings.put("table", table);
		allSettings.put("uid", uid);
		allSettings.put("pwd", pwd);
		allSettings.put("path", path);
		// The boxed values are turned to text, so 5.0 gives "5.0" and true gives "true".
		allSettings.put("sleep", sleep.toString());
		allSettings.put("log", log.toString());
		allSettings.put("logPath", logPath);
		return allSettings;
	}
}
