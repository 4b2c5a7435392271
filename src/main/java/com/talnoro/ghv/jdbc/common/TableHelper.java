package com.talnoro.ghv.jdbc.common;

import com.ibm.greenhat.logging.Level;
import com.ibm.greenhat.logging.Logger;
import com.ibm.greenhat.logging.LoggerFactory;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reads table definitions from database metadata and builds the SQL that recreates or reads them.
 */
public class TableHelper {

	private static final Logger logger = LoggerFactory.getLogger(TableHelper.class);

	/**
	 * The tables and views of a schema (of the owner when no schema is given), each with its
	 * schema.
	 */
	public Collection<IdentifiedTable> getTables(Connection con, String schema, String owner) throws SQLException {
		List<IdentifiedTable> tables = new ArrayList<IdentifiedTable>();
		VendorSupport vendor = VendorSupport.getVendorSupport(con);
		String tableSchema = schema != null ? schema : owner;
		ResultSet rs = vendor == VendorSupport.MySQL
				? con.getMetaData().getTables(tableSchema, null, "%", new String[] { "TABLE", "VIEW" })
				: con.getMetaData().getTables(null, tableSchema == null ? null : vendor.handleName(tableSchema), "%", new String[] { "TABLE", "VIEW" });
		try {
			while (rs.next()) {
				tables.add(new IdentifiedTable(rs.getString("TABLE_NAME"), null, rs.getString("TABLE_SCHEM")));
			}
		} finally {
			rs.close();
		}
		return tables;
	}

	/**
	 * The columns of a table in table order, with its primary key and identity columns; empty
	 * when the table does not exist. The table is looked up in its own schema, else in the
	 * connection's current one, by its name as written and then upper-cased.
	 *
	 * @param hostName passed on to the column definitions (a URL, schema or owner; may be null)
	 */
	public TableDefinition findTableDefinition(Connection con, IdentifiedTable table, String hostName) throws SQLException {
		VendorSupport vendor = VendorSupport.getVendorSupport(con);
		String schema = table.getSchema() != null ? IdentifiedTable.unquote(table.getSchema()) : vendor.getDefaultSchema(con);
		String name = IdentifiedTable.unquote(table.getName());
		TableDefinition definition = readColumns(con, vendor, schema, name, hostName);
		if (definition.isEmpty() && !name.equals(name.toUpperCase())) {
			definition = readColumns(con, vendor, schema, name.toUpperCase(), hostName);
		}
		return definition;
	}

	private TableDefinition readColumns(Connection con, VendorSupport vendor, String schema, String name, String hostName) throws SQLException {
		DatabaseMetaData md = con.getMetaData();
		String catalog = vendor == VendorSupport.MySQL ? schema : null;
		String schemaPattern = vendor == VendorSupport.MySQL ? null : vendor.toPattern(md, schema);
		String namePattern = vendor.toPattern(md, name);
		Set<String> primaryKeys = new HashSet<String>();
		ResultSet rs = md.getPrimaryKeys(catalog, schema, name);
		try {
			while (rs.next()) {
				primaryKeys.add(rs.getString("COLUMN_NAME"));
			}
		} finally {
			rs.close();
		}
		// jTDS reports identity columns only in the type name, such as "int identity".
		Set<String> identityColumns = new HashSet<String>();
		if (vendor == VendorSupport.MSSQLServerJTDS) {
			rs = VendorSupport.exactly(md.getColumns(catalog, schemaPattern, namePattern, null), "TABLE", schema, name);
			try {
				while (rs.next()) {
					if (rs.getString("TYPE_NAME").toLowerCase().endsWith("identity")) {
						identityColumns.add(rs.getString("COLUMN_NAME"));
					}
				}
			} finally {
				rs.close();
			}
		}
		TableDefinition definition = new TableDefinition();
		rs = VendorSupport.exactly(md.getColumns(catalog, schemaPattern, namePattern, null), "TABLE", schema, name);
		try {
			definition.addAll(ColumnDefinition.create(vendor, rs, primaryKeys, identityColumns, con, hostName));
		} finally {
			rs.close();
		}
		return definition;
	}

	/**
	 * Whether the table has columns that this vendor cannot select directly: XML columns on
	 * Derby.
	 */
	public boolean isTableWithSpecialColumn(Connection con, IdentifiedTable table, VendorSupport vendor) {
		if (vendor != VendorSupport.Derby || table == null) {
			return false;
		}
		try {
			for (ColumnDefinition column : findTableDefinition(con, table, null)) {
				if (column.getTypeNum() == Types.SQLXML) {
					return true;
				}
			}
		} catch (SQLException e) {
			logger.log(Level.WARNING, e, "Caught exception reading the columns of " + table);
		}
		return false;
	}

	/**
	 * The select list for a table with special columns, ending with a space. Each XML column is
	 * serialised as a CLOB labelled with its 1-based position, and columnMap maps that position to
	 * the column's name; other columns are qualified by the alias, else by the (schema and) table.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public String generateQueryColumnListForTableWithSpecialColumn(Connection con, IdentifiedTable table, boolean hasAlias,
			boolean hasSchema, Map columnMap, VendorSupport vendor) {
		String qualifier = hasAlias ? table.getAlias() + "."
				: (hasSchema ? table.getSchema() + "." : "") + vendor.quoteIfNeeded(table.getName()) + ".";
		StringBuilder columns = new StringBuilder();
		try {
			int position = 1;
			for (ColumnDefinition column : findTableDefinition(con, table, null)) {
				if (position > 1) {
					columns.append(", ");
				}
				String columnName = qualifier + vendor.quoteIfNeeded(column.getName());
				if (column.getTypeNum() == Types.SQLXML) {
					columns.append("XMLSERIALIZE(").append(columnName).append(" AS CLOB) AS \"").append(position).append('"');
					columnMap.put(position, column.getName());
				} else {
					columns.append(columnName);
				}
				position++;
			}
		} catch (SQLException e) {
			logger.log(Level.WARNING, e, "Caught exception reading the columns of " + table);
		}
		return columns.append(' ').toString();
	}

	/**
	 * The CREATE TABLE statement for the target vendor.
	 *
	 * @param withPrimaryKey whether the primary key columns form a PRIMARY KEY clause
	 * @param nestedTableColumns Oracle columns of a nested table type, each stored in a table of
	 *        its own
	 */
	public String getTableCreationSQL(VendorSupport target, List<ColumnDefinition> cols, String schema, String table,
			boolean withPrimaryKey, List<String> nestedTableColumns) {
		StringBuilder sql = new StringBuilder("CREATE TABLE ");
		if (schema != null && schema.length() > 0) {
			sql.append(schema).append('.');
		}
		sql.append(table).append(" (");
		StringBuilder keys = new StringBuilder();
		for (int i = 0; i < cols.size(); i++) {
			ColumnDefinition column = cols.get(i);
			sql.append(i == 0 ? "" : ", ").append(column.asSql(target));
			if (column.isPrimaryKey()) {
				keys.append(keys.length() == 0 ? "" : ", ").append(target.quoteIfNeeded(column.getName()));
			}
		}
		if (withPrimaryKey && keys.length() > 0) {
			sql.append(", PRIMARY KEY (").append(keys).append(')');
		}
		sql.append(')');
		if (target == VendorSupport.Oracle && nestedTableColumns != null) {
			for (String column : nestedTableColumns) {
				sql.append(" NESTED TABLE ").append(target.quoteIfNeeded(column)).append(" STORE AS ")
						.append(target.quoteIfNeeded(IdentifiedTable.unquote(table) + "_" + column));
			}
		}
		return sql.toString();
	}
}
