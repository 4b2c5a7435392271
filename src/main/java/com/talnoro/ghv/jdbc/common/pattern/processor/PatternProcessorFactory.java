/*
 * Chooses a pattern processor for a statement by vendor: both DB2 variants share one, both SQL
 * Server drivers another, Oracle has its own, and every other vendor gets the generic processor,
 * the type all of them are returned as.
 */
package com.talnoro.ghv.jdbc.common.pattern.processor;

import com.talnoro.ghv.jdbc.common.VendorSupport;

public class PatternProcessorFactory {

	public static GenericPatternProcessor getPatternProcessor(VendorSupport vendorSupport, String statement) {
		switch (vendorSupport) {
		
		case DB2:
		case DB2iSeries:
			return new DB2PatternProcessor( vendorSupport, statement);
		
		case MSSQLServer:
		case MSSQLServerJTDS:
			return new SQLServerPatternProcessor( vendorSupport, statement);
		
		case Oracle:
			return new OraclePatternProcessor( vendorSupport, statement );
		
		default:
			return new GenericPatternProcessor( vendorSupport, statement);
		}
	}

}
