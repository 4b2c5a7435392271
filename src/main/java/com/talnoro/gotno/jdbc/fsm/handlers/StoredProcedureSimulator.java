package com.talnoro.gotno.jdbc.fsm.handlers;

import com.talnoro.ghv.jdbc.common.CalledProcedure;
import com.talnoro.ghv.jdbc.common.ColumnDefinition;
import com.talnoro.ghv.jdbc.common.DbHelper;
import com.talnoro.ghv.jdbc.common.IdentifiedTable;
import com.talnoro.ghv.jdbc.common.StoredProcedureConstants;
import com.talnoro.ghv.jdbc.common.StoredProcedureConstants.FLAG;
import com.talnoro.ghv.jdbc.common.StoredProcedureHelper;
import com.talnoro.ghv.jdbc.common.TableHelper;
import com.talnoro.ghv.jdbc.common.VendorSupport;
import com.ibm.greenhat.logging.Level;
import com.ibm.greenhat.logging.Logger;
import com.ibm.greenhat.logging.LoggerFactory;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * Simulates a stored procedure call against learnt data in a stub database. It picks a learnt
 * result row from the caller's arguments, then serves out-parameter values and result sets from
 * it. The DB2z-virtualisation flag and the statement result set type change how result set
 * statements are created.
 */
public class StoredProcedureSimulator {

	private static final Logger log = LoggerFactory
			.getLogger(StoredProcedureSimulator.class.getName());
	private final CalledProcedure proc;
	private final List<RecordedInvocation> invocations;
	private final Connection connection;
	private final VendorSupport targetSupport;
	private final VendorSupport sourceSupport;

	private String procTable;
	private List<Parameter> parameters;
	private int resultId;

	private PreparedStatement resultStatement;
	private ResultSet results;
	private final Map<String, Statement> resultSetStatements = new HashMap<String, Statement>();
	private final Map<String, ResultSet> resultSets = new HashMap<String, ResultSet>();

	private int resultSetTableIndex = 0;
	private final List<String> resultSetTableNames = new ArrayList<String>();

	private final String responseBehaviour;
	private final String errorBehaviour;
	private final String defaultResponse;
	private List<String> outParameters;
	private List<Integer> outParametersIndex;

	private List<Statement> statementsUsedForDB2z; // keeps track of the statements used for result sets so they can be closed
	private boolean isUsedForDB2zVirt = false;
	private int statementResultSetType = ResultSet.TYPE_FORWARD_ONLY;
	private final int resultSetConcurType = ResultSet.CONCUR_READ_ONLY;
	

	/**
	 * The other constructors leave isUsedForDB2zVirt false and statementResultSetType as
	 * TYPE_FORWARD_ONLY, unless given.
	 */
	public StoredProcedureSimulator(CalledProcedure proc, List<RecordedInvocation> invocations,
			ConnectionHandler handler, boolean isUsedForDB2zVirt, int statementResultSetType ) throws SQLException {
		this(proc, invocations,handler);
		this.isUsedForDB2zVirt = isUsedForDB2zVirt;
		this.statementResultSetType = statementResultSetType;
	}

	public StoredProcedureSimulator(CalledProcedure proc, List<RecordedInvocation> invocations,
			ConnectionHandler handler, boolean isUsedForDB2zVirt) throws SQLException {
		this(proc, invocations,handler);
		this.isUsedForDB2zVirt = isUsedForDB2zVirt;
	}

	public StoredProcedureSimulator(CalledProcedure proc, List<RecordedInvocation> invocations,
			ConnectionHandler handler, int statementResultSetType ) throws SQLException {
		this(proc, invocations,handler);
		this.statementResultSetType = statementResultSetType;
	}
	
	/**
	 * Throws if the procedure, with this argument count, is not in COM_IBM_STPR. It also throws if
	 * no learnt row matches and there is no default response, unless the error behaviour is
	 * PROC_ERROR_BEHAVIOUR_SILENT.
	 * In that case it returns with resultId 0 and no result set tables.
	 */
	public StoredProcedureSimulator(CalledProcedure proc,
			List<RecordedInvocation> invocations, ConnectionHandler handler) throws SQLException {
		this.proc = proc;
		this.invocations = invocations;
		this.sourceSupport = handler.getRealVendorSupport();

		this.connection = handler.getVirtualConnectionForWorker();
		// Auto-commit is off so the explicit commits below decide what persists. close() rolls
		// back anything left uncommitted.
		connection.setAutoCommit(false);

		this.targetSupport = VendorSupport.getVendorSupport(connection);

		Statement st = connection.createStatement();
		try {
			final String fullProcName = proc.getName();
			// Escape quotes so the name can be embedded in a SQL string literal
			final String escapedProcName = fullProcName.replace("'", "''");

			// Find the stored procedure meta data row
			ResultSet procResult = st.executeQuery("SELECT PROC_TABLE_NAME, PROC_FLAGS " +
					"FROM COM_IBM_STPR " +
					"WHERE PROC_NAME = '" + escapedProcName + "' " +
					"AND PARM_COUNT = " + proc.getArgs().size());

			// Fail if there wasn't one
			if(procResult.next()) {
				procTable = procResult.getString(1);
				// Response and error behaviour fall back to the handler's settings when the
				// procedure's flags leave them unset or empty.
				Map<FLAG, String> flags = StoredProcedureHelper.getFlags(procResult.getString(2));
				String respBehavior = flags.get(FLAG.RESPONSE_BEHAVIOUR);
				if(respBehavior == null || respBehavior.length() == 0) {
					respBehavior = handler.getProcResponseBehaviour();
				}
				responseBehaviour = respBehavior;
				String errBehavior = flags.get(FLAG.ERROR_BEHAVIOUR);
				if(errBehavior == null || errBehavior.length() == 0) {
					errBehavior = handler.getProcErrorBehaviour();
				}
				errorBehaviour = errBehavior;
				defaultResponse = flags.get(FLAG.DEFAULT_RESPONSE);
			} else {
				String error = MessageFormat.format("Stored procedure {0} with {1} arguments was not found in the database stub", fullProcName, proc.getArgs().size());
				throw new SQLException(error);
			}
			procResult.close();

			// Track the stored procedure parameters
			parameters = new ArrayList<Parameter>();
			ResultSet parmResult = st.executeQuery("SELECT PARM_NAME, PARM_TYPE, PARM_DATA_TYPE, PARM_FLAGS " +
					"FROM COM_IBM_STPR_PARMS " +
					"WHERE PROC_NAME = '" + escapedProcName + "' " +
					"AND PARM_COUNT = " + proc.getArgs().size());
			while(parmResult.next()) {
				parameters.add(new Parameter(parmResult.getString(1), parmResult.getInt(2), parmResult.getString(3), parmResult.getString(4)));
			}
			parmResult.close();

			// Construct the select clause for the statement that retrieves the stored procedure return values
			StringBuilder selectExpression = new StringBuilder();
			selectExpression.append("SELECT ");
			selectExpression.append("PROC_RESULT_ID");
			selectExpression.append(" FROM ");
			selectExpression.append(quote(procTable));

			// Construct the where clause for the statement that retrieves the stored procedure return values
			List<Parameter> paramList = buildWhereClauseForProcTable(proc, selectExpression);

			// Find the result id that matches the current parameters
			resultStatement = connection.prepareStatement(selectExpression.toString());

			int i1 = 1;
			// Placeholders are bound in the order buildWhereClauseForProcTable emitted them. The
			// first "?" is 1.
			for(Parameter p : paramList) {
				int pi = parameters.indexOf(p);
				String value = proc.getArgs().get(pi);
				if("?".equals(value)) {
					// The caller numbers only the "?" arguments, so literals before this one are
					// not counted.
					int index = 0;
					for(int ai = 0; ai <= pi; ai++) {
						if("?".equals(proc.getArgs().get(ai))) {
							index++;
						}
					}
					if(proc.isReturnExpected()) {
						// The caller's placeholders are 1-based and include the return slot. With
						// a return value, argument 0 is placeholder 2.
						index++; // return type is parameter 1
					}
					setParameter(p, i1++, index);
				} else {
					setLiteralParameter(p, i1++, value);
				}
			}
			results = resultStatement.executeQuery();

			if(results.next()) {
				// Found an exact match for the value(s)
				resultId = results.getInt(1);

				// If the configured response behaviour is to cycle through the results then mark this one as "used"
				if(StoredProcedureConstants.PROC_RESPONSE_BEHAVIOUR_REPLAY.equals(responseBehaviour)) {
					// Marks the chosen row as used, so the MARKER = 0 filter skips it on later
					// calls. The commit further on makes this persist past close()'s rollback.
					StringBuilder ub = new StringBuilder();
					ub.append("UPDATE ");
					ub.append(quote(procTable));
					ub.append(" SET ");
					ub.append("MARKER");
					ub.append(" = 1 ");
					ub.append("WHERE ");
					ub.append("PROC_RESULT_ID");
					ub.append(" = ");
					ub.append(resultId);

					st.executeUpdate(ub.toString());
				}
			} else {
				// Close exact match cursor
				results.close();
				resultStatement.close();

				if(defaultResponse != null && defaultResponse.length() > 0) {
					// A non-numeric default response makes parseInt throw NumberFormatException.
					resultId = Integer.parseInt(defaultResponse);
				} else {
					// check the error behaviour to determine what to return
					if(StoredProcedureConstants.PROC_ERROR_BEHAVIOUR_SILENT.equals(errorBehaviour)) {
						return;
					}

					throw new SQLException("The stored procedure invocation could not be simulated. No data learnt for supplied arguments.");
				}
			}

			// resultId 0 means no out values or result sets are read. Only the pending work is
			// committed.
			if(resultId != 0) {
				// Work out what results are available
				ResultSet result3 = st.executeQuery("SELECT TABLE_NAME" +
						" FROM COM_IBM_STPR_RESULTSETS" +
						" WHERE PROC_RESULT_ID = " + resultId +
						" AND PROC_RESULT_INDEX > 0" +
						" ORDER BY PROC_RESULT_INDEX");
				while(result3.next()) {
					String tableName = result3.getString(1);
					resultSetTableNames.add(tableName);
				}
				result3.close();
	            // Close any cursors in the connection
	            connection.commit();

				// Close exact match cursor
				results.close();
				resultStatement.close();

				// Find the stored procedure return values
				StringBuilder retVal = new StringBuilder();
				buildSelectFromProcTable(retVal);
				retVal.append(" WHERE ");
				retVal.append("PROC_RESULT_ID");
				retVal.append(" = ");
				retVal.append(resultId);

				resultStatement = connection.prepareStatement(retVal.toString());
				results = resultStatement.executeQuery();

				// Read any out parameter values
				ResultSetMetaData md = results.getMetaData();
				final int count = md.getColumnCount();
				// Columns 1 and 2 are PROC_RESULT_ID and RESULT_CODE. Each later column is "OUT_"
				// plus the parameter name, in the order buildSelectFromProcTable appended them.
				for(int i = 3; i <= count; i++) {
					String parmName = md.getColumnName(i).substring("OUT_".length());
					if(outParameters == null) {
						outParameters = new ArrayList<String>();
					}
					outParameters.add(parmName);
				}

				// The row for this result id must exist. results stays positioned on it, and
				// handle() reads out values from there.
				if(!results.next()) {
					results.close();
					resultStatement.close();
					// Close the open cursors
		            connection.commit();

					throw new SQLException("The stored procedure invocation could not be simulated. No data learnt for the default response id.");
				}
			} else {
				connection.commit();
			}
		} catch (SQLException e) {
			// The caller gets no simulator to close, so the connection is released here.
			close();
			throw e;
		} finally {
			try {
				if(st != null) {
					st.close();
				}
			} catch (Exception ex) {
				log.log(Level.WARNING, ex, "Caught exception closing statement");
			}
		}	
	}

	private void buildSelectFromProcTable(StringBuilder selectExpression) {
		selectExpression.append("SELECT ");
		selectExpression.append("PROC_RESULT_ID");
		selectExpression.append(", ");
		selectExpression.append("RESULT_CODE");

		int parmIndex = 1;
		for (Parameter p : parameters) {
			if(p.type == DatabaseMetaData.procedureColumnOut || p.type == DatabaseMetaData.procedureColumnInOut) {
				selectExpression.append(", ");
				selectExpression.append(quote("OUT_" + p.name));
				if(outParametersIndex == null) {
					outParametersIndex = new ArrayList<Integer>();
				}
				// These are 1-based positions in parameters, not shifted for a return value. They
				// pair by list position with outParameters.
				outParametersIndex.add(parmIndex);
			}
			parmIndex++;
		}
		selectExpression.append(" FROM ");
		selectExpression.append(quote(procTable));
	}

	private List<Parameter> buildWhereClauseForProcTable(CalledProcedure proc, StringBuilder output) {
		boolean firstColumn = true;
		List<Parameter> parameterPlaceholders = new ArrayList<Parameter>();
		for(int pi = 0; pi < this.parameters.size(); pi++) {
			Parameter p = this.parameters.get(pi);
			if(p.useInSelection()) {
				if(firstColumn) {
					// First where column
					firstColumn = false;
					output.append(" WHERE ");
				} else {
					// Subsequent where column
					output.append(" AND ");
				}

				// Row filter
				boolean untrimOracle = false;
				// Oracle pads CHAR(n) values with blanks, so the stored column is trimmed before
				// it is compared with the bound value.
				if(this.targetSupport == VendorSupport.Oracle && p.datatype.toUpperCase().startsWith("CHAR(")) {
					untrimOracle = true;
					output.append("TRIM(");
				}
				output.append(quote("IN_" + p.name));
				if (untrimOracle){
					output.append(")");
				}
				output.append(" = ");
				
				output.append("?");
				parameterPlaceholders.add(p);
			}
		}
		// Cycling behaviour: only rows not yet used qualify. ORDER BY makes the lowest unused id
		// win.
		if(StoredProcedureConstants.PROC_RESPONSE_BEHAVIOUR_REPLAY.equals(responseBehaviour)) {
			if(firstColumn) {
				// First where column
				output.append(" WHERE ");
			} else {
				// Subsequent where column
				output.append(" AND ");
			}
			output.append("MARKER");
			output.append(" = 0");
		}

		// Order data by proc result id for consistency
		output.append(" ORDER BY ");
		output.append("PROC_RESULT_ID");

		return parameterPlaceholders;
	}

	/**
	 * A literal argument is bound by its form. BOOLEAN gives 1 or 0. A quoted literal is unquoted
	 * and doubled quotes are undone, so 'O''Brien' becomes O'Brien. A numeric literal becomes a
	 * BigDecimal. Anything else is bound as the trimmed text.
	 */
	private void setLiteralParameter(Parameter p, int pStatementIP, String value) throws SQLException {
		if("BOOLEAN".equals(p.datatype)) {
			resultStatement.setInt(pStatementIP, "TRUE".equalsIgnoreCase(value) ? 1 : 0);
			return;
		}
		String v = value.trim();
		if(v.length() >= 2 && v.charAt(0) == '\'' && v.charAt(v.length() - 1) == '\'') {
			resultStatement.setString(pStatementIP, v.substring(1, v.length() - 1).replace("''", "'"));
			return;
		}
		try {
			resultStatement.setBigDecimal(pStatementIP, new BigDecimal(v));
		} catch (NumberFormatException e) {
			resultStatement.setString(pStatementIP, v);
		}
	}

	/**
	 * Recorded calls are scanned newest first, so the last set call for a parameter wins. A named
	 * call, with any leading '@' dropped, is redirected to the PreparedStatement overload with the
	 * same name and later argument types whose first argument is an int. An indexed call must name
	 * exactly paramPosition. Throws if no recorded call matches.
	 */
	private void setParameter(Parameter p, int pStatementIP, int paramPosition) throws SQLException {
		ListIterator<RecordedInvocation> li = invocations.listIterator(invocations.size());
		while(li.hasPrevious()) {
			RecordedInvocation dr = li.previous();

			String methodName = dr.getMethod().getName();
			int pCount = dr.getMethod().getParameterTypes().length;

			if(methodName.startsWith("set")) {
				// Found a set method

				Method m = null;

				Object parameterPlaceHolder = dr.getFirstArgument();
				// A parameter would be either an integer or a string

				if (parameterPlaceHolder instanceof String) {
					String paraName = (String) parameterPlaceHolder;
					if (paraName.length() > 0 && '@' == paraName.charAt(0)) {
						paraName = paraName.substring(1);
					}
					if (p.name.equals(paraName)) {
						for (Method method : PreparedStatement.class.getMethods()) {
							if(method.getName().equals(methodName) &&
									method.getParameterTypes().length == pCount &&
									int.class.equals(method.getParameterTypes()[0]) &&
									Arrays.asList(method.getParameterTypes()).subList(1, pCount).equals(Arrays.asList(dr.getMethod().getParameterTypes()).subList(1, pCount))) {
								// Found the matching java.sql.PreparedStatement method
								m = method;
								break;
							}
						}
					}
				} else if (parameterPlaceHolder instanceof Integer && parameterPlaceHolder.equals(paramPosition)) {
					m = dr.getMethod();
				}

				if (m != null) {
					Object[] args = new Object[m.getParameterTypes().length];
					args[0] = pStatementIP;
					for(int ai = 1; ai < args.length; ai++) {
						args[ai] = dr.getArgument(ai);
					}

					try {
						// Found a recorded value set for the parameter so try to set it
						m.invoke(resultStatement, args);
					} catch (Exception e) {
						log.log(Level.ERROR, e, "Caught exception when setting procedure parameter");
						SQLException sqle = new SQLException("Unable to simulate stored procedure invocation");
						sqle.initCause(e);
						throw sqle;
					}
					return;
				}
			}
		}

		throw new SQLException("Unable to set the value for input parameter " + p.name);
	}

	private ResultSet getResultSet(Statement stmt, String tableName, String schemaName) throws SQLException {
		// Retrieve the result set contents according to user's selected schema and table
		TableHelper th = new TableHelper();
		IdentifiedTable   ta = new IdentifiedTable(tableName, null, null);   
		List<ColumnDefinition> columnDefList = th.findTableDefinition(connection, ta, schemaName);
		
		StringBuilder result3String = new StringBuilder();
		result3String.append("SELECT ");
		boolean builtSelectColumnList = true;
		for (ColumnDefinition columnDef : columnDefList) {
			// The row number column is only used for ordering
			if ("COM_IBM_ROW_NUM".equals(columnDef.getName())) { //$NON-NLS-1$
				continue;
			}
			if(builtSelectColumnList) {
				builtSelectColumnList = false;
			} else {
				result3String.append(", ");
			}
			// Derby cannot return an XML column directly, so it is serialised as a CLOB.
			if (this.targetSupport == VendorSupport.Derby && columnDef.getType(VendorSupport.Derby).equalsIgnoreCase("XML")){ //$NON-NLS-1$
				result3String.append("XMLSERIALIZE(" + quote(columnDef.getName()) + " AS CLOB)"); //$NON-NLS-1$
			}else
				result3String.append(quote(columnDef.getName()));
		}
		result3String.append(" FROM ");
		result3String.append(quote(tableName));
		// Row ordering is skipped only for DB2z virtualisation on Derby.
		if(!isUsedForDB2zVirt || this.targetSupport != VendorSupport.Derby){
			result3String.append(" ORDER BY ");
			result3String.append("COM_IBM_ROW_NUM");
		}
		return stmt.executeQuery(result3String.toString());
	
	}
	
	public boolean getResult() {
		return resultSetTableIndex < resultSetTableNames.size();
	}

	public ResultSet getResultSet(String schemaName) throws SQLException {
		return getResultSet(schemaName,false);
	}
	
	/**
	 * Returns null once all tables are consumed. It does not advance the index; getMoreResults in
	 * handle() does.
	 */
	public ResultSet getResultSet(String schemaName, boolean userStatementResultSetType) throws SQLException {
		ResultSet result = null;
		if(resultSetTableIndex < resultSetTableNames.size()) {
			String tableName = resultSetTableNames.get(resultSetTableIndex);
			int resultSetType = getResultSetType(tableName, userStatementResultSetType);
			Statement stmt;
			// DB2z virtualisation always uses scroll-sensitive, updatable statements and ignores
			// the computed type. Every statement is kept so close() can close it.
			if (this.isUsedForDB2zVirt)
				stmt = connection.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
			else
				stmt = connection.createStatement(resultSetType, resultSetConcurType);

			if(statementsUsedForDB2z == null) {
				statementsUsedForDB2z = new ArrayList<Statement>();
			}
			statementsUsedForDB2z.add(stmt);
			result = getResultSet(stmt,tableName,  schemaName);
			
		}

		return result;
	}

	/**
	 * Always 0. A getUpdateCount routed through handle() answers differently.
	 */
	public int getUpdateCount() {
		return 0;
	}

	public Object handle(Method m, Object[] args, String schemaName) throws SQLException {
		return handle(m,args, schemaName, false);
	}
	
	/**
	 * Answers CallableStatement calls from the learnt row. Methods other than wasNull not starting
	 * with "get" return null.
	 */
	public Object handle(Method m, Object[] args, String schemaName, boolean userStatementResultSetType) throws SQLException {
		if("wasNull".equals(m.getName())) { //$NON-NLS-1$
			return results.wasNull();
		}

		if("getResultSet".equals(m.getName())) { //$NON-NLS-1$
			return getResultSet(schemaName, userStatementResultSetType);
		}

		if("getMoreResults".equals(m.getName())) { //$NON-NLS-1$
			// The index is advanced first, so the result tells whether another result set follows.
			return ++resultSetTableIndex < resultSetTableNames.size();
		}

		if("getUpdateCount".equals(m.getName())) { //$NON-NLS-1$
			// For a MySQL source, the update count is 0 only after all result sets are consumed.
			// Otherwise it is -1, as for other vendors.
			if(this.sourceSupport == VendorSupport.MySQL && resultSetTableIndex == resultSetTableNames.size()) {
				return 0;
			} else {
				return -1;
			}
		}

		if(m.getName().startsWith("get")) { //$NON-NLS-1$
			boolean cursor = false;
			Object indx = args[0];
			int parameterIndex = 0;

			// This is complicated because the order of the stored procedure result table columns
			// doesn't necessarily match the position of the identifiers.
			// The 1 origin columns in the stored procedure result table are stored in the following order
			//  1. stored procedure result id
			//  2. result code
			//  3. result values for out parameters in parameter order
			if(indx instanceof String) {
				for(int i = 0; i < parameters.size(); i++) {
					Parameter p = parameters.get(i);
					if(p.name.equals(indx)) {
						parameterIndex = i;
						if(p.datatype.equalsIgnoreCase("CURSOR") || p.datatype.equalsIgnoreCase("SYS_REFCURSOR")) { //$NON-NLS-1$ //$NON-NLS-2$
							cursor = true;
						}
						break;
					}
				}
			} else {
				// Formal parameters are always in index order
				final int fi = (Integer) args[0];
				// The return value always comes from RESULT_CODE as an int, whatever getter was
				// called.
				if(proc.isReturnExpected() && fi == 1) {
					// Special case for return value which may be boolean or integer
					// Column 2 in the result table is the result code
					return results.getInt(2);
				}

				// Map the fi parameter to the corresponding index parameter taking IN parameters into account
				int index = fi;
				if(proc.isReturnExpected()) {
					index--;
				}
				int in = -1;
				// Converts the caller's placeholder number into an argument position by counting
				// only "?" arguments. Example: args ["5","?","'x'","?"] with a return value, fi =
				// 3. index becomes 2, and the second "?" is at position 3, so parameterIndex is 3.
				while(index > 0) {
					in++;
					String arg = proc.getArgs().get(in);
					if("?".equals(arg)) { //$NON-NLS-1$
						index--;
					}
				}
				parameterIndex = in;

				if(parameterIndex < parameters.size()) {
					Parameter p = parameters.get(parameterIndex);
					if(p.datatype.equalsIgnoreCase("CURSOR") || p.datatype.equalsIgnoreCase("SYS_REFCURSOR")) { //$NON-NLS-1$ //$NON-NLS-2$
						cursor = true;
					}
				}
			}

			// The first OUT parameter value is in column 3
			int column = 3;

			// Plus each preceding OUT parameter is in its own column
			for(int i = 0; i < parameterIndex; i++) {
				Parameter p = parameters.get(i);
				if(p.type == DatabaseMetaData.procedureColumnInOut || p.type == DatabaseMetaData.procedureColumnOut) {
					column++;
				}
			}

			final Method rm;

			// Find the method in the ResultSet interface
			Method foundMethod = null;
			int pCount = m.getParameterTypes().length;

			// Picks the column-index overload of the same getter, with the same later argument
			// types. args[0] is then replaced by the computed column.
			for (Method method : ResultSet.class.getMethods()) {
				if(method.getName().equals(m.getName()) &&
						method.getParameterTypes().length == pCount &&
						int.class.equals(method.getParameterTypes()[0]) &&
						Arrays.asList(method.getParameterTypes()).subList(1, pCount).equals(Arrays.asList(m.getParameterTypes()).subList(1, pCount))) {
					// Found the matching java.sql.ResultSet method
					foundMethod = method;
					break;
				}
			}

			// Actually execute the method on the result set
			if(foundMethod != null) {
				rm = foundMethod;
			} else {
				throw new SQLException("Unable to simulate method call: " + m.getName());
			}

			try {
				Object[] rargs = new Object[args.length];

				rargs[0] = column;
				if(rargs.length > 1) {
					System.arraycopy(args, 1, rargs, 1, args.length-1);
				}

				if(!cursor) {
					return rm.invoke(results, rargs);
				} else {
					String value = results.getString(column);
					// Cursor result sets are cached by their stored index, so repeated gets return
					// the same ResultSet.
					ResultSet res = resultSets.get(value);
					if(res == null) {
						Statement st = connection.createStatement();
						ResultSet result3 = st.executeQuery("SELECT TABLE_NAME" +
								" FROM COM_IBM_STPR_RESULTSETS" +
								" WHERE PROC_RESULT_ID = " + resultId +
								" AND PROC_RESULT_INDEX = " + value);
						if(result3.next()) {
							String tableName = result3.getString(1);
							result3.close();
							int resultSetType = getResultSetType(tableName, userStatementResultSetType);				
							Statement stmt;
							if (this.isUsedForDB2zVirt)
								stmt = connection.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
							else
								stmt = connection.createStatement(resultSetType, resultSetConcurType);
							
							res = getResultSet(stmt,tableName,  schemaName);
							
							resultSetStatements.put(value, stmt);
							resultSets.put(value, res);
						}
						st.close();
					}
					return res;
				}
			} catch (Exception e) {
				log.log(Level.ERROR, e, "Caught exception when getting procedure parameter");
				SQLException sqle = new SQLException("Unable to simulate CallableStatement." + m.getName());
				sqle.initCause(e);
				throw sqle;
			}
		}

		return null;
	}

	/**
	 * Cleanup all open resources associated with the simulator, roll back and release the connection.
	 */
	public void close() {
		DbHelper.closeResultSet(results);
		DbHelper.closeStatement(resultStatement);
		for (Statement statement : resultSetStatements.values()) {
			DbHelper.closeStatement(statement);
		}
		if(statementsUsedForDB2z != null) {
			for (Statement statement : statementsUsedForDB2z) {
				if(statement != null) {
					try {
						statement.close();
					} catch (SQLException e) {
						log.log(Level.WARNING, e, "Caught exception closing statement");
					}
				}
			}
			statementsUsedForDB2z.clear();
		}

		if(connection != null) {
			try {
				// Rolling back first discards any work not yet committed before the connection is
				// released.
				connection.rollback();
				connection.close();
			} catch (SQLException e2) {
				log.log(Level.WARNING, e2, "Caught exception closing connection");
			}
		}
	}

	private String quote(String token) {
		return this.targetSupport.quoteIfNeeded(token);
	}

	/**
	 * Maps 1-based parameter positions to out-parameter names. Returns null when the procedure has
	 * no out parameters or no row was read.
	 */
	public Map<Integer, String> getOutParameters() {
		if(outParametersIndex != null && outParameters != null) {
			Map<Integer, String> parameters = new HashMap<Integer, String>();
			for(int i = 0; i < outParametersIndex.size(); i++) {
				parameters.put(outParametersIndex.get(i), outParameters.get(i));
			}
			return parameters;
		}
		return null;
	}

	/**
	 * The type stored for the table is used when the caller did not ask for its own. A missing
	 * RESULTSET_TYPE column, a null value or RESULTSET_TYPE_UNDEFINED keeps TYPE_FORWARD_ONLY.
	 */
	private int getResultSetType(String tableName, boolean userStatementResultSetType)  throws SQLException {
		int resultSetType = ResultSet.TYPE_FORWARD_ONLY;
		if (!userStatementResultSetType){
			String result2String = "SELECT * FROM COM_IBM_STPR_RESULTSETS WHERE " //$NON-NLS-1$
										+ "TABLE_NAME = '" + tableName + "'"; //$NON-NLS-1$ //$NON-NLS-2$
		
			Statement statement = connection.createStatement();
			ResultSet result = null;
			try {
				result = statement.executeQuery(result2String);
				boolean columnExist = false;
				ResultSetMetaData metaData = result.getMetaData();
				final int columnCount = metaData.getColumnCount();
				for (int i = 1; i<=columnCount; i++){
					if (metaData.getColumnName(i).equals("RESULTSET_TYPE")){
						columnExist = true;
						break;
					}
				}
				
				if(result != null && result.next()) {
					int toCheck = StoredProcedureConstants.RESULTSET_TYPE_UNDEFINED;
					if (columnExist){
						if (result.getObject("RESULTSET_TYPE") != null){
							toCheck = result.getInt("RESULTSET_TYPE");
						}
					}
					if (toCheck != StoredProcedureConstants.RESULTSET_TYPE_UNDEFINED) {
						resultSetType = toCheck;
					}
				}
			} finally {
				DbHelper.closeResultSet(result);
				DbHelper.closeStatement(statement);
			}
		} else{
			resultSetType = this.statementResultSetType;
		}
		return resultSetType;
	}

	/**
	 * One learnt procedure parameter: its name, JDBC column type, declared data type and flags.
	 */
	private class Parameter {
		private final String name;
		private final int type;
		private final String datatype;
		private final Map<FLAG, String> flags;
		
		public Parameter(String name, int type, String datatype, String flags) {
			this.name = name;
			this.type = type;
			this.datatype = datatype;
			this.flags = StoredProcedureHelper.getFlags(flags);
		}
		
		/**
		 * Only IN and INOUT parameters flagged USE_PARAM_IN_SELECTION narrow the learnt row
		 * lookup.
		 */
		public boolean useInSelection() {
			boolean result = false;
			if(type == DatabaseMetaData.procedureColumnIn || type == DatabaseMetaData.procedureColumnInOut) {
				result = flags.containsKey(FLAG.USE_PARAM_IN_SELECTION);
			}
			return result;
		}
	}
	
}
