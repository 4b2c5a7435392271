/*
 * Records one reflective method call, a Method with its argument array, so that replay can later
 * invoke it on another target object. Before invoking, replay can rewrite the SQL text in the
 * first argument so that its schema names point at a target schema. Ordinary statements are parsed
 * with TableIdentifier, and each table, sequence and called procedure it finds is remapped, with
 * extra Derby handling for INSERT and SELECT *. Calls flagged as DDL are mapped by keyword
 * matching instead. Any failure while rewriting is only logged, and the recorded arguments are
 * then used unchanged. Oracle VARRAY arguments are optionally remapped on a copy.
 */
package com.talnoro.gotno.jdbc.fsm.handlers;

import com.talnoro.ghv.jdbc.common.CalledProcedure;
import com.talnoro.ghv.jdbc.common.ColumnDefinition;
import com.talnoro.ghv.jdbc.common.ConnectionHandlerInterface;
import com.talnoro.ghv.jdbc.common.IdentifiedTable;
import com.talnoro.ghv.jdbc.common.SQLStatementHelper;
import com.talnoro.ghv.jdbc.common.TableHelper;
import com.talnoro.ghv.jdbc.common.TableIdentifier;
import com.talnoro.ghv.jdbc.common.VendorSupport;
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
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RecordedInvocation {
	private static final Logger log = LoggerFactory.getLogger(RecordedInvocation.class.getName());
	private final Method method;
    private final Object[] args;
    /**
     * Set only through the three-argument constructor; it chooses the keyword-based branch of
     * replay over table identification.
     */
    private boolean isDDLCall = false;
    private static final Pattern INSERT_TABLE_START = Pattern.compile("insert[\\s]+into[\\s]+[\\S]+[\\s]*values",Pattern.CASE_INSENSITIVE);
    private static final Pattern INSERT_COLUMN_START = Pattern.compile("insert[\\s]+into[\\s]+[\\S]+[\\s]*\\(",Pattern.CASE_INSENSITIVE);
    private static final Pattern INSERT_VALUES_START = Pattern.compile("values[\\s]*\\(",Pattern.CASE_INSENSITIVE);
    private static final Pattern UPDATE = Pattern.compile("(update[\\s]+(?:[\\S]+[\\s]+)+set[\\s]+(?:[\\S]+[\\s]+)+)(where[\\s]+(?:[\\S]*[\\s]*)*)",Pattern.CASE_INSENSITIVE);
    private static final Pattern WHERE_FOR_CURSOR = Pattern.compile("(where[\\s]+current[\\s]+of[\\s]+[\\S]+[\\s]*)[\\S]*[\\s]*",Pattern.CASE_INSENSITIVE);
    private static final Pattern SELECT_ALL_COLUMNS = Pattern.compile("select[\\s]+([\\S]*\\.)?\\*[\\s]+from[\\s]+",Pattern.CASE_INSENSITIVE);
    /**
     * Stays null when the class is absent, and the VARRAY loop checks that before each isInstance
     * test.
     */
    private static Class<?> oracleArray;
    static {
    	try {
    		oracleArray = Class.forName("oracle.sql.ARRAY");
    	} catch (ClassNotFoundException ex) {
    		// Oracle driver not on the classpath: VARRAY rewriting is skipped
    	}
    }
    

    public RecordedInvocation(Method method, Object[] args) {
    	this.method = method;
    	this.args = args;
    }
    
    public RecordedInvocation(Method method, Object[] args, boolean isDDLCall) {
    	this(method,args);
    	this.isDDLCall = isDDLCall;
    }

    /**
     * restoreTarget is the object the recorded method is invoked on, and targetSchema null turns
     * off all SQL rewriting. Reflection and SQL exceptions from the final invocation step are
     * logged and rethrown unchanged.
     */
    public Object replay(ConnectionHandlerInterface connectionHandler, Object restoreTarget, String targetSchema, VendorSupport sourceVendor, VendorSupport targetVendor, boolean rewriteVarrays) 
    throws IllegalArgumentException, IllegalAccessException, InvocationTargetException, ClassNotFoundException, SecurityException, NoSuchMethodException, SQLException {
    					//       rewrite the schema: do this on a copy if possible.
    	log.log(Level.TRACE, "Preparing to replay %s", method);
			// modArgs is reassigned to a rewritten copy only after all SQL rewriting has
			// succeeded, so an exception anywhere in it leaves the recorded arguments in use.
			Object[] modArgs = args;
			if (targetSchema != null && modArgs != null && modArgs.length > 0) {
				String methodName = method.getName();
				// Only calls such as prepareStatement(String) or execute(String), whose first
				// argument is the SQL text, are rewritten.
				if ((methodName.startsWith("prepare") || methodName.startsWith("execute")) 
						&& args[0] instanceof String) {
					String sql = (String) args[0];
					String origSQL = sql;
					try {
						// The quotes are removed before either branch parses the statement, so
						// both branches work on the unquoted text.
						if (VendorSupport.Derby.equals(targetVendor)) {
							//remove the quotes for Derby before parsing
							sql = sourceVendor.removeQuotesForDerby(sql);
						}
						
						if (!isDDLCall) {
						
						TableIdentifier tableIdentifier = new TableIdentifier(sourceVendor);
						tableIdentifier.parse(sql, connectionHandler);
						Collection<IdentifiedTable> tables = tableIdentifier.getTables();
						for (IdentifiedTable table : tables) {
							// Each replaceSchema returns new text that feeds the next call, so
							// tables, then sequences, then the called procedure are applied in
							// turn to the same growing result.
							sql = table.replaceSchema(sql, targetSchema, sourceVendor, targetVendor, rewriteVarrays);
						}
						
						for (IdentifiedTable table : tableIdentifier.getSequences()) {
							sql = table.replaceSchema(sql, targetSchema, sourceVendor, targetVendor, rewriteVarrays);
						}
						
						CalledProcedure cp= tableIdentifier.getCalledProcedure();
						if (cp!=null) {
							sql = cp.replaceSchema(sql, targetSchema, targetVendor);
						}
						
						// It stays null when no table was identified, as for a procedure call.
						IdentifiedTable firstTable = tables.isEmpty() ? null : tables.toArray(new IdentifiedTable[0])[0];
						// Derby INSERTs need the source table's column definitions so that rowid
						// and xml columns can be adapted.
						if (targetVendor==VendorSupport.Derby && 
								(INSERT_COLUMN_START.matcher(sql).find() ||
								 INSERT_TABLE_START.matcher(sql).find())) {
							List<ColumnDefinition> columnList = 
								new TableHelper().findTableDefinition(connectionHandler.getRealConnection(), firstTable, connectionHandler.getConnectionURL());

							//a rowid column gets an explicit generated value, an xml column gets its parameter wrapped in XMLPARSE
							for (ColumnDefinition column: columnList) {
								if (column.getType(sourceVendor).toLowerCase().equals("rowid")) {
									//add the column name at the start of the column list
									Matcher insertColumnsMatcher = INSERT_COLUMN_START.matcher(sql);
									if (insertColumnsMatcher.find()) {
										// Example: "INSERT INTO S.T (A) VALUES (?)" with rowid
										// column R becomes "INSERT INTO S.T (R,A) VALUES ('<random
										// uuid>',?)". Without a column list only the VALUES part
										// gets the literal.
										sql =  sql.substring(0,insertColumnsMatcher.start()+insertColumnsMatcher.group().length())+
										column.getName()+","+
										sql.substring(insertColumnsMatcher.start()+insertColumnsMatcher.group().length());
									}
									Matcher insertValuesMatcher = INSERT_VALUES_START.matcher(sql);
									if (insertValuesMatcher.find()) {
										sql = 
										   sql.substring(0,insertValuesMatcher.start()+insertValuesMatcher.group().length())
										+"'"+UUID.randomUUID().toString()+"',"+
										   sql.substring(insertValuesMatcher.start()+insertValuesMatcher.group().length());
									}
								} else if (column.getType(sourceVendor).toLowerCase().equals("xml") && INSERT_TABLE_START.matcher(sql).find()) {
									//replace the column's ? with a cast to clob
									int columnIndex = columnList.indexOf(column);
									// The loop stops at the (columnIndex+1)-th '?', because one
									// placeholder per column in table order is assumed. For
									// columnIndex 1 it finds the second '?', at p2, and leaves
									// lastQMarkIndex at p2+1.
									int qMarkCount =0;
									int lastQMarkIndex = 0;
									while (qMarkCount<=columnIndex) {
										qMarkCount++;
										lastQMarkIndex = sql.indexOf('?',lastQMarkIndex);
										lastQMarkIndex++;
									}
									// The text before p2 and after it is kept, so exactly that one
									// '?' is swapped for the XMLPARSE expression.
									sql = sql.substring(0, lastQMarkIndex-1) +
									"XMLPARSE(DOCUMENT CAST(? AS CLOB) PRESERVE WHITESPACE)" +
												sql.substring(lastQMarkIndex);
								}
							}
						} else
							if (targetVendor==VendorSupport.Derby && 
									(SELECT_ALL_COLUMNS.matcher(sql).find())) {
								//replace the * with an explicit column list for tables with a special column
								Connection virtualConnection = connectionHandler.getVirtualConnection();
								TableHelper tableHelper = new TableHelper();
								if (tableHelper.isTableWithSpecialColumn(virtualConnection, firstTable, targetVendor)) {
									HashMap<String, String> columnMap = new HashMap<String,String>();
									// The two flags say whether the first table has a non-empty
									// alias and a non-empty schema.
									String queryColumnList = tableHelper.generateQueryColumnListForTableWithSpecialColumn(virtualConnection, firstTable, 
											((firstTable.getAlias()!=null && firstTable.getAlias().length()>0)), 
											((firstTable.getSchema()!=null && firstTable.getSchema().length()>0)), columnMap, targetVendor);
									// Example: "select t.* from S.T t" becomes "SELECT <generated
									// list> from S.T t". If " from " is not found with plain
									// spaces, substring(-1) throws and the catch below keeps the
									// original SQL.
									int fromIndex = sql.toLowerCase().indexOf(" from ");
									sql = "SELECT "+queryColumnList+sql.substring(fromIndex);
								}
							}
						} else {
							// For a cursor update, only the UPDATE ... SET part is parsed and
							// remapped. The cursor clause is appended afterwards unchanged.
							if ((targetVendor==VendorSupport.Derby || targetVendor==VendorSupport.DB2) && sql.trim().toLowerCase().startsWith("update")) {
								//keep the "where current of" clause and map only the update/set part
								Matcher updateMatch = UPDATE.matcher(sql);
								if (updateMatch.find()) {
									String whereClause = updateMatch.group(2);
									Matcher cursorMatcher = WHERE_FOR_CURSOR.matcher(whereClause);
									if (cursorMatcher.find()) {
										String redirectedWhereClause = cursorMatcher.group(1);
										String initialUpdatePart = updateMatch.group(1);
										
										//get any tables in the update set part
										TableIdentifier tableIdentifier = new TableIdentifier(sourceVendor);
										tableIdentifier.parse(initialUpdatePart, connectionHandler);
										for (IdentifiedTable table : tableIdentifier.getTables()) {
											initialUpdatePart = table.replaceSchema(initialUpdatePart, targetSchema, sourceVendor, targetVendor, rewriteVarrays);
										}
										// Example: "UPDATE S.T SET A = ? WHERE CURRENT OF C1"
										// keeps "WHERE CURRENT OF C1" and remaps S.T. Any text
										// after the cursor name is not carried over. An update
										// that is not a cursor update is left as it is.
										sql = initialUpdatePart+redirectedWhereClause;
									}
								}
							} else {
								// Splits on any run of whitespace into words; the statement
								// itself, literals included, keeps its spacing.
								sql=sql.trim();
								String []parts = sql.split("\\s+");

								//only ALTER, DROP, CREATE TABLE/SEQUENCE, CREATE [UNIQUE] INDEX and CREATE VIEW are mapped;
								//other statements such as CREATE TYPE are left untouched
								if (parts.length>=3) {
									// For ALTER, DROP and CREATE TABLE/SEQUENCE, parts[2] is taken
									// as the object name.
									if ("alter".equals(parts[0].toLowerCase()) || "drop".equals(parts[0].toLowerCase()) ||
										("create".equals(parts[0].toLowerCase()) && ("table".equals(parts[1].toLowerCase()) || "sequence".equals(parts[1].toLowerCase())))) {
										if ("create".equals(parts[0].toLowerCase()) && "table".equals(parts[1].toLowerCase())) {
                                            SQLStatementHelper sqlHelper = new SQLStatementHelper(sourceVendor, targetVendor);
                                            sqlHelper.parse(sql);
                                            // The name used below still comes from parts, which
                                            // were split from the SQL as it was before this vendor
                                            // rewrite.
                                            sql = sqlHelper.getCreateTableSQL(); 
										}
		                                sql = mapSchemaForWorkingSQL(parts[2], sql, targetSchema, sourceVendor, targetVendor, rewriteVarrays);
									} else if ("create".equals(parts[0].toLowerCase())) {
										if ("index".equals(parts[1].toLowerCase()) || 
												("unique".equals(parts[1].toLowerCase()) && "index".equals(parts[2].toLowerCase()))) {
											String indexName = null;
											if ("index".equals(parts[1].toLowerCase())) {
												indexName = parts[2];
											} else {
												// For "CREATE UNIQUE INDEX I ON T", the index name
												// is the fourth word.
												indexName = parts[3];
											}
		                                    sql = mapSchemaForWorkingSQL(indexName, sql, targetSchema, sourceVendor, targetVendor, rewriteVarrays);
		                                    // The scan starts at the fourth word and looks for ON,
		                                    // and the word after it is the indexed table. If no ON
		                                    // is present the array index throws, and the catch
		                                    // keeps the original SQL.
		                                    int x = 3;
		                                    while (true) {
		                                    	if (parts[x].toLowerCase().equals("on")) {
		                                    		break;
		                                    	}
		                                    	x++;
		                                    }
		                                    // parts[x+1] may carry the column list, as in
		                                    // "S.T(A)", which mapSchemaForWorkingSQL strips.
		                                    sql = mapSchemaForWorkingSQL(parts[x+1], sql, targetSchema, sourceVendor, targetVendor, rewriteVarrays);

										} else if ("view".equals(parts[1].toLowerCase())) {
					        				String viewName = parts[2];
		                                    sql = mapSchemaForWorkingSQL(viewName, sql, targetSchema, sourceVendor, targetVendor, rewriteVarrays);

		                                    // Each whitespace character is replaced by exactly one
		                                    // space, so the length is kept and asIndex is valid on
		                                    // sql itself.
		                                    int asIndex = sql.toLowerCase().replaceAll("\\s", " ").indexOf(" as ");
		                                    String queryPart = sql.substring(asIndex+4).trim();
		                                    // Strips enclosing parentheses, so "((select ...))"
		                                    // becomes "select ..."; only while the last character
		                                    // closes the first.
		                                    while (queryPart.charAt(0)=='(' && isEnclosed(queryPart)) {
		                                    	queryPart = queryPart.substring(1,queryPart.length()-1).trim();
		                                    }

		                                    TableIdentifier tableIdentifier = null;
		                                    tableIdentifier = new TableIdentifier(sourceVendor);
		                                    tableIdentifier.parse(queryPart, connectionHandler);		                        				
		                                    for (IdentifiedTable table : tableIdentifier.getTables()) {
		                                    	queryPart = table.replaceSchema(queryPart, targetSchema, sourceVendor, targetVendor, rewriteVarrays);
		                                    }

		                                    // The parentheses stripped above are not restored.
		                                    // "CREATE VIEW S.V AS ((SELECT * FROM S.T))" ends as
		                                    // "... AS SELECT * FROM <mapped T>".
		                                    sql = sql.substring(0, asIndex+4)+queryPart;
										}
									}
								}
							}
						}
						
						// The rewritten SQL goes into a fresh array, so the recorded args[0] keeps
						// the original statement for later replays.
						modArgs = new Object[args.length];
						System.arraycopy(args, 0, modArgs, 0, args.length);
						modArgs[0]=sql;
						// In MessageFormat, a doubled '' prints one literal quote around each SQL
						// string.
						String message = MessageFormat.format("The driver rewrote sql to include target schema {0}: ''{1}'' mapped to ''{2}''", new Object[] {targetSchema, origSQL, sql});
						log.log(Level.DEBUG, message);
                        connectionHandler.emitNotification(com.zaldarex.vie.comms.logger.Logger.LogEvent.Level.DEBUG, message);
					} catch (Exception ex) {
						String message = MessageFormat.format("Possible SQL parse failure for SQL string ''{0}''", new Object[] {origSQL});
						log.log(Level.DEBUG, ex, message);
						connectionHandler.emitNotification(com.zaldarex.vie.comms.logger.Logger.LogEvent.Level.DEBUG, message);
					}
				}
			}
			
			try {
				// VARRAY entries are replaced in a copy, so the recorded args keep the originals.
				if (rewriteVarrays && modArgs!=null && modArgs.length>=1) {
					modArgs = modArgs.clone();
					for (int i=0; i<modArgs.length; i++) {
						if (oracleArray!=null && oracleArray.isInstance(modArgs[i])) {
							//this is a VARRAY argument... need to rewrite the schema
							modArgs[i] = sourceVendor.rewriteVarraySchema(modArgs[i], targetSchema, connectionHandler.getVirtualConnection());
						}
					}
				}
				// Exceptions raised by the invoked method itself arrive wrapped in
				// InvocationTargetException.
				Object result = method.invoke(restoreTarget, modArgs);
				log.log(Level.TRACE, "Result %s", result);
				return result;
			} catch (IllegalArgumentException ex) {
				log.log(Level.DEBUG, ex, "Throwing");
				throw ex;
			} catch (IllegalAccessException ex) {
				log.log(Level.DEBUG, ex, "Throwing");
				throw ex;
			} catch (InvocationTargetException ex) {
				log.log(Level.DEBUG, ex, "Throwing");
				throw ex;
			} catch (java.sql.SQLException ex) {
				// method.invoke does not throw SQLException directly, so one caught here comes
				// from the VARRAY step: fetching the virtual connection or rewriting an array.
				log.log(Level.DEBUG, ex, "Could not retrieve virtual connection");
				throw ex;
			}
    }

    public Object getFirstArgument() {
    	return getArgument(0);
    }

    public Object getArgument(int number) {
    	// Returns null when no arguments were recorded or when the index is past the end.
    	return (args == null || args.length <= number) ? null : args[number];
    }

    public Method getMethod() {
    	return method;
    }

    /**
     * Builds an IdentifiedTable from a possibly qualified name so that its replaceSchema can remap
     * that one name in sql.
     */
    private String mapSchemaForWorkingSQL(
            String name, String sql, String mappedSchema, VendorSupport sourceVendor, VendorSupport targetVendor, boolean rewriteVarrays) {
                // The name ends before a '(' that follows it with no space, as in "APP.T(ID INT)".
                name = name.split("\\(")[0];
                IdentifiedTable mappedTable = null;
                if (name.contains(".")) {
                	String nameParts[] = 
                        name.split("\\.");
                	// For "S.T" the table part is T and the schema is S. Parts after a second dot
                	// are ignored.
                	mappedTable = new IdentifiedTable(nameParts[1], nameParts[1], nameParts[0]);
                } else {
                	mappedTable = new IdentifiedTable(name, name, null);
                }
                        
                return mappedTable.replaceSchema(sql, mappedSchema, sourceVendor, targetVendor, rewriteVarrays);
        }

    /**
     * Whether the '(' that opens the text is closed by its last character.
     */
    private static boolean isEnclosed(String text) {
    	// depth counts open parentheses. The first time it returns to zero decides the answer:
    	// "((x))" gives true, "(a)(b)" gives false because it closes at index 2.
    	int depth = 0;
    	for (int i = 0; i < text.length(); i++) {
    		if (text.charAt(i) == '(') {
    			depth++;
    		} else if (text.charAt(i) == ')' && --depth == 0) {
    			return i == text.length() - 1;
    		}
    	}
    	// Reached when the parentheses never balance, or when no ')' is found at all.
    	return false;
    }
}
