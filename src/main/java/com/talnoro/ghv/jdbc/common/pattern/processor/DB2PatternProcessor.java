/*
 * Strips DB2-only clauses from SQL so the generic regex patterns can match it. The generic
 * pre-clean runs first, then OPTIMIZE FOR n ROWS, FETCH FIRST [n] ROWS ONLY, FOR READ/FETCH ONLY
 * and QUERYNO n are each removed, ignoring case.
 */
package com.talnoro.ghv.jdbc.common.pattern.processor;

import com.talnoro.ghv.jdbc.common.VendorSupport;

import java.util.regex.Pattern;

/**
 * Handles specialised pre-cleaning of clauses that DB2 uses in its SQL
 *
 */
public class DB2PatternProcessor extends GenericPatternProcessor {

	private static final Pattern DB2_OPTIMIZE_FOR_CLAUSE_PATTERN = Pattern.compile("(?i)((?:OPTIMIZE)(?:\\s+)(?:FOR)(?:\\s+)(?:[0-9]+)(?:\\s+)(?:ROWS|ROW))");
	/**
	 * The row count is optional, so both FETCH FIRST 10 ROWS ONLY and FETCH FIRST ROW ONLY are
	 * removed.
	 */
	private static final Pattern DB2_FETCH_FIRST_CLAUSE_PATTERN = Pattern.compile("(?i)((?:FETCH)(?:\\s+)(?:FIRST)(?:\\s+)(?:[0-9]+(?:\\s+))?(?:ROWS|ROW)(?:\\s+)(?:ONLY))");
	private static final Pattern DB2_FOR_READ_ONLY_CLAUSE_PATTERN = Pattern.compile("(?i)((?:FOR)(?:\\s+)(?:READ|FETCH)(?:\\s+)(?:ONLY))");
	private static final Pattern DB2_QUERY_NO_CLAUSE_PATTERN = Pattern.compile("(?i)((?:QUERYNO)(?:\\s+)(?:[0-9]+))");

	/**
	 * Whitespace around a removed clause stays: "SELECT * FROM T FOR READ ONLY" becomes "SELECT *
	 * FROM T " with a trailing space, which the generic patterns' optional whitespace absorbs.
	 */
	@Override
	public String preClean(String sql) {
		//first run through super
		String preClean = super.preClean(sql);

		//now run through the DB2 specials
		preClean = DB2_OPTIMIZE_FOR_CLAUSE_PATTERN.matcher(preClean).replaceAll(EMPTY_STRING);
		preClean = DB2_FETCH_FIRST_CLAUSE_PATTERN.matcher(preClean).replaceAll(EMPTY_STRING);
		preClean = DB2_FOR_READ_ONLY_CLAUSE_PATTERN.matcher(preClean).replaceAll(EMPTY_STRING);
		preClean = DB2_QUERY_NO_CLAUSE_PATTERN.matcher(preClean).replaceAll(EMPTY_STRING);


		return preClean;
	}

	public DB2PatternProcessor(VendorSupport vendor, String originalSQL) {
		super(vendor, originalSQL);
	}

}
