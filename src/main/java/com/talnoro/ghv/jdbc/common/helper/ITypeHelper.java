/*
 * Contract for vendor-specific handling of a table's column types, given a source and a target
 * connection, a status proxy, and flags for creating types and collecting table-type columns.
 */
package com.talnoro.ghv.jdbc.common.helper;

import com.talnoro.ghv.jdbc.common.ColumnDefinition;
import com.talnoro.ghv.jdbc.common.ConnectionHandlerInterface;

import java.sql.Connection;
import java.util.List;

public interface ITypeHelper {

	public void checkForTypes(List<ColumnDefinition> cols, String table, String schema, Connection db, Connection tdb, ConnectionHandlerInterface proxy, List<String> tableTypeColumns, boolean create, boolean getTableColumns);
	
}
