package com.talnoro.gotno.jdbc.fsm.learn;

import com.talnoro.ghv.jdbc.common.CalledProcedure;
import com.talnoro.ghv.jdbc.common.DriverConstants;
import com.talnoro.ghv.jdbc.common.IdentifiedTable;
import com.talnoro.ghv.jdbc.common.JDBCReport;
import com.talnoro.ghv.jdbc.common.SimpleReport;
import com.talnoro.ghv.jdbc.common.VendorSupport;
import com.talnoro.ghv.jdbc.common.parser.ITableIdentifier4Vendor;
import com.talnoro.ghv.jdbc.common.parser.TableIdentifier4VendorFactory;
import com.talnoro.ghv.jdbc.common.tester.SQLProcessor;
import com.talnoro.gotno.jdbc.fsm.handlers.ConnectionHandler;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * What auto-learn does for one statement executed in LIVE mode, run on the learn thread: each
 * table the statement references is created in the simulation schema (CopyTableTask) and, for a
 * query, the rows it selects are copied (CopyRowsTask), the whole table where its own query cannot
 * select them; a stored procedure call is learnt by LearnProcedureTask. Failures are notified and
 * never reach the application.
 */
public class LearnAction implements Callable<JDBCReport> {

    private final ConnectionHandler handler;
    private final String sql;
    private final Map<Integer, Object> parameters;
    private final Map<Integer, Object> outValues;
    private final List<ResultSet> resultSets;

    /**
     * @param parameters the statement's parameter values by placeholder number
     * @param outValues a call's OUT values by placeholder number
     * @param resultSets a call's returned result sets, as copies the learn thread may read
     */
    public LearnAction(ConnectionHandler handler, String sql, Map<Integer, Object> parameters, Map<Integer, Object> outValues,
            List<ResultSet> resultSets) {
        this.handler = handler;
        this.sql = sql;
        this.parameters = parameters;
        this.outValues = outValues;
        this.resultSets = resultSets == null ? Collections.<ResultSet>emptyList() : resultSets;
    }

    @Override
    public JDBCReport call() throws Exception {
        SimpleReport report = new SimpleReport();
        Connection real = handler.getRealConnection();
        Connection virt = handler.getVirtualConnection();
        VendorSupport realVendor = handler.getRealVendorSupport();
        VendorSupport virtVendor = VendorSupport.getVendorSupport(virt);
        String schema = handler.getVirtualDBSchema() != null ? handler.getVirtualDBSchema() : virtVendor.getDefaultSchema(virt);

        ITableIdentifier4Vendor identifier = TableIdentifier4VendorFactory.getTableIdentifier4Vendor(realVendor);
        identifier.parse(sql, handler);
        CalledProcedure procedure = identifier.getReferencedStoredProcedure();
        if (procedure != null) {
            try {
                new LearnProcedureTask(procedure, schema, report, realVendor, virtVendor).learn(real, virt, handler, parameters, outValues,
                        resultSets, handler.getProcLearningBehaviour(), handler.getMaxResultSetRowCount());
            } catch (Exception e) {
                handler.emitNotification(DriverConstants.LOG_ERROR_TYPE, "Failed to learn the call of " + procedure.getName(), e, sql);
            }
            return report;
        }

        boolean query = identifier.getSQLStatementType() == ITableIdentifier4Vendor.SELECT_STATEMENT;
        for (IdentifiedTable table : identifier.getReferencedTableList()) {
            new CopyTableTask(table, schema, report, realVendor, virtVendor).copy(real, virt, handler);
            if (query) {
                try {
                    SQLProcessor.ProcessedQuery own = ownQuery(table, realVendor);
                    try {
                        new CopyRowsTask(own != null ? own : wholeTable(table), table, schema, report, realVendor, virtVendor).copy(real, virt, handler);
                    } catch (Exception e) {
                        if (own == null) {
                            throw e;
                        }
                        // The processor took a form it does not know for one it does (a subquery, say).
                        handler.emitNotification(DriverConstants.LOG_DEBUG_TYPE, "Copying the whole table " + table + ": " + e.getMessage());
                        new CopyRowsTask(wholeTable(table), table, schema, report, realVendor, virtVendor).copy(real, virt, handler);
                    }
                } catch (Exception e) {
                    handler.emitNotification(DriverConstants.LOG_ERROR_TYPE, "Failed to copy the rows of " + table, e, sql);
                }
            }
        }
        return report;
    }

    /**
     * The statement's own query; null when its clauses hold parameters, it matches no known form
     * or it was taken for another table's (the last SELECT of a UNION, say), so that the whole
     * table is copied.
     */
    private SQLProcessor.ProcessedQuery ownQuery(IdentifiedTable table, VendorSupport realVendor) {
        if (!sql.contains("?")) {
            try {
                SQLProcessor.ProcessedQuery own = SQLProcessor.processQuery(sql, realVendor);
                if (own.isReadOnly() || realVendor.handleName(table.getName()).equals(realVendor.handleName(own.getTable()))) {
                    return own;
                }
            } catch (SQLProcessor.SQLParseException e) {
                handler.emitNotification(DriverConstants.LOG_DEBUG_TYPE, "Copying the whole table " + table + ": " + e.getMessage());
            }
        }
        return null;
    }

    private SQLProcessor.ProcessedQuery wholeTable(IdentifiedTable table) {
        return new SQLProcessor.ProcessedQuery(sql, table.getSchema(), table.getName(), table.getAlias(), null);
    }
}
