package com.zaldarex.jdbc;

import java.util.Properties;

/**
 * The XA connection that XADataSource builds, by reflection, for every vendor.
 */
public class XAConnection extends AbstractXAConnection {

    public XAConnection(String liveDatabaseURL, String simulationDatabaseURL, String liveJNDIName, String simulationJNDIName,
            Properties driverSettings) {
        super(liveDatabaseURL, simulationDatabaseURL, liveJNDIName, simulationJNDIName, driverSettings);
    }
}
