package com.talnoro.ghv.jdbc.common;

import com.ibm.greenhat.logging.Level;
import com.ibm.greenhat.logging.Logger;
import com.ibm.greenhat.logging.LoggerFactory;

import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.sql.rowset.serial.SerialBlob;
import javax.sql.rowset.serial.SerialClob;

/**
 * Places data into a JDBC data source. Subclasses can override handleSQLExceptionOnInsert
 * to deal with exceptions raised while inserting individual rows.
 */

public class JDBCRowSink implements RowSink {

	private static final String CLASS = JDBCRowSink.class.getName();
	private static final Logger logger = LoggerFactory.getLogger(CLASS);
	
	private Connection connection;
	private final String table;
	private final String schema;
	private String insertSQL;
	private final VendorSupport support;
	private final JDBCReport report;

	/**
	 * Stays null when the Oracle driver is absent, which turns off the array branch in insertRow.
	 */
	private static Class<?> oracleArray;

	static {
		try {
			oracleArray = Class.forName("oracle.sql.ARRAY");
		} catch (ClassNotFoundException e) {
		}
	}
	
	public JDBCRowSink(Connection connection, String table, String schema, JDBCReport report) {
		super();
		this.connection = connection;
		this.table = table;
		this.schema = schema;
		this.support = VendorSupport.getVendorSupport(connection);
		this.report = report;
	}

	protected String getInsertSQL() {
		return this.insertSQL;
	}
	
	@Override
	public void consume(RowSource rowSource) throws Exception {
		PreparedStatement ps = null;
		final int rowCount[] = new int[1];
		rowCount[0] = 0;
		try {
			final int columnCount = rowSource.getColumnCount();
			// Returning here still runs the finally block, so the source is closed and zero rows
			// are reported.
			if (columnCount <= 0) {
				return;
			}
			
			StringBuilder buff = new StringBuilder();
			buff.append("INSERT INTO ")
				.append(this.schema)
				.append(".")
				.append(table);

			boolean isFirstCol = true;
			for (String columnName : rowSource.getColumnNames()) {
				if (isFirstCol) {
					isFirstCol = false;
					buff.append(" (");
				} else {
					buff.append(", ");
				}

				buff.append(this.support.quoteIfNeeded(columnName));
			}
			buff.append(") values (");

			// Types are matched to values by position, so the target table's column order must
			// match the source's.
			List<String> colTypeList = new ArrayList<>();
			if ( rowSource.canSupplyColumnJDBCDataTypeNames() ) {
				for (Object obj : rowSource.getColumnJDBCDataTypeNames()) {
					colTypeList.add((String) obj);
				}
			} else {
				IdentifiedTable tableId = new IdentifiedTable(this.table, null, this.schema);
				TableHelper th = new TableHelper();
				for ( ColumnDefinition column : th.findTableDefinition(this.connection, tableId, this.connection.getMetaData().getURL()) ) {
					colTypeList.add(column.getType(this.support));
				}
			}

			for (int i = 1, limit = columnCount + 1; i < limit; i++) {
				// Derby receives XML as a clob parameter and parses it in the statement. The XML
				// branch in insertRow binds a clob to match.
				if( VendorSupport.Derby == this.support && colTypeList.size() >= i && "XML".equalsIgnoreCase(colTypeList.get(i-1))) {
					buff.append("XMLPARSE(DOCUMENT CAST(? AS CLOB) PRESERVE WHITESPACE)");
				} else {
					buff.append("?");
				}
				// No separator follows the last placeholder, so three plain columns give "?, ?,
				// ?".
				buff.append(i < limit - 1 ? ", " : "");
			}

			buff.append(")");
			this.insertSQL = buff.toString();

			logger.log(Level.DEBUG, "Inserting rows with sql %s", this.insertSQL);

			ps = this.connection.prepareStatement(this.insertSQL);

			// now write each row into the target database
			while (rowSource.hasNext() ) {
				// Only rows that insertRow reports as inserted are counted. Rows swallowed by
				// handleSQLExceptionOnInsert are not.
				if ( insertRow(ps, rowSource, colTypeList, rowCount[0]) ) {
					rowCount[0]++;
				}
			}
		} catch (Exception ex) {
			logger.log(Level.ERROR, ex, "Failed to insert row with SQL: " + this.insertSQL);
			throw ex;
		} finally {

			try {
				rowSource.close();
			} catch (final Exception ex1) {
				logger.log(Level.WARNING, ex1, "Caught exception closing source");
			}

			if (ps != null) {
				try {
					ps.close();
				} catch (final SQLException ex2) {
					logger.log(Level.WARNING, ex2, "Caught exception closing statement");
				}
			}
			// The connection is dropped after one use, so a second consume call fails when it
			// reaches the connection.
			this.connection = null;

			if ( this.report != null ) {
				this.report.addRowCounts(this.table, rowCount[0]);
			}
		}
	}

	/**
	 * Process a row from the row source
	 * 
	 * @param ps the prepared statement to use
	 * @param rowSource the row source
	 * @param colTypeList list of column types in the row source
	 * @param rowCount currently processed row count 
	 * @return true if the row has been processed
	 * @throws Exception
	 */
	private boolean insertRow(PreparedStatement ps, RowSource rowSource, List<String> colTypeList, int rowCount) throws Exception {

		try {
			@SuppressWarnings("rawtypes")
			Iterable allColumns = rowSource.getNext();
			ps.clearParameters();
			
			// JDBC parameter indexes start at 1. cType is null when the type list is shorter than
			// the row.
			int colNo = 1;  // not the col index
	
			for (Object oValue : allColumns) {
				String cType = (colTypeList.size()) >= colNo ? colTypeList.get(colNo - 1) : null;
	
				boolean useSetObject = true;
	
				// LOBs are bound through streams; unhandled Oracle and jTDS values fall through to the later checks
				switch (this.support) {
				// Each break inside an if leaves the switch. An Oracle value that is neither ARRAY
				// nor SerialClob, and a jTDS value that is no serial LOB, falls through to the
				// Derby checks. SQL Server, MySQL and DB2 always use setObject.
				case Oracle:
					if ((oracleArray != null) && oracleArray.isInstance(oValue)) {
						useSetObject = false;
						final Array rwvArray = (Array) this.support.rewriteVarraySchema(oValue, this.schema, this.connection);
						ps.setArray(colNo, rwvArray);
						break;
					}
					if (oValue instanceof SerialClob) {
						useSetObject = false;
						final SerialClob lob = (SerialClob) oValue;
						ps.setCharacterStream(colNo, lob.getCharacterStream(), (int) lob.length());
						break;
					}
				case MSSQLServerJTDS:
					if (oValue instanceof SerialBlob) {
						useSetObject = false;
						final SerialBlob sblob = (SerialBlob) oValue;
						ps.setBinaryStream(colNo, sblob.getBinaryStream(), (int) sblob.length());
						break;
					}
					if (oValue instanceof SerialClob) {
						useSetObject = false;
						final SerialClob sclob = (SerialClob) oValue;
						ps.setCharacterStream(colNo, sclob.getCharacterStream(), (int) sclob.length());
						break;
					}
				case Derby:
					// Rowid columns get a fresh random UUID string, whatever the source value was.
					if ("rowid".equalsIgnoreCase(cType) ) {
						//generate a row id for this target. Just generate a random string
						String rowID = UUID.randomUUID().toString(); 
						ps.setString(colNo, rowID);
						useSetObject = false;
					} else if (oValue instanceof Blob) {
						useSetObject = false;
						Blob blob = (Blob) oValue;
						ps.setBinaryStream(colNo, blob.getBinaryStream(), (int) blob.length());
					} else if ( oValue instanceof Clob ) {
						useSetObject = false;
						Clob clob = (Clob) oValue;
						ps.setCharacterStream(colNo, clob.getCharacterStream(), (int) clob.length());
					} else if ( "XML".equalsIgnoreCase(cType) ) {
						useSetObject = false;
						String xmlString;
						// A null XML value is bound as an empty clob rather than SQL NULL.
						if ( oValue == null ) {
							xmlString = "";
						} else {
							if  ( rowSource instanceof JDBCRowSource) {
								VendorSupport vs =  ((JDBCRowSource)rowSource).getJDBCSourceVendor();
								
								// For these source vendors the text is fetched from the source
								// using colNo and the running rowCount.
								if ( VendorSupport.DB2 == vs || VendorSupport.DB2iSeries == vs || VendorSupport.Oracle == vs || VendorSupport.Derby == vs ) {
									xmlString = ((JDBCRowSource)rowSource).getXMLTypedDataString(colNo, rowCount);
								} else {
									xmlString = oValue.toString();
								}	
							} else {
								xmlString = oValue.toString();
							}
						}
						//the XML value is bound as a clob and parsed by the XMLPARSE in the insert statement
						SerialClob sclob = new SerialClob(getCharArrayFromString(xmlString));
						ps.setClob(colNo, sclob);
					}
					break;
				default: 
					useSetObject = true;
				}
	
				if (useSetObject) {
					ps.setObject(colNo, oValue);
				}
	
				colNo++;
			}
	
			ps.execute();
			return true;
		} catch ( SQLException e ) {
			handleSQLExceptionOnInsert(e);
			return false;
		}
	}

	/**
	 * Implement this method to handle exceptions that occur during inserts. 
	 * These might be exceptions that can be ignored, or exceptions that mean no 
	 * further inserts can occur.
	 * 
	 * @param e the exception that occurred during insert
	 * @throws Exception if no further inserts should occur
	 */
	protected void handleSQLExceptionOnInsert(SQLException e) throws Exception {
		// The default rethrows, which ends consume at the first failed row. Rows already inserted
		// stay counted in the report.
		throw e;
	}

	/**
	 * Null in gives null out. Otherwise it returns a copy of the string's characters.
	 */
	private char[] getCharArrayFromString(String recString) {
		if (recString != null) {

			char[] chArray = new char[recString.length()];

			for (int i = 0; i < recString.length(); i++) {
				chArray[i] = recString.charAt(i);
			}
			return chArray;
		} else {
			return null;
		}
	}

}
