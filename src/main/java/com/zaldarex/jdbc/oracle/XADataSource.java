package com.zaldarex.jdbc.oracle;

/**
 * Oracle specific XA data source.
 */
public class XADataSource extends com.zaldarex.jdbc.XADataSource {

    public XADataSource() {
        super();
        // Sets the vendor XA data source class used for Oracle.
        setDataSourceClass("oracle.jdbc.xa.client.OracleXADataSource");
    }

}
