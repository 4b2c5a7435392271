/*
 * Chooses a type helper by vendor: Oracle gets its own helper, every other vendor the default one.
 */
package com.talnoro.ghv.jdbc.common.helper;

import com.talnoro.ghv.jdbc.common.VendorSupport;

public class TypeHelperFactory {

	public static ITypeHelper getTypeHelper(VendorSupport vendorSupport) {
		switch (vendorSupport) {
		case Oracle:
			return new OracleTypeHelper(vendorSupport);
		default:
			return new DefaultTypeHelper(vendorSupport);
		}
	}

}
