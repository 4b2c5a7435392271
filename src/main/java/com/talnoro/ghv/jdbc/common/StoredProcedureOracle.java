package com.talnoro.ghv.jdbc.common;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import com.talnoro.ghv.jdbc.common.StoredProcedureConstants.FLAG;

/**
 * Builds Oracle PL/SQL for a simulated procedure. It answers calls by looking up learnt rows in the
 * table given as procTableName. Package members are collected and created by completePackages,
 * one package at a time.
 */
public class StoredProcedureOracle implements StoredProcedureStrategy {

	/**
	 * The schema the procedures, packages and the COM_IBM_RESULT_COLS function are created in. Null
	 * or empty leaves names unqualified.
	 */
	private final String schema;

	/**
	 * Member declarations and member bodies of each package, by package name, in the order the
	 * members were generated.
	 */
	private final Map<String, StringBuilder> packageSpecs = new LinkedHashMap<>();
	private final Map<String, StringBuilder> packageBodies = new LinkedHashMap<>();

	public StoredProcedureOracle(String schema) {
		this.schema = schema;
	}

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

		// Per-procedure flags win over defaults, as in StoredProcedureDB2.
		Map<FLAG, String> flags = StoredProcedureHelper.getFlags(flagsString);
		if (defaultFlags == null) {
			defaultFlags = new HashMap<>();
		}
		boolean replayResponseBehaviour = StoredProcedureConstants.PROC_RESPONSE_BEHAVIOUR_REPLAY.equals(getFlag(flags, defaultFlags, FLAG.RESPONSE_BEHAVIOUR));

		// A package member is "PACKAGE.PROCEDURE" and is declared inside its package.
		int dot = procedureName.indexOf('.');
		String memberName = dot < 0 ? procedureName : procedureName.substring(dot + 1);

		StringBuilder heading = new StringBuilder("PROCEDURE ");
		heading.append(dot < 0 ? qualify(procedureName) : VendorSupport.Oracle.quoteIfNeeded(memberName));
		// PL/SQL rejects an empty "()", so a procedure without parameters has no list.
		if (parms.size() > 0) {
			heading.append("(");
			for (int i = 0; i < parms.size(); i++) {
				if (i != 0) {
					heading.append(", ");
				}
				appendParameter(heading, parms, i);
			}
			heading.append(")");
		}

		StringBuilder procSQL = new StringBuilder();
		procSQL.append("\nAS\n");
		procSQL.append(" COM_IBM_RESULT_CODE INTEGER;\n");
		procSQL.append(" COM_IBM_RESULT_ID INTEGER;\n");
		procSQL.append(" COM_IBM_CUR_TABLE VARCHAR2(1024);\n");
		if (resultSetCount > 0) {
			procSQL.append(" COM_IBM_RESULT SYS_REFCURSOR;\n");
		}

		// BOOLEAN values are matched and stored as 0 or 1, and a CURSOR output is learnt as the
		// index of its result set, so both pass through a temporary named by parameter position.
		for (int i = 0; i < parms.size(); i++) {
			if (isBoolean(parms, i)) {
				procSQL.append(" ").append(tempName(i)).append(" SMALLINT;\n");
			} else if (isCursor(parms, i)) {
				procSQL.append(" ").append(tempName(i)).append(" INTEGER;\n");
			}
		}
		procSQL.append("BEGIN\n");

		// A null BOOLEAN input counts as 1, as in StoredProcedureDB2.
		for (int i = 0; i < parms.size(); i++) {
			if (parms.isInput(i) && isBoolean(parms, i)) {
				procSQL.append(" ").append(tempName(i)).append(" := CASE WHEN ");
				procSQL.append(VendorSupport.Oracle.quoteIfNeeded(parms.getName(i))).append(" = FALSE THEN 0 ELSE 1 END;\n");
			}
		}

		appendSelect(procSQL, parms, procTableName, matchCondition(parms, replayResponseBehaviour));

		// Only the procedure's own flags supply a default response, as in StoredProcedureDB2. It is
		// parsed as the result id, as the simulator does, so only a number reaches the PL/SQL text.
		String defaultResponse = flags.get(FLAG.DEFAULT_RESPONSE);
		if (defaultResponse != null && defaultResponse.length() > 0) {
			procSQL.append(" IF COM_IBM_RESULT_ID IS NULL THEN\n");
			appendSelect(procSQL, parms, procTableName, StoredProcedureConstants.RESULT_ID_COL + "=" + Integer.parseInt(defaultResponse));
			procSQL.append(" END IF;\n");
		}

		// Any error behaviour other than PROC_ERROR_BEHAVIOUR_SILENT, including none, makes an
		// unmatched call fail.
		if (!StoredProcedureConstants.PROC_ERROR_BEHAVIOUR_SILENT.equals(getFlag(flags, defaultFlags, FLAG.ERROR_BEHAVIOUR))) {
			procSQL.append(" IF COM_IBM_RESULT_ID IS NULL THEN\n");
			procSQL.append("  RAISE_APPLICATION_ERROR(-20001, 'The stored procedure invocation could not be simulated. No data learnt for supplied arguments.');\n");
			procSQL.append(" END IF;\n");
		}

		for (int i = 0; i < parms.size(); i++) {
			if (!parms.isOutput(i)) {
				continue;
			}
			String quotedName = VendorSupport.Oracle.quoteIfNeeded(parms.getName(i));
			if (isBoolean(parms, i)) {
				// A stored value other than 0 or 1 leaves the BOOLEAN output unset.
				procSQL.append(" IF ").append(tempName(i)).append(" = 0 THEN\n");
				procSQL.append("  ").append(quotedName).append(" := FALSE;\n");
				procSQL.append(" ELSIF ").append(tempName(i)).append(" = 1 THEN\n");
				procSQL.append("  ").append(quotedName).append(" := TRUE;\n");
				procSQL.append(" END IF;\n");
			} else if (isCursor(parms, i)) {
				// MIN gives null rather than NO_DATA_FOUND when the index is not stored.
				procSQL.append(" SELECT MIN(").append(StoredProcedureConstants.RESULT_SETS_TABLE_NAME_COL);
				procSQL.append(") INTO COM_IBM_CUR_TABLE FROM ").append(StoredProcedureConstants.RESULT_SETS_TABLE);
				procSQL.append(" WHERE ").append(StoredProcedureConstants.RESULT_SETS_RESULT_ID_COL);
				procSQL.append(" = COM_IBM_RESULT_ID AND ").append(StoredProcedureConstants.RESULT_SETS_RESULT_INDEX_COL);
				procSQL.append(" = ").append(tempName(i)).append(";\n");
				appendOpenCursor(procSQL, " ", quotedName, "COM_IBM_CUR_TABLE");
			}
		}

		// Returned result sets go back as implicit results (Oracle 12c), in index order. Indexes
		// above 0 are the returned result sets, as the simulator reads them.
		if (resultSetCount > 0) {
			procSQL.append(" IF COM_IBM_RESULT_ID IS NOT NULL THEN\n");
			procSQL.append("  FOR COM_IBM_ROW IN (SELECT ").append(StoredProcedureConstants.RESULT_SETS_TABLE_NAME_COL);
			procSQL.append(" FROM ").append(StoredProcedureConstants.RESULT_SETS_TABLE);
			procSQL.append(" WHERE ").append(StoredProcedureConstants.RESULT_SETS_RESULT_ID_COL);
			procSQL.append(" = COM_IBM_RESULT_ID AND ").append(StoredProcedureConstants.RESULT_SETS_RESULT_INDEX_COL);
			procSQL.append(" > 0 ORDER BY ").append(StoredProcedureConstants.RESULT_SETS_RESULT_INDEX_COL).append(") LOOP\n");
			appendOpenCursor(procSQL, "   ", "COM_IBM_RESULT", "COM_IBM_ROW." + StoredProcedureConstants.RESULT_SETS_TABLE_NAME_COL);
			procSQL.append("   DBMS_SQL.RETURN_RESULT(COM_IBM_RESULT);\n");
			procSQL.append("  END LOOP;\n");
			procSQL.append(" END IF;\n");
		}

		// Marking the returned row makes the MARKER=0 filter skip it next time. A null result id
		// updates no row.
		if (replayResponseBehaviour) {
			procSQL.append(" UPDATE ").append(procTableName);
			procSQL.append(" SET ").append(StoredProcedureConstants.MARKER_COL).append("=1 WHERE ");
			procSQL.append(StoredProcedureConstants.RESULT_ID_COL).append(" = COM_IBM_RESULT_ID;\n");
		}
		procSQL.append("END;");

		if (dot < 0) {
			return "CREATE OR REPLACE " + heading + procSQL;
		}

		String packageName = procedureName.substring(0, dot);
		if (!packageSpecs.containsKey(packageName)) {
			packageSpecs.put(packageName, new StringBuilder());
			packageBodies.put(packageName, new StringBuilder());
		}
		packageSpecs.get(packageName).append(heading).append(";\n");
		packageBodies.get(packageName).append(heading).append(procSQL).append("\n");
		return "";
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.talnoro.ghv.jdbc.common.StoredProcedureStrategy#
	 * generateResultSetIndexSQL(java.sql.Connection, java.util.Map)
	 */
	@Override
	public String generateResultSetIndexSQL(Connection connection, Map<String, List<ColumnDefinition>> tableColumns) {

		StringBuilder functionSQL = new StringBuilder();
		functionSQL.append("CREATE OR REPLACE FUNCTION ").append(qualify(StoredProcedureConstants.COM_IBM_RESULT_COLS));
		functionSQL.append("(tableName VARCHAR2) RETURN VARCHAR2\n");
		functionSQL.append("DETERMINISTIC\n");
		functionSQL.append("AS\n");
		functionSQL.append("BEGIN\n");

		for (Entry<String, List<ColumnDefinition>> entry : tableColumns.entrySet()) {
			StringBuilder columns = new StringBuilder();
			for (ColumnDefinition column : entry.getValue()) {
				if (StoredProcedureConstants.ROW_NUM_COL.equals(column.getName())) {
					continue;
				}
				if (columns.length() > 0) {
					columns.append(",");
				}
				columns.append("\"").append(column.getName()).append("\"");
			}

			functionSQL.append(" IF tableName = '").append(entry.getKey().replace("'", "''"));
			functionSQL.append("' THEN RETURN '").append(columns.toString().replace("'", "''")).append("'; END IF;\n");
		}

		// An unknown table, or no tables at all, gives null.
		functionSQL.append(" RETURN NULL;\n");
		functionSQL.append("END;");
		return functionSQL.toString();
	}

	/**
	 * Creates each package whose members were generated, its specification first and then its
	 * body.
	 * 
	 * @param connection the database connection
	 */
	public void completePackages(Connection connection) throws SQLException {
		Statement st = connection.createStatement();
		try {
			for (Entry<String, StringBuilder> entry : packageSpecs.entrySet()) {
				String packageName = qualify(entry.getKey());
				st.execute("CREATE OR REPLACE PACKAGE " + packageName + " AS\n" + entry.getValue() + "END;");
				st.execute("CREATE OR REPLACE PACKAGE BODY " + packageName + " AS\n" + packageBodies.get(entry.getKey()) + "END;");
			}
		}
		finally {
			DbHelper.closeStatement(st);
		}
	}

	/**
	 * A parameter type other than these three gets no mode keyword, which leaves Oracle's default
	 * mode, IN. PL/SQL parameters take no size, so any parenthesised part of the type is dropped,
	 * and CURSOR becomes SYS_REFCURSOR.
	 */
	private void appendParameter(StringBuilder procSQL, ParameterList parms, int parmIndex) {
		procSQL.append(VendorSupport.Oracle.quoteIfNeeded(parms.getName(parmIndex)));
		switch (parms.getType(parmIndex)) {
		case DatabaseMetaData.procedureColumnIn:
			procSQL.append(" IN");
			break;
		case DatabaseMetaData.procedureColumnInOut:
			procSQL.append(" IN OUT");
			break;
		case DatabaseMetaData.procedureColumnOut:
			procSQL.append(" OUT");
			break;
		}
		procSQL.append(" ");
		procSQL.append(isCursor(parms, parmIndex) ? "SYS_REFCURSOR" : parms.getDataType(parmIndex).replaceAll("\\s*\\([^)]*\\)", ""));
	}

	/**
	 * Selects the result code, result id and outputs of the first learnt row meeting the condition,
	 * lowest result id first. BOOLEAN and CURSOR outputs land in their temporaries. With no
	 * matching row the targets keep their values, so the result id stays null.
	 */
	private void appendSelect(StringBuilder procSQL, ParameterList parms, String procTableName, String condition) {
		StringBuilder into = new StringBuilder(" COM_IBM_RESULT_CODE, COM_IBM_RESULT_ID");
		procSQL.append(" BEGIN\n");
		procSQL.append("  SELECT ").append(StoredProcedureConstants.RESULT_CODE_COL);
		procSQL.append(", ").append(StoredProcedureConstants.RESULT_ID_COL);
		for (int i = 0; i < parms.size(); i++) {
			if (parms.isOutput(i)) {
				String name = parms.getName(i);
				procSQL.append(", ").append(VendorSupport.Oracle.quoteIfNeeded(StoredProcedureConstants.OUT_PREFIX + name));
				into.append(", ").append(isBoolean(parms, i) || isCursor(parms, i) ? tempName(i) : VendorSupport.Oracle.quoteIfNeeded(name));
			}
		}
		procSQL.append("\n  INTO").append(into);
		procSQL.append("\n  FROM ").append(procTableName);
		if (condition.length() > 0) {
			procSQL.append(" WHERE\n   ").append(condition);
		}
		procSQL.append("\n  ORDER BY ").append(StoredProcedureConstants.RESULT_ID_COL).append(" FETCH FIRST 1 ROWS ONLY;\n");
		procSQL.append(" EXCEPTION WHEN NO_DATA_FOUND THEN NULL;\n");
		procSQL.append(" END;\n");
	}

	/**
	 * Only inputs flagged for selection become predicates of the form IN_<name> = argument, and
	 * replaying adds MARKER=0. BOOLEAN inputs compare against their temporary.
	 */
	private String matchCondition(ParameterList parms, boolean replayResponseBehaviour) {
		StringBuilder condition = new StringBuilder();
		for (int i = 0; i < parms.size(); i++) {
			if (parms.isInput(i) && parms.useInSelect(i)) {
				if (condition.length() > 0) {
					condition.append(" AND\n   ");
				}
				String name = parms.getName(i);
				condition.append(VendorSupport.Oracle.quoteIfNeeded(StoredProcedureConstants.IN_PREFIX + name)).append("=");
				condition.append(isBoolean(parms, i) ? tempName(i) : VendorSupport.Oracle.quoteIfNeeded(name));
			}
		}
		if (replayResponseBehaviour) {
			if (condition.length() > 0) {
				condition.append(" AND\n   ");
			}
			condition.append(StoredProcedureConstants.MARKER_COL).append("=0");
		}
		return condition.toString();
	}

	/**
	 * Opens the cursor over the rows of the table named by tableExpression, in learnt row order.
	 */
	private void appendOpenCursor(StringBuilder procSQL, String indent, String cursor, String tableExpression) {
		procSQL.append(indent).append("OPEN ").append(cursor).append(" FOR 'SELECT ' || ");
		procSQL.append(StoredProcedureConstants.COM_IBM_RESULT_COLS).append("(").append(tableExpression);
		procSQL.append(") || ' FROM ' || ").append(tableExpression).append(" || ' ORDER BY ");
		procSQL.append(StoredProcedureConstants.ROW_NUM_COL).append("';\n");
	}

	/**
	 * A missing or empty per-procedure value falls back to defaultFlags.
	 */
	private static String getFlag(Map<FLAG, String> flags, Map<FLAG, String> defaultFlags, FLAG flag) {
		String value = flags.get(flag);
		return value == null || value.length() == 0 ? defaultFlags.get(flag) : value;
	}

	private static boolean isBoolean(ParameterList parms, int i) {
		return "BOOLEAN".equalsIgnoreCase(parms.getDataType(i));
	}

	private static boolean isCursor(ParameterList parms, int i) {
		return "CURSOR".equalsIgnoreCase(parms.getDataType(i)) || "SYS_REFCURSOR".equalsIgnoreCase(parms.getDataType(i));
	}

	private static String tempName(int parmIndex) {
		return "COM_IBM_TMP_" + parmIndex;
	}

	private String qualify(String name) {
		String quotedName = VendorSupport.Oracle.quoteIfNeeded(name);
		return schema == null || schema.length() == 0 ? quotedName : schema + "." + quotedName;
	}
}
