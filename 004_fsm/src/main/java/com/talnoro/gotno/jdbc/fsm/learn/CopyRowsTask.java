/*
 * Copies a table's rows from a real database connection into the matching table on a virtual
 * connection, and keeps duplicate-key insert failures out of the user's notifications. copy builds
 * a JDBCRowSource that reads from the real connection and a CopyRowSink that writes to the virtual
 * table, then has the sink consume the source. When an insert fails, the sink logs it at debug
 * level and asks reportException whether to pass a warning to the connection handler.
 * reportException decides by the virtual side's vendor.
 */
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

public class CopyRowsTask
{
  private static final Logger logger = LoggerFactory.getLogger(CopyRowsTask.class.getName());

  private final SQLProcessor.ProcessedQuery query;
  private final IdentifiedTable table;
  private final String          schema;

  protected final String tableName_real;
  protected final String tableName_virt;

  private final JDBCReport report;

  private final VendorSupport support_real;
  private final VendorSupport support_virt;

  public CopyRowsTask(SQLProcessor.ProcessedQuery query,
                      IdentifiedTable table,
                      String schema,
                      JDBCReport report,
                      VendorSupport support_real,
                      VendorSupport support_virt) throws SQLException
  {
    this.query      = query;
    this.table      = table;
    this.schema     = schema;
    this.report     = report;
    this.support_real = support_real;
    this.support_virt = support_virt;

    this.tableName_real = table.getName();
    // The virtual name is the real name, quoted only if the virtual vendor needs it. The sink
    // writes to this form, while the source reads through table itself.
    this.tableName_virt = support_virt.quoteIfNeeded(tableName_real);
  }

  public void copy(Connection conn_real,
                   Connection conn_virt,
                   ConnectionHandlerInterface connectionHandler) throws Exception
  {
    // The handler's maximum row count is handed to the source as its row limit.
    int maxRowCount = connectionHandler.getMaxRowCount();

    JDBCRowSource source = new JDBCRowSource(conn_real, query, table, maxRowCount, true);
    CopyRowSink sink = new CopyRowSink(connectionHandler, conn_virt, tableName_virt, schema);
    // Exceptions thrown while the sink consumes the source propagate out of copy to its caller.
    sink.consume(source);
  }

  /*****************************************************************************
   * This method parses the exception message and SQL state to see if the reported exception is "worth" logging.
   * It is not unusual to get duplicate row insert exceptions, and since reporting these to the log can overwhelm
   * the user, duplicate row exceptions are not reported.
   * 
   * @param sqlException
   * @return Boolean, to indicate if the exception should be reported to the user
   */
  private boolean reportException(SQLException sqlException)
  {
    boolean reportException = true; // Default to true
    String exceptionClassName = sqlException.getClass().getName(); // Get the name of the exception class
    String exceptionMessage = sqlException.getMessage(); // Get the exception message
    String exceptionSQLState = sqlException.getSQLState(); // Get the SQL state

    logger.log(Level.DEBUG, "Trying to identify message %s in exception class %s", exceptionMessage, exceptionClassName);
    // The switch uses the virtual vendor because the failed insert ran on the virtual connection.
    // Derby is judged by SQL state and the other vendors by a marker in the message. For
    // MSSQLServer, MySQL and H2 the exception class must also come from that driver's package, so
    // a matching message from another class is still reported. Vendors with no case reach default
    // and are always reported.
    switch (this.support_virt)
    {
      case Derby:
        if ("23505".equals(exceptionSQLState)) // If there's a duplicate row
        {
          reportException = false;
        }
        break;
      case DB2:
        if (exceptionMessage.contains("SQLCODE=-803"))
        {
          reportException = false;
        }
        break;
      case Oracle:
        if (exceptionMessage.contains("ORA-00001"))
        {
          reportException = false;
        }
        break;
      case MSSQLServer: // Microsoft driver
        if (exceptionClassName.startsWith("com.microsoft.sqlserver.jdbc"))
        {
          if (exceptionMessage.contains("Violation of PRIMARY KEY constraint"))
          {
            reportException = false;
          }
        }
        break;
      case MSSQLServerJTDS: // JTDS driver
        if (exceptionMessage.contains("Cannot insert duplicate key in object"))
          {
            reportException = false;
          }
        break;
      case MySQL:
        if (exceptionClassName.startsWith("com.mysql.jdbc"))
        {
          if (exceptionMessage.contains("Duplicate entry"))
          {
            reportException = false;
          }
        }
        break;
      case H2:
        if (exceptionClassName.startsWith("org.h2.jdbc"))
        {
          if (exceptionMessage.contains("Unique index or primary key violation"))
          {
            reportException = false;
          }
        }
        break;
      default:
        break;
    }

    logger.log(Level.DEBUG, "Result %s", reportException);
    return reportException;
  }

  /**
   * A JDBCRowSink specialization which reports row insert exceptions
   * to the connection handler.
   *
   */
  private class CopyRowSink extends JDBCRowSink
  {
    private final ConnectionHandlerInterface handler;

    public CopyRowSink(ConnectionHandlerInterface handler, Connection conn, String tableName, String schemaName) {
      // The report comes from the enclosing task instance, which this non-static inner class can
      // reach.
      super(conn, tableName, schemaName, CopyRowsTask.this.report);
      this.handler = handler;
    }

    @Override
    protected void handleSQLExceptionOnInsert(SQLException e)
    {
      logger.log(Level.DEBUG, e, "Exception inserting row");
      {
        // Only failures that reportException does not classify as duplicates become a warning, and
        // that warning carries the failed insert SQL.
        if (CopyRowsTask.this.reportException(e))
        {
          handler.emitNotification(DriverConstants.LOG_WARN_TYPE, "Failed to insert row into virtual table", e, getInsertSQL());
        }
      }
    }

  }

}
