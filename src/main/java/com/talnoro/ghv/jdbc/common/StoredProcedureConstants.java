package com.talnoro.ghv.jdbc.common;

import java.util.regex.Pattern;

/**
 * Constants for the JDBC data model
 */
public interface StoredProcedureConstants {

	// General constants
	public static final String DEFAULT_STRING = "VARCHAR(64)";
	public static final String LONG_STRING = "VARCHAR(512)";

	// Common table
	public static final String PROC_TABLE = "COM_IBM_STPR";

	public static final String PROC_NAME_COL = "PROC_NAME";
	public static final String PROC_PARM_COUNT_COL = "PARM_COUNT";
	public static final String PROC_TABLE_NAME_COL = "PROC_TABLE_NAME";
	public static final String PROC_FLAGS_COL = "PROC_FLAGS";

	// Procedure parameters
	public static final String PARM_TABLE = "COM_IBM_STPR_PARMS";

	public static final String PARM_PROC_NAME_COL = "PROC_NAME";
	public static final String PARM_PROC_PARM_COUNT_COL = "PARM_COUNT";
	public static final String PARM_INDEX_COL = "PARM_INDEX";
	public static final String PARM_NAME_COL = "PARM_NAME";
	public static final String PARM_TYPE_COL = "PARM_TYPE";
	public static final String PARM_DATA_TYPE_COL = "PARM_DATA_TYPE";
	public static final String PARM_FLAGS_COL = "PARM_FLAGS";

	// Result sets
	public static final String RESULT_SETS_TABLE = "COM_IBM_STPR_RESULTSETS";

	public static final String RESULT_SETS_RESULT_ID_COL = "PROC_RESULT_ID";
	public static final String RESULT_SETS_RESULT_INDEX_COL = "PROC_RESULT_INDEX";
	public static final String RESULT_SETS_TABLE_NAME_COL = "TABLE_NAME";
	public static final String RESULT_SETS_TYPE = "RESULTSET_TYPE";

	public static final String COM_IBM_SEQUENCE = "COM_IBM_SEQUENCE";
	public static final String COM_IBM_ID_TABLE = "COM_IBM_ID_TABLE";
	/**
	 * This must match the function name hard-coded in StoredProcedureDB2.
	 */
	public static final String COM_IBM_RESULT_COLS = "COM_IBM_RESULT_COLS";

	/**
	 * Learnt-data columns are named prefix plus parameter name, so AMOUNT becomes IN_AMOUNT or
	 * OUT_AMOUNT.
	 */
	public static final String IN_PREFIX = "IN_";
	public static final String OUT_PREFIX = "OUT_";

	public static final String RESULT_CODE_COL = "RESULT_CODE";
	public static final String RESULT_ID_COL = "PROC_RESULT_ID";
	public static final String MARKER_COL = "MARKER";

	public static final String[] FIXED_TABLES = { PROC_TABLE, PARM_TABLE, RESULT_SETS_TABLE };

	public static final String RESULT_TABLE_PREFIX = "COM_IBM_STPR_RESULT_";
	public static final String RESULT_SET_TABLE_PREFIX = "COM_IBM_STPR_RESULTSET_";
	/**
	 * Generated cursors order by this column, and it is left out of the column lists built by
	 * COM_IBM_RESULT_COLS.
	 */
	public static final String ROW_NUM_COL = "COM_IBM_ROW_NUM";

	public static final String RESULT_SET_SHEET_NAME_PREFIX = "Result Set ";
	public static final String CURSOR_RESULT_SET_SHEET_NAME_SUFFIX = " Result Set";
	public static final String OUT_SHEET_RESULT_CODE_HEADER = "<RESULT_CODE>";

	public static final int PROC_LEARNING_BEHAVIOUR_ALL = 0;
	public static final int PROC_LEARNING_BEHAVIOUR_UNIQUE = 1;

	/**
	 * The values of the ERROR_BEHAVIOUR and RESPONSE_BEHAVIOUR flags, which StoredProcedureDB2
	 * and StoredProcedureOracle compare against.
	 */
	public static final String PROC_ERROR_BEHAVIOUR_ERROR = "1";
	public static final String PROC_ERROR_BEHAVIOUR_SILENT = "2";

	public static final String PROC_RESPONSE_BEHAVIOUR_FIRST = "1";
	public static final String PROC_RESPONSE_BEHAVIOUR_REPLAY = "2";

	/**
	 * On z/OS this is treated like ResultSet.TYPE_FORWARD_ONLY. It must not equal any
	 * ResultSet.TYPE_* value.
	 */
	public static final int RESULTSET_TYPE_UNDEFINED = 0;

	/**
	 * Groups: 1 is an optional "? =" return marker, 2 is a first qualifier before a dot, 3 is a
	 * second qualifier ending in a dot, 4 is the procedure name and 5 is a parenthesised argument
	 * list. Matching ignores case and allows a leading brace. For "{? = call S.P(?, ?)}", group 2
	 * is "S", group 4 is "P" and group 5 is "(?, ?)". The qualifiers end before the argument
	 * list, so a dot in an argument such as 1.5 is not taken for one.
	 */
	public static final Pattern CALL_PATTERN = Pattern.compile("(?i)\\s*\\{?\\s*(\\?\\s*=\\s*)?CALL\\s+(?:([^\\s\\.(]+)\\s*\\.)?(?:([^\\.(]+\\.))?\\s*([^\\s(}]+)\\s*(\\(.*\\))?");

	public enum FLAG {
		USE_PARAM_IN_SELECTION		("UIS"),
		ERROR_BEHAVIOUR				("ERB"),
		RESPONSE_BEHAVIOUR			("RSB"),
		DEFAULT_RESPONSE			("DRS"),
		SIMULATE_PROCEDURES			("SIM"),
		REAL_VENDOR_SUPPORT			("RS"),
		SIMULATION_VENDOR_SUPPORT	("SS");

		private final String encoding;

		FLAG(String encoding) {
			this.encoding = encoding;
		}

		public String getEncoding() {
			return encoding;
		}

		/**
		 * The match is exact and case-sensitive. A null or unknown encoding returns null rather
		 * than throwing.
		 */
		public static FLAG getFromEncoding(String encoding) {
			if (encoding == null) {
				return null;
			}
			for (FLAG flag : values()) {
				if (flag.encoding.equals(encoding)) {
					return flag;
				}
			}
			return null;
		}
	}
}
