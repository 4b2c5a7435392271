/*
 * Makes sure a table exists on the virtual connection, creating it from the real connection's
 * column definitions when it is missing. copy first asks the virtual vendor support whether the
 * table is there; if so, it only emits an info notification. Otherwise it reads the column
 * definitions from the real connection, lets the type helper create any custom types, builds the
 * CREATE TABLE statement and hands it to createTable. Errors are turned into notifications on the
 * connection handler instead of being thrown to the caller.
 */
package com.talnoro.gotno.jdbc.fsm.learn;

import com.talnoro.ghv.jdbc.common.ConnectionHandlerInterface;
import com.talnoro.ghv.jdbc.common.DriverConstants;
import com.talnoro.ghv.jdbc.common.IdentifiedTable;
import com.talnoro.ghv.jdbc.common.JDBCReport;
import com.talnoro.ghv.jdbc.common.TableHelper;
import com.talnoro.ghv.jdbc.common.VendorSupport;
import com.talnoro.ghv.jdbc.common.helper.ITypeHelper;
import com.talnoro.ghv.jdbc.common.helper.TypeHelperFactory;
import com.ibm.greenhat.logging.Level;
import com.ibm.greenhat.logging.Logger;
import com.ibm.greenhat.logging.LoggerFactory;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public class CopyTableTask {
    
    private static final Logger logger = LoggerFactory.getLogger(CopyTableTask.class.getName());

    enum OracleTypeCreation {
        IS_TABLE,
        NOT_TABLE,
        FAILED
    }

    protected final IdentifiedTable table;
    protected final String schemaName;

    /**
     * The lookup uses this unquoted name, while the creation SQL, the report and the messages use
     * tableName_virt, which is the same name quoted by the virtual vendor's rules when needed.
     */
    protected final String tableName_real;
    protected final String tableName_virt;

    private final JDBCReport report;

    public CopyTableTask(IdentifiedTable table, String schema, JDBCReport report, VendorSupport real, VendorSupport virt) throws SQLException {
        super();
        
        this.table = table;
        schemaName = schema;
        this.report = report;

        tableName_real = table.getName();
        tableName_virt = virt.quoteIfNeeded(tableName_real);
    }
    
    public void copy(Connection real, Connection virt, ConnectionHandlerInterface chi) {
    	ResultSet rs = null;
    	try {
    		// The vendor is detected from the virtual connection itself, and it drives both the
    		// table lookup and the SQL dialect of the creation statement.
    		final VendorSupport supp = VendorSupport.getVendorSupport(virt);
            rs = supp.findTable(virt, schemaName, tableName_real);
            // Any row from findTable counts as an existing table. The result set is closed and
            // nulled at once so that the finally block does not close it a second time.
            final boolean tableExists = rs.next();
            rs.close();
            rs = null;
            
            if(tableExists) {

                final String msg = "Found existing virtual table " + schemaName + "." + tableName_real;
                chi.emitNotification(DriverConstants.LOG_INFO_TYPE, msg);
            }
            else {
            	TableHelper tableHelper = new TableHelper();
            	List columnDefinitions = tableHelper.findTableDefinition(real, table, chi.getConnectionURL());
            	// An empty definition list means no columns were found on the real side, so no
            	// table is created and only an error is emitted.
            	if(!columnDefinitions.isEmpty()) {
            		final ITypeHelper typeHelper = TypeHelperFactory.getTypeHelper(supp);
            		// Create the custom types collection
                	final List<String> customTypesCreated = new ArrayList<String>();
                	// checkForTypes fills customTypesCreated, and that list is then passed to
                	// getTableCreationSQL, so the type check has to run before the SQL is built.
                	typeHelper.checkForTypes(columnDefinitions, tableName_real, chi.getRealDefaultSchema(), real, virt, chi, customTypesCreated, true, true);
            		// Create the table definition on virtual db
            		final String creationSQL = tableHelper.getTableCreationSQL(supp, columnDefinitions, schemaName, tableName_virt, true, customTypesCreated);
            		chi.emitNotification(DriverConstants.LOG_DEBUG_TYPE, "Table creation sql: " + creationSQL);
            		createTable(creationSQL, virt, chi);
            	}
            	else {
            		chi.emitNotification(DriverConstants.LOG_ERROR_TYPE, "Failed to locate column definitions for table " + tableName_real);
            	}
            }
    	}
        catch(final Exception e) {
    		// MessageFormat turns the doubled single quotes into literal quotes, so a table ORDERS
    		// yields "Failed to copy table 'ORDERS' due to exception '...'."
    		final String error = MessageFormat.format("Failed to copy table ''{0}'' " +
    				"due to exception ''{1}''.", tableName_real, e.getLocalizedMessage());
    		chi.emitNotification(DriverConstants.LOG_ERROR_TYPE, error, e);
    	}
    	finally {
    		try{
                // rs is non-null here only if an exception was thrown between findTable and the
                // explicit close above.
                if (rs != null) {
                	rs.close();
                }
            }
            catch (final SQLException eClose) {
                logger.log(Level.DEBUG, eClose, "Caught exception closing result set");
            }
    	}
    }
    
    /**
     * Returns false when executing the SQL fails, after an error notification. An SQLException
     * from createStatement or close still propagates into copy's catch block.
     */
    private boolean createTable(final String creationSQL, final Connection virt, final ConnectionHandlerInterface chi) throws SQLException {
		Statement createTableStatement = virt.createStatement();
        try {
        	createTableStatement.execute(creationSQL);
        	
        	// The table is recorded in the report only after execute succeeds.
        	report.tableCreated(tableName_virt);
            
            // A primary key is detected by a plain substring search for " PRIMARY KEY " with a
            // space on each side. When it is absent, duplicate-key errors cannot occur, so copied
            // rows may repeat, which is why a warning is emitted instead.
            if (creationSQL.contains(" PRIMARY KEY ")) {
            	// Table creation successful
                final String msg = "Successfully set up virtual table " + schemaName + "." + tableName_virt;
                chi.emitNotification(DriverConstants.LOG_INFO_TYPE, msg, null, creationSQL);
            }
            else {
                final String msg 
                    = "Set up virtual table " + schemaName + "." + tableName_virt + ". " +
                      "Note that the table does not have a primary key column. " +
                      "Duplicate rows are likely to be inserted into the simulation database.";
                chi.emitNotification(DriverConstants.LOG_WARN_TYPE, msg, null, creationSQL);
            }
        }
        catch (final Exception ee) {
        	// Unable to create table in virtual db
            final String msg = "Unable to create virtual table " + schemaName + "." + tableName_virt;
            chi.emitNotification(DriverConstants.LOG_ERROR_TYPE, msg, ee, creationSQL);
            return false;
        }
        finally {
        	if(createTableStatement != null) {
        		createTableStatement.close();
        	}
        }
        return true;
    }

    @Override
    public String toString() {
        return "CopyTableTask[\"" + table + "\"]";
    }
}
