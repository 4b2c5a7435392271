package com.talnoro.ghv.jdbc.common.helper;

import com.talnoro.ghv.jdbc.common.ColumnDefinition;
import com.talnoro.ghv.jdbc.common.ConnectionHandlerInterface;
import com.talnoro.ghv.jdbc.common.DbHelper;
import com.talnoro.ghv.jdbc.common.DriverConstants;
import com.talnoro.ghv.jdbc.common.VendorSupport;
import com.ibm.greenhat.logging.Level;
import com.ibm.greenhat.logging.Logger;
import com.ibm.greenhat.logging.LoggerFactory;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class OracleTypeHelper extends DefaultTypeHelper {
	
	private static final Logger logger = LoggerFactory.getLogger(OracleTypeHelper.class.getName());

	public OracleTypeHelper(VendorSupport vendor) {
		super(vendor);
	}

	
	/**
	 * Check whether any of a table's columns is an user defined type (i.e. of type struct or an array/table). If so,
	 * retrieve the TypeInfo and optionally create the type in the target database.
	 * @param cols the column definitions of the table to check
	 * @param table the name of the table to check
	 * @param schema the name of schema containing the table
	 * @param dbc connection used to read the column metadata and the type source
	 * @param tdbc connection on which the types are created
	 * @param proxy to emit status step
	 * @param tableTypeColumns list of columns of type 'Table'; the collected columns are added to it. I/O parameter.
	 * @param create whether to create the type
	 * @param getTableColumns whether to collect all columns of type table
	 */
	public void checkForTypes(List<ColumnDefinition> cols, String table, String schema, Connection dbc, Connection tdbc, ConnectionHandlerInterface proxy, List<String> tableTypeColumns, boolean create, boolean getTableColumns) {
				
		//inspect table columns where type exceeds simple type range of number,varchar,...:
		for (ColumnDefinition columnDefinition : cols) {
			// Only columns reported as Types.OTHER are checked; the metadata is fetched again for
			// each such column.
			if (columnDefinition.getTypeNum() == java.sql.Types.OTHER) {
				
				ResultSet rs = null;
				try{
					DatabaseMetaData metaData = dbc.getMetaData();
					rs = metaData.getColumns(null, schema, table, null);
					while(rs.next()){
						if(columnDefinition.getName().equals(rs.getString("COLUMN_NAME"))) {
							
							// A leading "<schema>." qualifier is removed from TYPE_NAME before the
							// source lookup.
							TypeInfo typeInfo = this.getTypeInfo(rs.getString("TYPE_NAME").replaceFirst("^" + Pattern.quote(schema + "."), ""),dbc);
							
							// The type is created for every matching OTHER column, struct or table
							// type alike.
							if(create){
								this.createType(typeInfo,schema,dbc,tdbc,proxy);
							}
							// Only table types are collected, and only when getTableColumns is
							// set.
							if(getTableColumns && typeInfo.isTable()){
								
								if(tableTypeColumns==null){
									tableTypeColumns = new ArrayList<String>();
								}
								tableTypeColumns.add(columnDefinition.getName());						
							}
						} else {
							continue;
						}
	
					}				
				} catch (SQLException sqle) {					
					// The SQLException is not rethrown; it is reported through proxy when set, else
					// logged, and the loop goes on with the next column.
					String msg = "Unable to communicate with  " + schema + "." + table;
					if(proxy!=null)
						{
							proxy.emitNotification(DriverConstants.LOG_ERROR_TYPE,msg,sqle);
						} else {
							logger.log(Level.ERROR, sqle, msg);
						}
				} finally {
					DbHelper.closeResultSet(rs);
				}
			
			}
		}
	}

	/**
	 * Create or replace the type in the target database using its source text.
	 * @param typeInfo
	 * @param dbname can be null in case of an oracle localXE database
	 * @param dbc unused
	 * @param tdbc connection on which the type is created
	 * @return true if the creation statement ran without an SQLException
	 */
	protected boolean createType(TypeInfo typeInfo, String dbname, Connection dbc, Connection tdbc, ConnectionHandlerInterface proxy) {

		// Declared outside the try so the catch can report the script and the type name.
		String creation_script = null;
		String typeName = null;
		java.sql.Statement createStmt = null;
		//try to create the type
		try {
			typeName = typeInfo.getTypeName();
			creation_script = getTypeCreationSql(typeInfo);
			if(proxy!=null)
			{
				String msg = "SQL: " + creation_script;
				proxy.emitNotification(DriverConstants.LOG_DEBUG_TYPE,msg);
			}
			createStmt = tdbc.createStatement();
			// CREATE OR REPLACE, so running this again replaces an existing type of the same name.
			createStmt.execute(creation_script);
			if(proxy!=null)
			{
				String msg = "Tried to create type  " + dbname + "." + typeName;
				proxy.emitNotification(DriverConstants.LOG_DEBUG_TYPE,msg);
			}
			// True only when execute returned normally; a failure is reported through proxy and
			// gives false.
			return true;
		} catch (SQLException sqle1) { //thrown by createStmt.execute(...)
			if(proxy!=null)
			{
				String msg = "Unable to create virtual type " +  dbname +  "." + typeName;
				proxy.emitNotification(DriverConstants.LOG_ERROR_TYPE,msg,sqle1,creation_script);
			}
		} finally {
			DbHelper.closeStatement(createStmt);
		}
		return false;
	}

	/**
	 * Constructs the script to create the type from the type information obtained in getTypeInfo()
	 * @return the CREATE OR REPLACE statement for the type
	 */
	protected String getTypeCreationSql(TypeInfo typeInfo) {
		// construct statement for type creation
		return "CREATE OR REPLACE " + typeInfo.getText().replace(typeInfo.getTypeName().toLowerCase(),typeInfo.getTypeName().toUpperCase()); 		
	}
	
	/**
	 * Get information about a complex type, which is a collection or struct.
	 * @param typeName the type to get information on
	 * @param dbc the connection to use
	 * @return the TypeInfo object representing the complex type
	 * @throws SQLException
	 */
	protected TypeInfo getTypeInfo(String typeName, Connection dbc) throws SQLException{
		
		// USER_SOURCE holds only objects owned by dbc's user; ORDER BY LINE keeps the source rows
		// in order.
		java.sql.Statement stmt = dbc.createStatement();
		ResultSet rs = null;
		String text = "";
		try {
			rs = stmt.executeQuery("SELECT * FROM USER_SOURCE WHERE " +
					"NAME='"+typeName.replace("'", "''")+"' ORDER BY LINE");
			while (rs.next()) {
				// Rows are joined with a space, so text split across rows stays separated.
				text += rs.getString("TEXT")+" ";	// retrieve whole PL/SQL object source code (in multiple rows!)
			}
		} finally {
			DbHelper.closeResultSet(rs);
			DbHelper.closeStatement(stmt);
		}
		return new TypeInfo(typeName,text);
	}

	
	/// Information on a complex type
	public class TypeInfo {

		String typeName;
		String text;
		boolean isTable;
		
		public TypeInfo(String typeName, String text){
			this.typeName = typeName;
			this.text = text;
			
			// matches() must cover the whole text, across line breaks, and "AS TABLE OF" is
			// matched case-sensitively.
			if(Pattern.compile(".*TYPE.*AS TABLE OF.*", Pattern.DOTALL).matcher(text).matches()){
				this.isTable = true;
			}else{
				this.isTable = false;
			}
		}
		
		public String getText() {
			return text;
		}
		
		public boolean isTable() {
			return isTable;
		}
		
		public String getTypeName() {
			return typeName;
		}
	}




}
