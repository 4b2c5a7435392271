package com.talnoro.ghv.jdbc.common;

import com.talnoro.ghv.jdbc.common.nls.GHMessages;
import com.ibm.greenhat.logging.Level;
import com.ibm.greenhat.logging.Logger;
import com.ibm.greenhat.logging.LoggerFactory;

import java.math.BigInteger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Helper class for dealing with setting up, finding, and removing stored procedures.
 * <p>
 * Recorded procedures are stored in fixed tables: one for the procedures, one for their parameters and one for the
 * result set index.
 * <p>
 * The result set index contains
 *  PROC_RESULT_ID - id of each result
 *  PROC_RESULT_INDEX - number of each result set in the one procedure call so they can be identified
 *  TABLE_NAME - the table name containing result set    
 *  RESULTSET_TYPE - the type of result set
 *  
 */
public class StoredProcedureHelper {
	private static final Logger logger = LoggerFactory.getLogger(StoredProcedureHelper.class);
	
	private final VendorSupport support;
	private final Log consoleLog;
	private final String schema;
	
	/**
	 * This is null until setupProcedures passes its early returns.
	 */
	private StoredProcedureStrategy sps;
	
	public StoredProcedureHelper(VendorSupport support, String schema, Log consoleLog) {
		this.support = support;
		this.schema = schema;
		this.consoleLog = consoleLog;
	}
	
	private void logMessage(Log.Type msgType, String msgValue, Object... params) {
		// The console log is optional, and messages are dropped when it is null.
		if (this.consoleLog != null) {
			this.consoleLog.logMessage(msgType, msgValue, params);
		}
	}
	
	/**
	 * Restore the stored procedures recorded in the database
	 * 
	 * @param con the database connection
	 * @param owner the owner of the tables
	 * @param procedureFlags the flags to use when creating stored procedures
	 */
	public void setupProcedures(Connection con, String owner, Map<StoredProcedureConstants.FLAG, String> procedureFlags) throws SQLException {
		// no support
		if (!support.supportsProcedures()) {
			// Returning here leaves sps unassigned.
			return;
		}

		// simulate them?
		if (procedureFlags != null && procedureFlags.containsKey(StoredProcedureConstants.FLAG.SIMULATE_PROCEDURES)) {
			return;
		}
		
		// setupProcedure reads this field, so it must be assigned before any procedure is
		// restored.
		sps = support.getStoredProcedureStrategy(schema);
		
    	Collection<IdentifiedTable> tables = null;
    	TableHelper tableHelper = null;
		try {
			// make sure the metadata is built with the right schema
			support.setDefaultSchema(con, schema);
			
			// make sure expected table is here or we can't do anything else
			tableHelper = new TableHelper();
			tables = tableHelper.getTables(con, schema, owner);
			
			// without the pre-defined tables there is nothing to restore
			for (String oneFixedTable : StoredProcedureConstants.FIXED_TABLES) {
				// All fixed tables must exist. If any one is missing, nothing is restored and no
				// exception is raised.
				if (findTable(tables, oneFixedTable) == null) {
					logMessage(Log.Type.INFO, GHMessages.getInstance().getValue("StoredProcedureHelper_noProcedures"));
					return;
				}
			}
		}
		catch (SQLException sqle) {
			String newMsg = GHMessages.getInstance().getValue("StoredProcedureHelper_failed");
			logMessage(Log.Type.FAILED, newMsg);
			SQLException newExc = new SQLException(newMsg);
			newExc.initCause(sqle);
			throw newExc;
		}
		
		// now we can go with it!
		Statement st = null;
		try {	
			// create the result set index first
			setupResultSetIndex(con, tables, tableHelper, owner);
			
			st = con.createStatement();
			// The unqualified table name relies on the default schema set earlier. Procedures are
			// restored in name order.
			ResultSet rs = st.executeQuery("SELECT * FROM COM_IBM_STPR ORDER BY PROC_NAME ASC");
			
			// for each of stored procs (0 or more)
			while(rs.next()) {
				String procName = rs.getString("PROC_NAME");
				int parmCount = rs.getInt("PARM_COUNT");
				String procTableName = rs.getString("PROC_TABLE_NAME");
				String procFlags = rs.getString("PROC_FLAGS");

				// set up the procedure
				setupProcedure(con, owner, procName, parmCount, procTableName, procFlags, procedureFlags);
			}
			rs.close();
			
			// mop up any we need to do at the end
			if (support == VendorSupport.Oracle) {
				// The Oracle strategy is cast to StoredProcedureOracle. Package completion runs
				// once, after every procedure has been generated.
				StoredProcedureOracle oracleSPS = (StoredProcedureOracle)sps;
				oracleSPS.completePackages(con);
			}
		}
		finally {
			if (st != null) {
				// Close failures are only logged, so they cannot replace an exception already
				// thrown from the try block.
				try {st.close();} catch (SQLException e) {logger.log(Level.WARNING, e, "Caught exception closing statement");}
			}
		}
	}
	
	/**
	 * Set up the results tables' index
	 * 
	 * @param con the database connection
	 * @param tables the tables found for the connection
	 * @param tableHelper a table helper to get schema information for tables
	 * @param owner the owner of the tables
	 */
	private void setupResultSetIndex(Connection con, Collection<IdentifiedTable> tables, TableHelper tableHelper, String owner) throws SQLException {
		Statement st = null;
		String sql = null;
		
		try {
			// figure only those tables with data to recreate
			List<String> tableNames = new ArrayList<String>();
			st = con.createStatement();
			// The vendor keyword makes each table name come back once.
			ResultSet rsTables = st.executeQuery("SELECT " + support.getUniqueKeyword() + " TABLE_NAME FROM COM_IBM_STPR_RESULTSETS");
			while(rsTables.next()) {
				tableNames.add(rsTables.getString(1));
			}
			rsTables.close();
			st.close();
			
			// exit if there are no results tables to recreate
			if (tableNames.isEmpty()) {
				return;
			}
			
			st = null;
			Map<String, List<ColumnDefinition>> tableDefinitions = new HashMap<String, List<ColumnDefinition>>();
			// collect the definitions of the recorded result tables
			for (String oneTableName : tableNames) {
				// Recorded tables that no longer exist are left out, so the map may hold fewer
				// entries than tableNames, or none.
				IdentifiedTable existingTable = findTable(tables, oneTableName);
				if (existingTable != null) {
					TableDefinition oneTableDef = tableHelper.findTableDefinition(con, existingTable, owner);
					tableDefinitions.put(oneTableName, oneTableDef);
				}				
			}
			
			// generate and run the index SQL from all table definitions
			sql = support.getStoredProcedureStrategy(schema).generateResultSetIndexSQL(con, tableDefinitions);
			logger.log(Level.DEBUG, "Creating result set index with SQL: " + sql);
			st = con.createStatement();
			st.execute(sql);
			st.close();
			st = null;
		}
		catch (SQLException sqle) {
			// A null sql means the failure came while reading the recorded tables, so the original
			// exception is rethrown. Otherwise the message names the SQL that failed.
			if (sql != null) {
				String newMsg = MessageFormat.format(GHMessages.getInstance().getValue("StoredProcedureHelper_caughtException"), sql);
				SQLException newExc = new SQLException(newMsg);
				newExc.initCause(sqle);
				throw newExc;
			}
			else {
				throw sqle;
			}
		}		
		finally {
			if (st != null) {
				try {st.close();} catch (SQLException e) {logger.log(Level.WARNING, e, "Caught exception closing prepared statement");}
			}
		}
	}
	
	/**
	 * Create one stored procedure with a given name and parmCount parameters.
	 * 
	 * @param con the database connection
	 * @param owner the owner of the tables
	 * @param procName the name of the procedure to restore
	 * @param parmCount the number of parameters in the procedure to restore
	 * @param procTableName table with data
	 * @param procFlags which flags were enabled when it was created
	 * @param procedureFlags the flags currently enabled
	 */
	private void setupProcedure(Connection con, String owner, String procName, int parmCount, String procTableName, String procFlags, Map<StoredProcedureConstants.FLAG, String> procedureFlags) throws SQLException {
		logMessage(Log.Type.INFO, GHMessages.getInstance().getValue("StoredProcedureHelper_restoring"), procName);
		PreparedStatement ste = null;
		Statement st = null;
		String sql = null;
		
		try {
			int result_index = 0;
			
			// if there is a table, find the index of the last stored result set
			if (procTableName != null) {
				st = con.createStatement();
				// Only result-set rows whose IDs appear in this procedure's own table are counted.
				ResultSet rsTables = st.executeQuery("SELECT MAX(PROC_RESULT_INDEX) FROM COM_IBM_STPR_RESULTSETS WHERE PROC_RESULT_ID IN ( SELECT PROC_RESULT_ID FROM " + procTableName + ")");
				// An aggregate query returns one row even when nothing matches. The SQL NULL from
				// MAX over no rows then reads as 0 through getInt, so result_index starts at 0.
				rsTables.next();
				result_index = rsTables.getInt(1);
				rsTables.close();
				st.close();
				st = null;
				// A negative maximum is treated as no stored result sets.
				if (result_index < 0) {
					result_index = 0;
				}
			}
			
			// we have to run through all parameters we originally recorded to determine what we will do
			ParameterList params = new ParameterList();
			
			// load all info
			ste = con.prepareStatement("SELECT PARM_INDEX, PARM_NAME, PARM_TYPE, PARM_DATA_TYPE, PARM_FLAGS FROM COM_IBM_STPR_PARMS WHERE PROC_NAME=? AND PARM_COUNT=? ORDER BY PARM_INDEX");
			
			// note: <procName.parmCount> is key into this table - each row contains index, name, raw parm type, data type, parm flags
			ste.setString(1, procName);
			// Procedure name together with parameter count is the key, so overloads with different
			// counts keep separate parameter rows.
			ste.setInt(2, parmCount);
			
			ResultSet procParms = ste.executeQuery();
			while(procParms.next()) {
				params.addParameterFromStoredData(procParms);
			}
			procParms.close();
			ste.close();
			ste = null;
			
			// now with that information, create the stored procedure at the underlying vendor
			sql = sps.generateProcedureSQL(con, owner, procName, params, procTableName, result_index, procFlags, procedureFlags);

			// An empty string means the strategy chose to create nothing for this procedure.
			if (sql.length() != 0) {
				logger.log(Level.DEBUG, "Creating stored procedure with SQL: " + sql);
				st = con.createStatement();
				st.execute(sql);
				st.close();
				st = null;
			}
		}
		catch (SQLException sqle) {
			if (sql != null) {
				String newMsg = MessageFormat.format(GHMessages.getInstance().getValue("StoredProcedureHelper_caughtException"), sql);
				SQLException newExc = new SQLException(newMsg);
				newExc.initCause(sqle);
				throw newExc;
			}
			else {
				throw sqle;
			}
		}		
		finally {
			if (ste != null) {
				try {ste.close();} catch (SQLException e) {logger.log(Level.WARNING, e, "Caught exception closing prepared statement");}
			}
			if (st != null) {
				try {st.close();} catch (SQLException e) {logger.log(Level.WARNING, e, "Caught exception closing prepared statement");}
			}
		}
	}
	
	/**
	 * Find a table in a list of tables (their names are always treated as unquoted case non sensitive)
	 * 
	 * @param tables the collection of tables
	 * @param tableName the table to look for in this list
	 * @return the matching table (or null if not found)
	 */
	private IdentifiedTable findTable(Collection<IdentifiedTable> tables, String tableName) {
		// Names compare without regard to case, and the first match wins.
		for (IdentifiedTable oneTable : tables) {
			if (oneTable.getName().equalsIgnoreCase(tableName)) {
				return oneTable;
			}
		}
		return null;
	}
	
	/**
	 * Get a list of all stored procedures on the database
	 * 
	 * @param con the database connection
	 * @param owner the owner of the tables
	 * @return the list of all stored procedures
	 */
	public List<StoredProcedure> getAllProcedures(Connection con, String owner) throws SQLException {
		ArrayList<StoredProcedure> procs = new ArrayList<StoredProcedure>();
		if (!support.supportsProcedures()) {
			return procs;
		}
		
		ResultSet rs = null;
		Statement st = null;
		
		try {
			// In JDBC getProcedures results, column 3 is PROCEDURE_NAME. The direct Oracle and
			// MySQL queries put the name in column 1.
			int nameCol = 3;
			// Oracle and MySQL are queried directly rather than through getProcedures
			if (support == VendorSupport.Oracle || support == VendorSupport.MySQL) {
				if (support == VendorSupport.MySQL) {
					PreparedStatement ps = con.prepareStatement("SELECT ROUTINE_NAME FROM INFORMATION_SCHEMA.ROUTINES WHERE ROUTINE_SCHEMA=? AND ROUTINE_TYPE='PROCEDURE'");
					st = ps;
					ps.setString(1, owner);
					rs = ps.executeQuery();
					nameCol = 1;
				}
				else if (support == VendorSupport.Oracle) {
					PreparedStatement ps = con.prepareStatement("SELECT OBJECT_NAME, PROCEDURE_NAME, OBJECT_TYPE FROM ALL_PROCEDURES WHERE OWNER=?"
                            + " AND (OBJECT_TYPE='PROCEDURE' OR OBJECT_TYPE='PACKAGE')");
					st = ps;
					ps.setString(1, owner);
					rs = ps.executeQuery();
                    nameCol = 1;
				}
			}
			else {
				rs = con.getMetaData().getProcedures(null, owner, null);
			}
			
			StoredProcedure curProc = null;
			while(rs.next()) {
				String procName = rs.getString(nameCol);
				String specificName = null;
				
				if (support == VendorSupport.Oracle) {
					// first column is package name
					String type = rs.getString(3);
					if (type.equals("PACKAGE")) {
						String pkg = rs.getString(1);
						String proc = rs.getString(2);
						// A row for the package itself has no PROCEDURE_NAME and is skipped, so
						// only members are listed, each named "PACKAGE.PROCEDURE".
						if (proc == null) {
							continue;
						}
						procName = pkg + "." + proc;
					}
				}
				else if (support == VendorSupport.DB2 || support == VendorSupport.DB2iSeries) {
					// the specific name may not be returned
					try {
						specificName = rs.getString("SPECIFIC_NAME");
					}
					catch (SQLException sle) {
						logger.log(Level.DEBUG, sle, "DB2 did not return a specific name for a procedure");
					}
				}
				else if (support == VendorSupport.MSSQLServer || support == VendorSupport.MSSQLServerJTDS) {
					// strip anything from the semicolon on
					int semicolonIndex = procName.indexOf(";");
					if (semicolonIndex != -1) {
						procName = procName.substring(0, semicolonIndex);
					}
				}
				
				curProc = new StoredProcedure(owner, procName, specificName);
				// A name already in the list marks both entries as overloaded. With a third entry
				// of the same name, the earlier ones are already marked, so stopping at the first
				// match is enough.
				for (StoredProcedure oneProc : procs) {
					if (oneProc.getName().equals(procName)) {
						oneProc.setOverloaded();
						curProc.setOverloaded();
						break;
					}
				}
				procs.add(curProc);
			}
		}
		finally {
			if (rs != null) {
				try {rs.close();} catch (SQLException e) {logger.log(Level.WARNING, e, "Caught exception closing result set");}
			}
			if (st != null) {
				try {st.close();} catch (SQLException e) {logger.log(Level.WARNING, e, "Caught exception closing statement");}
			}
		}
		return procs;
	}
	
	/**
	 * Remove all stored procedures (from any program) we find available on the database that we are allowed to remove
	 * 
	 * @param con the database connection
	 * @param owner the owner of the tables
	 */
	public void dropAllProcedures(Connection con, String owner) throws SQLException {
		// no support
		if (!support.supportsProcedures()) {
			return;
		}
			
		Statement st = null;
		Map<String, Boolean> seenPackages = new HashMap<String, Boolean>();
		try {
			// whether the helper function was met among the procedures
			boolean helperDropped = false;

			st = con.createStatement();
			
			// simply grab every stored procedure for this user - not just the ones we set up here
			List<StoredProcedure> allProcedures = getAllProcedures(con, this.schema);
			for (StoredProcedure oneProc : allProcedures) {
				// A failure on one procedure is logged and the loop goes on with the rest.
				try {
					if (support == VendorSupport.DB2 || support == VendorSupport.DB2iSeries) {
						// Off z/OS the procedure is dropped by its specific name, so each overload
						// is removed separately. On z/OS the plain quoted name is used.
						if (!support.isOnZOS(con, owner)) {
							String specificName = oneProc.getSpecificName();
							st.execute("DROP SPECIFIC PROCEDURE " + this.schema + "." + specificName);
						}
						else {
							String procName = oneProc.getName();
							String quotedProcName = support.quoteIfNeeded(procName);
							st.execute("DROP PROCEDURE " + this.schema + "." + quotedProcName);
						}
					}
					else {
						String procName = oneProc.getName();
						String quotedProcName = support.quoteIfNeeded(procName);
						try {
							// A dotted Oracle name is a package member as built by
							// getAllProcedures. Members cannot be dropped one by one, so the whole
							// package is dropped once, and seenPackages keeps the drop from
							// repeating for its other members.
							if (support == VendorSupport.Oracle && quotedProcName.contains(".")) {
								// name of package and procedure - we can only drop the package
								String []packAndProc = quotedProcName.split("\\.");
								String packName = support.quoteIfNeeded(packAndProc[0]);
								if (!seenPackages.containsKey(packName)) {
									// drop package only if we have not already dropped it
									st.execute("DROP PACKAGE " + this.schema + "." + packName);
									seenPackages.put(packName, true);
								}
							}
							else {
								st.execute("DROP PROCEDURE " + this.schema + "." + quotedProcName);
							}
						}
						catch (SQLException exc) {
							logger.log(Level.WARNING, "Failed to drop procedure " + oneProc.getName() + ", retrying with DROP FUNCTION.");
							// The flag is set before DROP FUNCTION runs. If that drop then fails,
							// the tidy-up drop below is not tried again.
							if ("COM_IBM_RESULT_COLS".equalsIgnoreCase(quotedProcName)) {
								helperDropped = true;
							}
							st.execute("DROP FUNCTION " + this.schema + "." + quotedProcName);
						}
					}
				}
				catch (SQLException sqle) {
					logger.log(Level.ERROR, sqle, "Failed to drop procedure " + oneProc.getName());
				}
			}
			
			// we haven't done it yet (just to be tidy)
			if (!helperDropped) {
				try {
					st.execute("DROP FUNCTION " + this.schema + ".COM_IBM_RESULT_COLS");
				}
				catch (SQLException exc) {
					logger.log(Level.DEBUG, exc, "Caught exception dropping helper");
				}
			}
		}
		finally {
			if (st != null) {
				try {st.close();} catch (SQLException e) {logger.log(Level.WARNING, e, "Caught exception closing statement");}
			}
		}
	}
	
	/**
	 * Generate an encoded string of available flags
	 * 
	 * @param procFlags the list of flags on the stub that are set
	 * @return the encoded string
	 */
	public static String encodeFlags(List<StoredProcedureConstants.FLAG> procFlags) {
		StringBuilder sb = new StringBuilder();
		for (StoredProcedureConstants.FLAG oneFlag : procFlags) {
			// Each flag is followed by "_", trailing one included. Encodings E1 and E2 give
			// "E1_E2_", and an empty list gives "".
			sb.append(oneFlag.getEncoding()).append("_");
		}
		return sb.toString();
	}
	
	/**
	 * Generate an encoded string of available flags and their optional values
	 * 
	 * @param procFlags the list of flags on the stub that are set and their values
	 * @return the encoded string
	 */
	public static String encodeFlags(Map<StoredProcedureConstants.FLAG, String> procFlags) {
		StringBuilder sb = new StringBuilder();
		if (procFlags != null && !procFlags.isEmpty()) {
			for (Map.Entry<StoredProcedureConstants.FLAG, String> entry : procFlags.entrySet()) {
				StoredProcedureConstants.FLAG oneFlag = entry.getKey();
				sb.append(oneFlag.getEncoding());
				if (entry.getValue() != null) {
					sb.append("=").append(entry.getValue());
				}
				sb.append("_");
			}
		}
		return sb.toString();
	}
	
	/**
	 * Determine whether flag is enabled on this stub
	 * 
	 * @param flag the flag to look for
	 * @param encodedFlags the list of flags on the stub that are set
	 * @return whether or not this flag was one of the ones set
	 */
	public static boolean isFlagSet(StoredProcedureConstants.FLAG flag, String encodedFlags) {
		if (encodedFlags == null) {
			return false;
		}
		boolean flagSet = false;
		String []splitFlags = encodedFlags.split("_");
		for (String oneEncodedFlag : splitFlags) {
			// A prefix match is used because stored entries may carry a value, as in "F=value",
			// produced by the map form of encodeFlags.
			if (oneEncodedFlag.startsWith(flag.getEncoding())) {
				flagSet = true;
				break;
			}
		}
		return flagSet;
	}
	
	/**
	 * Get a map flag to value of all flags set and their values
	 * 
	 * @param encodedFlags the list of flags on the stub that are set
	 * @return the map of flag to value
	 */
	public static Map<StoredProcedureConstants.FLAG, String> getFlags(String encodedFlags) {
		Map<StoredProcedureConstants.FLAG, String> flags = new HashMap<StoredProcedureConstants.FLAG, String>();
		if (encodedFlags != null) {
			// The trailing "_" written by encodeFlags produces no empty last entry, because split
			// discards trailing empty strings.
			String []splitFlags = encodedFlags.split("_");
			for (String oneSplitFlag : splitFlags) {
				// this is the flag: value split
				String []encodedEquals = oneSplitFlag.split("=");
				// String.split drops trailing empty strings, so a lone "=" splits to an empty
				// array and is skipped here. "F=" yields just "F" and is stored with a null value,
				// and a value that itself contains "=" gives three or more pieces and is ignored.
				if (encodedEquals.length < 1) continue;
				StoredProcedureConstants.FLAG foundFlag = StoredProcedureConstants.FLAG.getFromEncoding(encodedEquals[0]);
				if (foundFlag != null) {
					if (encodedEquals.length == 1) {
						flags.put(foundFlag, null);
					}
					else if (encodedEquals.length == 2) {
						String curValue = encodedEquals[1];
						if (curValue.length() > 0) {
							flags.put(foundFlag, curValue);
						}
					}
				}
			}
		}
		return flags;
	}

	/**
	 * Get a list of the parameters for the given procedure
	 * 
	 * @param con the database connection
	 * @param proc the stored procedure definition
	 * @param owner the owner of the tables
	 * @return the list of parameters
	 */
	public ParameterList getParameters(Connection con, StoredProcedure proc, String owner) throws SQLException {
		ParameterList results = new ParameterList();
		ResultSet rs = null;
		try {
			// look the vendor support up again from the connection
			VendorSupport thisSupport = VendorSupport.getVendorSupport(con);
			
			// for Oracle packages, the procedure is the name of the package + "." + name of procedure
			rs = thisSupport.findProcedureColumns(con, proc.getSchema(), proc.getName());
			while(rs.next()) {
				// This keeps only the columns of the requested overload. If the driver gives no
				// SPECIFIC_NAME column, the row is kept.
				if (proc.getSpecificName() != null) {
					try {
						String specificName = rs.getString("SPECIFIC_NAME");
						if (!specificName.equals(proc.getSpecificName())) {
							continue;
						}
					}
					catch (SQLException sqle) {
						logger.log(Level.DEBUG, sqle, "The database did not return a specific name for a procedure");
					}
				}
				results.addParameterFromMetaData(thisSupport, rs, con, owner);
			}
		}
		finally {
			if (rs != null) {
				try {rs.close();} catch (SQLException e) {logger.log(Level.WARNING, e, "Caught exception closing parameter meta data");}
			}
		}
		return results;
	}
	
	/**
	 * Create SQL to generate the table for results
	 * 
	 * @param procName the stored procedure name
	 * @param parms list of parameters
	 * @return the SQL string
	 */
	public String generateResultTableSQL(String procName, ParameterList parms) {
		boolean firstParm = true;
		StringBuilder sb = new StringBuilder();
		sb.append("CREATE TABLE ");
		// The schema prefix depends only on the schema being non-empty, not on supportsSchemas.
		if (schema != null && schema.length() > 0) {
			sb.append(schema);
			sb.append(".");
		}
		sb.append(procName);
		sb.append(" (");
		// Input columns come first, then output columns. A parameter for which both isInput and
		// isOutput hold gets both an IN_ and an OUT_ column. For example, input A and output B
		// give "(IN_A t,OUT_B t,RESULT_CODE INT,PROC_RESULT_ID INT,MARKER INT)".
		for (int i=0; i<parms.size(); i++) {
			if (parms.isInput(i)) {
				if (firstParm) {
					firstParm = false;
				}
				else {
					sb.append(",");
				}	
				String unquoted = "IN_" + parms.getName(i);
				sb.append(support.quoteIfNeeded(unquoted));
				sb.append(" ");
				sb.append(support.mapDataType(parms.getDataType(i)));
			}
		}
		for (int i=0; i<parms.size(); i++) {
			if (parms.isOutput(i)) {
				if (firstParm) {
					firstParm = false;
				}
				else {
					sb.append(",");
				}
				String unquoted = "OUT_" + parms.getName(i);
				sb.append(support.quoteIfNeeded(unquoted));
				sb.append(" ");
				sb.append(support.mapDataType(parms.getDataType(i)));
			}
		}
		// A comma is written only when at least one parameter column precedes it. With no
		// parameters the table holds just the three fixed columns.
		if (!firstParm) {
			sb.append(",");
		}
		sb.append("RESULT_CODE");
		sb.append(" INT,");
		sb.append("PROC_RESULT_ID");
		sb.append(" INT,");
		sb.append("MARKER");
		sb.append(" INT)");
		return sb.toString();
	}
	
	/**
	 * Generate SQL to create ID table to use for generating unique IDs
	 */
	public String getIdTableCreationSQL() {
		StringBuilder sb = new StringBuilder();
		sb.append("CREATE TABLE ");
		if (schema != null && schema.length() > 0) {
			sb.append(schema);
			sb.append(".");
		}
		sb.append("COM_IBM_ID_TABLE");
		if (support == VendorSupport.MySQL) {
			sb.append("(SEQ INT NOT NULL AUTO_INCREMENT, DUMMY INT, PRIMARY KEY (SEQ))");
		}
		else {
			// Without a start value the vendor's default identity start applies.
			sb.append("(SEQ INT IDENTITY, DUMMY INT)");
		}
		return sb.toString();
	}

	public String getIdTableCreationSQL(BigInteger idStart) {
		StringBuilder sb = new StringBuilder();
		sb.append("CREATE TABLE ");
		if (schema != null && schema.length() > 0) {
			sb.append(schema);
			sb.append(".");
		}

		sb.append("COM_IBM_ID_TABLE");
		if (support == VendorSupport.MySQL) {
			sb.append("(SEQ INT NOT NULL AUTO_INCREMENT, DUMMY INT, PRIMARY KEY (SEQ))");
			sb.append(" AUTO_INCREMENT=#");
		}
		else if (support == VendorSupport.Derby) {
			sb.append("(SEQ INT GENERATED BY DEFAULT AS IDENTITY (START WITH #, INCREMENT BY 1), DUMMY INT)");
		}
		else {
			sb.append("(SEQ INT IDENTITY(#,1), DUMMY INT)");
		}
		// Every "#" in the built text becomes the start value. For example, idStart 1000 on MySQL
		// ends with " AUTO_INCREMENT=1000", and on Derby it gives "START WITH 1000, INCREMENT BY
		// 1".
		return sb.toString().replace("#", idStart.toString());

	}

	
	/**
	 * Generate SQL to clean up ID table
	 */
	public String getIdTableCleanSQL() {
		// The schema prefix is used only when the vendor supports schemas and one is set.
		if (support.supportsSchemas() && schema != null && schema.length() > 0) {
			return "DELETE FROM " + schema + ".COM_IBM_ID_TABLE";
		}
		return "DELETE FROM COM_IBM_ID_TABLE";
	}
	
	/**
	 * Generate SQL to add one row to ID table
	 */
	public String getIdTableInsertSQL() {
		if (support.supportsSchemas() && schema != null && schema.length() > 0) {
			return "INSERT INTO " + schema + ".COM_IBM_ID_TABLE (DUMMY) VALUES(0)";
		}
		return "INSERT INTO COM_IBM_ID_TABLE (DUMMY) VALUES(0)";
	}
	
	/**
	 * Generate SQL to create result tables table
	 */
	public String getProcTableCreationSQL() {
		if (support.supportsSchemas() && schema != null && schema.length() > 0) {
			return "CREATE TABLE " + schema + ".COM_IBM_STPR ("
			+ "PROC_NAME VARCHAR(64), "
			+ "PARM_COUNT INT, "
			+ "PROC_TABLE_NAME VARCHAR(64),"
			+ "PROC_FLAGS VARCHAR(512)"
			+ ")";
		}	
		return "CREATE TABLE COM_IBM_STPR ("
			+ "PROC_NAME VARCHAR(64), "
			+ "PARM_COUNT INT, "
			+ "PROC_TABLE_NAME VARCHAR(64),"
			+ "PROC_FLAGS VARCHAR(512)"
			+ ")";
	}
	
	/**
	 * Generate SQL to create parameter table
	 */	
	public String getParmTableCreationSQL() {
		if (support.supportsSchemas() && schema != null && schema.length() > 0) {
			return "CREATE TABLE " + schema  + ".COM_IBM_STPR_PARMS ("
			+ "PROC_NAME VARCHAR(64), "
			+ "PARM_COUNT INT, "
			+ "PARM_INDEX INT, "
			+ "PARM_NAME VARCHAR(64), "
			+ "PARM_TYPE INT, "
			+ "PARM_DATA_TYPE VARCHAR(512), "
			+ "PARM_FLAGS VARCHAR(512)"
			+ ")";
		}
		return "CREATE TABLE COM_IBM_STPR_PARMS ("
		+ "PROC_NAME VARCHAR(64), "
		+ "PARM_COUNT INT, "
		+ "PARM_INDEX INT, "
		+ "PARM_NAME VARCHAR(64), "
		+ "PARM_TYPE INT, "
		+ "PARM_DATA_TYPE VARCHAR(512), "
		+ "PARM_FLAGS VARCHAR(512)"
		+ ")";
	}
	
	/**
	 * Generate SQL to create result sets table
	 */	
	public String getResultSetsTableCreationSQL() {
		if (support.supportsSchemas() && schema != null && schema.length() > 0) {
			return "CREATE TABLE " + schema + ".COM_IBM_STPR_RESULTSETS ("
				+ "PROC_RESULT_ID INT, "
				+ "PROC_RESULT_INDEX INT, "
				+ "TABLE_NAME VARCHAR(64), "
				+ "RESULTSET_TYPE INT"
				+ ")";
		}
		return "CREATE TABLE COM_IBM_STPR_RESULTSETS ("
			+ "PROC_RESULT_ID INT, "
			+ "PROC_RESULT_INDEX INT, "
			+ "TABLE_NAME VARCHAR(64), "
			+ "RESULTSET_TYPE INT"
			+ ")";		
	}
	
	/**
	 * Get SQL to alter existing RESULTSETS table to add new columns
	 * 
	 * @return the SQL 
	 */
	public String getAddTypeColumnIntoResultSetsTableSQL() {
		if (support.supportsSchemas() && schema != null && schema.length() > 0) {
			return "ALTER TABLE " + schema + ".COM_IBM_STPR_RESULTSETS ADD RESULTSET_TYPE INT";
		}
		return "ALTER TABLE COM_IBM_STPR_RESULTSETS ADD RESULTSET_TYPE INT";
	}

}
