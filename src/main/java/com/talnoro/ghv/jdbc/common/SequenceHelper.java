package com.talnoro.ghv.jdbc.common;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Finds, creates and reads the sequences behind generated ids, for the vendors that have
 * sequences (DB2, DB2 for i, Oracle, Derby).
 */
public class SequenceHelper {

	private final VendorSupport support;

	public SequenceHelper(VendorSupport support) {
		this.support = support;
	}

	/**
	 * @param table the table the ids are for; the sequence is shared, so it does not matter here
	 * @return true when the sequence exists in the schema (the connection's schema when null)
	 */
	public boolean getSequence(Connection connection, String seqName, String schema, String table) throws SQLException {
		String catalogQuery;
		switch (support) {
		case Oracle:
			catalogQuery = "SELECT 1 FROM ALL_SEQUENCES WHERE SEQUENCE_NAME = ? AND SEQUENCE_OWNER = ?";
			break;
		case DB2iSeries:
			catalogQuery = "SELECT 1 FROM QSYS2.SYSSEQUENCES WHERE SEQUENCE_NAME = ? AND SEQUENCE_SCHEMA = ?";
			break;
		case DB2:
			catalogQuery = "SELECT 1 FROM SYSIBM.SYSSEQUENCES WHERE SEQNAME = ? AND SEQSCHEMA = ?";
			break;
		default:
			catalogQuery = "SELECT 1 FROM SYS.SYSSEQUENCES Q JOIN SYS.SYSSCHEMAS S ON Q.SCHEMAID = S.SCHEMAID WHERE Q.SEQUENCENAME = ? AND S.SCHEMANAME = ? WITH UR";
			break;
		}
		PreparedStatement ps = connection.prepareStatement(catalogQuery);
		try {
			ps.setString(1, support.handleName(seqName));
			ps.setString(2, schema == null ? support.getDefaultSchema(connection) : support.handleName(schema));
			ResultSet rs = ps.executeQuery();
			boolean found = rs.next();
			rs.close();
			return found;
		} finally {
			ps.close();
		}
	}

	public String getSequenceCreationSQL(String schema, String seqName, int start) {
		return "CREATE SEQUENCE " + DbHelper.createFullDbPath(schema, seqName) + " START WITH " + start;
	}

	/**
	 * Takes the next value of the sequence.
	 */
	public int nextValue(Connection connection, String seqName, String schema) throws SQLException {
		String sql;
		switch (support) {
		case Oracle:
			sql = "SELECT " + DbHelper.createFullDbPath(schema, seqName) + ".NEXTVAL FROM DUAL";
			break;
		case DB2:
		case DB2iSeries:
			sql = "SELECT NEXT VALUE FOR " + DbHelper.createFullDbPath(schema, seqName) + " FROM SYSIBM.SYSDUMMY1";
			break;
		default:
			sql = "VALUES NEXT VALUE FOR " + DbHelper.createFullDbPath(schema, seqName);
			break;
		}
		Statement st = connection.createStatement();
		try {
			ResultSet rs = st.executeQuery(sql);
			rs.next();
			int value = rs.getInt(1);
			rs.close();
			return value;
		} finally {
			st.close();
		}
	}
}
