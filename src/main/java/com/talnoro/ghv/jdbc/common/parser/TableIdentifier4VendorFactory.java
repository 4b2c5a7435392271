/*
 * Chooses a table-identifier handler by vendor: Oracle gets its own, every other vendor the
 * default, which is given the vendor.
 */
package com.talnoro.ghv.jdbc.common.parser;

import com.talnoro.ghv.jdbc.common.VendorSupport;

public class TableIdentifier4VendorFactory {

	public static ITableIdentifier4Vendor getTableIdentifier4Vendor(VendorSupport vendorSupport) {
		switch (vendorSupport) {
		case Oracle:
			return new TableIdentifier4Oracle();
		default:
			break;
		}
		return new TableIdentifier4VendorDefault(vendorSupport);
	}

}
