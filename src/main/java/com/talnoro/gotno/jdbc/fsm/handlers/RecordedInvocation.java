package com.talnoro.gotno.jdbc.fsm.handlers;

import com.talnoro.ghv.jdbc.common.CalledProcedure;
import com.talnoro.ghv.jdbc.common.ColumnDefinition;
import com.talnoro.ghv.jdbc.common.ConnectionHandlerInterface;
import com.talnoro.ghv.jdbc.common.IdentifiedTable;
import com.talnoro.ghv.jdbc.common.SQLStatementHelper;
import com.talnoro.ghv.jdbc.common.TableHelper;
import com.talnoro.ghv.jdbc.common.VendorSupport;
import com.talnoro.ghv.jdbc.common.parser.ITableIdentifier4Vendor;
import com.talnoro.ghv.jdbc.common.parser.TableIdentifier4VendorFactory;
import com.ibm.greenhat.logging.Level;
import com.ibm.greenhat.logging.Logger;
import com.ibm.greenhat.logging.LoggerFactory;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds one reflected JDBC call and its arguments so it can be replayed later, with any SQL in the
 * first argument rewritten to point at the replay schema.
 */
public class RecordedInvocation {

    private static final Logger log = LoggerFactory.getLogger(RecordedInvocation.class.getName());

    private final Method method;

    private final Object[] args;

    /**
     * Selects the rewrite path in replay: false parses the statement for tables, sequences and
     * procedures; true handles cursor-positioned update/delete and DDL by token position.
     */
    private boolean isDDLCall = false;

    /**
     * Matches an insert with no column list, such as "insert into T values".
     */
    private static final Pattern INSERT_TABLE_START = Pattern.compile("insert[\\s]+into[\\s]+[\\S]+[\\s]*values", Pattern.CASE_INSENSITIVE);
    /**
     * The match ends just after the "(" that opens the column list, which is where an extra column
     * name is spliced in.
     */
    private static final Pattern INSERT_COLUMN_START = Pattern.compile("insert[\\s]+into[\\s]+[\\S]+[\\s]*\\(", Pattern.CASE_INSENSITIVE);
    /**
     * The match ends just after the "(" that opens the value list.
     */
    private static final Pattern INSERT_VALUES_START = Pattern.compile("values[\\s]*\\(", Pattern.CASE_INSENSITIVE);

    /**
    *
    * Pattern for updates and deletes with where clause.
    * The first group contains "[update ... set ...] or [delete]", that is starting with "update" and ending with "set" or starting with "delete".
    * The second group contain "where ..."
    */
   private static final Pattern UPDATE = Pattern.compile("(update[\\s]+(?:[\\S]+[\\s]+)+set[\\s]+(?:[\\S]+[\\s]+)+)(where[\\s]+(?:[\\S]*[\\s]*)*)", Pattern.CASE_INSENSITIVE);
   /**
    * Like UPDATE, this is compiled with CASE_INSENSITIVE, so replay matches it against the SQL as
    * written.
    */
   private static final Pattern DELETE = Pattern.compile("(delete[\\s]+from[\\s]*.*[\\s]*)(where[\\s]+(?:[\\S]*[\\s]*)*)", Pattern.CASE_INSENSITIVE);

   /**
    * Pattern for extraction of "current of" condition.
    * The first group contain "where current of ..."
    */
   private static final Pattern WHERE_FOR_CURSOR = Pattern.compile("(where[\\s]+current[\\s]+of[\\s]+[\\S]+[\\s]*)[\\S]*[\\s]*", Pattern.CASE_INSENSITIVE);

   /**
    * Pattern for query with "select * from".
    */
   private static final Pattern SELECT_ALL_COLUMNS = Pattern.compile("select[\\s]+([\\S]*\\.)?\\*[\\s]+from[\\s]+", Pattern.CASE_INSENSITIVE);

   /**
    * This stays null when the Oracle driver is not on the classpath. Replay checks it before
    * calling isInstance.
    */
   private static Class<?> oracleArray;
   static {
      try {
         oracleArray = Class.forName("oracle.sql.ARRAY");
      } catch (ClassNotFoundException e) {/* Not all environments have this present*/}
   }


    public RecordedInvocation(final Method method, final Object[] args) {
        this.method = method;
        this.args = args;
    }

    public RecordedInvocation(final Method method, final Object[] args, final boolean isDDLCall) {
        this(method, args);
        this.isDDLCall = isDDLCall;
    }

    /**
     * SQL is rewritten only when schemaForReplay is set, there is at least one argument, the
     * method name starts with "prepare" or "execute" or is "addBatch", and the first argument is a String.
     * Rewritten SQL goes into a copy of args. If rewriting throws, the call is replayed with the
     * original arguments.
     */
    public Object replay(final ConnectionHandlerInterface connectionHandler, final Object obj,
            final String schemaForReplay, final VendorSupport sourceVendorEnum,
            final VendorSupport targetVendorEnum, final boolean useVirtualConnection)
            throws IllegalArgumentException, IllegalAccessException, InvocationTargetException,
            ClassNotFoundException, SecurityException, NoSuchMethodException, SQLException
    {
        log.log(Level.TRACE, "Preparing to replay %s", method);
        Object[] localArgs = args;

        if (schemaForReplay != null && localArgs != null && localArgs.length > 0) {
            String name = method.getName();
            if ((name.startsWith("prepare") || name.startsWith("execute") || "addBatch".equals(name)) && localArgs[0] instanceof String) {
                String originalSql = (String) localArgs[0];
                try {
                    String workingSQL = originalSql;
                    //the target is derby and quotes are not allowed
                    if (VendorSupport.Derby.equals(targetVendorEnum)) {
                        // Quotes are removed before parsing, so the table identifier and schema
                        // replacement see the same unquoted names Derby will receive.
                        workingSQL = sourceVendorEnum.removeQuotesForDerby(workingSQL);
                    }
                    if (!isDDLCall) {
                        ITableIdentifier4Vendor tableIdentifier = TableIdentifier4VendorFactory.getTableIdentifier4Vendor(sourceVendorEnum);
                        tableIdentifier.parse(workingSQL, connectionHandler);
                        //map the schema for the tables
                        Collection<IdentifiedTable> tableList = tableIdentifier.getReferencedTableList();
                        for (IdentifiedTable ti : tableList){
                            // Each replacement works on the previous result, so every referenced
                            // table is mapped in turn.
                            workingSQL = ti.replaceSchema(workingSQL, schemaForReplay,
                                    sourceVendorEnum, targetVendorEnum, useVirtualConnection);
                        }
                        //map the schema for the sequences
                        Collection<IdentifiedTable> sequenceList = tableIdentifier.getReferencedSequenceList();
                        for (IdentifiedTable ti : sequenceList) {
                            workingSQL = ti.replaceSchema(workingSQL, schemaForReplay,
                                    sourceVendorEnum, targetVendorEnum, useVirtualConnection);
                        }

                        //map the schema for the stored procedures
                        CalledProcedure proc = tableIdentifier.getReferencedStoredProcedure();
                        if (proc != null) {
                            workingSQL = proc.replaceSchema(workingSQL, schemaForReplay, targetVendorEnum);
                        }


                        // If we're inserting on Derby, we need to consider handling a Lob column (if it exists)
                        IdentifiedTable ti = null;
                        if(tableList.size() != 0) {
                            // Only the first referenced table is used for the Derby insert and
                            // select handling below. It stays null when no table was identified.
                            ti = tableList.toArray(new IdentifiedTable[]{})[0];
                        }
                        if (targetVendorEnum == VendorSupport.Derby && (INSERT_COLUMN_START.matcher(workingSQL).find() || INSERT_TABLE_START.matcher(workingSQL).find())) {
                            List<ColumnDefinition> colDef = new TableHelper().findTableDefinition(useVirtualConnection ? connectionHandler.getVirtualConnection() : connectionHandler.getRealConnection(), ti, useVirtualConnection ? null : connectionHandler.getConnectionURL());
                            for (ColumnDefinition def : colDef) {
                                boolean hasLobColumn = false;
                                // If we're checking the virtual table, check against the column's predefined ROWID length pattern
                                // Otherwise, check against the database column's type
                                if (useVirtualConnection) {
                                    // In a virtual table, a lob column is a clob of precision 36.
                                    // That is the length of the UUID string inserted below.
                                    if (def.getType(targetVendorEnum).toLowerCase().equals("clob") && def.getPrecision() == 36) {
                                        hasLobColumn = true;
                                    }
                                } else {
                                    if (def.getType(sourceVendorEnum).toLowerCase().equals("rowid")) {
                                        hasLobColumn = true;
                                    }
                                }
                                // If this table has a Lob column:
                                if (hasLobColumn) {
                                    // 1 - Add the column name
                                    Matcher m = INSERT_COLUMN_START.matcher(workingSQL);
                                    if (m.find()) {
                                        // Splices the column name in right after the column-list
                                        // "(". Together with the value step, "insert into T (a)
                                        // values (?)" becomes "insert into T (COL,a) values
                                        // ('<uuid>',?)".
                                        workingSQL = workingSQL.substring(0, m.start() + m.group().length()) + def.getName() + "," + workingSQL.substring(m.start() + m.group().length());
                                    }
                                    // 2 - Provide a random UUID as the value
                                    Matcher v = INSERT_VALUES_START.matcher(workingSQL);
                                    if (v.find()) {
                                        workingSQL = workingSQL.substring(0, v.start() + v.group().length()) + "'" + UUID.randomUUID().toString() + "'," + workingSQL.substring(v.start() + v.group().length());
                                    }
                                } else {
                                    //If this table has an XML column:
                                    String datatype = def.getType(useVirtualConnection ? targetVendorEnum : sourceVendorEnum);
                                    if (datatype.toLowerCase().equals("xml") && INSERT_TABLE_START.matcher(workingSQL).find()) {
                                        int colIndex = colDef.indexOf(def);
                                        // Now find the index of that column in the SQL statement
                                        int questionMarkIndex = 0;
                                        // Walks to the (colIndex+1)-th '?', leaving
                                        // questionMarkIndex one past it. For example, colIndex 1
                                        // in "values (?, ?)" lands on the second '?'. This relies
                                        // on the insert having no column list, so placeholders
                                        // follow table column order.
                                        for (int loopIndex = 0; loopIndex <= colIndex; loopIndex++) {
                                            questionMarkIndex = workingSQL.indexOf('?', questionMarkIndex) + 1;
                                        }
                                        // Now add our replacement text to create an XML value at that index in the SQL statement
                                        workingSQL = workingSQL.substring(0, questionMarkIndex - 1) + "XMLPARSE(DOCUMENT CAST(? AS CLOB) PRESERVE WHITESPACE)" + workingSQL.substring(questionMarkIndex);
                                    }
                                }
                            }
                        } else if (targetVendorEnum == VendorSupport.Derby && SELECT_ALL_COLUMNS.matcher(workingSQL).find()) {
                            Connection conn = connectionHandler.getVirtualConnection();
                            TableHelper helper = new TableHelper();
                            // This always checks the virtual connection, whatever
                            // useVirtualConnection says.
                            if (helper.isTableWithSpecialColumn(conn, ti, targetVendorEnum)) {
                                // It is a table that has a special column
                                Map<String, ColumnDefinition> alterCommands = new HashMap<String, ColumnDefinition>();
                                boolean usesAlias = ti.getAlias() != null && ti.getAlias().length() > 0;
                                String schema = ti.getSchema();
                                boolean usesSchema = schema != null && schema.length() > 0;
                                // The column list depends on the referenced table and any alias chosen.
                                String columns = helper.generateQueryColumnListForTableWithSpecialColumn(conn, ti, usesAlias, usesSchema, alterCommands, targetVendorEnum);
                                // Replace everything before the first " from " with the explicit column list
                                int insertPoint = workingSQL.toLowerCase().indexOf(" from ");
                                // The toLowerCase() makes this detect " from " and " FROM " and whatever else.
                                workingSQL = "SELECT " + columns + workingSQL.substring(insertPoint);
                            }
                        }
                    } else {
                        // handle updates and deletes that contain "current of" condition
                        if ((targetVendorEnum == VendorSupport.Derby || targetVendorEnum == VendorSupport.DB2 || targetVendorEnum == VendorSupport.DB2iSeries)
                                && (workingSQL.trim().toLowerCase().startsWith("update") || workingSQL.trim().toLowerCase().startsWith("delete"))) {

                            // For "where current of", only the part before the where clause is
                            // schema-mapped. The cursor clause is appended unchanged, because it
                            // names a cursor, not a table.
                            Matcher m = null;
                            if (workingSQL.trim().toLowerCase().startsWith("update")) {
                                m = UPDATE.matcher(workingSQL);
                            } else {
                                m = DELETE.matcher(workingSQL);
                            }

                            if (m.find()) {
                                //in case of update, where = group 2
                                String where = m.group(2);
                                // Group 1 keeps "where current of <cursor>" plus trailing
                                // whitespace. Anything after it is dropped.
                                Matcher m2 = WHERE_FOR_CURSOR.matcher(where);
                                if (m2.find()) {
                                    String currentOf = m2.group(1);
                                    //in case of update, begin = group 1
                                    String begin = m.group(1);

                                    ITableIdentifier4Vendor tableIdentifier = TableIdentifier4VendorFactory.getTableIdentifier4Vendor(sourceVendorEnum);
                                    tableIdentifier.parse(begin, connectionHandler);
                                    //map the schema for the tables
                                    Collection<IdentifiedTable> tableList = tableIdentifier.getReferencedTableList();
                                    for (IdentifiedTable ti : tableList){
                                        begin = ti.replaceSchema(begin, schemaForReplay,
                                                sourceVendorEnum, targetVendorEnum, useVirtualConnection);
                                    }
                                    // Both parts keep the statement's own case.
                                    workingSQL = begin + currentOf;
                                }
                            }
                        } else {
                            // Splits on any run of whitespace, so each token is one word; the
                            // statement itself, literals included, keeps its spacing.
                            workingSQL = workingSQL.trim();
                            String[] sqlTokens = workingSQL.split("\\s+");

                            // At least three tokens are required so that sqlTokens[2] can be read
                            // as the object name.
                            if (sqlTokens.length >= 3){
                                //check for an ALTER, DROP, CREATE TABLE or CREATE SEQUENCE statement
                                if ("alter".equals(sqlTokens[0].toLowerCase())||
                                        "drop".equals(sqlTokens[0].toLowerCase())||
                                        ("create".equals(sqlTokens[0].toLowerCase()) && ("table".equals(sqlTokens[1].toLowerCase()) ||"sequence".equals(sqlTokens[1].toLowerCase())))
                                 ) {
                                    // CREATE TABLE is first converted to the target vendor's
                                    // syntax, then schema-mapped.
                                    if ("create".equals(sqlTokens[0].toLowerCase()) && "table".equals(sqlTokens[1].toLowerCase())) {
                                        SQLStatementHelper helper = new SQLStatementHelper(sourceVendorEnum, targetVendorEnum);
                                        helper.parse(workingSQL);
                                        workingSQL = helper.getCreateTableSQL();
                                    }

                                    // Token 2 is the object name in "alter table X", "drop table
                                    // X", "create table X" and "create sequence X".
                                    workingSQL = mapSchemaForWorkingSQL(sqlTokens[2], workingSQL, schemaForReplay, sourceVendorEnum, targetVendorEnum, useVirtualConnection);

                                } else if ("create".equals(sqlTokens[0].toLowerCase())) {
                                    if ("index".equals(sqlTokens[1].toLowerCase()) || ("unique".equals(sqlTokens[1].toLowerCase()) && "index".equals(sqlTokens[2].toLowerCase())) ) {
                                        //handle create index
                                        String indexTableName = null;

                                        if ("index".equals(sqlTokens[1].toLowerCase())) {
                                            indexTableName = sqlTokens[2];
                                        }else {
                                            // In "create unique index NAME", the index name is
                                            // token 3.
                                            indexTableName = sqlTokens[3];
                                        }
                                        String begin = mapSchemaForWorkingSQL(indexTableName, workingSQL, schemaForReplay, sourceVendorEnum, targetVendorEnum, useVirtualConnection);
                                        //find the index of the table
                                        int tableIndex = 3;
                                        while(!sqlTokens[tableIndex].toLowerCase().equals("on")){
                                            tableIndex++;
                                        }
                                        String tableName = sqlTokens[tableIndex + 1];
                                        // The table after ON is mapped in the result of the
                                        // index-name mapping, so both names end up in the replay
                                        // schema.
                                        workingSQL = mapSchemaForWorkingSQL(tableName, begin, schemaForReplay, sourceVendorEnum, targetVendorEnum, useVirtualConnection);
                                    } else if ("view".equals(sqlTokens[1].toLowerCase())) {
                                        //handle create view
                                        String begin = mapSchemaForWorkingSQL(sqlTokens[2], workingSQL, schemaForReplay, sourceVendorEnum, targetVendorEnum, useVirtualConnection);

                                        // The view name is mapped first. The query after the first
                                        // " as " is then parsed separately to map the tables it
                                        // reads.
                                        int asIndex = begin.toLowerCase().replaceAll("\\s", " ").indexOf(" as ");

                                        String query = begin.substring(asIndex + 4).trim();
                                        // While the query starts with a '(' that its last
                                        // character closes, both are dropped. For example,
                                        // "((select 1))" becomes "select 1".
                                        while (query.charAt(0) == '(' && isEnclosed(query)) {
                                            query = query.substring(1, query.length() - 1).trim();
                                        }
                                        //parse the view
                                        ITableIdentifier4Vendor tableIdentifier = TableIdentifier4VendorFactory.getTableIdentifier4Vendor(sourceVendorEnum);
                                        tableIdentifier.parse(query, connectionHandler);
                                        //map the schema for the tables
                                        Collection<IdentifiedTable> tableList = tableIdentifier.getReferencedTableList();
                                        for (IdentifiedTable ti : tableList){
                                            query = ti.replaceSchema(query, schemaForReplay, sourceVendorEnum, targetVendorEnum, useVirtualConnection);
                                        }
                                        // Rebuilds the statement from the mapped prefix up to and
                                        // including " as ", followed by the mapped query.
                                        workingSQL = begin.substring(0, asIndex + 4) + query;
                                    }
                                }
                            }
                        }
                    }

                    // Clone the original args
                    localArgs = new Object[args.length];
                    System.arraycopy(args, 0, localArgs, 0, args.length);
                    localArgs[0] = workingSQL;

                    String message = MessageFormat.format("The driver rewrote sql to include target schema {0}: ''{1}'' mapped to ''{2}''", schemaForReplay, originalSql, workingSQL);
                    log.log(Level.DEBUG, message);
                    connectionHandler.emitNotification(com.zaldarex.vie.comms.logger.Logger.LogEvent.Level.DEBUG, message);
                } catch (Exception jdbcParseException) {
                    //if there is a parsing exception, ignore the change on the SQL
                    String message = MessageFormat.format("Possible SQL parse failure for SQL string ''{0}''", originalSql);
                    log.log(Level.DEBUG, jdbcParseException, message);
                    connectionHandler.emitNotification(com.zaldarex.vie.comms.logger.Logger.LogEvent.Level.DEBUG, message);
                }
            }
        }

        try {
            if (useVirtualConnection) {
                if (localArgs != null && localArgs.length >= 1) {
                    // Oracle ARRAY arguments carry a type name tied to a schema, so on the virtual
                    // connection they are rebuilt for the replay schema, in a copy of the
                    // arguments.
                    localArgs = localArgs.clone();
                    for(int x = 0; x < localArgs.length; x++) {
                        if (oracleArray != null && oracleArray.isInstance(localArgs[x])) {
                            localArgs[x] = sourceVendorEnum.rewriteVarraySchema(localArgs[x], schemaForReplay, connectionHandler.getVirtualConnection());
                        }
                    }
                }
            }

            Object result = method.invoke(obj, localArgs);
            log.log(Level.TRACE, "Result %s", result);
            return result;
        } catch (IllegalArgumentException e) {
            log.log(Level.DEBUG, e, "Throwing");
            throw e;
        } catch (IllegalAccessException e) {
            log.log(Level.DEBUG, e, "Throwing");
            throw e;
        } catch (InvocationTargetException e) {
            log.log(Level.DEBUG, e, "Throwing");
            throw e;
        } catch (SQLException e) {
            log.log(Level.DEBUG, e, "Could not retrieve virtual connection");
            throw e;
        }
    }

    @SuppressWarnings("unused")
	public Object getFirstArgument(){
        return getArgument(0);
    }

    /**
     * Returns null when there are no arguments or the index is past the end.
     */
    public Object getArgument(final int index){
        if (args != null && args.length > index){
            return args[index];
        }
        return null;
    }

    @SuppressWarnings("unused")
	public Method getMethod() {
        return method;
    }

    /**
     * Whether the '(' that opens the text is closed by its last character.
     */
    private static boolean isEnclosed(final String text) {
        int depth = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '(') {
                depth++;
            } else if (text.charAt(i) == ')' && --depth == 0) {
                return i == text.length() - 1;
            }
        }
        return false;
    }

    /**
     * Maps a single name, bare or "schema.table", into the replay schema within workingSQL. A name
     * is split on its first two dot-separated parts, and ends before a '(' that follows it with no
     * space, as in "APP.T(ID INT)".
     */
    private String mapSchemaForWorkingSQL(String tableName, final String workingSQL,
            final String schemaForReplay, final VendorSupport sourceVendorEnum,
            final VendorSupport targetVendorEnum, final boolean useVirtualConnection) {
        tableName = tableName.split("\\(")[0];
        IdentifiedTable ti = null;
        if (tableName.contains(".")) {
            String[] tokens = tableName.split("\\.");

            ti = new IdentifiedTable(tokens[1], tokens[1], tokens[0]);
        } else {
            ti = new IdentifiedTable(tableName, tableName, null);
        }
        return ti.replaceSchema(workingSQL, schemaForReplay, sourceVendorEnum, targetVendorEnum, useVirtualConnection);
    }
}
