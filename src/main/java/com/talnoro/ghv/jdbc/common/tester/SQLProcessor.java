package com.talnoro.ghv.jdbc.common.tester;

import com.talnoro.ghv.jdbc.common.VendorSupport;
import com.talnoro.ghv.jdbc.common.pattern.processor.GenericPatternProcessor;
import com.talnoro.ghv.jdbc.common.pattern.processor.PatternProcessorFactory;
import com.ibm.greenhat.logging.Level;
import com.ibm.greenhat.logging.Logger;
import com.ibm.greenhat.logging.LoggerFactory;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * This class processes SQL queries to determine if they are read only and/or table SQL views.
 */
public class SQLProcessor {
	private static final Logger logger = LoggerFactory.getLogger(SQLProcessor.class);

	/**
	 * This is a helper method for evaluating all the SQL Statements parsed out of a user query.
	 * @throws SQLParseException
	 */
	public static List<ProcessedQuery> processQueries(final List<String> sqls, VendorSupport vendor) throws SQLParseException {
		List<ProcessedQuery> processedQueries = new ArrayList<ProcessedQuery>();
		for (String sql: sqls) {
			processedQueries.add(processQuery(sql, vendor));
		}
		return processedQueries;
	}

	/**
	 * This method takes the SQL and determines if it is a read only query and a view on a table.
	 * @param sql The SQL statement to process
	 * @return The processed information about this SQL statement
	 * @throws SQLParseException
	 */
	public static ProcessedQuery processQuery(final String sql, VendorSupport vendor) throws SQLParseException {
		GenericPatternProcessor processor = PatternProcessorFactory.getPatternProcessor(vendor, sql);

		// Matching runs on the cleaned text, while the processor and the warning keep the original
		// SQL.
		String preClean = processor.preClean(sql);

		// Order matters: common, read-only, join, then vendor-specific. The first non-null result
		// wins.
		ProcessedQuery commonSQLProcessedQuery = processor.getCommonSQLProcessedQuery(preClean);
		if (commonSQLProcessedQuery != null) return commonSQLProcessedQuery;

		ProcessedQuery readOnlySQLProcessedQuery = processor.getReadOnlySQLProcessedQuery(preClean);
		if (readOnlySQLProcessedQuery != null) return readOnlySQLProcessedQuery;

		ProcessedQuery processedQuery = processor.getJoinSQLProcessedQuery(preClean);
		if (processedQuery != null) return processedQuery;

		ProcessedQuery vendorSpecificProcessedQuery = processor.getVendorSpecificProcessedQuery(preClean);
		if (vendorSpecificProcessedQuery != null) return vendorSpecificProcessedQuery;

		logger.log(Level.WARNING, "SQL did not match the pattern: " + sql);
		throw new SQLParseException("Unable to open associated results as read only query parsing didn't match: \n" + sql);
	}

	/**
	 * Two shapes: a read-only result holding a tables clause, or a non-read-only one holding
	 * schema, table and alias. The schema, table and alias getters throw
	 * UnsupportedOperationException on the read-only shape.
	 */
	public static class ProcessedQuery {
		/**
		 * <PRE>
		 * (?i)(?:(?:ORDER BY|GROUP BY|HAVING)(?:\s)+.+)
		 * </PRE>
		 */
		static final Pattern TrailingClauseCleaner;

		private static final String CASE_INSENSITIVE = "(?i)";
		private static final String WS = "(?:\\s)+";
		private static final String EMPTY_STRING = "";

		static {
			StringBuilder updatedSQL = new StringBuilder();
			updatedSQL.append(CASE_INSENSITIVE);
			// DOTALL is not set, so ".+" runs to the end of the line. Everything from the first
			// ORDER BY, GROUP BY or HAVING onward is removed, e.g. "WHERE a = 1 ORDER BY b" leaves
			// "WHERE a = 1 ".
			updatedSQL.append("(?:(?:ORDER BY|GROUP BY|HAVING)").append(WS).append(".+)");
			TrailingClauseCleaner = Pattern.compile(updatedSQL.toString());
		}

		private final String originalSQL;
		private final String schemaName;
		private String tableName;
		private final String aliasName;
		private final String tablesClause;
		private final String trailingClause;
		private final boolean readOnly;
		/**
		 * Not final; stays false until setSelected is called.
		 */
		private boolean selected;

		/** A flag to indicate if the SQL has joined column names that are not qualified, so need to expand columns */
		private final boolean expandColumns;
		/** A set of joined columns - simple mode only at the moment */
		private final Set<String> nonQualifiedColumns;

		// Constructors

		/**
		 * Constructor for non-read only query
		 * @param originalSQL
		 * @param schemaName
		 * @param tableName
		 * @param trailingClause
		 */
		public ProcessedQuery(String originalSQL, String schemaName, String tableName, String aliasName, String trailingClause) {
			this(originalSQL, schemaName, tableName, aliasName, trailingClause, false, null);
		}

		/**
		 * Constructor for read-only query
		 * @param originalSQL
		 * @param tablesClause
		 * @param trailingClause
		 */
		public ProcessedQuery(String originalSQL, String tablesClause, String trailingClause) {
			this(originalSQL, tablesClause, trailingClause, false, null);
		}

		/**
		 * Constructor for non-read only query
		 * @param originalSQL
		 * @param schemaName
		 * @param tableName
		 * @param trailingClause
		 * @param expandColumns a flag to indicate if we need to expand the columns or if we can just do SELECT *
		 * @param nonQualifiedColumns a list of nonQualifiedColumns
		 */
		public ProcessedQuery(String originalSQL, String schemaName, String tableName, String aliasName, String trailingClause,
				boolean expandColumns, Set<String> nonQualifiedColumns) {
			// In this shape tablesClause is always null and readOnly always false.
			super();
			this.originalSQL = originalSQL;
			this.schemaName = schemaName;
			this.tableName = tableName;
			this.aliasName = aliasName;
			this.tablesClause = null;
			this.trailingClause = trailingClause;
			this.readOnly = false;
			this.expandColumns = expandColumns;		// This is to facilitate reading the table data where columns are not qualified which could cause ambiguous export data
			// Stored as an upper-cased copy; null stays null.
			this.nonQualifiedColumns = toUpperCase(nonQualifiedColumns);
		}

		/**
		 * Constructor for read-only query
		 * @param originalSQL
		 * @param tablesClause
		 * @param trailingClause
		 * @param expandColumns A flag to indicate if we need to expand the columns or if we can just do SELECT *
		 * @param nonQualifiedColumns A list of nonQualifiedColumns
		 */
		public ProcessedQuery(String originalSQL, String tablesClause, String trailingClause, boolean expandColumns, Set<String> nonQualifiedColumns) {
			this.originalSQL = originalSQL;
			this.schemaName = null;
			this.tableName = null;
			this.aliasName = null;
			this.tablesClause = tablesClause;
			this.trailingClause = trailingClause;
			this.readOnly = true;
			this.expandColumns = expandColumns;		// This is to facilitate reading the table data where columns are not qualified which could cause ambiguous export data
			this.nonQualifiedColumns = toUpperCase(nonQualifiedColumns);
		}

		// Getters and Predicate

		/**
		 * @return schemaName
		 */
		public String getSchema() {
			if (!isReadOnly()) {
				return schemaName;
			}

			throw new UnsupportedOperationException("Attempted to access the schema name for a read-only query");
		}

		/**
		 * @return tableName
		 */
		public String getTable() {
			if (!isReadOnly()) {
				return tableName;
			}

			throw new UnsupportedOperationException("Attempted to access the table name for a read-only query");
		}

		/**
		 * @return aliasName
		 */
		public String getAlias() {
			if (!isReadOnly()) {
				return aliasName;
			}

			throw new UnsupportedOperationException("Attempted to access the alias name for a read-only query");
		}

		/**
		 * @return tablesClause
		 */
		public String getTablesClause() {
			if (isReadOnly()) {
				return tablesClause;
			}

			throw new UnsupportedOperationException("Attempted to access the tables clause for a read-only query");
		}

		/**
		 * @return trailingClause
		 */
		public String getTrailingClause() {
			return trailingClause;
		}

		/**
		 * @return trailingClause without ORDER BY, GROUP BY or HAVING, prefixed by the alias; null if there is no trailing clause
		 */
		public String getFilteredTrailingClause() {
			// E.g. alias e and "WHERE e.x = 1 ORDER BY y" give " e WHERE e.x = 1 ", ready to
			// follow the table name. A clause holding only ORDER BY, GROUP BY or HAVING yields ""
			// and no alias.
			StringBuilder filteredTrailingClause = new StringBuilder();

			String originalTrailingClause = getTrailingClause();
			String trailingClause = originalTrailingClause;

			// Filter out ORDER BY, GROUP BY or HAVING
			if (trailingClause != null) {
				trailingClause = TrailingClauseCleaner.matcher(trailingClause).replaceAll(EMPTY_STRING);

				if (trailingClause.length() > 0 ) {
					if (aliasName != null) {
						// Always add alias to the trailing clause
						filteredTrailingClause.append(" ");
						filteredTrailingClause.append(aliasName);		// The alias of the DB table
					}
					filteredTrailingClause.append(" ");
					filteredTrailingClause.append(trailingClause);
				}
			}

			// Null only when there is no trailing clause at all.
			return trailingClause == null ? null : filteredTrailingClause.toString();
		}

		/**
		 * @return isReadOnly
		 */
		public boolean isReadOnly() {
			return this.readOnly;
		}

		/**
		 * @return originalSQL
		 */
		public String getOriginalSQL() {
			return this.originalSQL;
		}

		/**
		 * @return isSelected
		 */
		public boolean isSelected() {
			return this.selected;
		}

		/**
		 * @setter for selected
		 */
		public void setSelected(boolean selected) {
			this.selected = selected;
		}

		/**
		 * @getter for expandColumns
		 */
		public boolean isExpandColumns() {
			return this.expandColumns;
		}

		/**
		 * @getter for nonQualifiedColumns
		 */
		public Set<String> getNonQualifiedColumns() {
			return this.nonQualifiedColumns;
		}

		// Others
		/**
		 * This function handles the deletion of the data for this table if it is a database table.
		 * @param connection The database connection
		 * @param schema The schema of the table to delete from
		 * @throws SQLException
		 */
		public void deleteMatchingData(final Connection connection, final String schema) throws SQLException {
			// Only the non-read-only shape names a single table to delete from.
			if (!isReadOnly()) {
				Statement statement = null;
		        VendorSupport vendor = VendorSupport.getVendorSupport(connection);
		        try {
		        	StringBuilder sql = new StringBuilder();
		            sql.append("DELETE FROM "); 				//$NON-NLS-1$
		            // The schema argument is used as given, not the stored schemaName, and is not
		            // quoted. Only the table goes through quoteIfNeeded.
		            sql.append(schema);
		            sql.append("."); 					//$NON-NLS-1$
		            sql.append(vendor.quoteIfNeeded(this.getTable()));
		            String filteredTrailingClause = this.getFilteredTrailingClause();		// For the SQL like 'SELECT ... FROM schema.table ORDER BY x DESC' drop 'ORDER BY x DESC'
		            sql.append(filteredTrailingClause == null ? EMPTY_STRING : filteredTrailingClause);
		            // E.g. schema S, table T, alias t and tail "WHERE t.a = 1" give "DELETE FROM
		            // S.T t WHERE t.a = 1".
		            String sqlStr = sql.toString();
		            logger.log(Level.DEBUG, "About to delete rows: " + sqlStr);

		            statement = connection.createStatement();
		            statement.execute(sqlStr);
		        }
		        finally {
		            // The statement is closed even if execute throws. The connection stays open
		            // and belongs to the caller.
		            if (statement != null) {
		                statement.close();
		            }
		        }

				return;
			}

			throw new UnsupportedOperationException("Attempted to delete the data for a read-only query");
		}

		/**
		 * Apart from selected, the only field that can change after construction.
		 */
		public void setTable(String tableName) {
			this.tableName = tableName;
		}

		/**
		 * @param nonQualifiedColumns
		 * @return nonQualifiedColumns in upper case
		 */
		private Set<String> toUpperCase(Set<String> nonQualifiedColumns) {
			// Null is kept so that "no column set" stays distinct from an empty set.
			if (nonQualifiedColumns != null) {
				Set<String> upperCasedColumns = new HashSet<String>();
				for (String col : nonQualifiedColumns) {
					upperCasedColumns.add(col.toUpperCase());
				}
				return upperCasedColumns;
			}
			return null;
		}
	}


	public static class SQLParseException extends Exception {
		private static final long serialVersionUID = -1414581587688405710L;

		public SQLParseException(String message) {
			super(message);
		}
	}
}
