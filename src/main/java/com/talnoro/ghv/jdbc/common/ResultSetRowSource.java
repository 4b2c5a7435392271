/*
 * Adapts a JDBC result set to RowSource. The constructor reads column labels and type names from
 * the metadata once. hasNext moves the cursor and counts rows against the cap, and getNext reads
 * the current row. Only hasNext moves the cursor, so it must come before each getNext.
 */
package com.talnoro.ghv.jdbc.common;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The rows of a result set, at most maxRows of them (0 or less for all).
 */
public class ResultSetRowSource implements RowSource {

	private final ResultSet results;
	private final int maxRows;
	private final List<String> columnNames = new ArrayList<String>();
	private final List<String> columnTypes = new ArrayList<String>();
	private int rows;

	public ResultSetRowSource(ResultSet results, int maxRows) throws SQLException {
		this.results = results;
		this.maxRows = maxRows;
		ResultSetMetaData md = results.getMetaData();
		for (int i = 1; i <= md.getColumnCount(); i++) {
			// Labels rather than names, so aliases written in the query are what the columns are
			// called.
			columnNames.add(md.getColumnLabel(i));
			columnTypes.add(md.getColumnTypeName(i));
		}
	}

	@Override
	public void close() throws SQLException {
		results.close();
	}

	@Override
	public int getColumnCount() {
		return columnNames.size();
	}

	@Override
	public Iterable<String> getColumnNames() {
		return columnNames;
	}

	@Override
	public Iterable<String> getColumnJDBCDataTypeNames() {
		return columnTypes;
	}

	@Override
	public boolean canSupplyColumnJDBCDataTypeNames() {
		return true;
	}

	@Override
	public boolean hasNext() throws SQLException {
		// With maxRows 2, the third call returns false without calling next, so the cursor stays
		// on the second row.
		if (maxRows > 0 && rows >= maxRows) {
			return false;
		}
		boolean more = results.next();
		if (more) {
			rows++;
		}
		return more;
	}

	@Override
	public Iterable<Object> getNext() throws SQLException {
		List<Object> row = new ArrayList<Object>();
		for (int i = 1; i <= columnNames.size(); i++) {
			row.add(results.getObject(i));
		}
		return row;
	}
}
