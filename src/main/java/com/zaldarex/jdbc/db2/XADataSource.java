package com.zaldarex.jdbc.db2;

/**
 * IBM DB2 specific XA data source.
 */
public class XADataSource extends com.zaldarex.jdbc.XADataSource {

    public XADataSource() {
        super();
        // Sets the vendor XA data source class used for DB2.
        setDataSourceClass("com.ibm.db2.jcc.DB2XADataSource");
    }    
    
}
