package com.talnoro.ghv.jdbc.common;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The parameters of a stored procedure, in call order: name, mode (a DatabaseMetaData
 * procedureColumn value), SQL data type and encoded flags.
 */
public class ParameterList {

    private final List<String> names = new ArrayList<String>();
    private final List<Integer> types = new ArrayList<Integer>();
    private final List<String> dataTypes = new ArrayList<String>();
    private final List<String> flags = new ArrayList<String>();

    /**
     * Adds the parameter in the current row of COM_IBM_STPR_PARMS.
     */
    public void addParameterFromStoredData(ResultSet row) throws SQLException {
        add(row.getString(StoredProcedureConstants.PARM_NAME_COL), row.getInt(StoredProcedureConstants.PARM_TYPE_COL),
                row.getString(StoredProcedureConstants.PARM_DATA_TYPE_COL), row.getString(StoredProcedureConstants.PARM_FLAGS_COL));
    }

    /**
     * Adds the parameter in the current row of a procedure-columns listing; the return value and
     * result columns are not parameters of the call and are skipped. Inputs are flagged to select
     * the learnt row.
     */
    public void addParameterFromMetaData(VendorSupport vendor, ResultSet procColumnsRow, Connection connection, String owner) throws SQLException {
        int type = procColumnsRow.getInt("COLUMN_TYPE");
        if (type == DatabaseMetaData.procedureColumnReturn || type == DatabaseMetaData.procedureColumnResult) {
            return;
        }
        ColumnDefinition column = new ColumnDefinition(vendor, procColumnsRow, null, null, true, connection, owner);
        for (ResultSet rs : ColumnDefinition.resultSetMap.remove(column)) {
            DbHelper.closeResultSet(rs);
        }
        for (java.sql.Statement stmt : ColumnDefinition.stmtMap.remove(column)) {
            DbHelper.closeStatement(stmt);
        }
        boolean input = type == DatabaseMetaData.procedureColumnIn || type == DatabaseMetaData.procedureColumnInOut;
        add(column.getName(), type, column.getType(vendor),
                input ? StoredProcedureConstants.FLAG.USE_PARAM_IN_SELECTION.getEncoding() + "_" : "");
    }

    private void add(String name, int type, String dataType, String flagString) {
        names.add(name);
        types.add(type);
        dataTypes.add(dataType);
        flags.add(flagString);
    }

    public int size() {
        return names.size();
    }

    public String getName(int i) {
        return names.get(i);
    }

    public int getType(int i) {
        return types.get(i);
    }

    /**
     * The SQL type, such as VARCHAR(20), CURSOR or BOOLEAN.
     */
    public String getDataType(int i) {
        return dataTypes.get(i);
    }

    public String getFlags(int i) {
        return flags.get(i);
    }

    /**
     * IN and INOUT parameters.
     */
    public boolean isInput(int i) {
        return types.get(i) == DatabaseMetaData.procedureColumnIn || types.get(i) == DatabaseMetaData.procedureColumnInOut;
    }

    /**
     * OUT and INOUT parameters.
     */
    public boolean isOutput(int i) {
        return types.get(i) == DatabaseMetaData.procedureColumnOut || types.get(i) == DatabaseMetaData.procedureColumnInOut;
    }

    /**
     * Whether the parameter's value selects the learnt row.
     */
    public boolean useInSelect(int i) {
        return StoredProcedureHelper.isFlagSet(StoredProcedureConstants.FLAG.USE_PARAM_IN_SELECTION, flags.get(i));
    }

    /**
     * The number of inputs that select the learnt row.
     */
    public int activeInParameters() {
        int count = 0;
        for (int i = 0; i < size(); i++) {
            if (isInput(i) && useInSelect(i)) {
                count++;
            }
        }
        return count;
    }
}
