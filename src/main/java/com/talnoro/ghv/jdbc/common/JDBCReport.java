package com.talnoro.ghv.jdbc.common;

/**
 * Collects what one learn action or copy did to the simulation database.
 */
public interface JDBCReport {

    /**
     * Adds the rows inserted into a table; called once per copy, possibly with 0.
     */
    public void addRowCounts(String table, int rowCount);

    /**
     * Notes a table created in the simulation database.
     */
    public void tableCreated(String table);
}
