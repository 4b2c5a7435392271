package com.talnoro.ghv.jdbc.common.file;

import com.talnoro.ghv.jdbc.common.RowSource;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Provides the API to encapsulate the file format specifics.
 */
public interface FileStrategy {

	/**
	 * The state is filled while the table is read, keeping its columns and type handlers so the
	 * table can later be written back in the same shape.
	 */
	FileRowSource createSource(File file, String tableName, TableState state) throws Exception;

	FileRowSink createSink() throws Exception;

	/**
	 * An interface for consuming row sets.
	 */
	public static interface FileRowSink {
		void consume(String tableName, RowSource source) throws Exception;

		File getFile() throws Exception;

		Map<String, ConfigConstants.DataTypeHandler> getColumnHandlers();
	}

	/**
	 * A row source that represents a file based row set. i.e. a spreadsheet worksheet or CSV file 
	 */
	public static interface FileRowSource extends RowSource {
		/**
		 * @return a list of columns added to the row source to meet the expectations of the read table.
		 */
		List<Column> getAddedColumns();
	}

	/**
	 * A source column.
	 */
	public static interface Column {
		/**
		 * @return the name of the column.
		 */
		String getName();
		/**
		 * @return the data type of the column.
		 */
		String getType();
	}


	/**
	 * State captured during the read process in order to support a write back to the table.
	 */
	public static class TableState {
		/*
		 * The list of columns captured on table read.
		 */
		public List<String> columns = new ArrayList<>();
		/*
		 * The list of column data type handlers captured on table read.
		 */
		public Map<String, ConfigConstants.DataTypeHandler> handlers = new HashMap<>();
	}

	/**
	 * A file strategy for a spreadsheet workbook.
	 */
	public static class WorkbookFileStrategy implements FileStrategy {


		@Override
		public FileRowSource createSource(File file, String tableName, TableState state) throws Exception {
			// Passing the caller's state lets the workbook source record the columns and handlers
			// it reads for a later write back.
			return new WorkbookRowSource(file, tableName, state);
		}

		@Override
		public FileRowSink createSink() throws Exception {
			// Each call returns a new sink, so sinks are not shared between calls.
			return new WorkbookRowSink();
		}
	}
}
