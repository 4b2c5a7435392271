package com.talnoro.gotno.jdbc.fsm.learn;

import com.talnoro.ghv.jdbc.common.ConnectionHandlerInterface;
import com.talnoro.ghv.jdbc.common.DriverConstants;
import com.talnoro.ghv.jdbc.common.IdentifiedTable;
import com.talnoro.ghv.jdbc.common.JDBCReport;
import com.talnoro.ghv.jdbc.common.JDBCRowSink;
import com.talnoro.ghv.jdbc.common.JDBCRowSource;
import com.talnoro.ghv.jdbc.common.VendorSupport;
import com.talnoro.ghv.jdbc.common.tester.SQLProcessor;
import com.ibm.greenhat.logging.Level;
import com.ibm.greenhat.logging.Logger;
import com.ibm.greenhat.logging.LoggerFactory;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Copies the rows selected by a processed query from the real connection into the table of the
 * same name on the virtual connection. Failed inserts become warnings, except for the
 * duplicate-key errors that reportException filters out.
 */
public class CopyRowsTask {
    
    private static final Logger logger = LoggerFactory.getLogger(CopyRowsTask.class.getName());
    
    private final SQLProcessor.ProcessedQuery query;
    private final IdentifiedTable table;
    private final String schema;
    
    protected final String tableName_real;
    protected final String tableName_virt;
    
    private final JDBCReport report;
    
    private final VendorSupport support_real;
    private final VendorSupport support_virt;
    
    public CopyRowsTask(SQLProcessor.ProcessedQuery query, IdentifiedTable table,
            String schema, JDBCReport report,
            VendorSupport vendorSupport_real, VendorSupport vendorSupport_virt)
            throws SQLException {
        
        super();
        this.query = query;
        this.table = table;
        this.schema = schema;
        this.report = report;
        
        this.support_real = vendorSupport_real;
        this.support_virt = vendorSupport_virt;
        
        tableName_real = table.getName();
        // Only the virtual side is quoted for its vendor. tableName_real stays unquoted, as the
        // real side reads it through table.
        tableName_virt = support_virt.quoteIfNeeded(tableName_real);
    }
    
    
    public void copy(Connection real, Connection virt, ConnectionHandlerInterface chi) throws Exception {
        
        int maxRowCount = chi.getMaxRowCount();

        final JDBCRowSource source = new JDBCRowSource(real, query, table, maxRowCount, true);
        
        new CopyRowSink(chi, virt, tableName_virt, schema).consume(source);
    }
    
    /**
     * Should the given exception be reported to the user?
     * 
     * @param e SQLException to check.
     * @return True if this exception should be reported; false if it should
     * be silently dropped.
     */
    private boolean reportException(SQLException e) {
        
        boolean report = true;
        // Most vendors are matched on driver class name and message text, so a driver with other
        // package names or localised messages has its duplicates reported again. Only Derby is
        // matched on SQLState.
        final String eClass = e.getClass().getName();
        final String eMesg = e.getMessage();
        final String eState = e.getSQLState();
        
        logger.log(Level.DEBUG, "Trying to identify message %s in exception class %s", eMesg, eClass);
        
        // Duplicate key violations on the virtual database are not reported
        switch (support_virt) {
        case H2:
            if (eClass.startsWith("org.h2.jdbc") && eMesg.contains("Unique index or primary key violation")) {
                // This error could be caught and handled
                report = false;
            }
            break;
        case DB2:
        case DB2iSeries:
            if (eMesg.contains("SQLCODE=-803")) {
                // This error could be caught and handled
                report = false;
            }
            break;
        case Oracle:
            if (eMesg.contains("ORA-00001")) {
                // This error could be caught and handled
                report = false;
            }
            break;
        case MSSQLServer:
            if (eClass.startsWith("com.microsoft.sqlserver.jdbc") && eMesg.contains("Violation of PRIMARY KEY constraint")) {
                // This error could be caught and handled
                report = false;
            }
            break;
        case MSSQLServerJTDS:
            if (eMesg.contains("Cannot insert duplicate key in object")) {
                // This error could be caught and handled
                report = false;
            }
            break;
        case MySQL:
            if (eClass.startsWith("com.mysql.jdbc") && eMesg.contains("Duplicate entry")) {
                // This error could be caught and handled
                report = false;
            }
            break;
        case Derby:
            if ("23505".equals(eState)) {
                // This error could be caught and handled
                report = false;
            }
            break;
        // Vendors not listed here report every insert failure.
        default:
        }
        
        logger.log(Level.DEBUG, "Result %s", report);
        return report;
    }
    
    /**
     * Row sink on the virtual connection that shares the outer task's JDBCReport and reports
     * insert failures through the handler.
     */
    private class CopyRowSink extends JDBCRowSink {
        private final ConnectionHandlerInterface handler;

        public CopyRowSink(ConnectionHandlerInterface handler, Connection virt, String tableName, String schema) {
            super(virt, tableName, schema, CopyRowsTask.this.report);
            
            this.handler = handler;
        }
        
        @Override
        protected void handleSQLExceptionOnInsert(SQLException e) {
            
            // Logged before filtering, so duplicate-key failures that are not reported still show
            // in the debug log.
            CopyRowsTask.logger.log(Level.DEBUG, e, "Exception inserting row");
            
            if (reportException(e)) {
                // The insert SQL is attached so the warning shows which statement failed.
                handler.emitNotification(  DriverConstants.LOG_WARN_TYPE,
                                            "Failed to insert row into virtual table",
                                            e,
                                            getInsertSQL());
            }
        }
    }
}
