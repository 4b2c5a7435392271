/*
 * Rewrites an incoming SQL string into a form JSqlParser can read, then either recognises it as a
 * stored procedure call or parses it and walks the resulting tree to collect the tables and
 * sequences it references. parse is the entry point: vendor-specific regex rewrites run first,
 * then parseStoredProcedureCall, and only when that finds no call is the statement parsed and
 * handed to this object's own visit methods. The visit methods recurse through statements, select
 * bodies, from items and expressions, ending in onTableIdentified and onSequenceIdentified, which
 * pass names through the VendorSupport and add them to two sets. Results are read through
 * getTables, getSequences and getCalledProcedure after parse, and the two sets keep growing across
 * repeated parse calls on the same instance.
 */
package com.talnoro.ghv.jdbc.common;

import com.ibm.greenhat.logging.Level;
import com.ibm.greenhat.logging.Logger;
import com.ibm.greenhat.logging.LoggerFactory;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.expression.AllComparisonExpression;
import net.sf.jsqlparser.expression.AnyComparisonExpression;
import net.sf.jsqlparser.expression.BinaryExpression;
import net.sf.jsqlparser.expression.CaseExpression;
import net.sf.jsqlparser.expression.DateValue;
import net.sf.jsqlparser.expression.DoubleValue;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.ExpressionVisitor;
import net.sf.jsqlparser.expression.Function;
import net.sf.jsqlparser.expression.InverseExpression;
import net.sf.jsqlparser.expression.JdbcParameter;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.expression.NullValue;
import net.sf.jsqlparser.expression.Parenthesis;
import net.sf.jsqlparser.expression.StringValue;
import net.sf.jsqlparser.expression.TimeValue;
import net.sf.jsqlparser.expression.TimestampValue;
import net.sf.jsqlparser.expression.WhenClause;
import net.sf.jsqlparser.expression.operators.arithmetic.Addition;
import net.sf.jsqlparser.expression.operators.arithmetic.BitwiseAnd;
import net.sf.jsqlparser.expression.operators.arithmetic.BitwiseOr;
import net.sf.jsqlparser.expression.operators.arithmetic.BitwiseXor;
import net.sf.jsqlparser.expression.operators.arithmetic.Concat;
import net.sf.jsqlparser.expression.operators.arithmetic.Division;
import net.sf.jsqlparser.expression.operators.arithmetic.Multiplication;
import net.sf.jsqlparser.expression.operators.arithmetic.Subtraction;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.expression.operators.conditional.OrExpression;
import net.sf.jsqlparser.expression.operators.relational.Between;
import net.sf.jsqlparser.expression.operators.relational.EqualsTo;
import net.sf.jsqlparser.expression.operators.relational.ExistsExpression;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.expression.operators.relational.GreaterThan;
import net.sf.jsqlparser.expression.operators.relational.GreaterThanEquals;
import net.sf.jsqlparser.expression.operators.relational.InExpression;
import net.sf.jsqlparser.expression.operators.relational.IsNullExpression;
import net.sf.jsqlparser.expression.operators.relational.ItemsList;
import net.sf.jsqlparser.expression.operators.relational.ItemsListVisitor;
import net.sf.jsqlparser.expression.operators.relational.LikeExpression;
import net.sf.jsqlparser.expression.operators.relational.Matches;
import net.sf.jsqlparser.expression.operators.relational.MinorThan;
import net.sf.jsqlparser.expression.operators.relational.MinorThanEquals;
import net.sf.jsqlparser.expression.operators.relational.NotEqualsTo;
import net.sf.jsqlparser.parser.CCJSqlParserManager;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.StatementVisitor;
import net.sf.jsqlparser.statement.create.table.CreateTable;
import net.sf.jsqlparser.statement.delete.Delete;
import net.sf.jsqlparser.statement.drop.Drop;
import net.sf.jsqlparser.statement.insert.Insert;
import net.sf.jsqlparser.statement.replace.Replace;
import net.sf.jsqlparser.statement.select.AllColumns;
import net.sf.jsqlparser.statement.select.AllTableColumns;
import net.sf.jsqlparser.statement.select.FromItemVisitor;
import net.sf.jsqlparser.statement.select.Join;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.SelectExpressionItem;
import net.sf.jsqlparser.statement.select.SelectItem;
import net.sf.jsqlparser.statement.select.SelectItemVisitor;
import net.sf.jsqlparser.statement.select.SelectVisitor;
import net.sf.jsqlparser.statement.select.SubJoin;
import net.sf.jsqlparser.statement.select.SubSelect;
import net.sf.jsqlparser.statement.select.Union;
import net.sf.jsqlparser.statement.truncate.Truncate;
import net.sf.jsqlparser.statement.update.Update;

/**
 * A single instance implements every visitor interface the parser needs, so one accept(this)
 * drives the whole walk and all findings land in this object's fields.
 */
public class TableIdentifier implements SelectVisitor, FromItemVisitor,
ExpressionVisitor, ItemsListVisitor, StatementVisitor,
SelectItemVisitor {

    private static final Logger log = LoggerFactory.getLogger(TableIdentifier.class.getName());

    private static final String CASE_INSENSITIVE = "(?i)";
    /**
     * One or more whitespace characters, placed between every keyword pair so that line breaks or
     * repeated spaces between keywords still match.
     */
    private static final String WS = "(?:\\s)+";
    private static final String NEXTVAL_OR_PREVVAL = "(?:NEXTVAL|PREVVAL)";
    private static final String NEXT_VALUE_OR_PREVIOUS_VALUE = "(?:(?:NEXT|PREVIOUS)" + WS + "(?:VALUE))";
    private static final String SEQ_OP = "(?:" + NEXT_VALUE_OR_PREVIOUS_VALUE + "|" + NEXTVAL_OR_PREVVAL + ")";
    /**
     * Group 1 captures an optional schema qualifier and group 2 the sequence name; parse reads
     * them as m.group(1) and m.group(2), so adding a capturing group earlier in the composed
     * pattern would shift both.
     */
    private static final String QUALIFIED_SEQ_NAME = "(?:(\\w+)\\.)?(\\w+)";

    /**
     * NEXT VALUE FOR SEQUENCE1;
     * PREVIOUS VALUE FOR SEQUENCE1;
     * NEXTVAL FOR SEQUENCE1;
     * PREVVAL FOR SEQUENCE1;
     */
    private static final Pattern DB2_SEQUENCE_PATTERN =
            Pattern.compile(CASE_INSENSITIVE + SEQ_OP + WS + "(?:FOR)" + WS + QUALIFIED_SEQ_NAME);

    /**
     * OPTIMIZE FOR 10 ROWS
     */
    private static final Pattern DB2_OPTIMIZE_FOR_CLAUSE_PATTERN =
            Pattern.compile(CASE_INSENSITIVE + "((?:OPTIMIZE)" + WS + "(?:FOR)" + WS +
                    "(?:[0-9]+)" + WS + "(?:ROWS|ROW))");

    /**
     * FETCH FIRST 10 ROWS ONLY, FETCH FIRST ROW ONLY
     */
    private static final Pattern DB2_FETCH_FIRST_CLAUSE_PATTERN = 
            Pattern.compile(CASE_INSENSITIVE + "((?:FETCH)" + WS + "(?:FIRST)" + WS +
                    "(?:[0-9]+" + WS + ")?" + "(?:ROWS|ROW)" + WS + "(?:ONLY))");

    /**
     * FOR [FETCH | READ] ONLY
     */
    private static final Pattern DB2_FOR_READ_ONLY_CLAUSE_PATTERN =
            Pattern.compile(CASE_INSENSITIVE + "((?:FOR)" + WS + "(?:READ|FETCH)" + WS + "(?:ONLY))");

    /**
     * QUERYNO 270
     */
    private static final Pattern DB2_QUERY_NO_CLAUSE_PATTERN =
            Pattern.compile(CASE_INSENSITIVE + "((?:QUERYNO)" + WS + "(?:[0-9]+))");

    /**
     * SET CURRENT PACKAGE PATH = "work"
     */
    private static final Pattern DB2_SET_CURRENT_PACKAGE_PATH =
            Pattern.compile(CASE_INSENSITIVE + "SET" + WS + "CURRENT" + WS + "PACKAGE" + WS + "PATH");

    /**
     * select all foo from bar
     */
    private static final Pattern MSSQL_SELECT_ALL_PATTERN =
            Pattern.compile("(?<=\\bselect)\\s+(all)\\b(?!\\s*(from\\b|as\\b|,))",
                    Pattern.CASE_INSENSITIVE);

    /**
     * a || b || c
     */
    private static final Pattern INFIX_CONCAT = Pattern.compile("\\|\\|");

    /**
     * 0x1a2b or java.lang.Object@1a2b
     */
    private static final Pattern BYTES_JDBC_OBJECT_CONSTANT =
            Pattern.compile("[\\s,=\\(]((0x[0-9a-f]+)|(([_A-Za-z0-9]+\\.)*[_A-Za-z0-9]+\\@[0-9a-f]+))[\\s,\\)]");

    /**
     * Kept as a plain String and applied with String.replaceAll, so it is compiled on each parse
     * and, lacking (?i), matches only upper-case keywords; the cast operand is either a
     * single-quoted literal that may contain doubled quotes or one run of non-space characters.
     */
    private static final String XML_PARSE_FUNC_PATTERN =
            "XMLPARSE\\s*\\(DOCUMENT\\s+CAST\\s*\\((('[^']*(''[^']*)*')|\\S+)\\s+AS\\s+\\S+\\s*\\)\\s+PRESERVE\\s+WHITESPACE\\)";

    /**
     * The [^\)]* parts stop at the first ')', so a match covers the call only up to its first
     * closing parenthesis; like the pattern above, it is case-sensitive.
     */
    private static final String XMLSERIALIZE_FUNC_PATTERN =
            "XMLSERIALIZE\\s*\\(\\s*\\S+[^\\)]*\\s+AS\\s+\\S+[^\\)]*\\s*\\)";

    private static final String EMPTY_STRING = "";

    /**
     * Selects which rewrites parse applies, and normalises every table, schema, sequence and
     * procedure name through handleName.
     */
    private final VendorSupport support;

    /**
     * Filled by onTableIdentified during the visitor walk and never cleared, so one instance
     * accumulates tables across parse calls.
     */
    private final Set<IdentifiedTable> tables = new HashSet<IdentifiedTable>();

    /**
     * Filled by onSequenceIdentified when a column named nextval or currval carries a table
     * qualifier; this set is never cleared either.
     */
    private final Set<IdentifiedTable> sequences = new HashSet<IdentifiedTable>();

    /**
     * Overwritten by each parse that gets past the rewrites to procedure detection, and null when
     * that SQL was not a call.
     */
    private CalledProcedure calledProcedure = null;

    /**
     * One parser manager is reused for every parse on this instance.
     */
    private final CCJSqlParserManager parserManager = new CCJSqlParserManager();

    public TableIdentifier(final VendorSupport support) {
        this.support = support;
    }

    /**
     * Determines if the given SQL text appears to be a call to a stored procedure.
     *
     * @param sql SQL text
     * @return the procedure name and arguments from the SQL, if any; otherwise <code>null</code>
     */
    private CalledProcedure parseStoredProcedureCall(final String sql, final ConnectionHandlerInterface chi) {
        // The match is anchored at the start with lookingAt, but it need not consume the whole
        // string. Groups used below: 1 marks the in/out convention when present, 2 is an optional
        // qualifier, 3 is an optional package piece whose last character is dropped, 4 is the
        // procedure name and 5 holds the parenthesised arguments.
        final Matcher cm = StoredProcedureConstants.CALL_PATTERN.matcher(sql);

        if (cm.lookingAt()) {
            final boolean inOutConvention = cm.group(1) != null;
            String schema = null;
            String pack = null;
            String procedure = null;

            // Oracle slightly differs formatting
            if (support == VendorSupport.Oracle) {
                // The single qualifier is ambiguous here. If the real database lists it as a
                // schema, it becomes the schema and group 3, if any, becomes the package.
                // Otherwise the qualifier itself is taken as the package, and the schema is left
                // to the default lookup below.
                if (isSchema(cm.group(2), chi)) {
                    schema = cm.group(2);

                    if (cm.group(3) != null) {
                        // Drops the last character of group 3; a group of "PKG." leaves "PKG".
                        pack = cm.group(3).substring(0, cm.group(3).length() - 1);
                    }
                }
                else {
                    pack = cm.group(2);
                }
            } else {
                // Other vendors take the qualifier directly as the schema, and group 3 is not
                // used.
                schema = cm.group(2);
            }

            // A known package prefixes the name: package PKG and procedure P give "PKG.P" before
            // name handling.
            if (pack != null && pack.length() != 0) {
                procedure = pack + "." + cm.group(4);
            } else {
                procedure = cm.group(4);
            }

            // A null or unparenthesised group 5 yields an empty argument list.
            final List<String> arguments = parseStoredProcedureArgsString(cm.group(5));

            procedure = support.handleName(procedure);

            if ( schema != null && schema.length() != 0 ) {
                schema = support.handleName(schema);
            } else if (support.supportsSchemas()) {
                final Mode mode = chi.getMode();
                if (chi.isLearnActionThread()) {
                    if (mode == Mode.SIMULATE) {
                        schema = chi.getVirtualDefaultSchema();
                    } else {
                        schema = chi.getRealDefaultSchema();
                    }
                } else {
                    try {
                        if (mode == Mode.SIMULATE) {
                            schema = chi.getVirtualDBSchema();
                        } else {
                            final Connection conn = chi.getRealConnection();
                            schema = support.getDefaultSchema(conn);
                        }
                    } catch (final SQLException e) {
                        // A failed lookup is reported, and the call is still returned, with a null
                        // schema.
                        final String message = "Caught exception when discovering the current schema of the user connection";
                        chi.emitNotification(DriverConstants.LOG_WARN_TYPE, message, e);
                        log.log (Level.WARNING, e, message);
                    }
                }
            }

            return new CalledProcedure(procedure, schema, inOutConvention,
                    arguments);
        }

        // Null tells parse that the SQL is not a call, so it falls through to the general parser.
        return null;
    }


    private boolean isSchema(final String schemaName, final ConnectionHandlerInterface chi) {
        // Empty or missing input, or no handler through which to reach the real connection,
        // answers false without touching the database.
        if (schemaName == null || schemaName.length() == 0 || chi == null) {
            return false;
        }

        ResultSet schemas = null;
        try {
            final DatabaseMetaData metaData = chi.getRealConnection().getMetaData();
            schemas = metaData.getSchemas();
            // The qualifier, in the case the database stores it, is compared exactly against the
            // first column of getSchemas. Any SQLException is reported and yields false.
            while (schemas.next()) {
                if (support.handleName(schemaName).equals(schemas.getString(1))) {
                    return true;
                }
            }
        }
        catch (final SQLException e) {
            final String message = "Caught exception while discovering all schemas in the real database";
            chi.emitNotification(DriverConstants.LOG_WARN_TYPE, message, e);
            log.log(Level.WARNING, e, message);
        } finally {
            // The result set is closed on every path, including the early true return.
            DbHelper.closeResultSet(schemas);
        }
        return false;
    }

    /**
     * Converts the string of a List of  arguments in the format commonly
     * used for a stored procedure call into a list of separate
     * arguments.
     *
     * @param arg Formatted string of List of arguments
     * @return List of arguments
     */
    public static List<String> parseStoredProcedureArgsString(final String arg) {
        // Input that is null or not wrapped in parentheses gives an empty list, and so does "()"
        // or "(  )".
        final List<String> argList = new ArrayList<String>();
        if (arg != null && arg.startsWith("(") && arg.endsWith(")")) {
            final String str = arg.substring(1, arg.length() - 1);
            // split drops trailing empty pieces, so "(1,)" yields just "1", while an inner gap
            // such as "(1,,2)" yields "1", "" and "2".
            final String[] strargs = str.split(",");
            if (strargs.length == 1 && strargs[0].trim().length() == 0) {
                //empty parameter list
                return argList;
            }
            for (int i = 0; i < strargs.length; i++) {
                String strarg = strargs[i];
                final String striparg = strarg.trim();
                // A piece that opens a quote but either lacks a closing quote or ends in a doubled
                // quote is incomplete and is joined with the following pieces. Example: "('a'',b',
                // 3)" splits into "'a''", "b'" and " 3", giving "'a'',b'" and "3". A lone "'"
                // and the empty literal "''" count as complete.
                if (striparg.startsWith("'") && !"''".equals(striparg)
                        && (!striparg.endsWith("'") || striparg.endsWith("''"))) {
                    //quoted string but doesn't look like end
                    //collect string parts until end found
                    for (i++; i < strargs.length; i++) {
                        // The inner loop advances the shared index, so the outer loop resumes
                        // after the last piece joined. If no later piece ends in a quote, every
                        // remaining piece is joined into this one argument.
                        final String strarg1 = strargs[i];
                        final String strip1arg = strarg1.trim();
                        // Pieces are rejoined untrimmed with the comma that split removed, so
                        // spacing inside a quoted literal survives; only the outer ends are
                        // trimmed when the argument is added.
                        strarg += "," + strarg1;
                        if (strip1arg.endsWith("'")) {
                            //end found
                            break;
                        }
                        //no break, carry on
                    }
                }
                argList.add(strarg.trim());
            }
        }
        return argList;
    }


    /**
     * Returns the parsed statement, or null in three cases: the SQL is a procedure call, it is SET
     * CURRENT PACKAGE PATH under the DB2, DB2iSeries or Derby support, or it fails to parse. The
     * rewrites run in a fixed order before any parsing, and the visitor walk runs only after a
     * successful parse.
     */
    public Statement parse(final String sql, final ConnectionHandlerInterface chi) {
        Statement stmt = null;
        log.log(Level.TRACE, "Parsing %s", sql);

        // Every rewrite below works on this copy, while the original sql is kept for the warning
        // text.
        String cleanedSql = sql;

        if (support == VendorSupport.DB2 || support == VendorSupport.DB2iSeries ||
                support == VendorSupport.Derby) {

            // Each sequence expression becomes a dotted nextval reference that the parser reads as
            // a column named nextval: NEXT VALUE FOR S1.SEQ becomes S1.SEQ.nextval, and the
            // PREVIOUS and PREVVAL forms are rewritten the same way. String.replace changes every
            // copy of the matched text, while the matcher keeps scanning the unmodified original.
            final Matcher m = DB2_SEQUENCE_PATTERN.matcher(cleanedSql);
            while(m.find()) {
                final String sequenceSchema = m.group(1);
                final String sequenceName = m.group(2);
                log.log(Level.DEBUG, "Found DB2 Sequence ref: %s.%s", sequenceSchema, sequenceName);
                // replace sequence reference with our nextval function
                if(sequenceSchema == null){
                    cleanedSql = cleanedSql.replace(m.group(), sequenceName + ".nextval");
                } else {
                    cleanedSql = cleanedSql.replace(m.group(), sequenceSchema + "." + sequenceName + ".nextval");
                }
            }
            // These clauses are deleted outright, so "SELECT a FROM t FETCH FIRST 10 ROWS ONLY"
            // becomes "SELECT a FROM t " with a trailing space.
            cleanedSql = DB2_OPTIMIZE_FOR_CLAUSE_PATTERN.matcher(cleanedSql).replaceAll(EMPTY_STRING);
            cleanedSql = DB2_FETCH_FIRST_CLAUSE_PATTERN.matcher(cleanedSql).replaceAll(EMPTY_STRING);
            cleanedSql = DB2_FOR_READ_ONLY_CLAUSE_PATTERN.matcher(cleanedSql).replaceAll(EMPTY_STRING);
            cleanedSql = DB2_QUERY_NO_CLAUSE_PATTERN.matcher(cleanedSql).replaceAll(EMPTY_STRING);

            // This statement skips both procedure detection and parsing, and calledProcedure keeps
            // its previous value.
            if(DB2_SET_CURRENT_PACKAGE_PATH.matcher(cleanedSql).find()){
                return null;
            }

        } else if (VendorSupport.MySQL.equals(support)
                || VendorSupport.MSSQLServer.equals(support) || VendorSupport.MSSQLServerJTDS.equals(support)){

            // The support's rewrite is given the original sql, which at this point still equals
            // cleanedSql.
            cleanedSql = support.removeQuotesForDerby(sql);

        }

        if (VendorSupport.MSSQLServer.equals(support) || VendorSupport.MSSQLServerJTDS.equals(support)){
            // select all a from b -- drop the 'all' qualifier before parsing
            Matcher m = MSSQL_SELECT_ALL_PATTERN.matcher(cleanedSql);
            // Only the first match is dropped: "select all name from t" becomes "select name from
            // t", while "select all from t" is left alone because all is then a column.
            cleanedSql = m.replaceFirst(EMPTY_STRING);
        }

        // This applies to every vendor: a || b becomes a + b, which the parser reads as an
        // Addition and the walk treats like any other binary expression.
        cleanedSql = INFIX_CONCAT.matcher(cleanedSql).replaceAll("+");

        // The matcher scans the string as it was before quoting, so every earlier insertion of two
        // quote characters shifts later positions by 2; count carries that shift.
        final Matcher m = BYTES_JDBC_OBJECT_CONSTANT.matcher(cleanedSql);
        int count = 0;
        while (m.find()) {
            // The +1 skips the leading delimiter that the pattern consumes. In "(0xff, 0xab)" the
            // first match starts at 0, so head is 1 and the text becomes "('0xff', 0xab)". The
            // second match starts at 6 in the original, so head is 6+1+2 = 9, exactly where 0xab
            // now sits.
            int head = m.start() + 1 + count * 2;
            // Surround the match with quotes to make it parseable to SQL
            String match = m.group().substring(1, m.group().length() - 1);
            cleanedSql =
                    cleanedSql.substring(0, head) + "'" + match + "'" +
                            cleanedSql.substring(head + match.length());
            count++;
        }

        // XMLPARSE calls become a string literal and XMLSERIALIZE calls a bare identifier, so the
        // parser sees a literal or a column name in place of the function; any constants inside
        // them were already quoted above.
        cleanedSql = cleanedSql.replaceAll(XML_PARSE_FUNC_PATTERN, "'XML_PARSE_FUNC'");
        cleanedSql = cleanedSql.replaceAll(XMLSERIALIZE_FUNC_PATTERN, "XMLSERIALIZE_FUNC");

        try {
            // Procedure detection runs on the rewritten text first, and only a non-call reaches
            // the general parser.
            calledProcedure = parseStoredProcedureCall(cleanedSql, chi);

            if (calledProcedure == null) {
                stmt = parserManager.parse(new StringReader(cleanedSql));
                if (stmt != null) {
                    // The walk fills tables and sequences through the visit methods below.
                    stmt.accept(this);
                } else {
                    // A null result is reported like a parse error, and the handler is notified
                    // only when one was given.
                    log.log(Level.WARNING, "Failed to parse cleaned SQL: " + cleanedSql);
                    if (chi != null) {
                        final String message = "Failed to parse SQL: " + sql;
                        chi.emitNotification(DriverConstants.LOG_WARN_TYPE, message);
                    }
                }
            }
        } catch (final JSQLParserException e) {
            //If not call, could be invalid syntax, SET etc
            log.log(Level.WARNING, "Failed to parse cleaned SQL: " + cleanedSql);
            if (chi != null) {
                final String message = "Failed to parse SQL: " + sql;
                chi.emitNotification(DriverConstants.LOG_WARN_TYPE, message);
            }
        }

        return stmt;
    }

    /**
     * The name and schema go through handleName, but the alias is stored as written and stays null
     * when the table has none. Whether a repeated reference adds a second entry depends on
     * IdentifiedTable's equality.
     */
    protected void onTableIdentified(final Table table) {
        String name = support.handleName(table.getName());
        String alias = null;

        if (table.getAlias() != null) {
            alias = table.getAlias();
        }

        String schema = table.getSchemaName();
        if (schema != null) {
            schema = support.handleName(schema);
        }

        final IdentifiedTable element = new IdentifiedTable(name, alias, schema);
        tables.add(element);
    }

    protected void onSequenceIdentified(final Table table) {
        String name = support.handleName(table.getName());
        // Unlike tables, a sequence without an alias gets its handled name as its alias.
        String alias = name; //default alias is same as name (no need to rename)

        if (table.getAlias() != null) {
            alias = table.getAlias();
        }

        String schema = table.getSchemaName();
        if (schema != null) {
            schema = support.handleName(schema);
        }

        final IdentifiedTable element = new IdentifiedTable(name, alias, schema);
        sequences.add(element);
    }

    /**
     * Returns a read-only view of the live set, so entries added by later parse calls show through
     * it.
     */
    public Collection<IdentifiedTable> getTables() {
        return Collections.unmodifiableCollection(tables);
    }

    public Collection<IdentifiedTable> getSequences() {
        return Collections.unmodifiableCollection(sequences);
    }

    /**
     * Reflects only the most recent parse that reached procedure detection.
     */
    public CalledProcedure getCalledProcedure() {
        return calledProcedure;
    }

    // StatementVisitor

    @Override
    public void visit(final CreateTable createTable) {
        // do nothing
    }

    /**
     * Records the target table, then walks WHERE so that tables inside subqueries there are found
     * too.
     */
    @Override
    public void visit(final Delete delete) {
        final Table table = delete.getTable();
        if (table != null) {
            table.accept(this);
        }

        if (delete.getWhere() != null) {
            delete.getWhere().accept(this);
        }

    }

    @Override
    public void visit(final Drop drop) {
        // do nothing
    }

    @Override
    public void visit(final Insert insert) {
        // The target is recorded directly rather than through accept. The VALUES list or subquery
        // is then walked through the ItemsList visitor.
        onTableIdentified( insert.getTable() );

        insert.getItemsList().accept(this);

    }

    @Override
    public void visit(final Replace replace) {
        // Both the target and the items may be absent for REPLACE, so each is null-checked before
        // walking.
        final Table table = replace.getTable();
        if (table != null) {
            table.accept(this);
        }

        final ItemsList items = replace.getItemsList();
        if (items != null) {
            items.accept(this);
        }

    }

    @Override
    public void visit(final Select select) {
        // The body dispatches back to visit(PlainSelect) or visit(Union).
        select.getSelectBody().accept(this);

    }

    @Override
    public void visit(final Truncate truncate) {
        final Table table = truncate.getTable();
        if (table != null) {
            table.accept(this);
        }

    }

    @Override
    public void visit(final Update update) {
        // The target, the SET expressions and the WHERE clause are walked.
        onTableIdentified( update.getTable() );

        // Each SET value is an Expression, so subqueries and sequence references on the right-hand
        // side are recorded.
        for (Object expression : update.getExpressions()) {
            ((Expression) expression).accept(this);
        }

        if (update.getWhere() != null) {
            update.getWhere().accept(this);
        }

    }

    // SelectItemVisitor

    @Override
    public void visit(final AllColumns columns) {
        // do nothing
    }

    @Override
    public void visit(final AllTableColumns columns) {
        // do nothing
    }

    @Override
    public void visit(final SelectExpressionItem item) {
        // Walking select-list expressions is what finds sequence references such as SEQ.nextval
        // and scalar subqueries in the column list.
        item.getExpression().accept(this);
    }

    // SelectVisitor

    @Override
    public void visit(final PlainSelect plainSelect) {
        // The order is FROM item, select list, join right-hand items, then WHERE; no other clause
        // of the select is walked.
        plainSelect.getFromItem().accept(this);

        for (final Object item : plainSelect.getSelectItems()) {
            final SelectItem selectItem = (SelectItem) item;
            selectItem.accept(this);
        }

        if (plainSelect.getJoins() != null) {
            for (final Object o : plainSelect.getJoins()) {
                final Join join = (Join) o;
                // Only the right item of each join is a new source, and join conditions are not
                // visited.
                join.getRightItem().accept(this);
            }
        }

        if (plainSelect.getWhere() != null) {
            plainSelect.getWhere().accept(this);
        }

    }

    @Override
    public void visit(final Union union) {
        // Each branch is walked as a plain select, so tables from every branch end up in the same
        // set.
        for (final Object o : union.getPlainSelects()) {
            final PlainSelect pSelect = (PlainSelect) o;
            visit(pSelect);
        }
    }

    // FromItemVisitor

    @Override
    public void visit(final Table tableName) {
        // Targets of DELETE, REPLACE and TRUNCATE, and every table in a FROM or join, arrive here
        // through accept.
        onTableIdentified(tableName);
    }

    @Override
    public void visit(final SubSelect subSelect) {
        // Nested selects are walked by the same visitor, so their tables join the outer
        // statement's set.
        subSelect.getSelectBody().accept(this);
    }

    // Expression Visitor

    @Override
    public void visit(final Addition addition) {
        visitBinaryExpression(addition);
    }

    @Override
    public void visit(final AndExpression expression) {
        visitBinaryExpression(expression);
    }

    @Override
    public void visit(final Between between) {
        // All three operands are walked, so a subquery in any of them is found.
        between.getLeftExpression().accept(this);
        between.getBetweenExpressionStart().accept(this);
        between.getBetweenExpressionEnd().accept(this);

    }

    @Override
    public void visit(final Column column) {
        // The test is case-sensitive and needs a qualifier. S1.SEQ.nextval, the shape the rewrite
        // in parse produces, records its qualifier as a sequence, while a bare nextval column or
        // upper-case NEXTVAL records nothing.
        if((
                "nextval".equals(column.getColumnName())
                || "currval".equals(column.getColumnName()))
                && column.getTable() != null){
            onSequenceIdentified(column.getTable());
        }
    }

    @Override
    public void visit(final Division division) {
        visitBinaryExpression(division);
    }

    @Override
    public void visit(final DoubleValue value) {
        // do nothing
    }

    @Override
    public void visit(final EqualsTo equalsTo) {
        visitBinaryExpression(equalsTo);
    }

    @Override
    public void visit(final Function function) {
        // A function without a parameter list, or whose list holds no expressions, has nothing to
        // walk.
        if (function.getParameters() != null && function.getParameters().getExpressions()!=null) {
            for (final Object exp : function.getParameters().getExpressions()) {
                ((Expression) exp).accept(this);
            }
        }
    }

    @Override
    public void visit(final GreaterThan greaterThan) {
        visitBinaryExpression(greaterThan);
    }

    @Override
    public void visit(final GreaterThanEquals greaterThanEquals) {
        visitBinaryExpression(greaterThanEquals);
    }

    @Override
    public void visit(final InExpression expression) {
        expression.getLeftExpression().accept(this);
        // The items list may be a value list or a subquery, and either one goes through the
        // ItemsList visitor.
        expression.getItemsList().accept(this);

    }

    @Override
    public void visit(final InverseExpression expression) {
        expression.getExpression().accept(this);
    }

    @Override
    public void visit(final IsNullExpression expression) {
        // do nothing
    }

    @Override
    public void visit(final JdbcParameter parameter) {
        // do nothing
    }

    @Override
    public void visit(final LikeExpression expression) {
        visitBinaryExpression(expression);
    }

    @Override
    public void visit(final ExistsExpression expression) {
        // Only the right expression of EXISTS holds the subquery, so that is all that is walked.
        expression.getRightExpression().accept(this);
    }

    @Override
    public void visit(final LongValue value) {
        // do nothing
    }

    @Override
    public void visit(final MinorThan minorThan) {
        visitBinaryExpression(minorThan);
    }

    @Override
    public void visit(final MinorThanEquals minorThanEquals) {
        visitBinaryExpression(minorThanEquals);
    }

    @Override
    public void visit(final Multiplication multiplication) {
        visitBinaryExpression(multiplication);
    }

    @Override
    public void visit(final NotEqualsTo notEqualsTo) {
        visitBinaryExpression(notEqualsTo);
    }

    @Override
    public void visit(final NullValue value) {
        // do nothing
    }

    @Override
    public void visit(final OrExpression expression) {
        visitBinaryExpression(expression);
    }

    @Override
    public void visit(final Parenthesis parenthesis) {
        // Parentheses are transparent: the inner expression is walked as if they were absent.
        parenthesis.getExpression().accept(this);
    }

    @Override
    public void visit(final StringValue value) {
        // do nothing
    }

    @Override
    public void visit(final Subtraction subtraction) {
        visitBinaryExpression(subtraction);
    }

    @Override
    public void visit(final Concat concat) {
        visitBinaryExpression(concat);
    }

    @Override
    public void visit(final Matches matches) {
        visitBinaryExpression(matches);
    }

    @Override
    public void visit(final BitwiseAnd bitwiseAnd) {
        visitBinaryExpression(bitwiseAnd);
    }

    @Override
    public void visit(final BitwiseOr bitwiseOr) {
        visitBinaryExpression(bitwiseOr);
    }

    @Override
    public void visit(final BitwiseXor bitwiseXor) {
        visitBinaryExpression(bitwiseXor);
    }

    /**
     * Shared by every binary operator visit above; it walks the left side first, then the right.
     */
    public void visitBinaryExpression(final BinaryExpression expression) {
        expression.getLeftExpression().accept(this);
        expression.getRightExpression().accept(this);

    }

    @Override
    public void visit(final ExpressionList list) {
        // Serves both IN value lists and INSERT VALUES lists, walking each member expression.
        for (final Object o : list.getExpressions()) {
            final Expression expression = (Expression) o;
            expression.accept(this);
        }

    }

    @Override
    public void visit(final DateValue value) {
       // not used

    }

    @Override
    public void visit(final TimestampValue value) {
        // not used
    }

    @Override
    public void visit(final TimeValue value) {
        // not used
    }

    @Override
    public void visit(final CaseExpression expression) {
        // not used
    }

    @Override
    public void visit(final WhenClause clause) {
        // not used
    }

    @Override
    public void visit(final AllComparisonExpression expression) {
        // ALL and ANY comparisons hold a subselect whose body is walked directly.
        expression.GetSubSelect().getSelectBody().accept( this );
    }

    @Override
    public void visit(final AnyComparisonExpression expression) {
        expression.GetSubSelect().getSelectBody().accept( this );
    }

    @Override
    public void visit(final SubJoin subJoin) {
        // A parenthesised join: the left item and the join's right item are both from items and
        // are walked for tables.
        subJoin.getLeft().accept( this );
        subJoin.getJoin().getRightItem().accept( this );
    }

}
