/*
 * Wraps one JDBC connection to a Microsoft SQL Server database and builds the schema the character
 * list needs. connect() must succeed before any other method, because each of them uses the con
 * field it opens. query, update and tableExists run caller-supplied SQL. createTable creates the
 * Fields lookup table, the character table with a foreign key to it, the field rows and a trigger,
 * and appends one progress line per step to the loading window's text. Errors are written through
 * CharListGUI.debugLog only when settings.log is true.
 */
package charlist;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class mssql {
	
	private String host;
	private String uid;
	private String pwd;
	private String database;
	
	/**
	 * Progress display; createTable appends each step's name and outcome to its txtLoading text.
	 */
	public loading Loading;
	
	/**
	 * Appended to the progress text after a step completes.
	 */
	private char tick = 0x2714;
	private char cross = 0x274c;
	
	/**
	 * Null until connect succeeds, so calling any query method before that throws
	 * NullPointerException.
	 */
	Connection con;
	
	/**
	 * Only stores the credentials and the progress window; no connection is opened until connect
	 * is called.
	 */
	mssql(String inHost, String inDatabase, String inUid, String inPwd, loading inLoading){
		host = inHost;
		database = inDatabase;
		uid = inUid;
		pwd = inPwd;
		Loading = inLoading;
	}
	
	/**
	 * Loads the SQL Server JDBC driver by class name and opens a connection with the credentials
	 * in the URL. It returns false instead of throwing if the driver class is not on the classpath
	 * or the server rejects the connection, so callers must check the result before querying.
	 */
	public boolean connect() {
	try {
	    Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
	    String connectionUrl = "jdbc:sqlserver://" +host+ ";database=" +database+ ";"+
	    		"user=" +uid+ ";password=" +pwd;
	    con = DriverManager.getConnection(connectionUrl);
	    return true;
	}
	
	catch (ClassNotFoundException | SQLException e) {
		if(settings.log) {
			CharListGUI.debugLog("SQL Connect Error: " + e.getMessage());
		}
		return false;
	}
	}
	
	public ResultSet query(String inQuery) throws SQLException {
		// The Statement is not closed here, because closing it would also close the ResultSet
		// handed back to the caller.
		Statement stmt = con.createStatement();
		return stmt.executeQuery(inQuery);
	}
	
	/**
	 * Every SQLException, including one from createStatement, is caught, logged when enabled and
	 * reported as false, so the boolean is the caller's only signal of failure.
	 */
	public boolean update(String inQuery) throws SQLException {
		try (Statement stmt = con.createStatement()) {
			stmt.executeUpdate(inQuery);
			return true;
		} catch (SQLException e) {
			if(settings.log) {
				CharListGUI.debugLog("SQL Update Query Error: " + e.getMessage());
			}
			return false;
		}	
	}
	
	public void close() throws SQLException {
		con.close();
	}
	
	public boolean tableExists(String tableName) throws SQLException {
		// The database name is concatenated in so the count reads that database's catalog. The
		// table name goes through a parameter, but LIKE still treats '%' and '_' in it as
		// wildcards, so 'Level_ist' would also match LevelList.
		String query = "SELECT COUNT(*) FROM " + database + ".INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME LIKE ?";
		try (PreparedStatement stmt = con.prepareStatement(query)) {
			stmt.setString(1, tableName);
			ResultSet rs = stmt.executeQuery();
			rs.next();
			// COUNT(*) always yields exactly one row, so the result of next() is not checked. Any
			// nonzero count, such as 1 for an exact match, means the table exists.
			return Integer.parseInt(rs.getString(1)) != 0;
		}
	}
	
	/**
	 * Builds the schema in dependency order: first Fields, because the new table's foreign key
	 * references it, then the table, then the field rows, then the trigger. Each step except the
	 * trigger first checks INFORMATION_SCHEMA or a row count. An SQLException at any step skips
	 * the remaining steps and is printed and logged, not rethrown.
	 */
	public void createTable(String tableName) throws SQLException, InterruptedException {
		String tableFieldQuery =  "CREATE TABLE Fields (\n" +
	    		"	Field_No INT NOT NULL,\n" +
	    		"	Field NVARCHAR(50) NOT NULL,\n" +
	    		"	CONSTRAINT pk_field_no PRIMARY KEY CLUSTERED (Field_No)\n" +
				") ON [PRIMARY];";
		
		// Each character is keyed by CharName. The foreign key cascades, so renumbering a Fields
		// row renumbers its characters, and deleting a Fields row deletes them.
		String tableQuery = "CREATE TABLE " + tableName + " (\n" +
				"	[IDX] [int] IDENTITY(1,1) NOT NULL,\n" +
				"	[Account] [nvarchar](50) NOT NULL,\n" +
	    		"	[CharName] [nvarchar](50) NOT NULL,\n" +
	    		"	[CharClass] [int] NOT NULL,\n" +
	    		"	[CharLevel] [int] NOT NULL,\n" +
	    		"	[Exp] [bigint] NOT NULL,\n" +
	    		"	[JobCode] [int] NULL,\n" +
	    		"	[Gold] [bigint] NULL,\n" +
	    		"	[Field_No] [int] NULL DEFAULT -1,\n" +
	    		"	[Field] [nvarchar](50), \n" +
	    		"	[Strength] [int] NULL DEFAULT 0,\n" +
	    		"	[Talent] [int] NULL DEFAULT 0,\n" +
	    		"	[Spirit] [int] NULL DEFAULT 0,\n" +
	    		"	[Agility] [int] NULL DEFAULT 0,\n" +
	    		"	[Health] [int] NULL DEFAULT 0,\n" +
	    		"	[t1_1] [int] NULL DEFAULT 0,\n" +
	    		"	[t1_2] [int] NULL DEFAULT 0,\n" +
	    		"	[t1_3] [int] NULL DEFAULT 0,\n" +
	    		"	[t1_4] [int] NULL DEFAULT 0,\n" +
				"	[t1_1t] [int] NULL DEFAULT 0,\n" +
	    		"	[t1_2t] [int] NULL DEFAULT 0,\n" +
	    		"	[t1_3t] [int] NULL DEFAULT 0,\n" +
	    		"	[t1_4t] [int] NULL DEFAULT 0,\n" +
	    		"	[t2_1] [int] NULL DEFAULT 0,\n" +
	    		"	[t2_2] [int] NULL DEFAULT 0,\n" +
	    		"	[t2_3] [int] NULL DEFAULT 0,\n" +
	    		"	[t2_4] [int] NULL DEFAULT 0,\n" +
				"	[t2_1t] [int] NULL DEFAULT 0,\n" +
	    		"	[t2_2t] [int] NULL DEFAULT 0,\n" +
	    		"	[t2_3t] [int] NULL DEFAULT 0,\n" +
	    		"	[t2_4t] [int] NULL DEFAULT 0,\n" +
	    		"	[t3_1] [int] NULL DEFAULT 0,\n" +
	    		"	[t3_2] [int] NULL DEFAULT 0,\n" +
	    		"	[t3_3] [int] NULL DEFAULT 0,\n" +
	    		"	[t3_4] [int] NULL DEFAULT 0,\n" +
				"	[t3_1t] [int] NULL DEFAULT 0,\n" +
	    		"	[t3_2t] [int] NULL DEFAULT 0,\n" +
	    		"	[t3_3t] [int] NULL DEFAULT 0,\n" +
	    		"	[t3_4t] [int] NULL DEFAULT 0,\n" +
	    		"	[t4_1] [int] NULL DEFAULT 0,\n" +
	    		"	[t4_2] [int] NULL DEFAULT 0,\n" +
	    		"	[t4_3] [int] NULL DEFAULT 0,\n" +
	    		"	[t4_4] [int] NULL DEFAULT 0,\n" +
	    		"	[t5_1] [int] NULL DEFAULT 0,\n" +
	    		"	[t5_2] [int] NULL DEFAULT 0,\n" +
	    		"	[t5_3] [int] NULL DEFAULT 0,\n" +
	    		"	[t5_4] [int] NULL DEFAULT 0,\n" +
	    		"	CONSTRAINT pk_char_name PRIMARY KEY CLUSTERED (CharName),\n" +
	    		"	CONSTRAINT fk_field_no FOREIGN KEY (Field_No) REFERENCES Fields(Field_No) ON UPDATE CASCADE ON DELETE CASCADE\n" +
				") ON [PRIMARY];";
	    
		// The -1 'Missing' row matches the Field_No default of -1, so new characters without a
		// field still satisfy the foreign key. This insert runs only while Fields is empty, so a
		// rerun beside a filled Fields table goes on to the trigger step.
		String insertFieldsQuery = "INSERT INTO Fields VALUES \n" + 
				"(-1  , 'Missing')," +
				"(0x0 , 'Acasia Forest'),\n" + 
				"(0x1 , 'Bamboo Forest'),\n" +
				"(0x2 , 'Garden Of Freedom'),\n" +
				"(0x3 , 'Ricarten'),\n" +
				"(0x4 , 'Refuge Of The Ancients'),\n" +
				"(0x5 , 'Castle Of The Lost'),\n" +
				"(0x6 , 'Ruinen'),\n" + 
				"(0x7 , 'Cursed Land'),\n" +
				"(0x8 , 'Forgotten Land'),\n" +
				"(0x9 , 'Navisko'),\n" +
				"(0xa , 'Oasis'),\n" +
				"(0xb , 'Battlefield Of The Ancients'),\n" +
				"(0xc , 'Forbidden Land'),\n" +
				"(0xd , 'Dungeon 1'),\n" +
				"(0xe , 'Dungeon 2'),\n" +
				"(0xf , 'Dungeon 3'),\n" +
				"(0x10 , 'GM Room'),\n" +
				"(0x11 , 'Forest Of Spirits'),\n" +
				"(0x12 , 'Land Of Dusk'),\n" +
				"(0x13 , 'Valley Of Tranquility'),\n" +
				"(0x14 , 'Road To The Wind'),\n" +
				"(0x15 , 'Pillai'),\n" +
				"(0x16 , 'Cursed Temple 1'),\n" +
				"(0x17 , 'Cursed Temple 2'),\n" +
				"(0x18 , 'Cave Of Mushrooms'),\n" +
				"(0x19 , 'Cave Of Beehive'),\n" +
				"(0x1a , 'Sanctuary Of Darkness'),\n" +
				"(0x1b , 'Railway Of Chaos'),\n" +
				"(0x1c , 'Heart Of Perum'),\n" +
				"(0x1d , 'Eura'),\n" +
				"(0x1e , 'SOD Stage'),\n" +
				"(0x1f , 'Gallubia Valley'),\n" +
				"(0x20 , 'Fury Battle Stage'),\n" +
				"(0x21 , 'BlessCastle'),\n" +
				"(0x22 , 'Greedy Lake'),\n" +
				"(0x23 , 'Frozen Sanctuary'),\n" +
				"(0x24 , 'Kelvezu'' Lair'),\n" +
				"(0x25 , 'Land Of Chaos'),\n" +
				"(0x26 , 'Lost Temple'),\n" +
				"(0x27 , 'Ghost Castle Stage'),\n" +
				"(0x28 , 'Endless Tower 1'),\n" +
				"(0x29 , 'Endless Tower 2'),\n" +
				"(0x2a , 'Cursed Temple 3'),\n" +
				"(0x2b , 'Endless Tower 3'),\n" +
				"(0x2c , 'Ice Mine 1'),\n" +
				"(0x2d , 'SOD Stage 2'),\n" +
				"(0x2e , 'Secret Laboratory'),\n" +
				"(0x2f , 'Lizard Stage'),\n" +
				"(0x30 , 'Ancient Weapon'),\n" +
				"(0x31 , 'Sea Of Abyss'),\n" +
				"(0x32 , 'Battle Town'),\n" +
				"(0x33 , 'Mystery Desert 1'),\n" +
				"(0x34 , 'Mystery Desert 2'),\n" +
				"(0x35 , 'Mystery Desert 3'),\n" +
				"(0x36 , 'Mystery Forest 3'),\n" +
				"(0x37 , 'Mystery Forest 2'),\n" +
				"(0x38 , 'Mystery Forest 1'),\n" +
				"(0x39 , 'Atlantis Town');\n\n";
				
		// Keeps the Field name column in sync with Field_No on insert and update
		String triggerQuery = "CREATE TRIGGER field_trigger ON " + tableName + "\n" +
				"AFTER UPDATE, INSERT \n" +
				"AS \n" +
				"BEGIN\n" +
				"	SET NOCOUNT ON;\n" +
				"	UPDATE " + tableName + "\n" +
				"	SET Field = (SELECT f.Field FROM Fields f WHERE field_no = i.field_no) \n" +
				"	FROM " + tableName + " l\n" +
	    		"	JOIN inserted i on l.field_no = i.field_no \n" +
				"	WHERE l.CharName = i.CharName;\n" +
				"END;";
		
		try (Statement stmt = con.createStatement()) {
			System.out.println("Creating table: " + tableName + "...");
			
			// Each step appends its label first and its outcome afterwards, so the text reads as
			// one line per step, such as 'Fields...Existing.'
			Loading.txtLoading.setText(Loading.txtLoading.getText() + "Fields...");
			
			// Fields is checked and created before the character table, because that table's
			// foreign key cannot be created without it.
			String query = "SELECT COUNT(*) FROM " + database + ".INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME LIKE 'Fields'";
			ResultSet rs = stmt.executeQuery(query);
			rs.next();
			if(Integer.parseInt(rs.getString(1)) != 0) {
				Loading.txtLoading.setText(Loading.txtLoading.getText() + "Existing.\n");
			} else {
				stmt.execute(tableFieldQuery);
				Loading.txtLoading.setText(Loading.txtLoading.getText() + tick + "\n");
			}
			
			Loading.txtLoading.setText(Loading.txtLoading.getText() + tableName + "...");
			
			// Runs the same existence check on the same Statement. Executing a new query on a
			// Statement closes the previous ResultSet, so rs is reassigned each time.
			query = "SELECT COUNT(*) FROM " + database + ".INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME LIKE '" + tableName +"'";
			rs = stmt.executeQuery(query);
			rs.next();
			if(Integer.parseInt(rs.getString(1)) != 0) {
				Loading.txtLoading.setText(Loading.txtLoading.getText() + "Existing.\n");
			} else {
				stmt.executeUpdate(tableQuery);
			}
			// The marker is appended whether the table was created or already existed, so an
			// existing table shows 'Existing.' followed by the marker on its own line.
			Loading.txtLoading.setText(Loading.txtLoading.getText() + tick + "\n");
			
			Loading.txtLoading.setText(Loading.txtLoading.getText() + "Populating Fields...");
			// This count has no database prefix, so it reads Fields in the connection's default
			// database, whereas the checks above read the configured database's catalog.
			rs = stmt.executeQuery("SELECT COUNT(*) FROM Fields");
			rs.next();
			if(Integer.parseInt(rs.getString(1)) != 0) {
				Loading.txtLoading.setText(Loading.txtLoading.getText() + "Existing.\n");
			} else {
				stmt.executeUpdate(insertFieldsQuery);
				Loading.txtLoading.setText(Loading.txtLoading.getText() + tick + "\n");
			}
			
			Loading.txtLoading.setText(Loading.txtLoading.getText() + "Creating Field Trigger...");
			// The trigger is issued without an existence check. If the server rejects it because
			// the trigger already exists, control jumps to the catch below.
			stmt.executeUpdate(triggerQuery);
			Loading.txtLoading.setText(Loading.txtLoading.getText() + tick + "\n");
			
			
			
		} catch (SQLException e) {
			// Always printed to the console, and also written to the debug log when logging is on;
			// the caller gets no indication that a step failed.
			System.out.println(e.getMessage());
			if(settings.log) {
				CharListGUI.debugLog("SQL Table Creation Error: " + e.getMessage());
			}
		}
	}
}
