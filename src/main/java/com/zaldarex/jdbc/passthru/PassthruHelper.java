package com.zaldarex.jdbc.passthru;

import com.talnoro.ghv.jdbc.common.CalledProcedure;
import com.talnoro.ghv.jdbc.common.IdentifiedTable;
import com.talnoro.ghv.jdbc.common.Mode;
import com.talnoro.ghv.jdbc.common.VendorSupport;
import com.talnoro.ghv.jdbc.common.parser.ITableIdentifier4Vendor;
import com.talnoro.ghv.jdbc.common.parser.TableIdentifier4VendorFactory;
import com.talnoro.gotno.jdbc.fsm.handlers.ConnectionHandler;
import com.zaldarex.jdbc.config.DriverConfiguration;
import com.ibm.greenhat.logging.Level;
import com.ibm.greenhat.logging.Logger;
import com.ibm.greenhat.logging.LoggerFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A helper class for dealing with passthru.
 */
public class PassthruHelper {
    private final static Logger log = LoggerFactory.getLogger(PassthruHelper.class.getName());
    /**
     * %s takes the schema prefix, which is either empty or ends with a dot. Names are compared
     * upper-cased on both sides.
     */
    private static final String SQL_GET_PROC="SELECT UPPER(PROC_NAME) FROM %sCOM_IBM_STPR WHERE UPPER(PROC_NAME) = ?";

    private final DriverConfiguration config;

    /**
     * Creates a helper for the given configuration.
     * @param inConfig The driver configuration.
     */
    public PassthruHelper(DriverConfiguration inConfig) {
        config = inConfig;
    }

    /**
     * Should this statement be done in live mode rather than simulation mode?
     * The answer to this is only yes if the following conditions are true:
     * 
     *  - Selective passthru must be enabled
     *  - Must be in simulation mode
     *  - It must be enabled by the configuration of the selective passthru (i.e. tables vs procedures)
     *  - The table referenced or procedure referenced must not exist in the simulation database.
     * 
     * @param connection             The simulation database connection.
     * @param vendorSupport          The vendor support for the real database.
     * @param schema                 The schema to check for table existence.
     * @param tableIdentifier4Vendor The parsed SQL statement.
     * 
     * @return  True if the statement should go to the real database.
     * @throws SQLException Typically, if we get an error on the simulation database.
     */
    public boolean isPassthruRequired(Connection connection, VendorSupport vendorSupport, String schema,ITableIdentifier4Vendor tableIdentifier4Vendor) throws SQLException{
        // A null configuration, live mode or disabled passthru always returns false.
        if (config!=null && config.getMode()==Mode.SIMULATE && config.isPassthruEnabled()) {
            // SELECT is gated by the tables flag and INSERT, UPDATE and DELETE by the DML flag. Non-DML
            // is decided by the procedures flag. Any other type goes straight to the table check.
            switch (tableIdentifier4Vendor.getSQLStatementType()) {
                case ITableIdentifier4Vendor.SELECT_STATEMENT:
                    if (!config.isPassthruTables()) {
                        return false;
                    }
                    break;
                case ITableIdentifier4Vendor.INSERT_STATEMENT:
                case ITableIdentifier4Vendor.UPDATE_STATEMENT:
                case ITableIdentifier4Vendor.DELETE_STATEMENT:
                    if (!config.isPassthruDML()) {
                        return false;
                    }
                    break;
                case ITableIdentifier4Vendor.NON_DML_STATEMENT:
                    // With procedures enabled, the procedure lookup alone decides and tables are
                    // not checked. With procedures disabled, a non-DML statement falls through to
                    // the table check.
                    if (config.isPassthruProcedures()) {
                        return isProcedureEnabled(connection, schema, tableIdentifier4Vendor);
                    }
                    break;
                default:
                    break;
            }
            // One table missing from the simulation database is enough to pass through. A null or
            // empty set keeps the statement simulated.
            Set tables = tableIdentifier4Vendor.getReferencedTableList();
            if (tables != null) {
                Iterator iter = tables.iterator();
                while (iter.hasNext()) {
                    IdentifiedTable identifiedTable = (IdentifiedTable)iter.next();
                    if (!foundInVirtual(connection, vendorSupport, schema, identifiedTable)) {
                        if (log.isTraceEnabled()) {
                            log.log(Level.TRACE, "Passthough to real database. Table not found in virtual database: %s", identifiedTable.getName());
                        }
                        return true;  //At least one.
                    } 
                }
            }
        }
        return false;
    }

    /**
     * Look up the referenced procedure in the procedures meta data table of the simulation database.
     * 
     * @param connection             The simulation database connection.
     * @param schema                 The schema in which to look - can be null or an empty string.
     * @param tableIdentifier4Vendor The parsed SQL statement holding the referenced procedure.
     * 
     * @return True if a procedure is referenced and not found in the table, false otherwise.
     */
    private boolean isProcedureEnabled(Connection connection, String schema, ITableIdentifier4Vendor tableIdentifier4Vendor)
        throws SQLException {
        // Stays true when no procedure name was parsed, so the method then returns false.
        boolean answer = true;
        if (schema == null) {
            schema = "";
        }
        // Example: schema SIM gives SIM.COM_IBM_STPR, while a null or empty schema leaves the
        // table unqualified.
        if (!schema.isEmpty()) {
            schema += ".";
        }
        CalledProcedure procedure = tableIdentifier4Vendor.getReferencedStoredProcedure();

        if (procedure != null && procedure.getName() != null) {
            ResultSet result = null;
            PreparedStatement statement = null;
            try {
                statement = connection.prepareStatement(String.format(SQL_GET_PROC, schema));
                // Upper-cased to match UPPER(PROC_NAME) in the query.
                statement.setString(1, procedure.getName().toUpperCase());
                result = statement.executeQuery();
                answer = result.next();
            } finally {
                if (result != null) {
                    result.close();
                }
                if (statement != null) {
                    statement.close();
                }
            }
        } 
        // True only when a named procedure has no row in the meta data table.
        return !answer;
    }

    /**
     * Is the identified table found in the simulation database?
     * 
     * @param connection    The simulation database connection.
     * @param vendorSupport The vendor support used to look up the table.
     * @param schema        The schema in which to look.
     * @param tableInfo     The table to look for.
     * 
     * @return True if found, false if not.
     */
    private boolean foundInVirtual(Connection connection, VendorSupport vendorSupport, String schema, IdentifiedTable tableInfo) throws SQLException {
        ResultSet resultSet = null;
        try {
            // Looks up the name as parsed first, then upper-cased, so a mixed-case reference still
            // matches a table stored in upper case.
            resultSet = vendorSupport.findTable(connection, schema, tableInfo.getName());
            //If we get a row, the table exists
            boolean answer = resultSet.next();
            // Closed here because resultSet is reassigned below. The finally block closes
            // whichever result set is current, and closing an already closed JDBC result set has
            // no effect.
            resultSet.close();
            if(!answer){
                //check for uppercase too
                resultSet = vendorSupport.findTable(connection, schema, tableInfo.getName().toUpperCase());
                answer = resultSet.next();
            }
            return answer;
        } finally {
            // Close errors are swallowed so they cannot replace the lookup result or an exception
            // already in flight.
            try {
                if (resultSet != null) {
                    resultSet.close();
                }
            } catch (SQLException ex) {
                //Not interested.
            }
        }
    }

    /**
     * Should the driver instance route away for all empty result tables? This is slightly different to selective
     * passthru in that the entire command relies on selective passthru being enabled.
     * 
     * @param tableIdentifier4vendor The parsed SQL statement. If just one referenced table is not in the
     *                               empty result tables, then the configuration is not used and we don't do the passthrough.
     * 
     * @return True tables tell us we should. False if not.
     */
    public boolean doPassthruForEmptyResultSets(ITableIdentifier4Vendor tableIdentifier4vendor) {
        Collection<String> tables = config != null ? config.getEmptyResultTables() : null;
        if (config!=null && config.getMode()==Mode.SIMULATE && config.isPassthruEnabled()) {
            // Only SELECT statements qualify. There must also be a non-empty configured table list
            // and at least one referenced table.
            if (tableIdentifier4vendor.getSQLStatementType() == ITableIdentifier4Vendor.SELECT_STATEMENT) {
                if (tables != null && !tables.isEmpty()) {
                    //We have something - lets check the referenced table
                    Set referencedTableList = tableIdentifier4vendor.getReferencedTableList();
                    if (referencedTableList != null && !referencedTableList.isEmpty()) {
                        boolean referencedTableFound = true;
                        for (Iterator iter = referencedTableList.iterator(); iter.hasNext();) {
                            IdentifiedTable identifiedTable = (IdentifiedTable)iter.next();
                            // Reset for each referenced table. The outer loop stops at the first
                            // table that is not listed, so the result is true only when every
                            // referenced table matches a listed name, ignoring case.
                            referencedTableFound = false; //Assume nothing found until we see it is the list
                            //Iterate of the whitelist of tables
                            for (Iterator tablesIter= tables.iterator(); tablesIter.hasNext();) {
                                String tableName = (String)tablesIter.next();
                                if(tableName.equalsIgnoreCase(identifiedTable.getName())){
                                    //Got a match
                                    referencedTableFound = true;
                                    break; //Found it in the list!
                                }
                            }
                            if (!referencedTableFound) {
                                break;  //Not in the white list.
                            }
                        }
                        return referencedTableFound;
                    }
                }
            }
        }
        return false;
    }
    
    //Helpers

    /**
     * Parse the SQL query into its constituent parts. Used by selective passthru
     * to find out if the tables exist in the simulation database.
     * 
     * @param connectionHandler The connection handler. Used for building the table identifier.
     * @param sql               The SQL query from the client application.
     */
    public ITableIdentifier4Vendor parseSQL(ConnectionHandler connectionHandler, String sql)throws SQLException {
        // Parsed with the real database's vendor support, not the simulation database's.
        ITableIdentifier4Vendor tableIdentifier4Vendor = TableIdentifier4VendorFactory.getTableIdentifier4Vendor(connectionHandler.getRealVendorSupport());
        tableIdentifier4Vendor.parse(sql,connectionHandler);
        return tableIdentifier4Vendor;
    }

    /**
     * Replace all references to a table name in the given SQL string.
     * 
     * @param sql       The SQL string to be modified
     * @param tableName The table name.
     * @return String   The modified SQL
     */
    public String replaceTableNames(CharSequence sql, String tableName) {
        // Pattern.quote keeps any regex characters in the name literal. Example: for table orders,
        // "from s.Orders" becomes "from s.ORDERS", while "orders_hist" has no word boundary after
        // orders and is left alone.
        String search = "(?i)(\\b|\\.)" + Pattern.quote(tableName) + "(\\.|\\b)";
        Matcher m = Pattern.compile(search).matcher(sql);
        StringBuffer sb = new StringBuffer(sql.length());
        while (m.find()) {
            // quoteReplacement keeps any $ or backslash in the matched text literal.
            m.appendReplacement(sb, Matcher.quoteReplacement(m.group(0).toUpperCase()));

        }
        m.appendTail(sb);
        return sb.toString();
    }
}
