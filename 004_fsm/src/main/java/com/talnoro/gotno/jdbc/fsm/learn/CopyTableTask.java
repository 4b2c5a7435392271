/*
 * Creates an empty copy of a table's structure on a virtual database connection, read from a real
 * connection, unless a table of that name already exists there. copy checks for the destination
 * table and reads the column definitions from the real side. checkForTypes then recreates Oracle
 * object types that OTHER-typed columns may depend on, and createTable runs the vendor-specific
 * CREATE TABLE SQL. Outcomes go to the connection handler as notifications rather than being
 * thrown, and a created table is recorded in the JDBCReport.
 */
package com.talnoro.gotno.jdbc.fsm.learn;

import com.talnoro.ghv.jdbc.common.ColumnDefinition;
import com.talnoro.ghv.jdbc.common.ConnectionHandlerInterface;
import com.talnoro.ghv.jdbc.common.DbHelper;
import com.talnoro.ghv.jdbc.common.DriverConstants;
import com.talnoro.ghv.jdbc.common.IdentifiedTable;
import com.talnoro.ghv.jdbc.common.JDBCReport;
import com.talnoro.ghv.jdbc.common.TableHelper;
import com.talnoro.ghv.jdbc.common.VendorSupport;
import com.ibm.greenhat.logging.Level;
import com.ibm.greenhat.logging.Logger;
import com.ibm.greenhat.logging.LoggerFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.MessageFormat;
import java.util.List;
import java.util.regex.Pattern;

public class CopyTableTask
{
  private static final Logger logger = LoggerFactory.getLogger(CopyTableTask.class.getName());

  protected final IdentifiedTable table;
  protected final String          schemaName;
  protected final String tableName_real;
  protected final String tableName_virt;

  private final JDBCReport report;

  public CopyTableTask(IdentifiedTable table, String schemaName,
                       JDBCReport report,
                       VendorSupport support_real,
                       VendorSupport support_virt) throws SQLException
  {
    this.table      = table;
    this.schemaName = schemaName;
    this.report     = report;

    this.tableName_real = table.getName();
    // Existence is checked with the unquoted real name, but the CREATE statement, report and
    // messages use this possibly quoted form.
    this.tableName_virt = support_virt.quoteIfNeeded(tableName_real);
  }

  public void copy(Connection conn_real,
                   Connection conn_virt,
                   ConnectionHandlerInterface connectionHandler)
  {
    ResultSet rs = null;
    try
    {
      // The virtual vendor is detected from the connection here, since the support_virt
      // constructor argument is not stored.
      VendorSupport support_virt  = VendorSupport.getVendorSupport(conn_virt);

      // Check for existing destination table
      rs = support_virt.findTable(conn_virt, schemaName, tableName_real);
      boolean tableExists = rs.next();
      // The result set is closed and nulled at once, so the finally block closes it only when
      // findTable or next threw first.
      rs.close();  rs = null;

      if (tableExists)
      {
        String msg = "Found existing virtual table " + schemaName + "." + tableName_real;
        connectionHandler.emitNotification(DriverConstants.LOG_INFO_TYPE, msg);
        // An existing table is left untouched; its columns are not compared with the real ones.
        return;  // Nothing to do
      } 

      // Create destination table in database
      TableHelper helper = new TableHelper();
      List<ColumnDefinition> columnDefinitions = 
          helper.findTableDefinition(conn_real, table, connectionHandler.getConnectionURL());
      // With an empty definition list nothing is created, and the error notification is the only
      // outcome.
      if (!columnDefinitions.isEmpty())
      {
        // Types are created before the CREATE TABLE that may refer to them.
        checkForTypes(columnDefinitions, conn_real, conn_virt, connectionHandler);
        String tableSql =
          helper.getTableCreationSQL(support_virt, columnDefinitions, schemaName, tableName_virt);
        String msg = "Table creation sql: " + tableSql;
        connectionHandler.emitNotification(DriverConstants.LOG_DEBUG_TYPE, msg);
        createTable(tableSql, conn_virt, connectionHandler);
      } 
      else
      {
        String msg = "Failed to locate column definitions for table " + tableName_real;
        connectionHandler.emitNotification(DriverConstants.LOG_ERROR_TYPE, msg);
      }
    }
    catch (Exception e) 
    {
      // Any exception ends here, including a SQLException from createTable when its statement
      // can't be created or closed. As a result, copy never throws.
      String msg = MessageFormat.format("Failed to copy table ''{0}'' due to exception ''{1}''.", tableName_real, e.getLocalizedMessage());
      connectionHandler.emitNotification(DriverConstants.LOG_ERROR_TYPE, msg, e);
    }
    finally
    {
      try
      {
        if (rs != null)  rs.close();
      }
      catch (SQLException cex) {
        logger.log(Level.DEBUG, cex, "Caught exception closing result set");
      }
    }
  }

  private void checkForTypes(List<ColumnDefinition> colDefs, Connection conn_real, Connection conn_virt,
      ConnectionHandlerInterface connectionHandler)
  {
    VendorSupport support_virt = VendorSupport.getVendorSupport(conn_virt);

      // Check the column definitions and see if Oracle is in play
      // If there are columns of type OTHER then they might reference something created by "CREATE TYPE"
      for (ColumnDefinition definition : colDefs)
      {
        // Only OTHER-typed columns are examined, and only when the virtual vendor is Oracle; for
        // other vendors the loop does nothing.
        if (support_virt == VendorSupport.Oracle && (definition.getTypeNum() == Types.OTHER))
        {
          ResultSet rs = null;
          try
          {
            String defaultOracleSchema = connectionHandler.getRealDefaultSchema();
            // The real side's column metadata is read from its default schema, once for each
            // OTHER-typed column, to get that column's TYPE_NAME.
            rs = conn_real.getMetaData().getColumns(null, defaultOracleSchema, tableName_real, null);
            while (rs.next())
            {
              // Example: with default schema APP and TYPE_NAME APP.ADDR_T, createType receives
              // ADDR_T. Pattern.quote makes the dot literal, and a name without that prefix passes
              // through unchanged. The boolean from createType is ignored.
              if (definition.getName().equals(rs.getString("COLUMN_NAME")))
              {
                // A leading "<schema>." qualifier is removed from TYPE_NAME before it is looked
                // up by NAME.
                createType(rs.getString("TYPE_NAME").replaceFirst("^" + Pattern.quote(defaultOracleSchema + "."), ""), defaultOracleSchema, conn_real, conn_virt, connectionHandler);
              }
            }
          }
          catch (SQLException e)
          {
            // A metadata failure is reported, and the loop goes on to the next column.
            String msg = "Unable to communicate with  " + schemaName + "." + tableName_real;
            connectionHandler.emitNotification(DriverConstants.LOG_ERROR_TYPE, msg, e);
          }
          finally
          {
            DbHelper.closeResultSet(rs);
          }
        }
      }

  }

  private boolean createType(String type_name, String schemaName_real, Connection conn_real, Connection conn_virt,
      ConnectionHandlerInterface connectionHandler)
  {
    String sql = null;
    PreparedStatement typeGet = null;
    Statement typeSet = null;
    ResultSet typeRS = null;
    // Try and create the virtual type, because the table depends on it
    try
    {
      // USER_SOURCE holds the connecting user's object source one line per row, in LINE order; the
      // rows' TEXT together is run here as one statement.
      typeGet = conn_real.prepareStatement("SELECT * FROM USER_SOURCE WHERE NAME=? ORDER BY LINE");

      typeGet.setString(1, type_name);
      typeRS =typeGet.executeQuery();
      StringBuilder text = new StringBuilder();
      while (typeRS.next())
      {
        // A space after each line keeps the text of consecutive lines from running together.
        text.append(typeRS.getString("TEXT")).append(" ");
      }
      // When no source rows match, nothing is executed, yet the method still returns true; it
      // returns false only on a SQLException.
      if (text.length() > 0)
      {
        // Lower-case occurrences of the type name are upper-cased. For ADDR_T, text "TYPE addr_t
        // AS OBJECT (...)" becomes "CREATE OR REPLACE TYPE ADDR_T AS OBJECT (...)".
        sql = "CREATE OR REPLACE " + text.toString().replace(type_name.toLowerCase(), type_name.toUpperCase());
        String msg="SQL: " + sql;
        connectionHandler.emitNotification(DriverConstants.LOG_DEBUG_TYPE, msg);
        typeSet = conn_virt.createStatement();
        typeSet.execute(sql);
        msg = "Tried to create type  " + schemaName + "." + type_name;
        connectionHandler.emitNotification(DriverConstants.LOG_DEBUG_TYPE, msg);
      }
      return true;
    }
    catch (SQLException e)
    {
      String msg = "Unable to create virtual type " + schemaName + "." + type_name;
      // sql is the statement attempted, or null if the failure came before it.
      connectionHandler.emitNotification(DriverConstants.LOG_ERROR_TYPE, msg, e, sql);
    }
    finally
    {
      DbHelper.closeResultSet(typeRS);
      DbHelper.closeStatement(typeGet);
      DbHelper.closeStatement(typeSet);
    }

    return false;
  }

  private boolean createTable(String create_sql, Connection conn_virt,
          ConnectionHandlerInterface connectionHandler) throws SQLException
  {
    // The statement is created outside the try, so a failure here reaches copy as a SQLException
    // instead of being reported below.
    Statement statement = conn_virt.createStatement();
    try 
    {
      // create the table
      statement.execute(create_sql);
      report.tableCreated(tableName_virt);


      // The spaces around PRIMARY KEY mean only that separate clause in the SQL selects the info
      // message. Without it, a warning says duplicate rows are likely.
      if( create_sql.contains(" PRIMARY KEY ") )
      {
        String msg = "Successfully set up virtual table " + schemaName + "." + tableName_virt;
        connectionHandler.emitNotification(DriverConstants.LOG_INFO_TYPE, msg, null, create_sql);
      }
      else
      {
        String msg = "Set up virtual table "+schemaName+"."+tableName_virt+". "
                   + "Note that the table does not have a primary key column. "
                   + "Duplicate rows are likely to be inserted into the simulation database.";
        
        connectionHandler.emitNotification(DriverConstants.LOG_WARN_TYPE, msg, null, create_sql);
      }
      return true;
    } 
    catch(Exception ex)
    {
      // A failed CREATE is reported with the attempted SQL and becomes a false result, which copy
      // does not check.
      String msg = "Unable to create virtual table " + schemaName + "." + tableName_virt;
      connectionHandler.emitNotification(DriverConstants.LOG_ERROR_TYPE, msg, ex, create_sql);
      return false;
    }
    finally
    {
      if(statement != null) statement.close();
    }
  }

  @Override
  public String toString()
  {
    return "CopyTableTask[\"" + table  + "\"]";
  }

}
