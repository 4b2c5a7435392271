/*
 * Builds a report in memory: row counts summed per table in first-seen order, and created tables
 * in call order. Each method locks the instance, so several threads can report into one object.
 */
package com.talnoro.ghv.jdbc.common;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A JDBCReport that accumulates row counts per table and the tables created, in order.
 */
public class SimpleReport implements JDBCReport {

    private final Map<String, Integer> rowCounts = new LinkedHashMap<String, Integer>();
    private final List<String> createdTables = new ArrayList<String>();

    @Override
    public synchronized void addRowCounts(String table, int rowCount) {
        Integer counted = rowCounts.get(table);
        // A second count for the same table adds to the first: 10 then 5 gives 15.
        rowCounts.put(table, counted == null ? rowCount : counted + rowCount);
    }

    @Override
    public synchronized void tableCreated(String table) {
        createdTables.add(table);
    }

    public synchronized Map<String, Integer> getRowCounts() {
        // A copy, so callers can read it while other threads keep reporting.
        return new LinkedHashMap<String, Integer>(rowCounts);
    }

    public synchronized List<String> getCreatedTables() {
        return new ArrayList<String>(createdTables);
    }

    @Override
    public synchronized String toString() {
        return "tables created " + createdTables + ", rows copied " + rowCounts;
    }
}
