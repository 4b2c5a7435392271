package com.talnoro.ghv.jdbc.common;

import com.talnoro.ghv.jdbc.common.tester.SQLProcessor;
import com.ibm.greenhat.logging.Level;
import com.ibm.greenhat.logging.Logger;
import com.ibm.greenhat.logging.LoggerFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * This class retrieves rows from a JDBC table.
 */
public class JDBCRowSource implements RowSource {
	private static final String CLASS = JDBCRowSource.class.getName();
	private static final Logger logger = LoggerFactory.getLogger(CLASS);

	private Connection connection;
	private final String sql;
	private final int maxRowCount;
	private final Map<Integer, String> xmlColumnNameMap = new HashMap<>();
	private boolean hasRunQuery;
	private Statement statement;
	private ResultSet results;

	private final List<String> columnNames = new ArrayList<>();
	private final List<String> columnDataTypes = new ArrayList<>();
	private final List<Integer> includedCols = new ArrayList<>();

	private final List<Boolean> columnIsUdt = new ArrayList<>();
	private int markerCol = -1;
	private String qualifiedTableName;
	private final VendorSupport sourceVendorSupport;
	private final List<Integer> stringColumns = new ArrayList<>();
	private int rowCount;
	private boolean isStoredProcedureResultTable = false;

	private final Map<Integer, List<String>> xmlTypedColumnValuesCache = new HashMap<>();

	private boolean isValid(String sqlPart) {
		return (sqlPart != null) && (sqlPart.length() > 0);
	}

	/**
	 * Create a JDBC row source. The row source will provide all the rows
	 * of the underlying table totally and completely unsorted.
	 * @param connection the connection on which to perform the query
	 * @param table the table that the query will execute on
	 * @param trailingClause a trailing clause to the query
	 * @param maxRowCount the maximum number of rows to load from the table.
	 * 			If this value is less than or equal to 0 then every row will
	 * 			be loaded
	 */
	public JDBCRowSource(Connection connection, IdentifiedTable table, String trailingClause, int maxRowCount) {
		this.connection = connection;
		this.maxRowCount = maxRowCount;

		boolean hasAlias = isValid(table.getAlias());
		boolean hasSchema = isValid(table.getSchema());
		boolean hasTrailingClause = isValid(trailingClause);

		String tableName = table.getName();

		// Tables with this prefix are stored-procedure result tables, whose MARKER column is
		// replaced when rows are read.
		if (tableName != null && tableName.startsWith("COM_IBM_STPR_RESULT_")) {
			isStoredProcedureResultTable = true;
		}

			sourceVendorSupport = VendorSupport.getVendorSupport(connection);

			qualifiedTableName = hasSchema ? sourceVendorSupport.quoteIfNeeded(table.getSchema()) + "." +sourceVendorSupport.quoteIfNeeded(tableName) : sourceVendorSupport.quoteIfNeeded(tableName);
			StringBuilder builder = new StringBuilder();

			// Process any columns that are special to the current connection/table.
			TableHelper th = new TableHelper();

			builder.append("SELECT ");
			
			// TableHelper fills xmlColumnNameMap here; runQuery relies on it to rename positional
			// XML columns.
			if (th.isTableWithSpecialColumn(connection, table, sourceVendorSupport)) {
				builder.append(th.generateQueryColumnListForTableWithSpecialColumn(connection, table, hasAlias, hasSchema, xmlColumnNameMap, sourceVendorSupport));
			} else if (hasAlias) {
				builder.append(table.getAlias());
				builder.append(".* ");
			} else {
				builder.append("* ");
			}

			// The final query should look like:
			// SELECT  <COL_LIST> FROM <schema>.<name> <alias> <trailing clause>
			builder.append("FROM ");
			if (hasSchema) {
				builder.append(sourceVendorSupport.quoteIfNeeded(table.getSchema()));
				builder.append(".");
			}
			builder.append(sourceVendorSupport.quoteIfNeeded(tableName));

			if (hasAlias) {
				builder.append(" ");
				builder.append(table.getAlias());
			}

			if (hasTrailingClause) {
				builder.append(" ");
				builder.append(trailingClause);
			}
		sql = builder.toString();
	}

	/**
	 * Create a JDBC row source. The row source will provide all the rows
	 * of the passed sql table totally and completely unsorted.
	 * @param connection the connection on which to perform the query
	 * @param query the sql (any error handling is assumed to have been
	 * 						run previously.
	 */
	public JDBCRowSource(Connection connection, SQLProcessor.ProcessedQuery query, int maxRowCount) {
		sourceVendorSupport = VendorSupport.getVendorSupport(connection);
		// This must be assigned before generateSQLForQuery, which reads the connection field.
		this.connection = connection;
		this.sql = generateSQLForQuery(sourceVendorSupport, query, null);
		this.maxRowCount = maxRowCount;
	}

	/**
	 * Create a JDBC row source. The row source will provide all the rows
	 * of the passed sql table totally and completely unsorted.
	 * @param connection the connection on which to perform the query
	 * @param query the sql (any error handling is assumed to have been
	 * 						run previously.
	 */
	public JDBCRowSource(Connection connection, SQLProcessor.ProcessedQuery query, String schema, int maxRowCount) {
		sourceVendorSupport = VendorSupport.getVendorSupport(connection);
		this.connection = connection;
		this.sql = generateSQLForQuery(sourceVendorSupport, query, schema);
		this.maxRowCount = maxRowCount;
	}

	/**
	 * Create a JDBC row source. The row source will provide all the rows
	 * of the query returned from the user object totally and completely unsorted.
	 *
	 * @param connection the connection on which to perform the query
	 * @param query 	 the sql (any error handling is assumed to have been
	 * 						run previously.
	 *
	 * @param table		 The related table object which should reflect what
	 *						is specified in the query
	 */
	public JDBCRowSource(Connection connection, SQLProcessor.ProcessedQuery query, IdentifiedTable table, int maxRowCount){
		this(connection, query, table, maxRowCount, false);
	}

	/**
	 * Create a JDBC row source. The row source will provide all the rows
	 * of the query returned from the user object totally and completely unsorted.
	 *
	 * @param connection the connection on which to perform the query
	 * @param query 	 the sql (any error handling is assumed to have been
	 * 						run previously.
	 *
	 * @param table		 The related table object which should reflect what
	 *						is specified in the query
	 * @param withNoLocking Instruct the query to be run with a "No lock Clause",
	 * providing support for dirty reads.
	 */
	public JDBCRowSource(Connection connection, SQLProcessor.ProcessedQuery query, IdentifiedTable table, int maxRowCount, boolean withNoLocking){
		this.connection = connection;
		this.maxRowCount = maxRowCount;
		boolean hasAlias = isValid(table.getAlias());
		boolean hasSchema = isValid(table.getSchema());
		boolean hasTrailingClause = isValid(query.getFilteredTrailingClause());
		boolean expandColumns = query.isExpandColumns();

		String tableName = table.getName();

		if (tableName != null && tableName.startsWith("COM_IBM_STPR_RESULT_")) {
			isStoredProcedureResultTable = true;
		}

		sourceVendorSupport = VendorSupport.getVendorSupport(connection);

		qualifiedTableName = hasSchema ? sourceVendorSupport.quoteIfNeeded(table.getSchema()) + "." +sourceVendorSupport.quoteIfNeeded(tableName) : sourceVendorSupport.quoteIfNeeded(tableName);
		StringBuilder builder = new StringBuilder();

		// The final query should look like:
		// SELECT  <COL_LIST> FROM <tables> <trailing clause>

		// Process any columns that are special to the current connection/table.
		TableHelper th = new TableHelper();

		builder.append("SELECT ");

		if (th.isTableWithSpecialColumn(connection, table, sourceVendorSupport)) {
			builder.append(th.generateQueryColumnListForTableWithSpecialColumn(connection, table, hasAlias, hasSchema, xmlColumnNameMap, sourceVendorSupport));
		} else if (expandColumns) {
			// rather than selecting * from table add columns list
			TableHelper tableHelper = new TableHelper();
			Set<String> nonQualifiedColumns =query.getNonQualifiedColumns();

			try {
				List<ColumnDefinition> columnDefinition =
						tableHelper.findTableDefinition(connection, table, connection.getMetaData().getURL());
				if (!columnDefinition.isEmpty()) {
					boolean onFirst = true;
					for (ColumnDefinition col : columnDefinition) {
							if (!onFirst){
								builder.append(", ");
							}
							String colName = col.getName();

							// Names are compared in upper case. Columns listed as non-qualified
							// are emitted bare; the rest are prefixed with the alias, or with the
							// schema and table when there is no alias.
							if (nonQualifiedColumns != null && nonQualifiedColumns.contains(colName.toUpperCase())){
								builder.append(colName);
							} else{
									if (hasAlias) {
										builder.append(table.getAlias());
										builder.append(".").append(colName);
									} else {
										if (hasSchema){
											builder.append(sourceVendorSupport.quoteIfNeeded(table.getSchema()));
											builder.append(".");
										}
										builder.append(sourceVendorSupport.quoteIfNeeded(tableName));
										builder.append(".").append(colName);
									}
							}
							onFirst = false;
					}
					builder.append(" ");
				} else {
					// On an empty definition list or an SQLException, the error is only logged and
					// no column names are appended.
					logger.log(Level.ERROR,  "Failed to locate column definitions for table" + table.getName());
				}
			} catch (SQLException e) {
				logger.log(Level.ERROR, e, "Caught exception when obtain column definitions for table " + table.getName());
			}

		} else if (hasAlias) {
			builder.append(table.getAlias());
			builder.append(".* ");
		} else {
			if (hasSchema){
				builder.append(sourceVendorSupport.quoteIfNeeded(table.getSchema()));
				builder.append(".");
			}
			builder.append(sourceVendorSupport.quoteIfNeeded(tableName));
			builder.append(".* ");
		}

		builder.append("FROM ");
		// For read-only queries, the query's own tables clause is used verbatim in place of the
		// single table.
		if (query.isReadOnly()){
			builder.append(query.getTablesClause());
		} else{
			if (hasSchema) {
				builder.append(sourceVendorSupport.quoteIfNeeded(table.getSchema()));
				builder.append(".");
			}
			builder.append(sourceVendorSupport.quoteIfNeeded(table.getName()));
			// A filtered trailing clause already starts with the alias.
			if (hasAlias && !hasTrailingClause){
				builder.append(" ");
				builder.append(table.getAlias());
			}
		}

		if (hasTrailingClause) {
			builder.append(" ");
			builder.append(query.getFilteredTrailingClause());
		}

		// Only DB2 and DB2iSeries have a clause ("WITH UR"); for other vendors only a trailing
		// space is added.
		if (withNoLocking){
			builder.append(" ");
			builder.append(getNoLockingClauseForSelect(sourceVendorSupport));
		}
		sql = builder.toString();
	}

	/**
	 * Override as true to filter out IBM applied columns
	 */
	protected boolean ignoreIBMCols() {
		// When true, runQuery leaves out any column whose upper-cased name starts with COM_IBM.
		return false;
	}

	/**
	 * Creates the SQL generated for the processed query object with respect to
	 * the specified schema and source connection. Note that this does not do validity checks.
	 */
	private String generateSQLForQuery(VendorSupport sourceVendorSupport, SQLProcessor.ProcessedQuery query, String schema) {

		boolean hasAlias = isValid(query.getAlias());
		boolean hasTrailingClause = isValid(query.getFilteredTrailingClause());
		// An explicit schema argument takes precedence over the schema carried by the query.
		boolean hasSchema = isValid(schema) || isValid(query.getSchema());

		String quotedSchema = null;
		if (hasSchema) {
			if (isValid(schema)){
				quotedSchema = sourceVendorSupport.quoteIfNeeded(schema);
			} else {
				quotedSchema = sourceVendorSupport.quoteIfNeeded(query.getSchema());
			}
		}


		StringBuilder builder = new StringBuilder();

		// Process any columns that are special to the current connection/table.
		TableHelper th = new TableHelper();

		builder.append("SELECT ");

		// The schema is passed already quoted, so TableHelper sees it in quoted form.
		IdentifiedTable table = new IdentifiedTable(query.getTable(), hasAlias ? query.getAlias() : null, quotedSchema);

		if (th.isTableWithSpecialColumn(connection, table, sourceVendorSupport)) {
			builder.append(th.generateQueryColumnListForTableWithSpecialColumn(connection, table, hasAlias, hasSchema, xmlColumnNameMap, sourceVendorSupport));
		} else if (hasAlias) {
			builder.append(query.getAlias());
			builder.append(".* ");
		} else {
			builder.append("* ");
		}

		// The final query should look like:
		// SELECT  <COL_LIST> FROM <schema>.<name> <alias> <trailing clause>
		builder.append("FROM ");
		if (hasSchema) {
			builder.append(quotedSchema);
			builder.append(".");
		}
		String tableName = query.getTable();

		if (tableName != null && tableName.startsWith("COM_IBM_STPR_RESULT_")) {
			isStoredProcedureResultTable = true;
		}

		qualifiedTableName = hasSchema ? quotedSchema + "." +sourceVendorSupport.quoteIfNeeded(tableName) : sourceVendorSupport.quoteIfNeeded(tableName);
		builder.append(sourceVendorSupport.quoteIfNeeded(tableName));

		// A filtered trailing clause already starts with the alias.
		if (hasAlias && !hasTrailingClause) {
			builder.append(" ");
			builder.append(query.getAlias());
		}

		if (hasTrailingClause) {
			builder.append(" ");
			builder.append(query.getFilteredTrailingClause());
		}

		return builder.toString();
	}

	private void runQuery() throws SQLException {
		// This is set before executing, so a failed query is not re-run by later getters or by
		// hasNext.
		hasRunQuery = true;
		logger.log(Level.DEBUG, "Copying rows with sql %s", sql);

		try {
			statement = connection.createStatement();


			results = statement.executeQuery(sql);

			// gather the result set information
			ResultSetMetaData md = results.getMetaData();
			int colCount = md.getColumnCount();

			for (int i = 1; i <= colCount; ++ i) {
				String columnTypeName = md.getColumnTypeName(i);
				if (sourceVendorSupport == VendorSupport.MSSQLServer || sourceVendorSupport == VendorSupport.MSSQLServerJTDS ){
					// SQL Server "timestamp" columns are dropped entirely, so they appear in no
					// list and are never read.
					if ("timestamp".equals(columnTypeName)){
						continue;
					}
					// time columns are read as strings
					if ("time".equals(columnTypeName)){
						stringColumns.add(i);
					}
				}

				String columnName = md.getColumnName(i);
				// A column whose label is just its own 1-based position and that has an entry in
				// xmlColumnNameMap came from the special-column list built in the constructor. It
				// takes the mapped name and the type "xml". For example, column 3 labelled "3"
				// takes xmlColumnNameMap.get(3).
				if ((columnName.equals(new Integer(i).toString())) && (xmlColumnNameMap.containsKey(i))){
					if (isColumnUdt(columnTypeName)){
						columnIsUdt.add(true);
					}else{
						columnIsUdt.add(false);
					}
					columnNames.add(xmlColumnNameMap.get(i));
					columnDataTypes.add("xml");
					// includedCols holds 1-based JDBC indexes, while columnNames, columnDataTypes
					// and columnIsUdt are parallel lists indexed by position in includedCols.
					// Skipped columns leave gaps in the JDBC indexes but not in these lists.
					includedCols.add(i);
				} else {

					// filter out cols which start with COM_IBM_ as these are probably metadata added to support IBM
					// applications
					if(ignoreIBMCols() && columnName.toUpperCase().startsWith("COM_IBM")) {
						continue;
					}

					if (isColumnUdt(columnTypeName)){
						columnIsUdt.add(true);
					}else{
						columnIsUdt.add(false);
					}
					columnNames.add(columnName);
					columnDataTypes.add(columnTypeName);
					includedCols.add(i);
				}
				// The marker check comes after the COM_IBM filter, so a filtered column can never
				// become markerCol.
				if (isStoredProcedureResultTable){
					// The marker column of a stored procedure result table gets a dummy value
					if ("MARKER".equals(columnName.toUpperCase())){
						markerCol = i;
					}
				}
			}

		} catch (SQLException e) {
			// On failure the statement and results are released before rethrowing, and hasRunQuery
			// stays true.
			close();
			throw e;
		}
	}

	/**
	 * the udt definition comes as "TABLENAME.UDTNAME", so if we find the "."
	 * then it is a udt.
	 */
	private boolean isColumnUdt(String dataTypeColumn) {
		// Any type name containing a dot counts as a user-defined type.
		if (dataTypeColumn.contains(".")){
			return true;
		}
		return false;
	}

	@Override
	public void close() {
		// Results and statement are closed independently so that a failure on one still closes the
		// other. Nulling the fields makes a repeated close a no-op.
		try {
			if (results != null) {
				results.close();
			}
		} catch (SQLException e) {
			logger.log (Level.WARNING, e, "Caught exception closing results set");
		}
		results = null;

		try {
			if (statement != null) {
				statement.close();
			}
		} catch (SQLException e) {
			logger.log (Level.WARNING, e, "Caught exception closing statement");
		}
		statement = null;

		// Only the reference is dropped; the connection itself is not closed here.
		connection = null;
	}

	@Override
	public int getColumnCount() throws SQLException {
		if (!hasRunQuery) {
			runQuery();
		}

		return columnNames.size();
	}

	@Override
	public Iterable<String> getColumnNames() throws SQLException {
		if (!hasRunQuery) {
			runQuery();
		}

		return columnNames;
	}

	@Override
	public Iterable<String> getColumnJDBCDataTypeNames() throws SQLException {
		if (!hasRunQuery) {
			runQuery();
		}

		return columnDataTypes;
	}

	@Override
	public boolean canSupplyColumnJDBCDataTypeNames() {
		return true;
	}

	@Override
	public boolean hasNext() throws SQLException {
		if (!hasRunQuery) {
			runQuery();
		}

		boolean more = false;

		if (results != null) {
			try {
				more = results.next();

				// With maxRowCount 2, the first two rows raise rowCount to 1 and then 2 and are
				// returned. The third finds 2 >= 2 and ends the iteration. A value of 0 or less
				// never limits the rows.
				if (more && maxRowCount > 0) {
					if (rowCount++ >= maxRowCount) {
						more = false;
					}
				}
			} finally {
				// Once the rows run out, resources are closed and results becomes null. Since
				// hasRunQuery stays true, later calls return false without querying again.
				if (!more) {
					close();
				}
			}
		}

		return more;
	}

	@Override
	public Iterable<Object> getNext() throws SQLException {
		if (!hasRunQuery) {
			runQuery();
		}

		// This returns a new iterator that will convert the current type items
		// in results into objects.
		return new Iterable<Object>(){
			// The iterator reads the result set's current row, so it must be consumed before the
			// next hasNext call moves the cursor.
			boolean done = false;

			@Override
			public Iterator<Object> iterator() {
				// Only the first iterator() call returns an iterator; every later call returns
				// null.
				if (!done){
					done = true;
					return new ResultRowIterator();
				}
				return null;
			}
		};
	}

	public String getXMLTypedDataString(int columnIndex, int rowIndex) throws SQLException {
		if ((VendorSupport.DB2 == sourceVendorSupport) || (VendorSupport.DB2iSeries == sourceVendorSupport) || (VendorSupport.Oracle== sourceVendorSupport)|| (VendorSupport.Derby== sourceVendorSupport)){
			List<String> cacheList;
			// Each column is read once and cached; rowIndex is 0-based. Once cached, a rowIndex
			// past the end gives "". On the first read, a rowIndex past the end gives null.
			if (xmlTypedColumnValuesCache.containsKey(columnIndex)){
				cacheList = xmlTypedColumnValuesCache.get(columnIndex);
				if (rowIndex < cacheList.size()){
					return cacheList.get(rowIndex);
				}
				return "";
			}
			// Read the serialized column values from the database.
			String xmlColName = columnNames.get(columnIndex - 1);

			// This reads every row of qualifiedTableName, without the alias or trailing clause of
			// the main query. It uses the connection field, which close() clears.
			String stmtStr = "SELECT XMLSERIALIZE(" + xmlColName + " AS CLOB) FROM " + qualifiedTableName;
			PreparedStatement pStmt = connection.prepareStatement(stmtStr);
			ResultSet rs = null;

			String result = null;
			int rowCounter = 0;
			cacheList = new ArrayList<>();
			try {
				rs = pStmt.executeQuery();
				while(rs.next()){
					cacheList.add(rs.getString(1));
					if (rowIndex == rowCounter++){
						result = rs.getString(1);
					}
				}
			} finally {
				DbHelper.closeResultSet(rs);
				DbHelper.closeStatement(pStmt);
			}
			return result;
		}else{
			// Other vendors get no XML serialization and always receive "".
			return "";
		}
	}

	/**
	 * Get the vendor type from the connection used
	 *
	 * @return the vendor type for the current connection
	 */
	public VendorSupport getJDBCSourceVendor(){
		return sourceVendorSupport;
	}

	/**
	 *
	 * @return A string containing a vendor specific "No lock clause" if there exists
	 * one, else it will be an empty string.
	 */
	private String getNoLockingClauseForSelect(VendorSupport sourceVendorSupport){
		String noLockingClause = "";
		switch(sourceVendorSupport){
			case DB2:
			case DB2iSeries:
				noLockingClause = "WITH UR";
				break;
			default:
				;
		}
		return noLockingClause;
	}
	/**
	 * Defines an iterator that reads the result set current row and values into
	 * objects.
	 *
	 */
	protected class ResultRowIterator implements Iterator<Object>{
		/**
		 * The column order is fixed by includedCols at the moment the iterator is created.
		 */
		final private Iterator<Integer> columns =  includedCols.iterator();

		@Override
		public boolean hasNext() {
			return columns.hasNext();
		}

		@Override
		public Object next() {
			try {
				int colNumber = columns.next();
				// The marker column of a stored-procedure result table yields 0 regardless of its
				// stored value.
				if (markerCol == colNumber){
					// The marker column always returns the same value.
					return new Integer(0);
				}
				if (stringColumns.contains(colNumber)){
					return results.getString(colNumber);
				}
				return results.getObject(colNumber);
			} catch (SQLException e) {
				// Iterator.next cannot throw a checked exception, so the SQLException is carried
				// as the cause.
				NoSuchElementException e1 = new NoSuchElementException();
				e1.initCause(e);
				throw e1;
			}
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}
	}
}
