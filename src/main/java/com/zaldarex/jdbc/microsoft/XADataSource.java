package com.zaldarex.jdbc.microsoft;

/**
 * Microsoft SQL Server specific XA data source.
 */
public class XADataSource extends com.zaldarex.jdbc.XADataSource {

    public XADataSource() {
        super();
        // Sets the vendor XA data source class used for SQL Server.
        setDataSourceClass("com.microsoft.sqlserver.jdbc.SQLServerXADataSource");
    }
    
}
