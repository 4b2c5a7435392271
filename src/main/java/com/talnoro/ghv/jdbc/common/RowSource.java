package com.talnoro.ghv.jdbc.common;

/**
 * A single-pass source of rows: after hasNext returns true, getNext gives the current row's
 * values in column order.
 */
public interface RowSource {

    public void close() throws Exception;

    public int getColumnCount() throws Exception;

    public Iterable<String> getColumnNames() throws Exception;

    /**
     * Only meaningful when canSupplyColumnJDBCDataTypeNames is true.
     */
    public Iterable<String> getColumnJDBCDataTypeNames() throws Exception;

    public boolean canSupplyColumnJDBCDataTypeNames();

    public boolean hasNext() throws Exception;

    public Iterable<Object> getNext() throws Exception;
}
