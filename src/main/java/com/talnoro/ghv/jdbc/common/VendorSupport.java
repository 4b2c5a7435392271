package com.talnoro.ghv.jdbc.common;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.regex.Pattern;

/**
 * The database vendors the driver knows, each with its own naming, quoting and type rules.
 */
public enum VendorSupport {
    /** DB2 for Linux, Unix and Windows, and DB2 for z/OS (isOnZOS tells them apart). */
    DB2('"', '"', true),
    /** DB2 for i (iSeries). */
    DB2iSeries('"', '"', true),
    Derby('"', '"', true),
    Oracle('"', '"', true),
    MySQL('`', '`', null),
    /** SQL Server through Microsoft's driver. */
    MSSQLServer('[', ']', null),
    /** SQL Server through the jTDS driver. */
    MSSQLServerJTDS('[', ']', null),
    POSTGRE('"', '"', false),
    H2('"', '"', true);

    private static final Pattern PLAIN_NAME = Pattern.compile("[A-Za-z]\\w*");

    private final char openQuote;
    private final char closeQuote;
    /** True when unquoted names fold to upper case, false for lower case, null when kept as written. */
    private final Boolean upperCaseNames;

    VendorSupport(char openQuote, char closeQuote, Boolean upperCaseNames) {
        this.openQuote = openQuote;
        this.closeQuote = closeQuote;
        this.upperCaseNames = upperCaseNames;
    }

    /**
     * The vendor of the database behind a connection, from its metadata. A database that is none
     * of the known vendors is treated as Derby, whose rules are plain standard SQL.
     */
    public static VendorSupport getVendorSupport(Connection connection) {
        String product = "";
        String driver = "";
        try {
            DatabaseMetaData md = connection.getMetaData();
            product = String.valueOf(md.getDatabaseProductName());
            driver = String.valueOf(md.getDriverName());
        } catch (SQLException e) {
            // Unknown: fall through to the default below.
        }
        if (product.startsWith("DB2")) {
            return product.contains("AS/400") || product.contains("for i") ? DB2iSeries : DB2;
        }
        if (product.startsWith("Oracle")) {
            return Oracle;
        }
        if (product.startsWith("MySQL") || product.startsWith("MariaDB")) {
            return MySQL;
        }
        if (product.startsWith("Microsoft SQL Server")) {
            return driver.toLowerCase().contains("jtds") ? MSSQLServerJTDS : MSSQLServer;
        }
        if (product.startsWith("PostgreSQL")) {
            return POSTGRE;
        }
        if (product.startsWith("H2")) {
            return H2;
        }
        return Derby;
    }

    /**
     * Normalises a name as this vendor stores it: a quoted name loses its quotes and keeps its
     * case, an unquoted one is folded. Each part of a dotted name is handled on its own.
     */
    public String handleName(String name) {
        if (name == null) {
            return null;
        }
        StringBuilder handled = new StringBuilder();
        for (String part : name.split("\\.", -1)) {
            if (handled.length() > 0) {
                handled.append('.');
            }
            String trimmed = part.trim();
            if (isQuoted(trimmed)) {
                handled.append(trimmed, 1, trimmed.length() - 1);
            } else if (upperCaseNames == null) {
                handled.append(trimmed);
            } else {
                handled.append(upperCaseNames ? trimmed.toUpperCase() : trimmed.toLowerCase());
            }
        }
        return handled.toString();
    }

    /**
     * Quotes each part of a name that would not keep its spelling unquoted; quoted parts and plain
     * names in the vendor's own case are returned as they are.
     */
    public String quoteIfNeeded(String identifier) {
        if (identifier == null || isQuoted(identifier)) {
            return identifier;
        }
        StringBuilder quoted = new StringBuilder();
        for (String part : identifier.split("\\.", -1)) {
            if (quoted.length() > 0) {
                quoted.append('.');
            }
            boolean plain = PLAIN_NAME.matcher(part).matches()
                    && (upperCaseNames == null || part.equals(upperCaseNames ? part.toUpperCase() : part.toLowerCase()));
            quoted.append(plain || isQuoted(part) ? part : openQuote + part + closeQuote);
        }
        return quoted.toString();
    }

    private static boolean isQuoted(String name) {
        if (name.length() < 2) {
            return false;
        }
        char first = name.charAt(0);
        char last = name.charAt(name.length() - 1);
        return (first == '"' || first == '\'' || first == '`') && first == last || first == '[' && last == ']';
    }

    /**
     * Removes this vendor's identifier quotes outside string literals, so the SQL runs on Derby
     * and parses with JSqlParser.
     */
    public String removeQuotesForDerby(String sql) {
        if (sql == null) {
            return null;
        }
        StringBuilder result = new StringBuilder(sql.length());
        boolean inLiteral = false;
        for (char c : sql.toCharArray()) {
            if (c == '\'') {
                inLiteral = !inLiteral;
            } else if (!inLiteral && (c == openQuote || c == closeQuote || (this == MSSQLServer || this == MSSQLServerJTDS) && c == '"')) {
                continue;
            }
            result.append(c);
        }
        return result.toString();
    }

    /**
     * A row for each table or view of that exact name (not a pattern); the caller closes it.
     */
    public ResultSet findTable(Connection connection, String schema, String table) throws SQLException {
        DatabaseMetaData md = connection.getMetaData();
        if (this == MySQL) {
            return exactly(md.getTables(schema, null, toPattern(md, table), null), "TABLE", null, table);
        }
        return exactly(md.getTables(null, toPattern(md, schema), toPattern(md, table), null), "TABLE", schema, table);
    }

    /**
     * The parameter rows of a procedure, as DatabaseMetaData.getProcedureColumns gives them. An
     * Oracle package member is named "PACKAGE.PROCEDURE". The caller closes the result.
     */
    public ResultSet findProcedureColumns(Connection connection, String schema, String procName) throws SQLException {
        DatabaseMetaData md = connection.getMetaData();
        if (this == MySQL) {
            return exactly(md.getProcedureColumns(schema, null, toPattern(md, procName), null), "PROCEDURE", null, procName);
        }
        String packageName = null;
        if (this == Oracle && procName.contains(".")) {
            packageName = procName.substring(0, procName.indexOf('.'));
            procName = procName.substring(procName.indexOf('.') + 1);
        }
        return exactly(md.getProcedureColumns(packageName, toPattern(md, schema), toPattern(md, procName), null), "PROCEDURE", schema, procName);
    }

    /**
     * A metadata search pattern for this name (null stays null), its wildcards escaped where the
     * driver has an escape; exactly then drops what the pattern matched beyond the name.
     */
    String toPattern(DatabaseMetaData md, String name) throws SQLException {
        String escape = md.getSearchStringEscape();
        if (name == null || escape == null || escape.isEmpty()) {
            return name;
        }
        return name.replace(escape, escape + escape).replace("_", escape + "_").replace("%", escape + "%");
    }

    /**
     * The rows of a metadata listing whose TABLE_NAME (and TABLE_SCHEM, where given) are exactly
     * these; with the prefix PROCEDURE, PROCEDURE_NAME and PROCEDURE_SCHEM.
     */
    static ResultSet exactly(final ResultSet rows, final String prefix, final String schema, final String table) {
        return (ResultSet) Proxy.newProxyInstance(ResultSet.class.getClassLoader(), new Class<?>[] { ResultSet.class }, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                try {
                    if (!method.getName().equals("next")) {
                        return method.invoke(rows, args);
                    }
                    while (rows.next()) {
                        if (table.equals(rows.getString(prefix + "_NAME")) && (schema == null || rows.getString(prefix + "_SCHEM") == null
                                || schema.equals(rows.getString(prefix + "_SCHEM")))) {
                            return true;
                        }
                    }
                    return false;
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            }
        });
    }

    /**
     * The identity or auto-increment clause of a column definition.
     */
    public String getAIString(int start, int increment, boolean generatedAlways) {
        switch (this) {
            case MySQL:
                return "AUTO_INCREMENT";
            case MSSQLServer:
            case MSSQLServerJTDS:
                return "IDENTITY(" + start + "," + increment + ")";
            default:
                String separator = this == DB2 || this == DB2iSeries || this == Derby ? ", " : " ";
                return "GENERATED " + (generatedAlways ? "ALWAYS" : "BY DEFAULT") + " AS IDENTITY (START WITH " + start
                        + separator + "INCREMENT BY " + increment + ")";
        }
    }

    public String getBLOBDataType() {
        switch (this) {
            case MySQL:
                return "LONGBLOB";
            case MSSQLServer:
            case MSSQLServerJTDS:
                return "VARBINARY(MAX)";
            case POSTGRE:
                return "BYTEA";
            default:
                return "BLOB";
        }
    }

    public String getCLOBDataType() {
        return getCLOBDataType(null);
    }

    /**
     * @param origTypeName the source column's type name; a national type (n...) keeps national
     *        characters where the vendor has a type for them
     */
    public String getCLOBDataType(String origTypeName) {
        boolean national = origTypeName != null && origTypeName.toLowerCase().startsWith("n");
        switch (this) {
            case MySQL:
                return "LONGTEXT";
            case MSSQLServer:
            case MSSQLServerJTDS:
                return national ? "NVARCHAR(MAX)" : "VARCHAR(MAX)";
            case POSTGRE:
                return "TEXT";
            case Oracle:
                return national ? "NCLOB" : "CLOB";
            default:
                return "CLOB";
        }
    }

    /**
     * The connection's current schema (its database, on MySQL).
     */
    public String getDefaultSchema(Connection connection) throws SQLException {
        return this == MySQL ? connection.getCatalog() : connection.getSchema();
    }

    /**
     * Makes the schema the connection's current one; a null schema changes nothing.
     */
    public void setDefaultSchema(Connection connection, String schema) throws SQLException {
        if (schema == null) {
            return;
        }
        if (this == MySQL) {
            connection.setCatalog(schema);
        } else {
            connection.setSchema(schema);
        }
    }

    public boolean supportsSchemas() {
        return this != MySQL;
    }

    /**
     * Whether learnt stored procedures can be created in, listed on and dropped from this vendor's
     * database.
     */
    public boolean supportsProcedures() {
        return this == DB2 || this == DB2iSeries || this == Oracle;
    }

    /**
     * How learnt stored procedures are generated for this vendor; only where supportsProcedures.
     */
    public StoredProcedureStrategy getStoredProcedureStrategy(String schema) throws SQLException {
        switch (this) {
            case DB2:
            case DB2iSeries:
                return new StoredProcedureDB2();
            case Oracle:
                return new StoredProcedureOracle(schema);
            default:
                throw new SQLException("Stored procedures are not supported on " + this);
        }
    }

    /**
     * The keyword that makes a SELECT return each row once.
     */
    public String getUniqueKeyword() {
        return this == Oracle ? "UNIQUE" : "DISTINCT";
    }

    /**
     * Maps a learnt parameter data type to the column type that stores its values here: cursors
     * are stored as the index of their result set, booleans as 0 or 1.
     */
    public String mapDataType(String parmDataType) {
        if (parmDataType == null) {
            return StoredProcedureConstants.DEFAULT_STRING;
        }
        String upper = parmDataType.trim().toUpperCase();
        if (upper.equals("CURSOR") || upper.equals("SYS_REFCURSOR") || upper.equals("REF CURSOR")) {
            return "INTEGER";
        }
        if (upper.equals("BOOLEAN")) {
            return "SMALLINT";
        }
        if (this != Oracle) {
            return parmDataType.replaceAll("(?i)\\bN?VARCHAR2\\b", "VARCHAR").replaceAll("(?i)^NUMBER\\b", "DECIMAL");
        }
        return parmDataType;
    }

    /**
     * True for DB2 for z/OS, whose product version starts with "DSN".
     */
    public boolean isOnZOS(Connection connection, String schema) throws SQLException {
        if (this != DB2 || connection == null) {
            return false;
        }
        String version = connection.getMetaData().getDatabaseProductVersion();
        return version != null && version.startsWith("DSN");
    }

    /**
     * Rebuilds an Oracle ARRAY (oracle.sql.ARRAY, loaded by reflection) so that its type belongs
     * to the given schema on the given connection.
     */
    public Object rewriteVarraySchema(Object array, String schema, Connection connection) throws SQLException,
            ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        String typeName = (String) array.getClass().getMethod("getSQLTypeName").invoke(array);
        String newTypeName = schema + "." + typeName.substring(typeName.lastIndexOf('.') + 1);
        Object elements = array.getClass().getMethod("getArray").invoke(array);
        Class<?> descriptorClass = Class.forName("oracle.sql.ArrayDescriptor");
        Object descriptor = descriptorClass.getMethod("createDescriptor", String.class, Connection.class)
                .invoke(null, newTypeName, connection);
        try {
            return array.getClass().getConstructor(descriptorClass, Connection.class, Object.class)
                    .newInstance(descriptor, connection, elements);
        } catch (InstantiationException e) {
            throw new SQLException("Unable to rebuild array of type " + newTypeName, e);
        }
    }
}
