/*
 * Hands out integer IDs from the database, choosing the mechanism by the vendor detected on the
 * connection. DB2, DB2iSeries, Oracle and Derby draw from a sequence named COM_IBM_SEQUENCE, which
 * is created on first use. The SQL Server variants and MySQL insert into an ID table named
 * COM_IBM_ID_TABLE and read back the generated key. Any other vendor gets an SQLException.
 */
package com.talnoro.ghv.jdbc.common;

import com.ibm.greenhat.logging.Level;
import com.ibm.greenhat.logging.Logger;
import com.ibm.greenhat.logging.LoggerFactory;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Builds a table to ensure unique ID generation
 */
public class DBGeneratedUID {

	private static final Logger logger = LoggerFactory.getLogger(DBGeneratedUID.class);
	
	public static int getNextID(Connection conn, final String schema, String tableName) throws SQLException {
		VendorSupport vs = VendorSupport.getVendorSupport(conn);

		switch (vs) {
		case DB2:
		case DB2iSeries:
		case Oracle:
		case Derby:
			// The table name is passed on only here; the ID-table path does not use it.
			return getSequenceDBGeneratedUID(conn, vs, schema, tableName);
		case MSSQLServer:
		case MSSQLServerJTDS:
		case MySQL:
			return getTableGeneratedID(conn, vs, schema);
		default:
			throw new SQLException(vs.toString() + " UID generation not supported yet");
		}

	}

	private static int getTableGeneratedID(Connection conn, VendorSupport vs, String schemaName) throws SQLException {
		int nextID = -1; 
		Statement st = null;
		ResultSet columns = null;
		
		try { 
			st = conn.createStatement();
		
			StoredProcedureHelper sh = new StoredProcedureHelper(vs, schemaName, null);
			
			columns = vs.findTable(conn, schemaName, "COM_IBM_ID_TABLE");
			// An empty result from the lookup means the ID table is absent, so it is created
			// before the first insert.
			if ( !columns.next() ) {
				String createStatement = sh.getIdTableCreationSQL();
				st.execute(createStatement);
			}

			columns.close();
			// Set to null after closing so the finally block does not close it a second time.
			columns = null;
			
			String deleteStatement = sh.getIdTableCleanSQL();
			st.execute(deleteStatement);
			
			String insertStatement = sh.getIdTableInsertSQL();
			// The ID is the key the database generated for this insert, read from the first column
			// of the generated-keys result.
			st.executeUpdate(insertStatement, Statement.RETURN_GENERATED_KEYS);
			
			ResultSet keys = st.getGeneratedKeys();
			keys.next();
			nextID = keys.getInt(1);
			keys.close();
			return nextID;
		} catch (SQLException e) { 
			logger.log(Level.ERROR, e, "Failed to generate an id");
			throw e;
		} finally {
			if ( columns != null ) {
				try {
					columns.close();
				} catch ( SQLException e ) {
					logger.log(Level.WARNING, e, "Caught exception closing statement");
				}
			}
			if ( st != null ) {
				try {
					st.close();
				} catch ( SQLException e ) {
					logger.log(Level.WARNING, e, "Caught exception closing statement");
				}
			}
		}
	}

	private static int getSequenceDBGeneratedUID(Connection conn, VendorSupport vs, String schemaName, String tableName) throws SQLException {

		final String seqName = "COM_IBM_SEQUENCE";

		Statement st = null;

		try {
			SequenceHelper sh = new SequenceHelper(vs);
			// When the sequence is not found it is created starting at 1. The statement is opened
			// only in that case, which is why the finally block checks it for null.
			if (!sh.getSequence(conn, seqName, schemaName, tableName)) {
				String createSeqSQL = sh.getSequenceCreationSQL(schemaName, seqName, 1);
				st = conn.createStatement();
				st.execute(createSeqSQL);
			}

			return sh.nextValue(conn, seqName, schemaName);
		} finally {
			if (st != null) {
				st.close();
			}
		}
	}
}
