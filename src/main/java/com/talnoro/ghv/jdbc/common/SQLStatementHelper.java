package com.talnoro.ghv.jdbc.common;

import java.io.StringReader;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.jsqlparser.parser.CCJSqlParserManager;
import net.sf.jsqlparser.statement.create.table.CreateTable;

/**
 * Rewrites a CREATE TABLE statement from one vendor's syntax into another's: column types go
 * through ColumnDefinition's mapping and identity clauses become the target's. The table name is
 * kept as written.
 */
public class SQLStatementHelper {

	/**
	 * Vendor type names that are not java.sql.Types names, with the type they stand for.
	 */
	private static final Map<String, Integer> TYPE_ALIASES = new HashMap<String, Integer>();
	static {
		TYPE_ALIASES.put("INT", Types.INTEGER);
		TYPE_ALIASES.put("DEC", Types.DECIMAL);
		TYPE_ALIASES.put("CHARACTER", Types.CHAR);
		TYPE_ALIASES.put("NUMBER", Types.NUMERIC);
		TYPE_ALIASES.put("MONEY", Types.DECIMAL);
		TYPE_ALIASES.put("SMALLMONEY", Types.DECIMAL);
		TYPE_ALIASES.put("VARCHAR2", Types.VARCHAR);
		TYPE_ALIASES.put("NVARCHAR2", Types.NVARCHAR);
		TYPE_ALIASES.put("TEXT", Types.LONGVARCHAR);
		TYPE_ALIASES.put("NTEXT", Types.LONGNVARCHAR);
		TYPE_ALIASES.put("IMAGE", Types.LONGVARBINARY);
		TYPE_ALIASES.put("DATETIME", Types.TIMESTAMP);
		TYPE_ALIASES.put("DATETIME2", Types.TIMESTAMP);
		TYPE_ALIASES.put("SMALLDATETIME", Types.TIMESTAMP);
		TYPE_ALIASES.put("BOOL", Types.BOOLEAN);
		TYPE_ALIASES.put("XML", Types.SQLXML);
	}

	/**
	 * The size that a type written without one stands for.
	 */
	private static final Map<String, List<String>> DEFAULT_SIZES = new HashMap<String, List<String>>();
	static {
		DEFAULT_SIZES.put("MONEY", Arrays.asList("19", "4"));
		DEFAULT_SIZES.put("SMALLMONEY", Arrays.asList("10", "4"));
		DEFAULT_SIZES.put("IMAGE", Arrays.asList("MAX"));
		DEFAULT_SIZES.put("BINARY", Arrays.asList("1"));
		DEFAULT_SIZES.put("VARBINARY", Arrays.asList("1"));
	}

	private final VendorSupport source;
	private final VendorSupport target;
	private String createTableSQL;

	public SQLStatementHelper(VendorSupport source, VendorSupport target) {
		this.source = source;
		this.target = target;
	}

	/**
	 * Parses the statement and builds the target's form; the same vendor on both sides keeps it as
	 * it is.
	 */
	public void parse(String createTableSql) throws Exception {
		if (source == target) {
			createTableSQL = createTableSql;
			return;
		}
		CreateTable createTable = (CreateTable) new CCJSqlParserManager().parse(new StringReader(createTableSql));
		StringBuilder sql = new StringBuilder("CREATE TABLE ").append(createTable.getTable().getWholeTableName()).append(" (");
		String separator = "";
		for (Object o : createTable.getColumnDefinitions()) {
			net.sf.jsqlparser.statement.create.table.ColumnDefinition column = (net.sf.jsqlparser.statement.create.table.ColumnDefinition) o;
			List<String> specs = new ArrayList<String>();
			if (column.getColumnSpecStrings() != null) {
				for (Object spec : column.getColumnSpecStrings()) {
					specs.add(spec.toString());
				}
			}
			List<?> arguments = column.getColDataType().getArgumentsStringList();
			if (arguments == null && !specs.isEmpty() && specs.get(0).startsWith("(")) {
				// A size such as (max) comes back as a column spec.
				String size = specs.remove(0);
				arguments = Arrays.asList(size.substring(1, size.length() - 1).split(","));
			}
			sql.append(separator).append(column.getColumnName()).append(' ')
					.append(convertType(column.getColumnName(), column.getColDataType().getDataType(), arguments))
					.append(convertSpecs(specs));
			separator = ", ";
		}
		if (createTable.getIndexes() != null) {
			for (Object index : createTable.getIndexes()) {
				sql.append(", ").append(index);
			}
		}
		createTableSQL = sql.append(')').toString();
	}

	public String getCreateTableSQL() {
		return createTableSQL;
	}

	private String convertType(String name, String typeName, List<?> arguments) throws IllegalAccessException {
		String upper = typeName.toUpperCase();
		Integer typeCode = TYPE_ALIASES.get(upper);
		if (typeCode == null) {
			typeCode = UDTHelper.getJavaSQLTypeCode(upper);
		}
		if (typeCode == Integer.MIN_VALUE) {
			return typeName + (arguments == null ? "" : "(" + join(arguments) + ")");
		}
		if (arguments == null) {
			arguments = DEFAULT_SIZES.get(upper);
		}
		if (arguments == null && (typeCode == Types.NUMERIC || typeCode == Types.DECIMAL)) {
			// A number with no size (NUMBER, NUMERIC, DECIMAL) may hold any number, fractions included.
			typeCode = Types.DOUBLE;
		}
		int precision = arguments == null || arguments.isEmpty() ? 0 : size(arguments.get(0));
		int scale = arguments == null || arguments.size() < 2 ? 0 : size(arguments.get(1));
		if (precision == Integer.MAX_VALUE && (typeCode == Types.VARCHAR || typeCode == Types.NVARCHAR)) {
			// (max) sizes are long types.
			typeCode = Types.LONGVARCHAR;
		}
		// There is no connection to resolve user-defined types through, which a DB2 source would
		// try, and DB2 has no other effect on the mapping.
		VendorSupport columnSource = source == VendorSupport.DB2 || source == VendorSupport.DB2iSeries ? VendorSupport.Derby : source;
		// Type names are compared as the vendors' metadata reports them, in lower case for SQL Server.
		String type = new ColumnDefinition(name, typeCode, typeName.toLowerCase(), precision, scale, 0, null, columnSource, null).getType(target);
		return type == null || type.isEmpty() ? typeName : type;
	}

	private static int size(Object argument) {
		String text = argument.toString().trim();
		return "MAX".equalsIgnoreCase(text) ? Integer.MAX_VALUE : Integer.parseInt(text);
	}

	private static String join(List<?> values) {
		StringBuilder joined = new StringBuilder();
		for (Object value : values) {
			joined.append(joined.length() == 0 ? "" : ",").append(value);
		}
		return joined.toString();
	}

	/**
	 * Keeps the column's constraints and default, turning MySQL's AUTO_INCREMENT and SQL Server's
	 * IDENTITY(start,increment) into the target's identity clause.
	 */
	private String convertSpecs(List<String> specs) {
		StringBuilder converted = new StringBuilder();
		for (int i = 0; i < specs.size(); i++) {
			String spec = specs.get(i);
			if ("AUTO_INCREMENT".equalsIgnoreCase(spec)) {
				converted.append(' ').append(target.getAIString(1, 1, false));
			} else if ("IDENTITY".equalsIgnoreCase(spec)) {
				int start = 1;
				int increment = 1;
				if (i + 1 < specs.size() && specs.get(i + 1).startsWith("(")) {
					String[] seed = specs.get(++i).replaceAll("[()\\s]", "").split(",");
					start = Integer.parseInt(seed[0]);
					increment = seed.length > 1 ? Integer.parseInt(seed[1]) : 1;
				}
				converted.append(' ').append(target.getAIString(start, increment, false));
			} else {
				converted.append(' ').append(spec);
			}
		}
		return converted.toString();
	}
}
