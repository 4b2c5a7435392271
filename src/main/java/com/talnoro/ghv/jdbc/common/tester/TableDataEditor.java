/*
 * Lets a user edit simulation-database data by exporting the results of a set of queries to a
 * workbook file and then loading the edited file back. launchEdit must run before completeEdit.
 * launchEdit opens a connection, points each query at its renamed table from the snapshot context,
 * and streams the rows into one WorkbookRowSink. It also records a TableState and a
 * NonEditableCellValueStore for each query, keyed by the same ProcessedQuery objects that
 * completeEdit later looks up. completeEdit checks whether the file's modification time has
 * changed; if it has and the edit is writable, each query's matching rows are deleted, any columns
 * the file adds are created with ALTER TABLE, and the file's rows are inserted through a
 * JDBCRowSink that reports into the returned JDBCReport.
 */
package com.talnoro.ghv.jdbc.common.tester;

import com.talnoro.eclipse.ui.IWorkbench;
import com.talnoro.ghv.jdbc.common.ColumnDefinition;
import com.talnoro.ghv.jdbc.common.JDBCReport;
import com.talnoro.ghv.jdbc.common.JDBCRowSink;
import com.talnoro.ghv.jdbc.common.JDBCRowSource;
import com.talnoro.ghv.jdbc.common.RowSource;
import com.talnoro.ghv.jdbc.common.SimpleReport;
import com.talnoro.ghv.jdbc.common.TableHelper;
import com.talnoro.ghv.jdbc.common.VendorSupport;
import com.talnoro.ghv.jdbc.common.file.ColumnDef;
import com.talnoro.ghv.jdbc.common.file.FileRowSink;
import com.talnoro.ghv.jdbc.common.file.FileRowSource;
import com.talnoro.ghv.jdbc.common.file.NonEditableCellValueStore;
import com.talnoro.ghv.jdbc.common.file.TableState;
import com.talnoro.ghv.jdbc.common.file.WorkbookRowSink;
import com.talnoro.ghv.jdbc.common.file.WorkbookRowSource;
import com.talnoro.ghv.jdbc.common.helper.ITypeHelper;
import com.talnoro.ghv.jdbc.common.helper.TypeHelperFactory;
import com.talnoro.ghv.jdbc.common.nls.GHMessages;
import com.talnoro.ghv.jdbc.common.tester.DBSnapshotHelper.DBSnapshotContext;
import com.talnoro.ghv.jdbc.common.tester.DBSnapshotHelper.TableContext;
import com.talnoro.ghv.jdbc.common.tester.SQLProcessor.ProcessedQuery;
import com.talnoro.jdbc.DbConnectionFactory;
import com.talnoro.jdbc.DbConnectionPoolParameters;
import com.talnoro.swing.ui.GHOptionPane;
import com.ibm.greenhat.logging.Level;
import com.ibm.greenhat.logging.Logger;
import com.ibm.greenhat.logging.LoggerFactory;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * An implementation of SimulationDataEditor which works by writing the result of an SQL Query to Excel file, and
 * then subsequently writing it back to the simulation database.
 *
 */
public class                   TableDataEditor
extends                        DBSimulationDataEditor
{
  private static final Logger  logger = LoggerFactory.getLogger(TableDataEditor.class);

  /**
   * Class name passed into every trace and debug message so entries show which class logged them.
   */
  private static final String  thisClass = TableDataEditor.class.getName();

  /**
   * Supplies the connection and also the stub schema and URL used to qualify table names in every
   * SQL statement built here.
   */
  private final DbConnectionPoolParameters params;

  /**
   * Set by createFile only after every query has been exported; completeEdit reads it and expects
   * a successful launchEdit to have set it.
   */
  private File                 file;

  /**
   * Timestamp taken right after export; completeEdit treats an unchanged value as "the user saved
   * nothing".
   */
  private long                 fileLastModified;

  /**
   * Starts true and is only ever cleared in launchEdit, so once one read-only query has been seen
   * it stays false for this instance.
   */
  private boolean              writable = true;

  /**
   * Held as given; createFile calls setTable on these query objects, so the renamed table names
   * stay on them for the write-back phase.
   */
  private final List<ProcessedQuery>        sqlQueryList;
  /** We need to keep the data that was originally imported about the
   *  tables that were in the file so that when we update an existing file
   *  we can update it in the same way.
   */
  private final Map<ProcessedQuery, TableState> tableStateMap = new HashMap<ProcessedQuery, TableState>();
  
  /**
   * Built per query during export and handed to WorkbookRowSource on import, so cells that can't
   * be edited can be restored when the file is read back.
   */
  private final Map<ProcessedQuery, NonEditableCellValueStore> tableNonEditableVals = new HashMap<ProcessedQuery, NonEditableCellValueStore>();

  /**
   * Its originalTables map links an original table name to the TableContext that gives the renamed
   * table the query should use.
   */
  private final DBSnapshotContext context;

  /**
   * 
   * @param params
   *           connection params
   */
  public TableDataEditor(final DbConnectionPoolParameters params, final List<ProcessedQuery> sqlQueryList, final DBSnapshotContext context)
  {
    super();
    this.params = params;
    // The list is not copied, so the queries the caller holds also get their table names changed.
    this.sqlQueryList = sqlQueryList;
    this.context = context;
  }

  @Override
  public File launchEdit()
  {
    final String method = "launchEdit";
    logger.log(Level.TRACE, "Entering method %s.%s", new Object[] { thisClass, method });
    final IWorkbench workbench = findWorkbench();
    // With no workbench the parent is null, so the dialogs below open without an owner window.
    final JFrame parent = workbench != null ? workbench.getActiveWorkbenchWindow().getFrame() : null;

    // Check whether any of the selected tables are READ-ONLY
    for (final ProcessedQuery q : sqlQueryList) {
      // A single read-only query is enough to make the whole edit read-only.
      if (q.isReadOnly()) {
        writable = false;
        break;
      }
    }

    // User chose not to continue (i.e. cancel)
    if (!writable
        && (GHOptionPane.showConfirmDialog(parent, "The selected query can only be opened in read-only mode.\n\nContinue?", "Simulation Database Editor", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)) {
      // Null tells the caller that no file was opened; the prompt appears only in read-only mode,
      // and any answer other than Yes cancels.
      return null;
    }

    // Query the simulation DB and write the results to an Excel file
    Connection connection = null;
    // The connection is needed only for the export and is closed in finally before the file is
    // returned, so no connection stays open while the user edits.
    try {
      final DbConnectionFactory factory = new DbConnectionFactory();
      connection = factory.getSimulationConnection(params);
      createFile(sqlQueryList, connection);
      // Taken after the file is fully written so that completeEdit's comparison sees only later
      // saves.
      fileLastModified = file.lastModified();
    }
    catch (final Exception e) {
      logger.log(Level.ERROR, e, "Caught exception", new Object[0]);

      // The exception is not rethrown; the user sees its message and the caller gets null.
      GHOptionPane.showMessageDialog(parent, MessageFormat.format(GHMessages.getInstance().getValue("TableDataEditor_failedToOpenAssociatedResult"), e.getMessage()), //$NON-NLS-1$
          GHMessages.getInstance().getValue("TableDataEditor_simulationDatabaseEditor"), JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$
      logger.log(Level.TRACE, "Exiting method %s.%s %s", new Object[] { thisClass, method, false });
      return null;

    }
    finally {
      if (connection != null) {
        try {
          connection.close();
        }
        catch (final Exception e) {
          logger.log(Level.INFO, e, "Caught exception closing connection", new Object[0]);
        }
      }
    }

    logger.log(Level.TRACE, "Exiting method %s.%s", new Object[] { thisClass, method });
    return file;
  }

  @Override
  public JDBCReport completeEdit()
  {
    final String method = "completeEdit";
    logger.log(Level.TRACE, "Entering method %s.%s", new Object[] { thisClass, method });
    final JDBCReport result = new SimpleReport();
    // For example, if the user closes the file without saving, both timestamps match and an empty
    // report is returned without connecting.
    final long newModified = file.lastModified();
    if (newModified == fileLastModified) {
      // Nothing changed. No need to do anything.
      return result;
    }

    final IWorkbench workbench = findWorkbench();
    final JFrame parent = workbench != null ? workbench.getActiveWorkbenchWindow().getFrame() : null;

    // Write the Excel data back into the Simulation DB
    Connection connection = null;
    try {
      // Don't write back in READ-ONLY mode
      if (writable) {
        final DbConnectionFactory factory = new DbConnectionFactory();
        connection = factory.getSimulationConnection(params);
        writeFileBackToDB(connection, sqlQueryList, result);
      }
    }
    catch (final Exception e) {
      logger.log(Level.ERROR, e, "Caught exception", new Object[0]);
      // The failure is shown and swallowed, so the caller still gets the same report object rather
      // than an exception.
      GHOptionPane.showMessageDialog(parent, MessageFormat.format(GHMessages.getInstance().getValue("TableDataEditor_failedToOpenAssociatedResult"), e.getMessage()), //$NON-NLS-1$
          GHMessages.getInstance().getValue("TableDataEditor_simulationDatabaseEditor"), JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$
    }
    finally {
      if (connection != null) {
        try {
          connection.close();
        }
        catch (final Exception e) {
          logger.log(Level.INFO, e, "Caught exception closing connection", new Object[0]);
        }
      }
    }

    logger.log(Level.TRACE, "Exiting method %s.%s", new Object[] { thisClass, method });
    return result;
  }

  /**
   * Writes the simulated data resulting from execution of the specified query
   * into an Excel file.
   */
  private void createFile(final List<ProcessedQuery> sqlQueries, final Connection connection) throws Exception
  {
    logger.log(Level.TRACE, "Entering method %s.%s", new Object[] { thisClass, "createExcelFile" });
    // All sources are collected so that the finally block can close every one that was opened,
    // even when a later query fails.
    final List<RowSource> sources = new ArrayList<RowSource>();
    try {
      // One sink serves every query, so all the query results go into the single file that it
      // produces.
      final FileRowSink sink = new WorkbookRowSink();
      for( final ProcessedQuery query : sqlQueries )
      {
        final String tableName = query.getTable();
        // When the table was renamed in the snapshot context, the query is retargeted through
        // setTable, and writeFileBackToDB later sees the renamed table.
        final TableContext tContext = this.context.originalTables.get(tableName);
        if(tContext != null)
        {
          final String modifiedTableName = tContext.getModifiedTableName();
          query.setTable(modifiedTableName);
        }
        final RowSource source = new JDBCRowSource( connection, query, params.getEffectiveStubSchema(), -1 );
        sources.add( source );
        final NonEditableCellValueStore nonEditableVals = new NonEditableCellValueStore();
        // Column types are taken from the source before the sink consumes its rows.
        nonEditableVals.setColumnDataTypes(source);
        tableNonEditableVals.put(query, nonEditableVals);
        sink.consume(query.getTable(), source, nonEditableVals);
        
        // Column order and the sink's column handlers are saved so that the import can read this
        // table the same way it was written.
        final TableState state = new TableState();
        for( final String columnName : source.getColumnNames() )
        {
          state.columns.add(columnName);
        }
        state.handlers.putAll( sink.getColumnHandlers() );
        this.tableStateMap.put(query, state);
      }
      
      // Only reached when every query exported without error; otherwise file keeps its earlier
      // value.
      file = sink.getFile();
    }
    catch (final Exception e) {
      logger.log(Level.TRACE, e, "Method %s.%s threw an exception", new Object[] { thisClass, "createExcelFile" });
      // Rethrown so that launchEdit shows the error dialog and returns null.
      throw e;
    }
    finally {
      for( final RowSource source : sources )
      {
        if( source != null )
        {
          try {
            source.close();
          } catch( final Exception e ){
            logger.log(Level.WARNING, e, "Caught exception closing row source", new Object[0]);
          }
        }
      }
    }
    logger.log(Level.TRACE, "Exiting method %s.%s", new Object[] { thisClass, "createExcelFile" });
  }

  private void writeFileBackToDB(final Connection connection, final List<ProcessedQuery> sqlQueries, final JDBCReport report) throws Exception
  {
    logger.log(Level.TRACE, "Entering method %s.%s", new Object[] { thisClass, "writeFileBackToDB" });
    Statement s = null;
    FileRowSource source = null;
    try {
      // The vendor decides both identifier quoting and the ALTER TABLE syntax below.
      final VendorSupport support = VendorSupport.getVendorSupport(connection);
      for( final ProcessedQuery query : sqlQueries )
      {
        final String tableName = query.getTable();
        final String schema = params.getEffectiveStubSchema();
        final TableHelper helper = new TableHelper();
        final List<ColumnDefinition> definitions = helper.findTableDefinition(connection, tableName, schema, params.getEffectiveStubUrl());
        if( !definitions.isEmpty() ) {
          final ITypeHelper typeHelper = TypeHelperFactory.getTypeHelper(support);
          final List<String> nestedTableCols = new ArrayList<String>();
          // checkForTypes adds the names of any nested-table columns to nestedTableCols.
          typeHelper.checkForTypes(definitions, tableName, schema, connection, connection, null, nestedTableCols, false, true);
          // Stop writing back if the table has nested table columns
          if(nestedTableCols != null && nestedTableCols.size() > 0) {
          // This ends the whole method, not just this query: later queries are not written, while
          // earlier ones stay written. The check runs before the delete, so this table is left
          // untouched.
          return;
          }
        }

        
        // Matching rows are deleted before the file's rows are inserted, so rows removed in the
        // file disappear and edited rows are replaced.
        query.deleteMatchingData( connection, params.getEffectiveStubSchema() );
        final String table = query.getTable();

        final TableState state = this.tableStateMap.get(query);
        final NonEditableCellValueStore nonEditableVals = tableNonEditableVals.get(query);
        // Reads this table back from the file using the state and non-editable values saved at
        // export.
        source = new WorkbookRowSource( this.file, table, state, nonEditableVals, connection );
        // Add any additional columns to the table
        final List<ColumnDef> newColumns = source.getAddedColumns();
        if( newColumns != null && !newColumns.isEmpty() )
        {
          final StringBuilder builder = new StringBuilder();
          builder.append( "ALTER TABLE " );
          builder.append(params.getEffectiveStubSchema());
          builder.append(".");
          builder.append(support.quoteIfNeeded(table));
          // Opens the column list per vendor. For columns a INT and b TEXT, Oracle builds "ALTER
          // TABLE sch.t ADD (a INT, b TEXT)" and MySQL builds "ALTER TABLE sch.t ADD a INT, ADD b
          // TEXT".
          switch(support)
          {
            case Oracle:
              builder.append(" ADD (");
              break;
            case MySQL:
            case MSSQLServer:
            case MSSQLServerJTDS:
              builder.append(" ADD ");
              break;
          }
          boolean first = true;
          for( final ColumnDef c : newColumns )
          {

            String name = c.getName();
            name = support.quoteIfNeeded(name);
            // MySQL repeats ADD for each column after the first, SQL Server and Oracle separate
            // columns with commas only, and any other vendor gets " ADD COLUMN " before each name.
            switch(support)
            {
              case MySQL:
                if(first)
                {
                  first = false;
                }
                else
                {
                  builder.append(", ADD ");
                }
                break;
              case MSSQLServer:
              case MSSQLServerJTDS:
              case Oracle:
                if(first)
                {
                  first = false;
                }
                else
                {
                  builder.append(", ");
                }
                break;
              default:
                builder.append(" ADD COLUMN ");
                break;
            }
            builder.append(name);
            builder.append(" ");
            builder.append( c.getType() );
          }
          switch(support)
          {
            case Oracle:
              builder.append(")");
              break;
            case MySQL:
            case MSSQLServer:
            case MSSQLServerJTDS:
              break;
          }
          final String sql = builder.toString();
          logger.log(Level.DEBUG, "Altering table with SQL: " + sql);
          try {
            s = connection.createStatement();            
            s.execute( sql );
          }catch( final Exception e )
          {
            logger.log(Level.ERROR, e, "Failed to alter table with SQL: " + sql, new Object[0]);
            // Rethrown so that the catch below closes the statement and row source before
            // completeEdit reports the failure.
            throw e;
          }
          s.close();
          // Nulled after closing so that the catch block does not close it a second time.
          s = null;
        }
        
        // The sink receives the quoted table name, as the ALTER statement did.
        final JDBCRowSink sink = new JDBCRowSink( connection, support.quoteIfNeeded(table), params.getEffectiveStubSchema(), report );
        sink.consume( source );
        // Clearing source after closing it stops the outer catch from closing it again.
        source.close();
        source = null;
      }
    }
    catch (final Exception e) {
      // On failure, the statement or row source still open for the current query is closed before
      // the exception is rethrown to completeEdit.
      try {
        if( s != null )
        {
          s.close();
        }
      }
      catch( final SQLException e2 )
      {
        logger.log(Level.WARNING, e2, "Caught exception closing statement", new Object[0]);
      }
      try {
        if( source != null )
        {
          source.close();
        }
      }
      catch( final Exception e3 )
      {
        logger.log(Level.WARNING, e3, "Caught exception closing row source", new Object[0]);
      }
      logger.log(Level.DEBUG, e, "Method %s.%s threw an exception", new Object[] { thisClass, "writeFileBackToDB" });
      throw e;
    }
    logger.log(Level.TRACE, "Exiting method %s.%s", new Object[] { thisClass, "writeFileBackToDB" });
  }
}
