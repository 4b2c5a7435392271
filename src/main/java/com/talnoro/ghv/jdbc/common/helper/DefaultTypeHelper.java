/*
 * Base ITypeHelper with no type handling: it keeps the VendorSupport given at construction for
 * subclasses, and its checkForTypes does nothing, so the columns and tableTypeColumns are left as
 * passed.
 */
package com.talnoro.ghv.jdbc.common.helper;

import com.talnoro.ghv.jdbc.common.ColumnDefinition;
import com.talnoro.ghv.jdbc.common.ConnectionHandlerInterface;
import com.talnoro.ghv.jdbc.common.VendorSupport;

import java.sql.Connection;
import java.util.List;

public class DefaultTypeHelper implements ITypeHelper {

	protected VendorSupport vendor;

	public DefaultTypeHelper(VendorSupport vendor) {
			this.vendor = vendor;
	}

		@Override
		public void checkForTypes(List<ColumnDefinition> cols, String table, String schema, Connection dbc, Connection tdbc, ConnectionHandlerInterface proxy, List<String> tableTypeColumns, boolean create, boolean getTableColumns) {

		}
}
