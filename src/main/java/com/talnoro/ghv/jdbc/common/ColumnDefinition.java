/*
 * Builds column descriptions from JDBC metadata and renders each one as a column-definition
 * fragment in the SQL of a chosen target vendor. A constructor reads either a metadata row with
 * column or procedure-parameter labels or one column of a ResultSetMetaData. Depending on the
 * source vendor it may run extra queries on the connection to resolve user-defined types and
 * identity start and increment values. Statements and result sets those queries open are parked in
 * two static maps keyed by instance, and the static create methods close and remove them after
 * every column has been built. getType maps the JDBC type code, original type name, precision and
 * scale to a type string, and asSql prepends the quoted name and appends nullability, default and
 * identity clauses.
 */
package com.talnoro.ghv.jdbc.common;

import static java.sql.Types.*;

import com.ibm.greenhat.logging.Level;
import com.ibm.greenhat.logging.Logger;
import com.ibm.greenhat.logging.LoggerFactory;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * Translates JDBC column type information into generic SQL that will
 * hopefully work on most database vendors.
 * <p>
 * Also provides generated SQL for use within Mock&trade; View.
 */
public class ColumnDefinition {

    private final static String CLASS = ColumnDefinition.class.getName();
    private final static Logger logger = LoggerFactory.getLogger(CLASS);

    /**
     * Used as the CHAR and NCHAR length whenever the reported precision is zero or negative.
     */
    private static final int DEFAULT_CHAR_LENGTH = 254;
    /**
     * Used as the VARCHAR, NVARCHAR and LONGNVARCHAR length when precision is zero or negative;
     * halved to 2000 for NVARCHAR2 and VARGRAPHIC defaults.
     */
    private static final int DEFAULT_VARCHAR_LENGTH = 4000;
	/**
	 * Must stay a compile-time constant because getType uses it as a switch case label for
	 * DECFLOAT precision.
	 */
	private static final int DEFAULT_DECFLOAT_LENGTH = 34;

    /**
     * May differ from the metadata value: procedure parameters lose a leading '@' or become
     * "UNKNOWN", and setName can replace it later.
     */
    private String name;
    /**
     * JDBC type code that drives getType; resolveUdt may overwrite it with the code of a resolved
     * user-defined type's source type.
     */
    private int type;
    private String origTypeName;
    /**
     * Non-null only while a SOURCE_DATA_TYPE value was read and not yet cleared by a successful
     * DB2 type resolution.
     */
    private String origSourceType;
    private final int precision;
    private final int scale;
    private final boolean isPrimaryKey;
    /**
     * A non-null value is what marks the column as an identity column; isIdentity tests nothing
     * else.
     */
    private Integer autoIncrementStart = null;
    /**
     * Left null by the MySQL, MSSQLServer and MSSQLServerJTDS paths; asSql then passes an
     * increment of 1.
     */
    private Integer autoIncrementInterval = null;
    /**
     * Null means the generation mode is unknown, which makes getIdentityType report NOT_IDENTITY
     * even for an identity column.
     */
    private Boolean autoIncrementIsGeneratedAlways = null;
    /**
     * Holds a ready-to-append suffix: empty, " NOT NULL", or " NULL" (the last only for MySQL
     * sources); getType can reset it to empty.
     */
    private String notNull = "";
    /**
     * Only filled for non-procedure columns read from a MySQL source, already quoted or converted
     * for direct use after DEFAULT.
     */
    private String defaultVal = null;
    /**
     * Divisor applied to the length thresholds in getType's LONGVARCHAR branch; it stays 1 unless
     * setCharacterBytes is called.
     */
    private int bytesPerCharacter = 1;
    private boolean invalidColumnName = false;
    private boolean isUniqueKey = false;
    private boolean isProcParam = false;
	/**
	 * Kept so getType can tell an Oracle-sourced DATE from a TIMESTAMP when rendering for an
	 * Oracle target.
	 */
	private final VendorSupport sourceVendor;

	/**
	 * These static maps are keyed by each ColumnDefinition instance, and since this class does not
	 * override equals or hashCode, two columns never share an entry. Each constructor registers
	 * two empty lists here. The identity lookups append every PreparedStatement and ResultSet they
	 * open, which may be null if preparing or executing failed. Only the create methods close
	 * these and remove the entries. Every connection's threads share them, so they are concurrent
	 * maps.
	 */
	protected static Map<ColumnDefinition, List<ResultSet>> resultSetMap = new ConcurrentHashMap<ColumnDefinition, List<ResultSet>>();
	protected static Map<ColumnDefinition, List<Statement>> stmtMap = new ConcurrentHashMap<ColumnDefinition, List<Statement>>();

    /**
     * Passes null unique keys, so every column built through this overload reports isUniqueKey as
     * false.
     */
    public static List<ColumnDefinition> create(VendorSupport sourceVendor, ResultSet rs, Set<String> primaryKeys,
            Set<String> identityColumns, Connection conn, String schema) throws SQLException {
    	return create(sourceVendor, rs, primaryKeys, null, identityColumns, conn, schema);
    }

    /**
     * Walks the remaining rows of rs, building one column per row with procedure-parameter
     * handling off. The caller keeps ownership of rs, which is left positioned after its last row.
     * Duplicate names keep only the first column: rows named A, B, A return the columns for A and
     * B, while the second A is still built and its resources are still released. A row that fails
     * with SQLException ends the call before the cleanup loop runs.
     */
    public static List<ColumnDefinition> create(VendorSupport sourceVendor, ResultSet rs, Set<String> primaryKeys, Set<String> uniqueKeys,
    		Set<String> identityColumns, Connection conn, String schema) throws SQLException {
        Set<String> nameSet = new HashSet<String>();
        List<ColumnDefinition> uniqueNameList = new ArrayList<ColumnDefinition>();
        List<ColumnDefinition> colList = new ArrayList<ColumnDefinition>();

        while (rs.next()) {
        	// Each construction registers entries in the static maps and may run catalog queries
        	// on conn, so every instance must reach colList below to be cleaned up.
        	ColumnDefinition defn = new ColumnDefinition(sourceVendor, rs, primaryKeys, uniqueKeys, identityColumns, false, conn, schema);
            // Some DB2 vendors will have a column DB2_GENERATED_ROWID_FOR_LOBS.
            // We should ignore it here.
            if (sourceVendor == VendorSupport.DB2 || sourceVendor == VendorSupport.DB2iSeries) {
                // A column with this name is skipped on DB2 sources: it is not returned, but it is
                // added to the list whose resources are closed below.
                if ("DB2_GENERATED_ROWID_FOR_LOBS".equals(defn.name)) {
                    colList.add(defn);
                    continue;
                }
            }

            // Set.add returns false for a name already seen; the comparison is exact and
            // case-sensitive, so "ID" and "id" both survive.
            if (nameSet.add(defn.name)) {
                uniqueNameList.add(defn);
            }
            // Every built column, including duplicates and the skipped DB2 row, is collected here
            // solely so the loop below releases its resources.
            colList.add(defn);
        }

		// Releases everything the constructors and identity lookups recorded for each column and
		// removes its map entries; the lists can hold null entries, which are handed to DbHelper
		// unchanged.
		for (ColumnDefinition defn : colList) {
			List<ResultSet> resultSets = resultSetMap.get(defn);
			for (ResultSet reSet : resultSets) {
				DbHelper.closeResultSet(reSet);
			}
			resultSetMap.remove(defn);
			List<Statement> stmts = stmtMap.get(defn);
			for (Statement stmt : stmts) {
				DbHelper.closeStatement(stmt);
			}
			stmtMap.remove(defn);
		}

        return uniqueNameList;
    }

    /**
     * Builds one column per result-set column, in column order from 1 to getColumnCount. None of
     * these columns carries key, identity, default or nullability information. For MySQL sources
     * the maximum bytes per character of each table's character set is queried once per call and
     * cached under "catalog.table"; three columns from the same table cost a single query.
     */
    public static List<ColumnDefinition> create(VendorSupport sourceVendor, ResultSetMetaData rsMeta, Connection conn, String schema) throws SQLException {
        Set<String> nameSet = new HashSet<String>();
        List<ColumnDefinition> uniqueNameList = new ArrayList<ColumnDefinition>();
        List<ColumnDefinition> colList = new ArrayList<ColumnDefinition>();
        // Local to this call, so a table's character set is looked up again on every create
        // invocation.
        Map<String, Integer> charsetMap = new HashMap<String, Integer>();   // Map<"catalogName.tableName", Integer Maximum number of bytes per character>
        int columnCount = rsMeta.getColumnCount();
        for (int i = 1; i <= columnCount; i++) {
            String colName = rsMeta.getColumnName(i);
            int columnType = rsMeta.getColumnType(i);
            int precision = rsMeta.getPrecision(i);
            int scale = rsMeta.getScale(i);
            int columnDisplaySize = rsMeta.getColumnDisplaySize(i);
            String typeName = rsMeta.getColumnTypeName(i);
            // Precision and scale come straight from ResultSetMetaData, and the constructor may
            // run a UDT lookup on conn for DB2 sources before returning.
            ColumnDefinition defn = new ColumnDefinition(colName, columnType, typeName, precision, scale, columnDisplaySize, conn, sourceVendor, schema);

            // If the DB is MySQL, then we'll want to get the additional information about
            // character sets for various tables in order to determine if we need to adjust
            // column lengths for multi-byte character sets.
            if (sourceVendor == VendorSupport.MySQL) {
                String catalogName = rsMeta.getCatalogName(i);
                String tableName = rsMeta.getTableName(i);
                if (!charsetMap.containsKey((catalogName + "." + tableName))) {
                    PreparedStatement stmt = null;
                    ResultSet rs = null;
                    // Stays 1 when the query fails or returns no rows, which leaves the
                    // LONGVARCHAR thresholds in getType undivided.
                    int maxBytesPerChar = 1;
                    try {
                        // Joins the table's collation to its character set to read that set's
                        // maximum byte length; catalog and table names are bound as parameters in
                        // that order.
                        String selectSql = "SELECT c.MAXLEN FROM INFORMATION_SCHEMA.CHARACTER_SETS c, INFORMATION_SCHEMA.TABLES t, INFORMATION_SCHEMA.COLLATION_CHARACTER_SET_APPLICABILITY a WHERE t.TABLE_SCHEMA = ? AND t.TABLE_NAME = ? AND a.COLLATION_NAME = t.TABLE_COLLATION AND c.CHARACTER_SET_NAME = a.CHARACTER_SET_NAME";
                        stmt = conn.prepareStatement(selectSql);
                        stmt.setString(1, catalogName);
                        stmt.setString(2, tableName);
                        rs = stmt.executeQuery();
                        // If several rows come back, the last row's value wins.
                        while (rs != null && rs.next()) {
                            maxBytesPerChar = rs.getInt(1);
                        }
                    } catch (SQLException sqle) {
                        // The failure is only logged; the fallback value of 1 is still cached
                        // below, so the table is not queried again in this call.
                        logger.log(Level.WARNING, sqle, "SQLException while querying for default charset of the table " + catalogName + "." + tableName + ": " + sqle.getMessage());
                    } finally {
                        // Both closes share one try, so an exception from the statement close
                        // skips the result-set close and is only logged.
                        try {
                            if (stmt != null) {
                                stmt.close();
                            }
                            if (rs != null) {
                                rs.close();
                            }
                        } catch (SQLException sqle) {
                            logger.log(Level.WARNING, sqle, "SQLException while closing statement and resultset for default charset of the table " + catalogName + "." + tableName + ": " + sqle.getMessage());
                        }
                    }
                    charsetMap.put((catalogName + "." + tableName), maxBytesPerChar);
                }
                // Applied to every column of a MySQL source regardless of type; only getType's
                // LONGVARCHAR branch reads it.
                defn.setCharacterBytes(charsetMap.get((catalogName + "." + tableName)));
            }

            if (nameSet.add(defn.name)) {
                uniqueNameList.add(defn);
            }
            colList.add(defn);
        }

		// Same release loop as the row-based create: every constructed column, including
		// duplicates, gets its recorded statements and result sets closed and its map entries
		// removed.
		for (ColumnDefinition defn : colList) {
			List<ResultSet> resultSets = resultSetMap.get(defn);
			for (ResultSet reSet : resultSets) {
				DbHelper.closeResultSet(reSet);
			}
			resultSetMap.remove(defn);
			List<Statement> stmts = stmtMap.get(defn);
			for (Statement stmt : stmts) {
				DbHelper.closeStatement(stmt);
			}
			stmtMap.remove(defn);
		}

        return uniqueNameList;
    }

    /**
     * Check if a column with the specified datatype can be used in a Corinth View SELECT
     * or INSERT statement.
     *
     * @param typeName The type name
     * @return True if the column can be added to a SELECT and/or INSERT statement
     */
    public static boolean canBeUsedInSelect(String typeName) {
        // Matching is on the whole string, case-insensitive: "varchar(max)" is rejected but
        // "VARCHAR(4000)" is allowed. A null type name matches nothing and therefore returns true.
        if (   "BLOB".equalsIgnoreCase(typeName)
            || "CLOB".equalsIgnoreCase(typeName)
            || "NCLOB".equalsIgnoreCase(typeName)
            || "CURSOR".equalsIgnoreCase(typeName)
            || "SYS_REFCURSOR".equalsIgnoreCase(typeName)
            || "XML".equalsIgnoreCase(typeName)
            || "TEXT".equalsIgnoreCase(typeName)
            || "NTEXT".equalsIgnoreCase(typeName)
            || "VARBINARY(MAX)".equalsIgnoreCase(typeName)
            || "VARCHAR(MAX)".equalsIgnoreCase(typeName)
            ) {
            return false;
        }
        return true;
    }

    /**
     * Builds a column from ResultSetMetaData values, so it is never a primary or unique key, never
     * an identity, has no default and has an empty nullability suffix. The map entries are
     * registered before anything else so that the create methods, which expect every instance to
     * have both lists, can release whatever gets recorded.
     */
    public ColumnDefinition(String name, int type, String origTypeName, int precision, int scale, int displaySize,
			Connection conn, VendorSupport sourceVendor, String schema)
    {
        List<ResultSet> rsList = new ArrayList<ResultSet>();
        List<Statement> stmtList = new ArrayList<Statement>();
        resultSetMap.put(this, rsList);
        stmtMap.put(this, stmtList);
        this.sourceVendor = sourceVendor;
        this.name = name;
        this.type = type;
        this.origTypeName = origTypeName;
        this.origSourceType = null;
        this.precision = precision;
        this.scale = scale;
        this.isPrimaryKey = false;

        // ResultSetMetaData offers no SOURCE_DATA_TYPE, so for DB2 sources type resolution is
        // always attempted rather than only when a source type is reported.
        if (sourceVendor.equals(VendorSupport.DB2) || sourceVendor.equals(VendorSupport.DB2iSeries)) {
            logger.log(Level.DEBUG, MessageFormat.format("Could not determine whether UDT resolution for column {0} is necessary, going to attempt UDT resolution...", name));
            resolveUdt(conn, schema);
        }
    }

    public ColumnDefinition(VendorSupport sourceVendor, ResultSet rs, Set<String> primaryKeys, Set<String> identityColumns,
    		boolean isProcParam, Connection conn, String schema) throws SQLException {
    	this(sourceVendor, rs, primaryKeys, null, identityColumns, isProcParam, conn, schema);
    }

    /**
     * Reads a metadata row by column label, using PRECISION, SCALE and the parameter name for
     * procedure parameters, and COLUMN_SIZE, DECIMAL_DIGITS and COLUMN_NAME otherwise. The name
     * must be settled before UDT resolution, key membership and identity lookup, all of which use
     * it. Registration in the static maps comes first because querySeqDetail and the DB2 identity
     * lookup append to this instance's lists and would fail without them.
     */
    public ColumnDefinition(VendorSupport sourceVendor, ResultSet rs, Set<String> primaryKeys, Set<String> uniqueKeys,
    		Set<String> identityColumns, boolean isProcParam, Connection conn, String schema) throws SQLException {
        List<ResultSet> rsList = new ArrayList<ResultSet>();
        List<Statement> stmtList = new ArrayList<Statement>();
        resultSetMap.put(this, rsList);
        stmtMap.put(this, stmtList);
    	this.sourceVendor = sourceVendor;
		type = rs.getInt("DATA_TYPE");
        origTypeName = rs.getString("TYPE_NAME");
        if (isProcParam) {
        	this.isProcParam = isProcParam;
            precision = rs.getInt("PRECISION");
            scale = rs.getInt("SCALE");
			String pname = rs.getString("COLUMN_NAME");
			// A nameless parameter becomes "UNKNOWN" and is flagged; a name such as "@id" is
			// stored as "id", so key sets must use the stripped form to match.
			if (pname == null) {
				pname = "UNKNOWN";
				invalidColumnName = true;
			} else if (pname.startsWith("@")) {
				pname = pname.substring(1);
			}
			name = pname;
        } else {
	        precision = rs.getInt("COLUMN_SIZE");
	        scale = rs.getInt("DECIMAL_DIGITS");
	        name = rs.getString("COLUMN_NAME");
        }

        // MSSQLServer sources do not take this path, only DB2, DB2iSeries and MSSQLServerJTDS;
        // procedure parameters never read SOURCE_DATA_TYPE.
        if (sourceVendor.equals(VendorSupport.DB2) || sourceVendor.equals(VendorSupport.DB2iSeries)
                || sourceVendor.equals(VendorSupport.MSSQLServerJTDS)
        		) {
        	// This attribute is only read on DB2 and MSSQLServer
			if (!isProcParam) {
				origSourceType = rs.getString("SOURCE_DATA_TYPE");
				if (origSourceType != null) {
					logger.log(Level.DEBUG, MessageFormat.format("UDT resolution for column {0} is necessary, going to attempt UDT resolution...", name));
					resolveUdt(conn, schema);
				}
			}
        }

		// Exact, case-sensitive membership on the possibly stripped name; a null set means the
		// flag is false.
		isPrimaryKey = primaryKeys != null ? primaryKeys.contains(name) : false;
		isUniqueKey = uniqueKeys != null ? uniqueKeys.contains(name) : false;

        // Identity detection differs per source vendor and is skipped entirely for procedure
        // parameters.
        if (!isProcParam) {
	        switch(sourceVendor) {
				case MySQL: {
					// Only the start is set, so the increment stays null (rendered as 1) and the
					// generation mode stays unknown, which makes getIdentityType report
					// NOT_IDENTITY.
					String autoInc = rs.getString("IS_AUTOINCREMENT");
					if ("YES".equals(autoInc)) {
						autoIncrementStart = 1;
					}
					break;
				}
				case MSSQLServer: {
					String autoInc = rs.getString("IS_AUTOINCREMENT");
					if ("YES".equals(autoInc)) {
						autoIncrementStart = 1;
					}
					break;
				}

				case MSSQLServerJTDS: {
					// Identity comes from the caller's set instead of the row, and the start is 0.
					// The set is dereferenced directly, so callers with an MSSQLServerJTDS source
					// must pass a non-null set.
					if (identityColumns.contains(name)) {
						autoIncrementStart = 0;
					}
					break;
				}
	
				// Any of three signals marks an identity. The flag is set after
				// resolveIdentityProperty, which resets it to false. A COLUMN_DEF starting
				// "AUTOINCREMENT: start " therefore ends as always-generated. A column flagged
				// only by IS_AUTOINCREMENT keeps the false that the lookup set.
				case Derby: {
					String autoInc = rs.getString("IS_AUTOINCREMENT");
					String defVal = rs.getString("COLUMN_DEF");
					if ("YES".equals(autoInc)
							|| "GENERATED_BY_DEFAULT".equals(defVal)
							|| (defVal != null && defVal.startsWith("AUTOINCREMENT: start "))) {
						// Table schema, table name and column name are re-read from the row for
						// the catalog query rather than taken from the fields.
						resolveIdentityProperty(sourceVendor, conn, rs.getString("TABLE_SCHEM"), rs.getString("TABLE_NAME"), rs.getString("COLUMN_NAME"));
						if ("GENERATED_BY_DEFAULT".equals(defVal)) {
							autoIncrementIsGeneratedAlways = false;
						} else if (defVal != null && defVal.startsWith("AUTOINCREMENT: start ")) {
							autoIncrementIsGeneratedAlways = true;
						}
					}
					break;
				}
	
				case DB2:
				case DB2iSeries: {
					String autoInc = rs.getString("IS_AUTOINCREMENT");
					String defVal = rs.getString("COLUMN_DEF");
					// Same order as the Derby branch: resolveIdentityProperty first sets base
					// values and a false flag, then the COLUMN_DEF text decides ALWAYS or BY
					// DEFAULT when it matches either exact string.
					if (    ("YES".equals(autoInc)
							|| "IDENTITY GENERATED ALWAYS".equals(defVal)
							|| "IDENTITY GENERATED BY DEFAULT".equals(defVal))
						) {
						resolveIdentityProperty(sourceVendor, conn, rs.getString("TABLE_SCHEM"), rs.getString("TABLE_NAME"), rs.getString("COLUMN_NAME"));
						if ("IDENTITY GENERATED ALWAYS".equals(defVal)) {
							autoIncrementIsGeneratedAlways = true;
						} else if ("IDENTITY GENERATED BY DEFAULT".equals(defVal)) {
							autoIncrementIsGeneratedAlways = false;
						}
					}
					break;
				}
	
				default: {
					break;
				}
	        }
        }

        // columnNoNulls adds " NOT NULL" for every source; columnNullable adds " NULL" only for
        // MySQL sources; columnNullableUnknown leaves the suffix empty.
        int nullable = rs.getInt("NULLABLE");
        if (DatabaseMetaData.columnNoNulls == nullable) {
            notNull = " NOT NULL";
        } else if (DatabaseMetaData.columnNullable == nullable && sourceVendor == VendorSupport.MySQL) {
            notNull = " NULL";
        }

        // Only MySQL sources keep a default, and it is rewritten so asSql can paste it after
        // DEFAULT as it stands.
        if (!isProcParam && sourceVendor == VendorSupport.MySQL) {
            // Get the default value, but for some data types we may need to deal with
            // some quotation marks or numerical values.
            defaultVal = rs.getString("COLUMN_DEF");
            if (defaultVal != null) {
                // Text, binary, ENUM and SET defaults get quotes unless they already start with
                // one: abc becomes 'abc'.
                if (   origTypeName.equalsIgnoreCase("CHAR")
                    || origTypeName.equalsIgnoreCase("VARCHAR")
                    || origTypeName.equalsIgnoreCase("BINARY")
                    || origTypeName.equalsIgnoreCase("VARBINARY")
                    || origTypeName.equalsIgnoreCase("ENUM")
                    || origTypeName.equalsIgnoreCase("SET")
                    ) {
                    // Need to make sure that the value is surrounded by quotes
                    if (!defaultVal.startsWith("'")) {
                        defaultVal = "'" + defaultVal + "'";
                    }
                } else if (   (origTypeName.equalsIgnoreCase("DATE") || origTypeName.equalsIgnoreCase("DATETIME") || origTypeName.equalsIgnoreCase("TIMESTAMP"))
                           && !defaultVal.startsWith("'")
                           ) {
                    // Surround date and timestamp values with quotes
                    if (datePattern.matcher(defaultVal).lookingAt()) {
                        defaultVal = "'" + defaultVal + "'";
                    }
                } else if (    origTypeName.equalsIgnoreCase("TIME")
                           && !defaultVal.startsWith("'")
                           ) {
                    // Check to make sure that the default looks like a time before quoting it.
                    if (timePattern.matcher(defaultVal).lookingAt()) {
                        defaultVal = "'" + defaultVal + "'";
                    }
                } else if ( origTypeName.equalsIgnoreCase("BIT")
                        && !defaultVal.startsWith("b'")
                        && (rs.getObject("COLUMN_SIZE") != null || (!defaultVal.equals("0") && !defaultVal.equals("1")))) {
					// Convert the raw bytes of the default value into a number
					byte[] digits = defaultVal.getBytes();
					long fieldVal = 0;
					long multiplier = 1;
					for (int j = digits.length - 1; j >= 0; j--) {
						fieldVal += (Byte.valueOf(digits[j]).longValue() * multiplier);
						multiplier *= 256;
					}
					defaultVal = String.valueOf(fieldVal);
				}
            }
        }
    }

    // Try and get the identity details (start and increment) from the system tables
    private void resolveIdentityProperty(VendorSupport sourceVendor, Connection conn, String tableSchema, String tableName,
    		String columnName) {
    	Boolean detailsFound = null;  // Whether we could find the identity details from the DB or not

    	// Assume base values
    	autoIncrementStart = 1;
    	autoIncrementInterval = 1;
		autoIncrementIsGeneratedAlways = false;  // True = IDENTITY GENERATED ALWAYS
		switch (sourceVendor) {
			case Derby: {
				// Try and get it from the system tables if possible
				StringBuffer query = new StringBuffer();
				List<String> queryParams = new ArrayList<String>();
				query.append("SELECT AUTOINCREMENTSTART, AUTOINCREMENTINC FROM SYS.SYSCOLUMNS");
				query.append(" WHERE REFERENCEID IN (SELECT TABLEID FROM SYS.SYSTABLES WHERE TABLENAME = ? ");
				queryParams.add(tableName);
				if (tableSchema != null) {
					query.append("AND SCHEMAID IN (SELECT SCHEMAID FROM SYS.SYSSCHEMAS WHERE SCHEMANAME = ?) ");
					queryParams.add(tableSchema);
				}
				query.append(") AND COLUMNNAME = ?");
				queryParams.add(columnName);
    			detailsFound = querySeqDetail(conn, query.toString(), queryParams);
    			break;
			}

			case DB2:
			case DB2iSeries: {
				// Try and get it from the system tables if possible
				Boolean isZos = null;  // Whether this is z/OS -> null=don't know, true=z/OS
				try {
					if (conn != null && conn.getMetaData() != null) {
						String dbVersion = conn.getMetaData().getDatabaseProductVersion();
						if (dbVersion != null) {
							if (dbVersion.startsWith("DSN")) {
								isZos = true;
							} else if (dbVersion.startsWith("SQL")) {
								isZos = false;
							}
						}
					}
				} catch (SQLException sqle) {
					// Ignore - we'll handle it below
				}
				String seqName = null;
				StringBuffer query = new StringBuffer();
				List<String> queryParams = new ArrayList<String>();
				// The two catalog variants differ only in the column names used to match a
				// sequence to its table by schema and creation time.
				if (isZos != null && isZos == true) {
					query.append("SELECT DISTINCT C.NAME AS COLUMN, S.NAME AS SEQUENCE FROM SYSIBM.SYSSEQUENCES S JOIN SYSIBM.SYSTABLES T ON (S.SCHEMA=T.CREATOR AND S.CREATEDTS=T.CREATEDTS) JOIN SYSIBM.SYSCOLUMNS C ON (T.NAME=C.TBNAME) WHERE (C.DEFAULT='J' OR C.DEFAULT = 'I') AND T.NAME = ? ");
					queryParams.add(tableName);
					if (tableSchema != null) {
						query.append("AND T.CREATOR = ? ");
						queryParams.add(tableSchema);
					}
					query.append("AND C.NAME = ?");
					queryParams.add(columnName);
				} else {
					query.append("SELECT DISTINCT C.NAME AS COLUMN, S.SEQNAME AS SEQUENCE FROM SYSIBM.SYSSEQUENCES S JOIN SYSIBM.SYSTABLES T ON (S.SEQSCHEMA=T.CREATOR AND S.CREATE_TIME=T.CTIME) JOIN SYSIBM.SYSCOLUMNS C ON (T.NAME=C.TBNAME) WHERE T.NAME = ? ");
					queryParams.add(tableName);
					if (tableSchema != null) {
						query.append("AND T.CREATOR = ? ");
						queryParams.add(tableSchema);
					}
					query.append("AND C.NAME = ?");
					queryParams.add(columnName);
				}
				if (conn != null) {
					PreparedStatement ps = null;
					ResultSet rs = null;
					try {
						ps = conn.prepareStatement(query.toString());
						for (int i = 0; i < queryParams.size(); i++) {
							ps.setString(i + 1, queryParams.get(i));
						}
						if (ps.execute()) {
							rs = ps.getResultSet();
							if (rs != null) {
								// Only the first matching row's sequence name is used.
								if (rs.next()) {
									seqName = rs.getString("SEQUENCE");
								}
							}
						}
					} catch (SQLException sqle) {
						// Ignore - we can't retrieve the sequence details from the system tables so we'll go with the default
					} finally {
						// Runs on success and failure alike, so a null result set or statement can
						// be recorded; the create methods close these later.
						resultSetMap.get(this).add(rs);
						stmtMap.get(this).add(ps);
					}
				}
				// Without a sequence name the base values of 1 and 1 remain and nothing is logged,
				// because detailsFound is still null.
				if (seqName != null) {
	    			StringBuffer seqQuery = new StringBuffer();
	    			seqQuery.append("SELECT START, INCREMENT FROM SYSIBM.SYSSEQUENCES WHERE ");
            		// The sequence catalog names its key column differently on the two platforms,
            		// so the same isZos decision picks it here.
            		if (isZos != null && isZos == true) {
            			seqQuery.append("NAME");
            		} else {
            			seqQuery.append("SEQNAME");
            		}
            		seqQuery.append(" = ?");
            		detailsFound = querySeqDetail(conn, seqQuery.toString(), Collections.singletonList(seqName));
				}
				break;
			}

			default: {
				break;
			}
		}

		// Written as a null check plus comparison because detailsFound is a Boolean that may be
		// null.
		if (detailsFound != null && detailsFound == false) {
			logger.log(Level.DEBUG, MessageFormat.format("Failed to query identity column {0} details from database", columnName));
		}
    }

    /**
     * Retrieves the starting value and the increment of the sequence.
     * 
     * @param conn The connection object
     * @param seqQuery The SQL to be executed
     * @param params The string values bound to the parameters of the SQL, in order
     * @return True if the details were successfully found, or else false
     */
    private boolean querySeqDetail(Connection conn, String seqQuery, List<String> params) {
		// Binds each string in order to placeholders 1, 2 and so on, then copies the first row's
		// first two columns into start and increment. JDBC getInt turns SQL NULL into 0, so a null
		// start reads as 0. No row or any SQLException returns false and leaves the previous
		// values. The finally block records the statement and result set even when returning
		// early, which requires this instance's map entries to still exist.
		if (conn != null && seqQuery != null) {
            PreparedStatement ps = null;
            ResultSet rs = null;
    		try {
    			ps = conn.prepareStatement(seqQuery);
    			for (int i = 0; i < params.size(); i++) {
    				ps.setString(i + 1, params.get(i));
    			}
    			if (ps.execute()) {
    				rs = ps.getResultSet();
    				if (rs != null) {
    					if (rs.next()) {
    						autoIncrementStart = rs.getInt(1);
    						autoIncrementInterval = rs.getInt(2);
    						return true;
    					}
    				}
    			}
    			return false;
            } catch (SQLException sqle) {
            	return false;
            } finally {
				resultSetMap.get(this).add(rs);
				stmtMap.get(this).add(ps);
            }
		} else {
			// A null connection or query returns false without recording any statement.
			return false;
		}
    }

    /**
     * Both are applied with lookingAt, so only a prefix must match: "1-2-3 anything" counts as
     * date-like and "10:00" as time-like.
     */
    private static final Pattern datePattern = Pattern.compile("\\d{1,4}-\\d{1,2}-\\d{1,2}");
    private static final Pattern timePattern = Pattern.compile("\\d+");

    /**
     * Derby targets get CHAR and others NCHAR; zero or negative precision gives length 254,
     * precision 10 gives "(10)". Precision of 2000 or more returns the empty string rather than
     * null, so getType does not log a warning for it.
     */
    private String getNCHARString(VendorSupport targetVendor, int precision) {
        String str = "";
        switch (targetVendor) {
            case Derby: {
                if (precision <= 0) {
                    str = "CHAR(" + DEFAULT_CHAR_LENGTH + ")";
                } else if (precision < 2000) {
                    str = "CHAR(" + precision + ")";
                }
                break;
            }
            default: {
                if (precision <= 0) {
                    str = "NCHAR(" + DEFAULT_CHAR_LENGTH + ")";
                } else if (precision < 2000) {
                    str = "NCHAR(" + precision + ")";
                }
                break;
            }
        }
        return str;
    }

    /**
     * Derby targets get VARCHAR, an NVARCHAR2 source name keeps NVARCHAR2 with a 2000 default, and
     * everything else gets NVARCHAR with a 4000 default. Integer.MAX_VALUE becomes NVARCHAR(MAX)
     * only for the two SQL Server targets. Other targets get the empty string, as does NVARCHAR2
     * at that size.
     */
    private String getNVARCHARString(VendorSupport targetVendor, int precision) {
        String str = "";
        switch (targetVendor) {
            case Derby: {
                if (precision <= 0) {
                    str = "VARCHAR(" + DEFAULT_VARCHAR_LENGTH + ")";
                } else if (precision < Integer.MAX_VALUE) {
                    str = "VARCHAR(" + precision + ")";
                }
                break;
            }
            default: {
                if ("NVARCHAR2".equalsIgnoreCase(origTypeName)) {
                    if (precision <= 0) {
                        str = "NVARCHAR2(" + DEFAULT_VARCHAR_LENGTH / 2 + ")";
                    } else if (precision < Integer.MAX_VALUE) {
                        str = "NVARCHAR2(" + precision + ")";
                    }
                } else if (precision <= 0) {
                    str = "NVARCHAR(" + DEFAULT_VARCHAR_LENGTH + ")";
                } else if (precision < Integer.MAX_VALUE) {
                    str = "NVARCHAR(" + precision + ")";
                } else if (precision == Integer.MAX_VALUE) {
                    if (targetVendor == VendorSupport.MSSQLServer || targetVendor == VendorSupport.MSSQLServerJTDS) {
                        str = "NVARCHAR(MAX)";
                    }
                }
                break;
            }
        }
        return str;
    }

	/**
	 * Checks the mapped target type rather than the source name; when getType returns null this
	 * answers true. getType can also clear the nullability suffix as a side effect.
	 */
	public boolean canBeUsedInSelect(VendorSupport targetVendor) {
		return canBeUsedInSelect(getType(targetVendor));
	}

	/**
	 * The identity clause comes from the target's getAIString with a leading space, using
	 * increment 1 and not-always-generated when those are unknown. For MySQL targets the suffix is
	 * appended as stored, " NULL" included, followed by DEFAULT when a default exists. Other
	 * targets drop " NULL" but keep " NOT NULL". getType runs before this.notNull is read in each
	 * concatenation, so its clearing for Derby BINARY applies in the same call.
	 */
	public String asSql(VendorSupport targetVendor) {
		final String autoIncrement;
		if (autoIncrementStart != null) {
			autoIncrement = ' ' + targetVendor.getAIString(autoIncrementStart.intValue(), autoIncrementInterval == null ? 1 : autoIncrementInterval.intValue(),
					autoIncrementIsGeneratedAlways == null ? false : autoIncrementIsGeneratedAlways.booleanValue());
		} else {
			autoIncrement = "";
		}
		if (targetVendor == VendorSupport.MySQL) {
			if (this.defaultVal != null) {
				// For MySQL, we need to explicitly specify NULL (unlike other DBs where it is implied).
				return targetVendor.quoteIfNeeded(this.name) + ' ' + getType(targetVendor) + this.notNull + " DEFAULT " + this.defaultVal + autoIncrement;
			} else {
				return targetVendor.quoteIfNeeded(this.name) + ' ' + getType(targetVendor) + this.notNull + autoIncrement;
			}
		} else if (!this.notNull.equals(" NULL")) {
			return targetVendor.quoteIfNeeded(this.name) + " " + getType(targetVendor) + this.notNull + autoIncrement;
		} else {
			return targetVendor.quoteIfNeeded(this.name) + " " + getType(targetVendor) + autoIncrement;
		}
	}

	public boolean isPrimaryKey() {
		return isPrimaryKey;
	}

	public boolean isUniqueKey() {
		return isUniqueKey;
	}

	public Integer getIdentityIncrementInterval() {
		return autoIncrementInterval;
	}

	public Integer getIdentityStartValue() {
		return autoIncrementStart;
	}

	/**
	 * An MSSQLServerJTDS identity starts at 0 and still counts, since only null means no identity.
	 */
	public boolean isIdentity() {
		return autoIncrementStart != null;
	}

	public enum IdentityType {
		NOT_IDENTITY,
		IDENTITY_GENERATED_ALWAYS,
		IDENTITY_GENERATED_BY_DEFAULT
	}

	/**
	 * The always-generated flag is only set on the Derby and DB2 paths. Identity columns from
	 * MySQL, MSSQLServer and MSSQLServerJTDS sources therefore report NOT_IDENTITY here while
	 * isIdentity returns true.
	 */
	public IdentityType getIdentityType() {
		if (isIdentity()) {
			if (autoIncrementIsGeneratedAlways != null) {
				if (autoIncrementIsGeneratedAlways) {
					return IdentityType.IDENTITY_GENERATED_ALWAYS;
				} else {
					return IdentityType.IDENTITY_GENERATED_BY_DEFAULT;
				}
			} else {
				return IdentityType.NOT_IDENTITY;
			}
		} else {
			return IdentityType.NOT_IDENTITY;
		}
	}

	public String getName() {
        return name;
    }

    /**
     * Changes only the name used by later calls; key flags computed from the original name stay as
     * they were.
     */
    public void setName(String _name) {
        this.name = _name;
    }

    /**
     * Sets the number of bytes for each character in this column's character set.  This should only
     * be called if the column is of a textual type.
     * @param numBytes The maximum number of bytes per character
     */
    public void setCharacterBytes(int numBytes) {
        bytesPerCharacter = numBytes;
    }

	/**
	 * Switches on the JDBC type code and refines the choice with the source type name, precision
	 * and target vendor. Some cases fall through on purpose: a long CHAR goes to VARCHAR, a
	 * maximum VARCHAR to LONGVARCHAR and then CLOB, and a maximum VARBINARY to LONGVARBINARY. The
	 * DECIMAL case leaves through the labelled break. Any path that sets no type returns null
	 * after logging a warning.
	 */
	public String getType(VendorSupport targetVendor) {
		String type = null;
		typeSwitch:
		switch (this.type) {
			case -100001: // vendor-specific DECFLOAT type code
				// Only the DB2 target keeps DECFLOAT; DB2iSeries and every other target get
				// DOUBLE.
				if (targetVendor == VendorSupport.DB2) {
					type = "DECFLOAT";
					if (precision > 0) {
						type = type + "(" + precision + ")";
					}
				} else {
					type = "DOUBLE";
				}
				break;
	        case BIT:
	            if (targetVendor == VendorSupport.Derby) {
	                type = "BOOLEAN";
	            } else if (targetVendor == VendorSupport.POSTGRE){
	            	// A Postgre target only maps a source named bool; any other BIT column yields
	            	// null for it.
	            	if ((origTypeName.equalsIgnoreCase("bool"))) {
	            		type = "boolean";
	            	}
	            } else {
	                type = "BIT";
	                if (targetVendor == VendorSupport.MySQL) {
	                    // Support parametric bit datatypes (sized) only in MySQL for now
	                    if (precision > 0) {
	                        type = type + "(" + precision + ")";
	                    }
	                }
	            }
	            break;            
            case TINYINT:
                if (targetVendor == VendorSupport.Derby) {
                    type = "INT";  // Return mapped type for Derby
                } else {
                    type = "TINYINT";
                }
                break;
            case SMALLINT:
                type = "SMALLINT";
                break;
            case INTEGER: {
            	// Postgre serial names are kept verbatim for a Postgre target; every other INTEGER
            	// becomes INTEGER.
            	boolean supportAutoGenType = targetVendor == VendorSupport.POSTGRE && ( "serial".equalsIgnoreCase(origTypeName) ||  "serial8".equalsIgnoreCase(origTypeName) ||  
                		"smallserial".equalsIgnoreCase(origTypeName) || "bigserial".equalsIgnoreCase(origTypeName) );
                if(supportAutoGenType) {
	            	type = origTypeName;
	            }else {
	            	type = "INTEGER";
	            }
                break;
            }
            case BIGINT:
                type = "BIGINT";
                break;
            case ROWID:
                if (targetVendor == VendorSupport.Derby) {
                    type = "CHAR(36)";
                } else {
                    type = origTypeName;
                }
                break;
            // Checks run in order and the first match wins; a "FOR BIT DATA" source name beats the
            // Derby rule, and the SQL Server timestamp and rowversion names are matched
            // case-sensitively.
            case BINARY:
                if (targetVendor == VendorSupport.MySQL && "tinyblob".equalsIgnoreCase(origTypeName)) {
                    type = "TINYBLOB";
                } else if (targetVendor == VendorSupport.POSTGRE && "bytea".equalsIgnoreCase(origTypeName)) {
                	type = origTypeName;
                } else if ((targetVendor ==  VendorSupport.MSSQLServer || targetVendor == VendorSupport.MSSQLServerJTDS)
                		&& ("timestamp".equals(origTypeName) || "rowversion".equals(origTypeName)) ) {
                	type = "rowversion";
                } else if (origTypeName != null && origTypeName.toUpperCase().endsWith("FOR BIT DATA") ) {
                    type = "CHAR(" + precision + ") FOR BIT DATA";
                } else if (targetVendor == VendorSupport.Derby) {
                    type = "CHAR(" + precision + ") FOR BIT DATA";
                    // The cleared suffix stays in the field, so every later asSql call for this
                    // column, for any target, omits NOT NULL.
                    notNull = "";
                } else {
                    type = "BINARY(" + precision + ")";
                }
                break;
            case VARBINARY:
                // A hierarchyid column headed for any target other than MSSQLServer or Derby
                // continues through the general VARBINARY rules below.
                if ("hierarchyid".equals(origTypeName)) {
                    if (targetVendor == VendorSupport.MSSQLServer) {
                        type = origTypeName;
                        break;
                    }
                    if (targetVendor == VendorSupport.Derby) {
                        type = "VARCHAR(" + precision + ")";
                        break;
                    }
                }
                // Only a tinyblob of exactly 255 bytes takes this path.
                if ("tinyblob".equalsIgnoreCase(origTypeName) && precision == 0xff) {
                    if (targetVendor == VendorSupport.MySQL) {
                        type = origTypeName;
                    } else {
                        type = "BLOB (" + precision + ")";
                    }
                    break;
                }
                if (precision < Integer.MAX_VALUE) {
                    if (origTypeName != null && origTypeName.toUpperCase().endsWith("FOR BIT DATA")) {
                        type = "VARCHAR(" + precision + ") FOR BIT DATA";
                    } else if (targetVendor == VendorSupport.Derby) {
                        type = "VARCHAR(" + precision + ") FOR BIT DATA";
                    } else {
                        type = "VARBINARY(" + precision + ")";
                    }
                    break;
                }
                // Maximum length columns are handled as LONGVARBINARY
            case LONGVARBINARY:
                // Precision 65535 becomes BLOB for MySQL and "BLOB (65535)" elsewhere; sizes that
                // match none of the three thresholds keep LONGVARBINARY with their precision.
                if (precision == 0xffff) {    // 2^16 - 1
                    if (targetVendor == VendorSupport.MySQL) {
                        type = "BLOB";
                    } else {
                        type = "BLOB (" + precision + ")";
                    }
                } else if (precision == 0xffffff) {  // 2^24 - 1
                    if (targetVendor == VendorSupport.MySQL) {
                        type = "MEDIUMBLOB";
                    } else {
                        type = "BLOB (" + precision + ")";
                    }
                } else if (precision == Integer.MAX_VALUE) {
                    if (targetVendor == VendorSupport.MySQL) {
                        type = "LONGBLOB";
                    } else {
                        type = targetVendor.getBLOBDataType();
                    }
                } else {
                    type = "LONGVARBINARY(" + precision + ")";
                }
                break;
			case BLOB:
				if (targetVendor == VendorSupport.MSSQLServerJTDS && "hierarchyid".equals(origTypeName)) {
					type = origTypeName;
				} else {
					type = targetVendor.getBLOBDataType();
				}
                break;
            case CHAR:
				// uniqueidentifier and nchar are checked before any length rule; precision 3000
				// passes every check and falls into VARCHAR, giving "VARCHAR(3000)".
				if ("uniqueidentifier".equals(origTypeName)
						&& (targetVendor == VendorSupport.MSSQLServer || targetVendor == VendorSupport.MSSQLServerJTDS)) {
					type = origTypeName;
					break;
				}
                if ("nchar".equalsIgnoreCase(origTypeName)) {
                    type = getNCHARString(targetVendor, precision);
                    break;
                }
                if (precision <= 0) {
                    type = "CHAR(" + DEFAULT_CHAR_LENGTH + ")";
                    break;
                }
                if (precision < 2000) {
                    type = "CHAR(" + precision + ")";
                    break;
                }
                // Longer columns are handled as VARCHAR
            case VARCHAR:
                if (targetVendor == VendorSupport.MySQL && "tinytext".equalsIgnoreCase(origTypeName)) {
                    type = "TINYTEXT";
                    break;
                }
                // Only the DB2 target applies this; the halving turns a reported 100 into
                // VARGRAPHIC(50), and a maximum-size vargraphic continues to the general rules.
                if (targetVendor == VendorSupport.DB2 && "vargraphic".equalsIgnoreCase(origTypeName)) {
                    if (precision <= 0) {
                        type = "VARGRAPHIC(" + DEFAULT_VARCHAR_LENGTH / 2 + ")";
                        break;
                    }
                    if (precision < Integer.MAX_VALUE) {
                        type = "VARGRAPHIC(" + precision / 2 + ")"; // DB2 reports the precision as double its actual size.
                        break;
                    }
                }
                if ("nvarchar".equalsIgnoreCase(origTypeName)) {
                    type = getNVARCHARString(targetVendor, precision);
                    break;
                }
                if (precision <= 0) {
                    type = "VARCHAR(" + DEFAULT_VARCHAR_LENGTH + ")";
                    break;
                }
                if (precision < Integer.MAX_VALUE) {
                    type = "VARCHAR(" + precision + ")";
                    break;
                }
                // Maximum length columns are handled as LONGVARCHAR
            case LONGVARCHAR:
                // The below mappings were generated based on calculating
                // correct maximum column lengths for various character sets.  The byte length
                // of each character will vary.
                if ("varchar".equalsIgnoreCase(origTypeName) && precision == 0xff / bytesPerCharacter) {
                    if (targetVendor == VendorSupport.MySQL) {
                        type = "TINYTEXT";
                    } else {
                        type = "CLOB (" + precision + ")";
                    }
                    break;
                }
                if (   (   "text".equalsIgnoreCase(origTypeName)
                        || "varchar".equalsIgnoreCase(origTypeName)
                       )
                    && precision == 0xffff / bytesPerCharacter
                    ) {
                    if (targetVendor == VendorSupport.MySQL) {
                        type = "TEXT";
                    } else {
                        type = "CLOB (" + precision + ")";
                    }
                    break;
                }
                if (   (   "mediumtext".equalsIgnoreCase(origTypeName)
                        || "varchar".equalsIgnoreCase(origTypeName)
                       )
                    && precision == 0xffffff / bytesPerCharacter
                    ) {
                    if (targetVendor == VendorSupport.MySQL) {
                        type = "MEDIUMTEXT";
                    } else {
                        type = "CLOB (" + precision + ")";
                    }
                    break;
                }
                if (   (   "longtext".equalsIgnoreCase(origTypeName)
                        || "varchar".equalsIgnoreCase(origTypeName)
                        || "nvarchar".equals(origTypeName)
                       )
                    && precision == Integer.MAX_VALUE / bytesPerCharacter
                    ) {
                    if (targetVendor == VendorSupport.MySQL) {
                        type = "LONGTEXT";
                    } else {
                        type = targetVendor.getCLOBDataType(origTypeName);
                    }
                    break;
                }
                // Both xml and ntext are compared case-sensitively in lowercase.
                if ("xml".equals(origTypeName)
                        && (   targetVendor == VendorSupport.MSSQLServer
                            || targetVendor == VendorSupport.MSSQLServerJTDS
                            || targetVendor == VendorSupport.Derby
                            || targetVendor == VendorSupport.DB2
                            || targetVendor == VendorSupport.DB2iSeries
                            || targetVendor == VendorSupport.Oracle)) {
                    type = "xml";
                    break;
                }
                if ((targetVendor == VendorSupport.MSSQLServer || targetVendor == VendorSupport.MSSQLServerJTDS)
                        && "ntext".equals(origTypeName)) {
                    type = "ntext";
                    break;
                }
                if (precision <= 0) {
                    type = "VARCHAR(" + DEFAULT_VARCHAR_LENGTH + ")";
                    break;
                }
                // Derby targets get LONG VARCHAR without a length; others get LONGVARCHAR with the
                // precision, and a maximum size falls through to CLOB.
                if (precision < Integer.MAX_VALUE) {
                	if (targetVendor == VendorSupport.Derby) {
                		type = "LONG VARCHAR";
                	} else {
                		type = "LONGVARCHAR(" + precision + ")";
                	}
                    break;
                }
                // Maximum length columns are handled as CLOB
			case CLOB: {
				if (targetVendor == VendorSupport.MSSQLServerJTDS && "xml".equals(origTypeName)) {
					type = origTypeName;
				} else {
					type = targetVendor.getCLOBDataType(origTypeName);
				}
				break;
			}
            case -102:
            // Targets other than Oracle and Derby get no type here, so getType returns null and
            // logs a warning.
            case -101: {  // Oracle-specific timestamp types
            	if (targetVendor == VendorSupport.Oracle || targetVendor == VendorSupport.Derby) {
            		type = origTypeName;
            	}
            	break;
            }
            case TIMESTAMP: {
            	switch (targetVendor) {
				case Oracle: {
					// A zero precision, or a DATE read from an Oracle source, renders as DATE.
					if (precision == 0 || (sourceVendor == VendorSupport.Oracle && origTypeName.equalsIgnoreCase("date"))) {
						type = "DATE";   // Oracle uses TIMESTAMP(0) for DATE
					} else {
						type = "TIMESTAMP";
					}
					break;
				}
                case MSSQLServer:
                case MSSQLServerJTDS: {
                	// Names are matched case-sensitively, scale 7 is treated as the default and
                	// omitted, so scale 3 gives "datetime2(3)"; any other source name leaves the
                	// type null.
                	if ("smalldatetime".equals(origTypeName)) {
                		type = "SMALLDATETIME";
                	} else if ("datetime2".equals(origTypeName)) {
                		if (scale == 7) {
                			type = "datetime2";
                		} else {
                			type = "datetime2" + "(" + scale + ")";
                		}
                	} else if ("datetime".equals(origTypeName)) {
                		type = "datetime";
                	}
                	break;
                }
				default: {
					type = "TIMESTAMP";
					break;
				}
            	}
                break;
            }
            case DATE:
                if ("YEAR".equalsIgnoreCase(origTypeName)) {
                    type = "YEAR";
                } else {
                    type = "DATE";
                }
                break;
            case TIME:
                switch (targetVendor) {
                case MSSQLServer:
                case MSSQLServerJTDS: {
                	// A scale of 7 is left implicit; scale 0 gives "TIME(0)".
                	if (scale == 7) {
                		type = "TIME";
                	} else {
                		type = "TIME" + "(" + scale + ")";
                	}
                	break;
                }
                default:
                    type = "TIME";
                    break;
                }
                break;
            case -155: {  // SQL Server DATETIMEOFFSET
            	
            	// The default scale of DATETIMEOFFSET is 7, so the scale is only added when it differs.
            	   
            	if (targetVendor == VendorSupport.MSSQLServer || targetVendor == VendorSupport.MSSQLServerJTDS) {
                	if (scale == 7) {
                		type = "DATETIMEOFFSET";
                	} else {
                		type = "DATETIMEOFFSET" + "(" + scale + ")";
                	}
                }
                break;
            }
            case BOOLEAN :
            	type = "BOOLEAN";
            	break;
			case REAL :
				type = "REAL";
				break;
			// Only Oracle keeps the source name and Derby gets REAL; other targets get null.
			case 100 : {  // Oracle BINARY_FLOAT
				if (targetVendor == VendorSupport.Oracle) {
					// Oracle has 'BINARY_DOUBLE' and 'BINARY_FLOAT' as data types in addition to the SQL-92 FLOAT
					type = origTypeName;
				} else if (targetVendor == VendorSupport.Derby) {
					type = "REAL";
				}
				break;
			}
            // Only Oracle keeps the source name and Derby gets DOUBLE; other targets get null.
            case 101: {  // Oracle BINARY_DOUBLE
            	if (targetVendor == VendorSupport.Oracle) {
            		// Oracle has 'BINARY_DOUBLE' and 'BINARY_FLOAT' as data types in addition to the SQL-92 FLOAT
            		type = origTypeName;
            	} else if (targetVendor == VendorSupport.Derby) {
            		type = "DOUBLE";
            	}
            	break;
            }
            case FLOAT:
            case DOUBLE:
                type = "FLOAT";
                break;
            case DECIMAL: {
                switch (targetVendor) {
				// money and smallmoney keep their names; every other SQL Server DECIMAL gets
				// explicit precision and scale even when precision is 0.
				case MSSQLServer:
				case MSSQLServerJTDS: {
					if ("money".equals(origTypeName) || "smallmoney".equals(origTypeName)) {
						type = origTypeName;
					} else {
						type = "DECIMAL(" + precision + "," + scale + ")";
					}
					break typeSwitch;
				}
                // The Oracle case has no break, so after its two checks it falls into the Derby
                // case, whose check repeats the first condition and cannot match.
                case Oracle: {
                	if (origTypeName.equalsIgnoreCase("NUMBER") && precision == 38 && scale == 0) {
                		type = "INTEGER";
                		// Here is a special case for Oracle.  Precision 38 can include up to as many 9s followed
                		// by as many 0s as will fit.  Although precision 38 may not be strictly equal to INTEGER,
                		// it is probably a good match and the best one supported by Mock View.  There is no facility
                		// supported by Mock View currently for storing values that large.                		
                		break typeSwitch;
                	}
                	if (origTypeName.equalsIgnoreCase("NUMBER") && isProcParam) {
                		type = "NUMBER(" + precision + "," + scale + ")";
                		break typeSwitch;
                	}
                }
				case Derby: {
					// Odd special case for Derby where precision 38 cannot fit in a
					// DECIMAL even though DECIMAL(38) is the largest possible value
					// for DECIMAL. An INTEGER can fit 2147483647, but Derby seems to
					// allow values as large as 10000000000000000000000000000000000000.
					// It would be best to map to BIGINT or even JDBC NUMERIC here, but
					// unfortunately there is no support for these in Mock View currently.
					if (origTypeName.equalsIgnoreCase("NUMBER") && precision == 38 && scale == 0) {
						type = "INTEGER";
						break typeSwitch;
					}
					break;
				}

				default:
					break;
                }

                // Reached by all targets except SQL Server: DECIMAL with precision 10 and scale 2
                // gives "DECIMAL(10,2)", and precision 0 gives INTEGER.
                if (precision > 0) {  // DECIMAL and NUMERIC are identical
                    type = "DECIMAL(" + precision + "," + scale + ")";
				} else {
					type = "INTEGER";	
				}

                break;
            }
            case NUMERIC: {
                // Some databases support NUMBER as a datatype, which is translated to be
                // type NUMERIC.  However, there are a couple of special cases that we need
                // to support:
                //   1. Precision 38, scale 0:
                //        We want to translate this to INTEGER
                //   2. Precision 0, scale -127:
                //        We want to translate this to DECIMAL or NUMBER with no sizing specified
                //   3. Precision 126, scale -127:
                //        We want to translate this to FLOAT
                if (origTypeName.equalsIgnoreCase("NUMBER") && precision == 38 && scale == 0) {
                    // This branch yields "INT", whereas the matching DECIMAL case yields
                    // "INTEGER".
                    type = "INT";
                } else if (origTypeName.equalsIgnoreCase("NUMBER") && precision == 0 && scale == -127) {
                    if (targetVendor == VendorSupport.Oracle) {
                        type = "NUMBER";
                    } else {
                        type = "DECIMAL";
                    }
                } else if (origTypeName.equalsIgnoreCase("NUMBER") && precision == 126 && scale == -127) {
                    // Targets other than Oracle and Derby get no type for this combination, so
                    // getType returns null.
                    if (targetVendor == VendorSupport.Oracle) {
                        type = "FLOAT";
                    } else if (targetVendor == VendorSupport.Derby) {
                        type = "REAL";
                    }
                } else if(targetVendor == VendorSupport.POSTGRE) {
	                	if (scale == 0) {
	                		if (precision == 0 || (precision > 130000)) { // Skip out of precision range values
	                			type = "NUMERIC";
	                		} else {
	                			type = "NUMERIC(" + precision + ")";
	                		}
	                	} else {
	                		type = "NUMERIC(" + precision + "," + scale + ")";
	                	} 
                }else {
                    type = "NUMERIC(" + precision + "," + scale + ")";
                }
                break;
            }
            case NCHAR:
                type = getNCHARString(targetVendor, precision);
                break;
            case NVARCHAR:
                type = getNVARCHARString(targetVendor, precision);
                break;
            case LONGNVARCHAR:
                // NTEXT and XML names are case-insensitive here; a precision of Integer.MAX_VALUE
                // with no matching name leaves the type null.
                if (   (   targetVendor == VendorSupport.MSSQLServer
                        || targetVendor == VendorSupport.MSSQLServerJTDS
                        )
                    && "NTEXT".equalsIgnoreCase(origTypeName)
                    ) {
                    type = "NTEXT";
                } else if (targetVendor == VendorSupport.Derby && "NTEXT".equalsIgnoreCase(origTypeName)) {
                    type = VendorSupport.Derby.getCLOBDataType();
                } else if (   (   targetVendor == VendorSupport.MSSQLServer
                               || targetVendor == VendorSupport.MSSQLServerJTDS
                               || targetVendor == VendorSupport.Derby
                               )
                           && "XML".equalsIgnoreCase(origTypeName)
                           ) {
                    type = "XML";
                } else if (precision <= 0) {
                    type = "LONGNVARCHAR(" + DEFAULT_VARCHAR_LENGTH + ")";
                } else {
                    if (precision < Integer.MAX_VALUE) {
                        type = "LONGNVARCHAR(" + precision + ")";
                    }
                }
                break;
			case NCLOB: {
				type = "NCLOB";
				break;
			}
			case NULL:
				// Only DB2 targets map this, and only when the source type name is BOOLEAN;
				// everything else returns null.
				if (targetVendor == VendorSupport.DB2 || targetVendor == VendorSupport.DB2iSeries) {
					if ("BOOLEAN".equalsIgnoreCase(origTypeName)) {
						type = "BOOLEAN";
					}
				}
				break;        
            case OTHER:
                // These names pass through unchanged; REF CURSOR, NVARCHAR2, NCHAR, ROWID and
                // DECFLOAT get the specific handling below, and any other OTHER type also keeps
                // its source name.
                if (   "XML".equalsIgnoreCase(origTypeName)
                    || "CURSOR".equalsIgnoreCase(origTypeName)
                    || "BLOB".equalsIgnoreCase(origTypeName)
                    || "CLOB".equalsIgnoreCase(origTypeName)
                    || "FLOAT".equalsIgnoreCase(origTypeName)
                    || "BINARY_INTEGER".equalsIgnoreCase(origTypeName)
                    || "BINARY_DOUBLE".equalsIgnoreCase(origTypeName)
                    || "TSVECTOR".equalsIgnoreCase(origSourceType)
                    || "TSQUERY".equalsIgnoreCase(origTypeName)
                	) {
                    type = origTypeName;
                } else if ("REF CURSOR".equalsIgnoreCase(origTypeName)) {
                    type = "SYS_REFCURSOR";
                } else if ("NVARCHAR2".equalsIgnoreCase(origTypeName)) {
                    if (precision <= 0) {
                        type = "NVARCHAR2(" + DEFAULT_VARCHAR_LENGTH / 2 + ")";
                    } else {
                        type = "NVARCHAR2(" + precision + ")";
                    }
                } else if ("NCHAR".equalsIgnoreCase(origTypeName)) {
                    if (precision <= 0) {
                        type = "NCHAR(" + DEFAULT_CHAR_LENGTH + ")";
                    } else if (precision < 2000) {
                        type = "NCHAR(" + precision + ")";
                    }
                } else if ("ROWID".equalsIgnoreCase(origTypeName)) {
                    if (targetVendor == VendorSupport.Derby) {
                        type = "CHAR(36)";   // Closest equivalent in Derby
                    } else {
                        type = origTypeName;
                    }
                } else if ("DECFLOAT".equalsIgnoreCase(origTypeName)) {
                    if (targetVendor == VendorSupport.DB2) {
                        // For a DB2 target, precision 34 or 16 is kept and any other value becomes
                        // 34; every other target gets DOUBLE.
                        switch (precision) {
                        case DEFAULT_DECFLOAT_LENGTH:
                        case 16:
                            type = "DECFLOAT(" + precision + ")";
                            break;
                        default:
                            type = "DECFLOAT(" + DEFAULT_DECFLOAT_LENGTH + ")";
                        break;
                        }
                    } else {
                        type = "DOUBLE";
                    }
                } else {
                    type = origTypeName;
                }
                break;
            case STRUCT:
                type = origTypeName;
                break;
            case DISTINCT:
                type = origTypeName;
                break;
            case SQLXML:
                type = "XML";
                break;
            case ARRAY: {
				// Read the array type and append with []
				if (targetVendor == VendorSupport.POSTGRE) {
					if (origTypeName.startsWith("_")) {
						type = origTypeName.substring(1) + "[]";
					}
				} else {
					type = origTypeName;
				}
				break;
			}
            default:
                break;
        }

        // A null result reaches callers as is; canBeUsedInSelect then treats the column as usable.
        if (type == null) {
            logger.log(Level.WARNING, "Failed to lookup type for column %s with original type %s, type %s, precision %s, scale %s",
                    name, origTypeName, Integer.valueOf(this.type), Integer.valueOf(precision), Integer.valueOf(scale));
        }
        return type;
	}

	public int getPrecision() {
		return precision;
	}
	
	
	/**
	 * Resolves the column's type name to its source type using the vendor detected from the
	 * connection, not the source vendor. For DB2 a schema-qualified or unqualified name is looked
	 * up; on success both name and type code are replaced and the source type is cleared. Names
	 * that split into any other number of parts are not looked up. For SQL Server only the name is
	 * replaced, and other vendors change nothing. Failures keep the JDBC values and are only
	 * logged at debug level.
	 */
	private void resolveUdt(Connection conn, String schema) {
		boolean udtFixed = false;
		VendorSupport connectionVendor = VendorSupport.getVendorSupport(conn);
		String udtSourceName;
		int udtMappedType;
	
		if (   connectionVendor.equals(VendorSupport.DB2)
				|| connectionVendor.equals(VendorSupport.DB2iSeries)
				) {
			udtSourceName = null;
			udtMappedType = Integer.MIN_VALUE;
	
			try {
				String[] tn = DbHelper.parseFullDbPath(origTypeName);
				
				// A null split means an unqualified name, a two-part split gives schema and name,
				// and other lengths leave udtSourceName null.
				if (tn != null && tn.length == 2) {
					udtSourceName = UDTHelper.getUdtSourceName(conn, tn[0], tn[1], schema, this);
				} else if (tn == null) {
					udtSourceName = UDTHelper.getUdtSourceName(conn, null, origTypeName, schema, this);
				}
		
				if (udtSourceName != null) {
					udtMappedType = UDTHelper.getJavaSQLTypeCode(udtSourceName);
					
					// Integer.MIN_VALUE marks a source name with no known JDBC type code, in which
					// case name and type stay unchanged.
					if (udtMappedType != Integer.MIN_VALUE) {
						// UDT Name resolution and UDT type mapping were successful
						udtFixed = true;
						// update member variables with UDT source info
						origTypeName = udtSourceName;
						type = udtMappedType;
						origSourceType = null;
					}
				}
			} catch (Exception e) {
				// We want to handle all exceptions in the same way, which is keep the JDBC type
				// name for the column.
				udtFixed = false;
			}
		} else if (   connectionVendor.equals(VendorSupport.MSSQLServer)
				   || connectionVendor.equals(VendorSupport.MSSQLServerJTDS)
				   ) {
			// Only SQLException is caught here, whereas the DB2 branch catches any Exception.
			try {
				udtSourceName = UDTHelper.getUdtSourceName(conn, null, origTypeName, schema, this);
		
				if (udtSourceName != null) {
					// UDT Name resolution was successful
					udtFixed = true;
					// update member variables with UDT source info
					origTypeName = udtSourceName;
				}
			} catch (SQLException se) {
				// We want to handle all exceptions in the same way, which is keep the JDBC type
				// name for the column.
				udtFixed = false;
			}
		}

		if (udtFixed == false) {
			logger.log(Level.DEBUG, MessageFormat.format("UDT resolution for column ''{0}'' of data type ''{1}'' not necessary or failed.",
					name, origTypeName));
		}
	}

	/**
	 * After a successful DB2 type resolution this is the source type's code, not the DATA_TYPE
	 * originally read.
	 */
	public int getTypeNum() {
		return type;
	}

	@Override
	public String toString() {
		// Unique key, identity increment and mode, default value and bytes per character are not
		// part of this text.
		return "ColumnDefinition[name=" + name + ", type=" + type + ", origTypeName=" + origTypeName +
				", origSourceType=" + origSourceType + ", precision=" + precision + ", scale=" + scale +
				", isPrimaryKey=" + isPrimaryKey + ", autoIncrementStart=" + autoIncrementStart +
				", notNull=" + notNull + "]";
	}

	public boolean isInvalidColumnName() {
		// This is only true for a procedure parameter without a name
		return invalidColumnName;
	}
}
