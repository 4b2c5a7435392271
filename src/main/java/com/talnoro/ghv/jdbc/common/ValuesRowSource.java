package com.talnoro.ghv.jdbc.common;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows held in memory. The first row is current before hasNext is called, so a sink that reads a
 * single row (StoredProcedureParameterRowSink) may call getNext straight away.
 */
public class ValuesRowSource implements RowSource {

	private final List<String> columnNames;
	private final List<List<Object>> rows = new ArrayList<List<Object>>();
	private int current;
	private boolean started;

	public ValuesRowSource(List<String> columnNames) {
		this.columnNames = columnNames;
	}

	/**
	 * @param values one value per column, in column order
	 */
	public ValuesRowSource addRow(List<Object> values) {
		rows.add(values);
		return this;
	}

	@Override
	public void close() {
		rows.clear();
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
		throw new UnsupportedOperationException("No data types are known for these rows");
	}

	@Override
	public boolean canSupplyColumnJDBCDataTypeNames() {
		return false;
	}

	@Override
	public boolean hasNext() {
		if (started) {
			current++;
		}
		started = true;
		return current < rows.size();
	}

	@Override
	public Iterable<Object> getNext() {
		return rows.get(current);
	}
}
