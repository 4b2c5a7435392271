package com.talnoro.ghv.jdbc.common;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

/**
 * Generates the SQL that recreates learnt stored procedures on one vendor's database.
 */
public interface StoredProcedureStrategy {

    /**
     * @param schema the schema the procedure is created in
     * @param procedureName the procedure's name
     * @param parms its parameters
     * @param procTableName the table that holds the learnt calls
     * @param resultSetCount the most result sets a learnt call returned
     * @param flagsString the procedure's encoded flags, which win over defaultFlags
     * @param defaultFlags the flags enabled now
     * @return the CREATE statement, or "" when there is nothing to run for this procedure
     */
    public String generateProcedureSQL(Connection connection, String schema, String procedureName, ParameterList parms,
            String procTableName, int resultSetCount, String flagsString, Map<StoredProcedureConstants.FLAG, String> defaultFlags)
            throws SQLException;

    /**
     * @param tableColumns the columns of each learnt result set table, by table name
     * @return the SQL creating the COM_IBM_RESULT_COLS function that lists a table's columns
     */
    public String generateResultSetIndexSQL(Connection connection, Map<String, List<ColumnDefinition>> tableColumns)
            throws SQLException;
}
