/*
 * Records one stored procedure call in the simulation schema. learn first creates the three
 * catalog tables if they are absent, then looks up the procedure's result table by name and
 * argument count. On first sight it builds that table and its catalog rows from the real
 * database's parameter metadata; otherwise it reads the stored parameter list back. It then pairs
 * each parameter with its argument to collect IN and OUT values, and may skip a call whose
 * selecting inputs match a learnt row. Last, it inserts a result row under a fresh id and copies
 * each returned result set and cursor into its own table.
 */
package com.talnoro.gotno.jdbc.fsm.learn;

import com.talnoro.ghv.jdbc.common.CalledProcedure;
import com.talnoro.ghv.jdbc.common.ColumnDefinition;
import com.talnoro.ghv.jdbc.common.ConnectionHandlerInterface;
import com.talnoro.ghv.jdbc.common.DBGeneratedUID;
import com.talnoro.ghv.jdbc.common.DbHelper;
import com.talnoro.ghv.jdbc.common.DriverConstants;
import com.talnoro.ghv.jdbc.common.JDBCReport;
import com.talnoro.ghv.jdbc.common.JDBCRowSink;
import com.talnoro.ghv.jdbc.common.ParameterList;
import com.talnoro.ghv.jdbc.common.ResultSetRowSource;
import com.talnoro.ghv.jdbc.common.StoredProcedure;
import com.talnoro.ghv.jdbc.common.StoredProcedureConstants;
import com.talnoro.ghv.jdbc.common.StoredProcedureHelper;
import com.talnoro.ghv.jdbc.common.StoredProcedureParameterRowSink;
import com.talnoro.ghv.jdbc.common.TableHelper;
import com.talnoro.ghv.jdbc.common.ValuesRowSource;
import com.talnoro.ghv.jdbc.common.VendorSupport;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Learns one stored procedure call into the simulation database, in the form
 * StoredProcedureSimulator reads back: the procedure in COM_IBM_STPR and its parameters in
 * COM_IBM_STPR_PARMS (both the first time it is called), one row of its result table per learnt
 * call (the call's id, IN values, OUT values and result code), and each result set it returned or
 * cursor it gave as a table indexed in COM_IBM_STPR_RESULTSETS.
 */
public class LearnProcedureTask {

    private final CalledProcedure procedure;
    /**
     * The simulation schema; every table name below is qualified with it by plain concatenation.
     */
    private final String schema;
    private final JDBCReport report;
    /**
     * support_real describes result-set columns read from the real database; support_virt finds,
     * quotes and builds tables in the simulation database.
     */
    private final VendorSupport support_real;
    private final VendorSupport support_virt;

    public LearnProcedureTask(CalledProcedure procedure, String schema, JDBCReport report, VendorSupport vendorSupport_real,
            VendorSupport vendorSupport_virt) {
        this.procedure = procedure;
        this.schema = schema;
        this.report = report;
        this.support_real = vendorSupport_real;
        this.support_virt = vendorSupport_virt;
    }

    /**
     * @param parameters the values the call's placeholders were set to, by placeholder number
     * @param outValues the values of its OUT placeholders (the return value as placeholder 1)
     * @param resultSets the result sets it returned, in order
     * @param learningBehaviour PROC_LEARNING_BEHAVIOUR_ALL learns every call,
     *        PROC_LEARNING_BEHAVIOUR_UNIQUE only calls whose selecting IN values are new
     * @param maxResultSetRowCount the most rows learnt of each result set; 0 or less for all
     */
    public void learn(Connection real, Connection virt, ConnectionHandlerInterface chi, Map<Integer, Object> parameters,
            Map<Integer, Object> outValues, List<ResultSet> resultSets, int learningBehaviour, int maxResultSetRowCount) throws Exception {
        StoredProcedureHelper helper = new StoredProcedureHelper(support_virt, schema, null);
        // The catalog tables must exist before findResultTable queries PROC_TABLE.
        createMissingTable(virt, StoredProcedureConstants.PROC_TABLE, helper.getProcTableCreationSQL());
        createMissingTable(virt, StoredProcedureConstants.PARM_TABLE, helper.getParmTableCreationSQL());
        createMissingTable(virt, StoredProcedureConstants.RESULT_SETS_TABLE, helper.getResultSetsTableCreationSQL());

        int parmCount = procedure.getArgs().size();
        // A procedure is keyed by name and argument count, so overloads that differ in argument
        // count get separate result tables.
        String resultTable = findResultTable(virt, parmCount);
        ParameterList parms;
        if (resultTable == null) {
            // An unqualified procedure is looked up under the real connection's default schema.
            String owner = procedure.getSchema() != null ? procedure.getSchema() : chi.getRealDefaultSchema();
            parms = helper.getParameters(real, new StoredProcedure(owner, procedure.getName(), null), owner);
            // Non-word characters become underscores, so a procedure named GET-ORDERS called with
            // 3 arguments gets RESULT_TABLE_PREFIX followed by GET_ORDERS_3.
            resultTable = StoredProcedureConstants.RESULT_TABLE_PREFIX + procedure.getName().replaceAll("\\W", "_") + "_" + parmCount;
            addProcedure(virt, helper, parms, resultTable, parmCount);
        } else {
            // Later calls read the parameter list back from PARM_TABLE, in PARM_INDEX order,
            // instead of asking the real database.
            parms = storedParameters(virt, parmCount);
        }

        // Parameter i is argument i; a "?" argument's value is that of its placeholder.
        List<String> inNames = new ArrayList<String>();
        List<Object> inValues = new ArrayList<Object>();
        List<String> outNames = new ArrayList<String>();
        List<Object> outs = new ArrayList<Object>();
        List<ResultSet> cursors = new ArrayList<ResultSet>();
        // For "{? = call p(?, 5, ?)}" numbering starts at 1 for the return value; the first
        // argument is placeholder 2, the literal 5 takes none, and the third argument is
        // placeholder 3.
        int placeholder = procedure.isReturnExpected() ? 1 : 0;
        // Bounded by both counts, since the parameter list and the argument list may differ in
        // length.
        for (int i = 0; i < parms.size() && i < parmCount; i++) {
            String argument = procedure.getArgs().get(i);
            boolean bound = "?".equals(argument);
            if (bound) {
                placeholder++;
            }
            // An INOUT parameter lands in both lists; an output parameter given a literal argument
            // has no placeholder and is not learnt as an OUT value.
            if (parms.isInput(i)) {
                inNames.add(parms.getName(i));
                inValues.add(bound ? parameters.get(placeholder) : literal(argument));
            }
            if (parms.isOutput(i) && bound) {
                outNames.add(parms.getName(i));
                Object value = outValues.get(placeholder);
                if (value instanceof ResultSet) {
                    // A cursor's rows are learnt as a result set indexed below zero, apart from the
                    // result sets the call returns; its OUT value is that index.
                    cursors.add((ResultSet) value);
                    // The first cursor among the OUT values becomes -1 and the second -2; their
                    // tables are learnt below with those indexes.
                    value = -cursors.size();
                }
                outs.add(value);
            }
        }
        // Checked before any insert, so a call already learnt leaves no rows behind.
        if (learningBehaviour == StoredProcedureConstants.PROC_LEARNING_BEHAVIOUR_UNIQUE && isLearnt(virt, resultTable, parms, inValues)) {
            chi.emitNotification(DriverConstants.LOG_DEBUG_TYPE, "Call of " + procedure.getName() + " already learnt");
            return;
        }

        int id = DBGeneratedUID.getNextID(virt, schema, resultTable);
        // The row is inserted first with only its id and marker 0; both sinks below are handed the
        // same id, as text.
        execute(virt, "INSERT INTO " + schema + "." + resultTable + " (" + StoredProcedureConstants.RESULT_ID_COL + ", "
                + StoredProcedureConstants.MARKER_COL + ") VALUES (?, 0)", id);
        new StoredProcedureParameterRowSink(false, virt, resultTable, schema, String.valueOf(id), report)
                .consume(new ValuesRowSource(inNames).addRow(inValues));
        outNames.add(StoredProcedureConstants.OUT_SHEET_RESULT_CODE_HEADER);
        // The result code is the last OUT column: the return value in placeholder 1 when the call
        // expects one and it is not null, otherwise 0.
        outs.add(procedure.isReturnExpected() && outValues.get(1) != null ? outValues.get(1) : 0);
        new StoredProcedureParameterRowSink(true, virt, resultTable, schema, String.valueOf(id), report)
                .consume(new ValuesRowSource(outNames).addRow(outs));

        // Returned result sets are indexed 1, 2 and so on in the order returned; cursors use the
        // negative indexes assigned above.
        for (int index = 1; index <= resultSets.size(); index++) {
            learnResultSet(real, virt, resultSets.get(index - 1), id, index, maxResultSetRowCount);
        }
        for (int index = 1; index <= cursors.size(); index++) {
            learnResultSet(real, virt, cursors.get(index - 1), id, -index, maxResultSetRowCount);
        }
    }

    private void createMissingTable(Connection virt, String table, String creationSQL) throws SQLException {
        ResultSet rs = null;
        try {
            rs = support_virt.findTable(virt, schema, table);
            // Any row from findTable means the table exists; the finally block closes the lookup
            // even on this early return.
            if (rs.next()) {
                return;
            }
        } finally {
            DbHelper.closeResultSet(rs);
        }
        execute(virt, creationSQL);
        report.tableCreated(table);
    }

    private String findResultTable(Connection virt, int parmCount) throws SQLException {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = virt.prepareStatement("SELECT " + StoredProcedureConstants.PROC_TABLE_NAME_COL + " FROM " + schema + "."
                    + StoredProcedureConstants.PROC_TABLE + " WHERE " + StoredProcedureConstants.PROC_NAME_COL + " = ? AND "
                    + StoredProcedureConstants.PROC_PARM_COUNT_COL + " = ?");
            ps.setString(1, procedure.getName());
            ps.setInt(2, parmCount);
            rs = ps.executeQuery();
            // Only the first matching row is used; null means no call has been learnt under this
            // name and argument count.
            return rs.next() ? rs.getString(1) : null;
        } finally {
            DbHelper.closeResultSet(rs);
            DbHelper.closeStatement(ps);
        }
    }

    private void addProcedure(Connection virt, StoredProcedureHelper helper, ParameterList parms, String resultTable, int parmCount) throws SQLException {
        // The result table comes first, then the PROC_TABLE row, then one PARM_TABLE row per
        // parameter, with an empty flags value on the procedure row.
        execute(virt, helper.generateResultTableSQL(resultTable, parms));
        report.tableCreated(resultTable);
        execute(virt, "INSERT INTO " + schema + "." + StoredProcedureConstants.PROC_TABLE + " (" + StoredProcedureConstants.PROC_NAME_COL + ", "
                + StoredProcedureConstants.PROC_PARM_COUNT_COL + ", " + StoredProcedureConstants.PROC_TABLE_NAME_COL + ", "
                + StoredProcedureConstants.PROC_FLAGS_COL + ") VALUES (?, ?, ?, ?)", procedure.getName(), parmCount, resultTable, "");
        // Covers every parameter, not just parmCount of them; the 1-based i + 1 is the index
        // storedParameters orders by.
        for (int i = 0; i < parms.size(); i++) {
            execute(virt, "INSERT INTO " + schema + "." + StoredProcedureConstants.PARM_TABLE + " (" + StoredProcedureConstants.PARM_PROC_NAME_COL
                    + ", " + StoredProcedureConstants.PARM_PROC_PARM_COUNT_COL + ", " + StoredProcedureConstants.PARM_INDEX_COL + ", "
                    + StoredProcedureConstants.PARM_NAME_COL + ", " + StoredProcedureConstants.PARM_TYPE_COL + ", "
                    + StoredProcedureConstants.PARM_DATA_TYPE_COL + ", " + StoredProcedureConstants.PARM_FLAGS_COL + ") VALUES (?, ?, ?, ?, ?, ?, ?)",
                    procedure.getName(), parmCount, i + 1, parms.getName(i), parms.getType(i), parms.getDataType(i), parms.getFlags(i));
        }
    }

    private ParameterList storedParameters(Connection virt, int parmCount) throws SQLException {
        ParameterList parms = new ParameterList();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = virt.prepareStatement("SELECT PARM_INDEX, PARM_NAME, PARM_TYPE, PARM_DATA_TYPE, PARM_FLAGS FROM " + schema + "."
                    + StoredProcedureConstants.PARM_TABLE + " WHERE PROC_NAME = ? AND PARM_COUNT = ? ORDER BY PARM_INDEX");
            ps.setString(1, procedure.getName());
            ps.setInt(2, parmCount);
            rs = ps.executeQuery();
            while (rs.next()) {
                parms.addParameterFromStoredData(rs);
            }
        } finally {
            DbHelper.closeResultSet(rs);
            DbHelper.closeStatement(ps);
        }
        return parms;
    }

    /**
     * Whether a learnt call already has these values for every input that selects the learnt row.
     */
    private boolean isLearnt(Connection virt, String resultTable, ParameterList parms, List<Object> inValues) throws SQLException {
        // "1 = 1" lets each condition be appended with AND. When no input selects, the query
        // matches any row, so any earlier learnt call counts as already learnt.
        StringBuilder query = new StringBuilder("SELECT 1 FROM " + schema + "." + resultTable + " WHERE 1 = 1");
        List<Object> values = new ArrayList<Object>();
        int input = 0;
        for (int i = 0; i < parms.size(); i++) {
            if (!parms.isInput(i)) {
                continue;
            }
            // inValues holds one entry per input parameter in parameter order, so a separate
            // counter walks it.
            Object value = inValues.get(input++);
            if (parms.useInSelect(i)) {
                String column = support_virt.quoteIfNeeded(StoredProcedureConstants.IN_PREFIX + parms.getName(i));
                // A null value is matched with IS NULL, since "= NULL" matches nothing in SQL. It
                // adds no bind value, which keeps the bind positions in step: inputs A = 5 and B =
                // null give "AND <A column> = ? AND <B column> IS NULL" with one value.
                query.append(" AND ").append(column).append(value == null ? " IS NULL" : " = ?");
                if (value != null) {
                    values.add(value);
                }
            }
        }
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = virt.prepareStatement(query.toString());
            for (int i = 0; i < values.size(); i++) {
                ps.setObject(i + 1, values.get(i));
            }
            rs = ps.executeQuery();
            return rs.next();
        } finally {
            DbHelper.closeResultSet(rs);
            DbHelper.closeStatement(ps);
        }
    }

    /**
     * Copies a returned result set or cursor into a table of its own, its rows numbered in
     * COM_IBM_ROW_NUM, and indexes it for the call.
     */
    private void learnResultSet(Connection real, Connection virt, ResultSet resultSet, int id, int index, int maxRows) throws Exception {
        // With id 7, index 2 gives the prefix followed by 7_2, and index -1 gives the prefix
        // followed by 7_C1.
        String table = StoredProcedureConstants.RESULT_SET_TABLE_PREFIX + id + "_" + (index < 0 ? "C" + -index : String.valueOf(index));
        List<ColumnDefinition> columns = ColumnDefinition.create(support_real, resultSet.getMetaData(), real, schema);
        String create = new TableHelper().getTableCreationSQL(support_virt, columns, schema, table, false, null);
        // Cuts the creation SQL at its last ')' and appends ROW_NUM_COL as an auto-increment
        // integer starting at 1 with step 1, numbering rows in insertion order. This relies on the
        // last ')' closing the column list.
        create = create.substring(0, create.lastIndexOf(')')) + ", " + StoredProcedureConstants.ROW_NUM_COL + " INTEGER "
                + support_virt.getAIString(1, 1, true) + ")";
        execute(virt, create);
        report.tableCreated(table);
        // ResultSetRowSource caps the rows copied at maxRows.
        new JDBCRowSink(virt, table, schema, report).consume(new ResultSetRowSource(resultSet, maxRows));
        // This index row ties the table to the call id and its position, which is negative for a
        // cursor; its type is left undefined.
        execute(virt, "INSERT INTO " + schema + "." + StoredProcedureConstants.RESULT_SETS_TABLE + " (" + StoredProcedureConstants.RESULT_SETS_RESULT_ID_COL
                + ", " + StoredProcedureConstants.RESULT_SETS_RESULT_INDEX_COL + ", " + StoredProcedureConstants.RESULT_SETS_TABLE_NAME_COL + ", "
                + StoredProcedureConstants.RESULT_SETS_TYPE + ") VALUES (?, ?, ?, ?)", id, index, table, StoredProcedureConstants.RESULTSET_TYPE_UNDEFINED);
    }

    /**
     * A literal argument's value: a quoted string without its quotes, a number, or the text.
     */
    private static Object literal(String argument) {
        String text = argument.trim();
        // At least two characters are needed so a lone quote is not read as a quoted string; a
        // doubled quote inside becomes one, so 'O''Neil' yields O'Neil.
        if (text.length() >= 2 && text.startsWith("'") && text.endsWith("'")) {
            return text.substring(1, text.length() - 1).replace("''", "'");
        }
        try {
            // BigDecimal keeps a number's exact decimal form; text that is not a number, such as a
            // function name, stays as the trimmed text.
            return new BigDecimal(text);
        } catch (NumberFormatException e) {
            return text;
        }
    }

    private static void execute(Connection connection, String sql, Object... values) throws SQLException {
        Statement st = null;
        try {
            // With no values a plain Statement runs the SQL; otherwise the values are bound from
            // position 1. The finally block closes the statement on both paths, including after
            // the early return.
            if (values.length == 0) {
                st = connection.createStatement();
                st.execute(sql);
                return;
            }
            PreparedStatement ps = connection.prepareStatement(sql);
            st = ps;
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            ps.execute();
        } finally {
            DbHelper.closeStatement(st);
        }
    }
}
