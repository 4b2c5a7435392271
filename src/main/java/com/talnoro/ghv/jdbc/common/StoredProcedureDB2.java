/*
 * Builds two pieces of DB2 SQL text: a CREATE PROCEDURE that simulates a stored procedure by
 * looking up a learnt row in the table named by procTableName, and a CREATE FUNCTION
 * COM_IBM_RESULT_COLS that maps a stored result-set table name to its column list. The procedure
 * calls COM_IBM_RESULT_COLS at run time for CURSOR OUT parameters and dynamic result sets, so the
 * function must exist before the procedure is called. For response and error behaviour, values
 * parsed from flagsString win and defaultFlags fills gaps; DEFAULT_RESPONSE is read only from
 * flagsString. The connection is passed only to VendorSupport.DB2.isOnZOS, which decides the z/OS
 * restrictions and cursor declarations.
 */
package com.talnoro.ghv.jdbc.common;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import com.talnoro.ghv.jdbc.common.StoredProcedureConstants.FLAG;

/**
 * Builds DB2 SQL PL for a simulated procedure. It answers calls by looking up learnt rows in the
 * table given as procTableName.
 */
public class StoredProcedureDB2 implements StoredProcedureStrategy {
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.talnoro.ghv.jdbc.common.StoredProcedureStrategy#generateProcedureSQL
	 * (java.sql.Connection, java.lang.String, java.lang.String,
	 * com.talnoro.ghv.jdbc.common.ParameterList, java.lang.String, int,
	 * java.lang.String, java.util.Map)
	 */
	@Override
	public String generateProcedureSQL(Connection connection, String schema, String procedureName, ParameterList parms, String procTableName, int resultSetCount, String flagsString, Map<FLAG, String> defaultFlags)
			throws SQLException {


		String quotedProcName = VendorSupport.DB2.quoteIfNeeded(procedureName);
		Map<FLAG, String> flags = StoredProcedureHelper.getFlags(flagsString);
		// Replacing a null map with an empty one lets the later defaultFlags.get calls run without
		// a null check.
		if (defaultFlags == null) {
			defaultFlags = new HashMap<>();
		}

		String responseBehaviour = flags.get(FLAG.RESPONSE_BEHAVIOUR);

		// A missing or empty RSB value falls back to defaultFlags, e.g. flags without RSB and
		// defaults holding "2" give replay behaviour.
		if (responseBehaviour == null || responseBehaviour.length() == 0) {
			responseBehaviour = defaultFlags.get(FLAG.RESPONSE_BEHAVIOUR);
		}

		// Only the resolved value "2" turns replay on; null or any other value keeps plain
		// first-match lookup.
		boolean replayResponseBehaviour = StoredProcedureConstants.PROC_RESPONSE_BEHAVIOUR_REPLAY.equals(responseBehaviour);

		StringBuilder procSQL = new StringBuilder();
		procSQL.append("CREATE PROCEDURE ");
		procSQL.append(quotedProcName);
		procSQL.append("(");

		// Parameters are joined with commas in list order, e.g. "IN A INTEGER,OUT B VARCHAR(64)".
		for (int i = 0; i < parms.size(); i++) {
			if (i != 0) {
				procSQL.append(",");
			}
			appendParameter(procSQL, parms, i);
		}

		procSQL.append(")\n");
		procSQL.append("DYNAMIC RESULT SETS ");
		procSQL.append(resultSetCount);
		procSQL.append("\n");
		procSQL.append("BEGIN\n");
		// The later IS NULL tests on COM_IBM_RESULT_ID detect that no learnt row was found, which
		// relies on these variables being declared without a default.
		procSQL.append("DECLARE COM_IBM_RESULT_CODE INTEGER;\n");
		procSQL.append("DECLARE COM_IBM_RESULT_ID INTEGER;\n");
		procSQL.append("DECLARE COM_IBM_CUR_TABLE VARCHAR(1024);\n");
		procSQL.append("DECLARE COM_IBM_CUR_COLS VARCHAR(1024);\n");

		for (int i = 0; i < parms.size(); i++) {
			// Each BOOLEAN parameter gets a SMALLINT temporary named COM_IBM_TMP_ plus its
			// unquoted name, because the learnt table is matched and read as 0 or 1.
			if ("BOOLEAN".equalsIgnoreCase(parms.getDataType(i))) {
				if (VendorSupport.DB2.isOnZOS(connection, schema)) {
					throw new SQLException("Unable to create the stored procedure because DB2 on z/OS does not support BOOLEAN parameters.");
				}
				procSQL.append("DECLARE COM_IBM_TMP_").append(parms.getName(i)).append(" SMALLINT;\n");
			}
		}

		for (int i = 0; i < parms.size(); i++) {
			// A CURSOR parameter's temporary holds the result-set index read from its OUT_ column,
			// which is then used to find the stored table.
			if ("CURSOR".equalsIgnoreCase(parms.getDataType(i))) {
				if (VendorSupport.DB2.isOnZOS(connection, schema)) {
					throw new SQLException("Unable to create the stored procedure because DB2 on z/OS does not support CURSOR parameters.");
				}
				procSQL.append("DECLARE COM_IBM_TMP_").append(parms.getName(i)).append(" INTEGER;\n");
			}
		}

		// COM_IBM_COUNT starts at resultSetCount and is decremented for each result-set block, and
		// zeroed by the NOT FOUND handler.
		procSQL.append("DECLARE COM_IBM_COUNT INT DEFAULT ");
		procSQL.append(resultSetCount);
		procSQL.append(";\n");

		// Copy BOOLEAN inputs into SMALLINT temporaries for matching
		for (int i = 0; i < parms.size(); i++) {
			// Only inputs are converted; an input that is not FALSE, including NULL (the
			// comparison is unknown so ELSE runs), becomes 1.
			if (parms.isInput(i)) {
				if ("BOOLEAN".equalsIgnoreCase(parms.getDataType(i))) {
					String name = parms.getName(i);
					String quotedName = VendorSupport.DB2.quoteIfNeeded(name);
					procSQL.append("IF ").append(quotedName).append(" = FALSE THEN\n");
					procSQL.append("  SET COM_IBM_TMP_").append(parms.getName(i)).append(" = 0;\n");
					procSQL.append("ELSE\n  SET COM_IBM_TMP_").append(parms.getName(i)).append(" = 1;\n");
					procSQL.append("END IF;\n");
				}
			}
		}

		// The SELECT list and the INTO list below both walk the output parameters in list order,
		// so each OUT_ column lands in its matching parameter.
		procSQL.append("SELECT \n ");
		procSQL.append(StoredProcedureConstants.RESULT_CODE_COL);
		procSQL.append(",\n ");
		procSQL.append(StoredProcedureConstants.RESULT_ID_COL);
		for (int i = 0; i < parms.size(); i++) {
			if (parms.isOutput(i)) {
				String outputColumn = StoredProcedureConstants.OUT_PREFIX + parms.getName(i);
				String quotedColumn = VendorSupport.DB2.quoteIfNeeded(outputColumn);
				procSQL.append(",\n ");
				procSQL.append(quotedColumn);
			}
		}

		procSQL.append("\nINTO\n COM_IBM_RESULT_CODE,\n COM_IBM_RESULT_ID");

		for (int i = 0; i < parms.size(); i++) {
			if (parms.isOutput(i)) {
				procSQL.append(",\n ");
				// BOOLEAN and CURSOR outputs are read into their temporaries and converted after
				// the lookup; every other output receives its column directly.
				String name = VendorSupport.DB2.quoteIfNeeded(parms.getName(i));

				String dataType = parms.getDataType(i);
				if ("BOOLEAN".equalsIgnoreCase(dataType) || "CURSOR".equalsIgnoreCase(dataType)) {
					name = "COM_IBM_TMP_" + parms.getName(i);
				}

				procSQL.append(name);
			}
		}

		procSQL.append("\nFROM ");
		procSQL.append(procTableName);

		// ORDER BY the result id lets FETCH FIRST ROW pick the lowest matching id when several
		// learnt rows fit the inputs.
		appendWhereAndOrderByClauses(procSQL, parms, replayResponseBehaviour);

		procSQL.append("\nFETCH FIRST ROW ONLY;\n\n");

		// The DRS value is written into the SQL as-is as a result id, e.g. "7" gives "WHERE
		// PROC_RESULT_ID=7" with no input or marker filter.
		String defaultResponse = flags.get(FLAG.DEFAULT_RESPONSE);
		if (defaultResponse != null && defaultResponse.length() > 0) {
			// If no matches found and DRS exists, search with just DRS
			procSQL.append("IF COM_IBM_RESULT_ID IS NULL THEN\n");
			procSQL.append("SELECT\n ");
			procSQL.append(StoredProcedureConstants.RESULT_CODE_COL);
			procSQL.append(",\n ");
			procSQL.append(StoredProcedureConstants.RESULT_ID_COL);
			for (int i = 0; i < parms.size(); i++) {
				if (parms.isOutput(i)) {
					String outputColumn = StoredProcedureConstants.OUT_PREFIX + parms.getName(i);
					String quotedColumn = VendorSupport.DB2.quoteIfNeeded(outputColumn);
					procSQL.append(",\n ");
					procSQL.append(quotedColumn);
				}
			}

			procSQL.append("\nINTO\n");
			procSQL.append(" COM_IBM_RESULT_CODE,\n");
			procSQL.append(" COM_IBM_RESULT_ID");

			for (int i = 0; i < parms.size(); i++) {
				if (parms.isOutput(i)) {
					procSQL.append(",\n ");
					String name = VendorSupport.DB2.quoteIfNeeded(parms.getName(i));

					String dataType = parms.getDataType(i);
					if ("BOOLEAN".equalsIgnoreCase(dataType) || "CURSOR".equalsIgnoreCase(dataType)) {
						name = "COM_IBM_TMP_" + parms.getName(i);
					}
					procSQL.append(name);
				}
			}

			procSQL.append("\nFROM ");
			procSQL.append(procTableName);
			procSQL.append(" WHERE\n");
			procSQL.append(StoredProcedureConstants.RESULT_ID_COL);
			procSQL.append("=");
			procSQL.append(defaultResponse);
			procSQL.append("\nFETCH FIRST ROW ONLY;\n");
			procSQL.append("END IF;\n");
		}

		// Resolved the same way as response behaviour: flagsString first, then defaultFlags.
		String errorBehaviour = flags.get(FLAG.ERROR_BEHAVIOUR);

		if (errorBehaviour == null || errorBehaviour.length() == 0) {
			errorBehaviour = defaultFlags.get(FLAG.ERROR_BEHAVIOUR);
		}

		// Any value other than PROC_ERROR_BEHAVIOUR_SILENT, including null, makes an unmatched call
		// fail with SQLSTATE 80001.
		if (!StoredProcedureConstants.PROC_ERROR_BEHAVIOUR_SILENT.equals(errorBehaviour)) {
			procSQL.append("IF COM_IBM_RESULT_ID IS NULL THEN\n");
			String message = "The stored procedure invocation could not be simulated. No data learnt for supplied arguments.";
			procSQL.append("SIGNAL SQLSTATE '80001' SET MESSAGE_TEXT = '");
			procSQL.append(message);
			procSQL.append("';\n");
			procSQL.append("END IF;\n");
		}

		// Runs even when nothing matched in silent mode; the BOOLEAN temporaries are then NULL, so
		// neither branch assigns the parameter.
		for (int i = 0; i < parms.size(); i++) {
			if (parms.isOutput(i)) {
				String dataType = parms.getDataType(i);

				String name = parms.getName(i);
				String tmpName = "COM_IBM_TMP_" + name;
				String quotedName = VendorSupport.DB2.quoteIfNeeded(name);

				if ("BOOLEAN".equalsIgnoreCase(dataType)) {
					procSQL.append("IF ");
					procSQL.append(tmpName);
					procSQL.append(" = 0 THEN\n");
					procSQL.append("  SET ").append(quotedName).append(" = FALSE;\n");
					procSQL.append("ELSEIF ");
					procSQL.append(tmpName);
					procSQL.append(" = 1 THEN\n");
					procSQL.append("  SET ").append(quotedName).append(" = TRUE;\n");
					procSQL.append("END IF;\n");
				} else if ("CURSOR".equalsIgnoreCase(dataType)) {
					// The parameter position keeps each cursor statement name unique, e.g. the
					// parameter at index 2 uses COM_IBM_OUT_SQL_2.
					String cursorSqlName = "COM_IBM_OUT_SQL_" + i;

					// Finds the stored table for the matched result id and the index held in the
					// parameter's temporary.
					procSQL.append("SET COM_IBM_CUR_TABLE = ( SELECT ");
					procSQL.append(StoredProcedureConstants.RESULT_SETS_TABLE_NAME_COL);
					procSQL.append(" FROM ");
					procSQL.append(StoredProcedureConstants.RESULT_SETS_TABLE);
					procSQL.append(" WHERE ");
					procSQL.append(StoredProcedureConstants.RESULT_SETS_RESULT_ID_COL);
					procSQL.append(" = COM_IBM_RESULT_ID AND ");
					procSQL.append(StoredProcedureConstants.RESULT_SETS_RESULT_INDEX_COL);
					procSQL.append(" = ");
					procSQL.append(tmpName);
					procSQL.append(" FETCH FIRST ROW ONLY );\n");
					// The column list comes from COM_IBM_RESULT_COLS without the row number
					// column, while the query orders by that column so rows come back in learnt
					// order.
					procSQL.append("SET COM_IBM_CUR_COLS = COM_IBM_RESULT_COLS(COM_IBM_CUR_TABLE);\n");

					procSQL.append("BEGIN\n");
					procSQL.append(" SET ");
					procSQL.append(quotedName);
					procSQL.append(" = CURSOR FOR ");
					procSQL.append(cursorSqlName);
					procSQL.append(";\n");
					procSQL.append(" PREPARE ");
					procSQL.append(cursorSqlName);
					procSQL.append(" FROM 'SELECT ' || COM_IBM_CUR_COLS || ' FROM ' || COM_IBM_CUR_TABLE || ' ORDER BY ");
					procSQL.append(StoredProcedureConstants.ROW_NUM_COL);
					procSQL.append("';\n");
					procSQL.append(" OPEN ");
					procSQL.append(quotedName);
					procSQL.append(";\n");
					procSQL.append("END;\n");
				}
			}
		}

		// The whole result-set block is emitted only when result sets are declared, and at run
		// time runs only when a learnt row matched.
		if (resultSetCount > 0) {
			procSQL.append("IF COM_IBM_COUNT > 0 AND COM_IBM_RESULT_ID IS NOT NULL THEN\n");
			procSQL.append("BEGIN\n");
			procSQL.append(" DECLARE COM_IBM_QUERY VARCHAR(4000);\n");
			procSQL.append(" DECLARE COM_IBM_RESULT_TYPE INTEGER;\n");
			procSQL.append(" DECLARE COM_IBM_RESULT_SET CURSOR FOR COM_IBM_RESULT_SET_SQL;\n");
			// When the index cursor runs out of rows, COM_IBM_COUNT drops to 0 and the remaining
			// blocks skip opening cursors.
			procSQL.append(" DECLARE CONTINUE HANDLER FOR NOT FOUND SET COM_IBM_COUNT = 0;\n");
			procSQL.append(" SET COM_IBM_QUERY = 'SELECT ");
			procSQL.append(StoredProcedureConstants.RESULT_SETS_TABLE_NAME_COL);
			procSQL.append(", ");
			procSQL.append(StoredProcedureConstants.RESULT_SETS_TYPE);
			procSQL.append(" FROM ");
			procSQL.append(StoredProcedureConstants.RESULT_SETS_TABLE);
			procSQL.append(" WHERE ");
			procSQL.append(StoredProcedureConstants.RESULT_SETS_RESULT_ID_COL);
			// DIGITS gives a fixed-width, zero-padded string, so id 42 becomes '0000000042'. The
			// numeric comparison still matches. Cursor OUT parameters are stored at negative
			// indexes, so only the positive ones are result sets.
			procSQL.append(" = ' || DIGITS(COM_IBM_RESULT_ID) || ' AND ");
			procSQL.append(StoredProcedureConstants.RESULT_SETS_RESULT_INDEX_COL);
			procSQL.append(" > 0 ORDER BY ");
			procSQL.append(StoredProcedureConstants.RESULT_SETS_RESULT_INDEX_COL);
			procSQL.append("';\n");
			procSQL.append(" PREPARE COM_IBM_RESULT_SET_SQL FROM COM_IBM_QUERY;\n");
			procSQL.append(" OPEN COM_IBM_RESULT_SET;\n");

			// Checked once here rather than once per generated block.
			boolean isZOSDB2 = VendorSupport.DB2.isOnZOS(connection, schema);

			// The loop is unrolled into the SQL text with one block per declared result set, e.g.
			// resultSetCount 2 yields COM_IBM_CURSOR1 and COM_IBM_CURSOR2.
			for (int i = 1; i <= resultSetCount; i++) {
				String cursorName = "COM_IBM_CURSOR" + i;
				String queryName = "COM_IBM_QUERY" + i;
				String sqlName = "COM_IBM_SQL" + i;

				procSQL.append(" FETCH FROM COM_IBM_RESULT_SET INTO COM_IBM_CUR_TABLE, COM_IBM_RESULT_TYPE;\n");
				procSQL.append(" SET COM_IBM_CUR_COLS = COM_IBM_RESULT_COLS(COM_IBM_CUR_TABLE);\n");
				procSQL.append(" IF COM_IBM_COUNT > 0 THEN\n");
				procSQL.append("  BEGIN\n");

				// On z/OS the stored type picks one of three cursor declarations, compared with
				// the JDBC constants (1003 forward only, 1004 scroll insensitive, 1005 scroll
				// sensitive); type 0 is treated as forward only, and any other value opens no
				// cursor, yet the count still drops.
				if (isZOSDB2) {
					// On z/OS, declare a cursor matching the stored result
					// set type
					procSQL.append("   IF COM_IBM_RESULT_TYPE = ");
					procSQL.append(ResultSet.TYPE_FORWARD_ONLY);
					procSQL.append(" OR COM_IBM_RESULT_TYPE = ");
					procSQL.append(StoredProcedureConstants.RESULTSET_TYPE_UNDEFINED);
					procSQL.append(" THEN\n");
					procSQL.append("    BEGIN\n");
					procSQL.append("     DECLARE ");
					procSQL.append(queryName + "_1");
					procSQL.append(" VARCHAR(4000);\n");
					procSQL.append("     DECLARE ");
					procSQL.append(cursorName + "_1");
					procSQL.append(" CURSOR WITH RETURN FOR ");
					procSQL.append(sqlName + "_1");
					procSQL.append(";\n");
					procSQL.append("     SET ");
					procSQL.append(queryName + "_1");
					procSQL.append(" = 'SELECT ' || COM_IBM_CUR_COLS || ' FROM ' || COM_IBM_CUR_TABLE || ' ORDER BY ");
					procSQL.append(StoredProcedureConstants.ROW_NUM_COL);
					procSQL.append("';\n");
					procSQL.append("     PREPARE ");
					procSQL.append(sqlName + "_1");
					procSQL.append(" FROM ");
					procSQL.append(queryName + "_1");
					procSQL.append(";\n");
					procSQL.append("     OPEN ");
					procSQL.append(cursorName + "_1");
					procSQL.append(";\n");
					procSQL.append("    END;\n");
					procSQL.append("   ELSEIF COM_IBM_RESULT_TYPE = ");
					procSQL.append(ResultSet.TYPE_SCROLL_INSENSITIVE);
					procSQL.append(" THEN\n");
					procSQL.append("    BEGIN\n");
					procSQL.append("     DECLARE ");
					procSQL.append(queryName + "_2");
					procSQL.append(" VARCHAR(4000);\n");
					procSQL.append("     DECLARE ");
					procSQL.append(cursorName + "_2");
					procSQL.append(" INSENSITIVE SCROLL CURSOR WITH RETURN FOR ");
					procSQL.append(sqlName + "_2");
					procSQL.append(";\n");
					procSQL.append("     SET ");
					procSQL.append(queryName + "_2");
					procSQL.append(" = 'SELECT ' || COM_IBM_CUR_COLS || ' FROM ' || COM_IBM_CUR_TABLE || ' ORDER BY ");
					procSQL.append(StoredProcedureConstants.ROW_NUM_COL);
					procSQL.append("';\n");
					procSQL.append("     PREPARE ");
					procSQL.append(sqlName + "_2");
					procSQL.append(" FROM ");
					procSQL.append(queryName + "_2");
					procSQL.append(";\n");
					procSQL.append("     OPEN ");
					procSQL.append(cursorName + "_2");
					procSQL.append(";\n");
					procSQL.append("    END;\n");
					procSQL.append("   ELSEIF COM_IBM_RESULT_TYPE = ");
					procSQL.append(ResultSet.TYPE_SCROLL_SENSITIVE);
					procSQL.append(" THEN\n");
					procSQL.append("    BEGIN\n");
					procSQL.append("     DECLARE ");
					procSQL.append(queryName + "_3");
					procSQL.append(" VARCHAR(4000);\n");
					procSQL.append("     DECLARE ");
					procSQL.append(cursorName + "_3");
					procSQL.append(" SENSITIVE SCROLL CURSOR WITH RETURN FOR ");
					procSQL.append(sqlName + "_3");
					procSQL.append(";\n");
					procSQL.append("     SET ");
					procSQL.append(queryName + "_3");
					procSQL.append(" = 'SELECT ' || COM_IBM_CUR_COLS || ' FROM ' || COM_IBM_CUR_TABLE || ' ORDER BY ");
					procSQL.append(StoredProcedureConstants.ROW_NUM_COL);
					procSQL.append("';\n");
					procSQL.append("     PREPARE ");
					procSQL.append(sqlName + "_3");
					procSQL.append(" FROM ");
					procSQL.append(queryName + "_3");
					procSQL.append(";\n");
					procSQL.append("     OPEN ");
					procSQL.append(cursorName + "_3");
					procSQL.append(";\n");
					procSQL.append("    END;\n");
					procSQL.append("   END IF;\n");
				} else {
					procSQL.append("   DECLARE ");
					procSQL.append(queryName);
					procSQL.append(" VARCHAR(4000);\n");
					procSQL.append("   DECLARE ");
					procSQL.append(cursorName);
					procSQL.append(" CURSOR WITH RETURN FOR ");
					procSQL.append(sqlName);
					procSQL.append(";\n");
					procSQL.append("   SET ");
					procSQL.append(queryName);
					procSQL.append(" = 'SELECT ' || COM_IBM_CUR_COLS || ' FROM ' || COM_IBM_CUR_TABLE || ' ORDER BY ");
					procSQL.append(StoredProcedureConstants.ROW_NUM_COL);
					procSQL.append("';\n");
					procSQL.append("   PREPARE ");
					procSQL.append(sqlName);
					procSQL.append(" FROM ");
					procSQL.append(queryName);
					procSQL.append(";\n");
					procSQL.append("   OPEN ");
					procSQL.append(cursorName);
					procSQL.append(";\n");
				}

				procSQL.append("  END;\n");
				// Cursors declared WITH RETURN stay open at the end of the procedure, which is how
				// DB2 hands them back to the caller as result sets.
				procSQL.append("  SET COM_IBM_COUNT = COM_IBM_COUNT - 1;\n");
				procSQL.append(" END IF;\n");
			}
			procSQL.append(" CLOSE COM_IBM_RESULT_SET;\n");
			procSQL.append("END;\n");
			procSQL.append("END IF;\n");
		}

		// Marks the returned row so the next call, filtered on MARKER=0, gets the next learnt row,
		// e.g. matching ids 3 and 5 answer the first call with 3 and the second with 5; with no
		// match the id is NULL and nothing is updated.
		if (replayResponseBehaviour) {
			procSQL.append("UPDATE ").append(procTableName);
			procSQL.append(" SET ").append(StoredProcedureConstants.MARKER_COL).append("=1 WHERE ");
			procSQL.append(StoredProcedureConstants.RESULT_ID_COL).append(" = COM_IBM_RESULT_ID;\n");
		}

		// The learnt result code becomes the procedure's return value; it is NULL when nothing
		// matched in silent mode.
		procSQL.append("RETURN COM_IBM_RESULT_CODE;\n");
		procSQL.append("END");

		return procSQL.toString();
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.talnoro.ghv.jdbc.common.StoredProcedureStrategy#
	 * generateResultSetIndexSQL(java.sql.Connection, java.util.Map)
	 */
	@Override
	public String generateResultSetIndexSQL(Connection connection, Map<String, List<ColumnDefinition>> tableColumns) {

		// Each table becomes a CASE branch returning its double-quoted columns, e.g. table T with
		// COM_IBM_ROW_NUM, A and B gives WHEN 'T' THEN '"A","B"'; an empty map emits no WHEN
		// branch.
		StringBuilder functionSQL = new StringBuilder();
		functionSQL.append("CREATE FUNCTION COM_IBM_RESULT_COLS(tableName VARCHAR(1024))\n");
		functionSQL.append(" RETURNS VARCHAR(1024)\n");
		functionSQL.append(" DETERMINISTIC\n");
		functionSQL.append(" NO EXTERNAL ACTION\n");
		functionSQL.append(" CONTAINS SQL\n");
		functionSQL.append("RETURN\n");
		functionSQL.append(" CASE tableName\n");

		if (!tableColumns.isEmpty()) {
			for (Entry<String, List<ColumnDefinition>> entry : tableColumns.entrySet()) {

				String tableName = entry.getKey();
				functionSQL.append(" WHEN '");
				functionSQL.append(tableName);
				functionSQL.append("' THEN '");

				boolean firstColumn = true;
				for (ColumnDefinition column : entry.getValue()) {
					// The row number column is skipped because it only orders rows and is not one
					// of the returned columns.
					if (StoredProcedureConstants.ROW_NUM_COL.equals(column.getName())) {
						continue;
					}

					if (firstColumn) {
						firstColumn = false;
					} else {
						functionSQL.append(",");
					}
					functionSQL.append("\"");
					functionSQL.append(column.getName());
					functionSQL.append("\"");
				}

				functionSQL.append("'\n");
			}
		}

		functionSQL.append("END");
		return functionSQL.toString();
	}
	
	
	/**
	 * The JDBC column type picks the mode keyword; any other type, such as a return value, gets no
	 * keyword, and the data type text is appended unchanged.
	 */
	private void appendParameter(StringBuilder procSQL, ParameterList parms, int parmIndex) {
		switch (parms.getType(parmIndex)) {
		case DatabaseMetaData.procedureColumnIn:
			procSQL.append("IN ");
			break;
		case DatabaseMetaData.procedureColumnInOut:
			procSQL.append("INOUT ");
			break;
		case DatabaseMetaData.procedureColumnOut:
			procSQL.append("OUT ");
			break;
		}

		String name = parms.getName(parmIndex);
		procSQL.append(VendorSupport.DB2.quoteIfNeeded(name));
		procSQL.append(" ");
		procSQL.append(parms.getDataType(parmIndex));
	}

	/**
	 * Filters on each input flagged for selection, joined by AND, e.g. inputs A and a BOOLEAN B
	 * give "WHERE IN_A=A AND IN_B=COM_IBM_TMP_B"; first records whether WHERE has already been
	 * written so the marker test uses the right keyword.
	 */
	private void appendWhereAndOrderByClauses(StringBuilder procSQL, ParameterList parms, boolean replayResponseBehaviour) {

		boolean first = true;

		if (parms.activeInParameters() > 0) {
			procSQL.append(" WHERE\n  ");
			for (int i = 0; i < parms.size(); i++) {
				if (parms.isInput(i) && parms.useInSelect(i)) {

					if (first) {
						first = false;
					} else {
						procSQL.append(" AND\n  ");
					}

					String name = parms.getName(i);
					String inColumn = StoredProcedureConstants.IN_PREFIX + name;
					String parameter = VendorSupport.DB2.quoteIfNeeded(name);

					procSQL.append(VendorSupport.DB2.quoteIfNeeded(inColumn));
					procSQL.append("=");

					if ("BOOLEAN".equalsIgnoreCase(parms.getDataType(i))) {
						parameter = "COM_IBM_TMP_" + name;
					}

					procSQL.append(parameter);
				}
			}
		}

		if (replayResponseBehaviour) {
			if (first) {
				procSQL.append(" WHERE\n  ");
			} else {
				procSQL.append(" AND\n  ");
			}

			procSQL.append(StoredProcedureConstants.MARKER_COL).append("=0");
		}

		// Always appended, so the lookup is ordered even when no WHERE clause was written.
		procSQL.append(" ORDER BY ").append(StoredProcedureConstants.RESULT_ID_COL);
	}
}
