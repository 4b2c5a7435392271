package com.zaldarex.jdbc.informix;

/**
 * IBM Informix specific XA data source.
 */
public class XADataSource extends com.zaldarex.jdbc.XADataSource {

    public XADataSource() {
        super();
        // Sets the vendor XA data source class used for Informix.
        setDataSourceClass("com.informix.jdbcx.IfxXADataSource");
    }
}
