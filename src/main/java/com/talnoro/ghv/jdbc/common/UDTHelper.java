/*
 * Finds the built-in type that a user-defined type is based on, and maps JDBC type names to
 * java.sql.Types codes. getUdtSourceName picks its catalog query by the connection's vendor. For
 * DB2 and DB2 for i it reads SYSIBM.SYSDATATYPES; for a CHAR or VARCHAR base it then checks the
 * code page (off z/OS) or the subtype (on z/OS) to decide whether to add FOR BIT DATA. For SQL
 * Server it reads sys.types. Its result, such as "VARCHAR FOR BIT DATA", is in the form
 * getJavaSQLTypeCode accepts.
 */
package com.talnoro.ghv.jdbc.common;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

/**
 * A helper class to provide utility APIs for UDTs (User-Defined Types)
 */
public class UDTHelper {

    private final static com.ibm.greenhat.logging.Logger LOGGER = com.ibm.greenhat.logging.LoggerFactory
			.getLogger(UDTHelper.class.getName());

     /**
      * Every member is static, so the class is never instantiated.
      */
     private UDTHelper (){ 
		//Private constructor
    }


	/**
	 * Get the source data type name of a user-defined data type
	 * @param conn
	 * @param udtSchema
	 * @param udtName
	 * @param hostName
	 * @return source data type name
	 * @throws SQLException
	 */
	public static String getUdtSourceName(Connection conn, String udtSchema, String udtName, String hostName) throws SQLException {
		// A null column makes release close each statement and result set before this returns.
		return getUdtSourceName(conn, udtSchema, udtName, hostName, null);
	}

	/**
	 * As the four-argument form, but the statement and result sets it opens are handed to the
	 * column's resource lists, for ColumnDefinition.create to close, instead of being closed here.
	 */
	public static String getUdtSourceName(Connection conn, String udtSchema, String udtName, String hostName, ColumnDefinition column) throws SQLException {

		// udtSchema may be null: the DB2 queries then match on the name alone, and the SQL Server
		// query never uses the schema.
		if(conn == null || udtName == null){
			String msg = "Illegal arguments: conn=" +conn + ", udtSchema=" + udtSchema + ", udtName=" + udtName;
			LOGGER.log(com.ibm.greenhat.logging.Level.ERROR, msg);
			throw new IllegalArgumentException(msg);
		}

		String udtSourceName = null;

		VendorSupport vendor = VendorSupport.getVendorSupport(conn);
		// For any vendor other than DB2, DB2 for i or the two SQL Server drivers, no query runs
		// and null is returned.
		if(vendor.equals(VendorSupport.DB2) || vendor.equals(VendorSupport.DB2iSeries)){
			Statement stat = null;
			ResultSet rs = null;
			try {
				stat = conn.createStatement();
				if (udtSchema != null) {
					// Quotes in the schema and name are doubled before they are placed in the
					// literal, and only the first matching row is read.
					rs = stat.executeQuery("select SOURCETYPE from SYSIBM.SYSDATATYPES where SCHEMA='"+escapeSqlLiteral(udtSchema)+"' and NAME='"+escapeSqlLiteral(udtName)+"' and METATYPE='T'");
				}
				else {
					rs = stat.executeQuery("select SOURCETYPE from SYSIBM.SYSDATATYPES where NAME='"+escapeSqlLiteral(udtName)+"' and METATYPE='T'");
				}

				if (rs.next()) {
					udtSourceName = rs.getString("SOURCETYPE");
				}

				// This first result set is closed here rather than released, because rs is
				// reassigned below; only the last rs reaches release in finally.
				DbHelper.closeResultSet(rs);

				//If UDT source type is CHARACTER, then change it to CHAR
				if("CHARACTER".equalsIgnoreCase(udtSourceName)){
					// CHARACTER is normalised so the CHAR/VARCHAR test below matches it, e.g.
					// CHARACTER with code page 0 becomes CHAR FOR BIT DATA.
					udtSourceName = "CHAR";
				}

				//For character type data, get the code page
				if ("CHAR".equalsIgnoreCase(udtSourceName) || "VARCHAR".equalsIgnoreCase(udtSourceName)) {
					// MIN_VALUE stands for no row found, so a missing row is never taken as code
					// page 0.
					int codePageId = Integer.MIN_VALUE;
					if(!vendor.isOnZOS(conn, hostName)) {
						if (udtSchema != null) {
							rs = stat.executeQuery("select CODEPAGE from SYSIBM.SYSDATATYPES where SCHEMA='"+escapeSqlLiteral(udtSchema)+"' and NAME='"+escapeSqlLiteral(udtName)+"' and METATYPE='T'");
						}
						else {
							rs = stat.executeQuery("select CODEPAGE from SYSIBM.SYSDATATYPES where NAME='"+escapeSqlLiteral(udtName)+"' and METATYPE='T'");
						}
						if (rs.next()) {
							codePageId = rs.getInt("CODEPAGE");
						}
	
						//Code page ZERO means the char data is of binary type
						if (codePageId == 0) {
							// Example: VARCHAR with CODEPAGE 0 becomes "VARCHAR FOR BIT DATA",
							// which getJavaSQLTypeCode maps to VARBINARY.
							udtSourceName += " FOR BIT DATA";
						}
					}
					else {
						if (udtSchema != null) {
							rs = stat.executeQuery("select SUBTYPE from SYSIBM.SYSDATATYPES where SCHEMA='"+escapeSqlLiteral(udtSchema)+"' and NAME='"+escapeSqlLiteral(udtName)+"' and METATYPE='T'");
						}
						else {
							rs = stat.executeQuery("select SUBTYPE from SYSIBM.SYSDATATYPES where NAME='"+escapeSqlLiteral(udtName)+"' and METATYPE='T'");
						}
						if (rs.next()) {
							String subtype = rs.getString("SUBTYPE");
							if(subtype != null){
								// Only subtype B adds FOR BIT DATA; a null or any other subtype
								// leaves the name unchanged.
								if(subtype.equalsIgnoreCase("B")){
									udtSourceName += " FOR BIT DATA";
								}
							}
						}
					}
					
				}
			} catch (SQLException e) {
				LOGGER.log(com.ibm.greenhat.logging.Level.ERROR, e, "SQLException while retrieving the source data type of user-defined data type " + DbHelper.createFullDbPath(udtSchema, udtName)
						+ ": " + e.getMessage());
				// The exception is logged and rethrown, and finally still releases the statement
				// and result set.
				throw e;				
			} finally {
				// If createStatement or the first query fails, rs or stat is still null when it is
				// passed to release.
				release(rs, column);
				release(stat, column);
			}
		}
		else if(vendor.equals(VendorSupport.MSSQLServer) || vendor.equals(VendorSupport.MSSQLServerJTDS)){
			Statement stat = null;
			ResultSet rs = null;
			try {
				stat = conn.createStatement();
				// The match is on the name only, so when several schemas define the name, the
				// first row returned decides.
				rs = stat.executeQuery("select TYPE_NAME(system_type_id) as udt_source_name from sys.types where name='"+escapeSqlLiteral(udtName)+"' and is_user_defined=1");
				if(rs.next()){
					udtSourceName = rs.getString("udt_source_name");
				}
			} catch (SQLException e) {
				LOGGER.log(com.ibm.greenhat.logging.Level.ERROR, e, "SQLException while retrieving the source data type of user-defined data type " + udtName
						+ ": " + e.getMessage());
				throw e;				
			} finally {
				release(rs, column);
				release(stat, column);
			}
		}
		LOGGER.log(com.ibm.greenhat.logging.Level.DEBUG, "Returned from getUdtSourceName()=", udtSourceName);
		return udtSourceName;
	}

	/**
	 * With a column, the result set is appended to that column's list in
	 * ColumnDefinition.resultSetMap, so a list must already be mapped to the column.
	 */
	private static void release(ResultSet rs, ColumnDefinition column) {
		if (column == null) {
			DbHelper.closeResultSet(rs);
		} else {
			ColumnDefinition.resultSetMap.get(column).add(rs);
		}
	}

	/**
	 * Same rule as for result sets, using ColumnDefinition.stmtMap.
	 */
	private static void release(Statement stat, ColumnDefinition column) {
		if (column == null) {
			DbHelper.closeStatement(stat);
		} else {
			ColumnDefinition.stmtMap.get(column).add(stat);
		}
	}

	/**
	 * Escape single quotes so the value can be used inside a SQL string literal
	 */
	private static String escapeSqlLiteral(String value) {
		// Example: A'B becomes A''B; null stays null.
		return value == null ? null : value.replace("'", "''");
	}


	/**
	 *  Get the Java SQL type code which matches with the JDBC data type name
	 *  @throws IllegalAccessException 
	 */
	public static int getJavaSQLTypeCode(String str) throws IllegalAccessException {
		if(str == null){
			String msg = "Illegal argument: str=" + str;
			LOGGER.log(com.ibm.greenhat.logging.Level.ERROR, msg);
			throw new IllegalArgumentException(msg);
		}

		// The bit-data forms and VARRAY are renamed to Types constant names case-insensitively,
		// but the field match below is case-sensitive, so "varchar" finds no constant.
		if (str.equalsIgnoreCase("CHAR FOR BIT DATA")) {
			str = "BINARY";
		}
		else if (str.equalsIgnoreCase("VARCHAR FOR BIT DATA")) {
			str = "VARBINARY";
		}
		else if (str.equalsIgnoreCase("VARRAY")) {
			str = "ARRAY";
		}
		
		// Integer.MIN_VALUE is returned when no constant matches, so callers must test for it.
		int typeCode = Integer.MIN_VALUE;
		
    	//Check Java types
		Field[] fields = Types.class.getFields();
		// Every public field of java.sql.Types is scanned; field.get(null) reads the static value,
		// e.g. "VARBINARY" gives Types.VARBINARY.
		for (Field field: fields) {
			if (field.getName().equals(str)) {
				try {
					typeCode = (Integer) field.get(null);
				} catch (IllegalArgumentException e) {
					LOGGER.log(com.ibm.greenhat.logging.Level.ERROR, e, "IllegalArgumentException while getting Java SQL type code of " + str + ": " + e.getMessage());
					throw e;
				} catch (IllegalAccessException e) {
					LOGGER.log(com.ibm.greenhat.logging.Level.ERROR, e, "IllegalAccessException while getting Java SQL type code of " + str + ": " + e.getMessage());
					throw e;
				}
			}
		}



		if(typeCode == Integer.MIN_VALUE){
			LOGGER.log(com.ibm.greenhat.logging.Level.WARNING, "No Java SQL type code found for " + str);
		}

		LOGGER.log(com.ibm.greenhat.logging.Level.DEBUG, "Returned from getJavaSQLTypeCode()=", typeCode);
		return typeCode;
	}
	

}
