package com.talnoro.ghv.jdbc.common.pattern.processor;

import com.talnoro.ghv.jdbc.common.VendorSupport;

import java.util.regex.Pattern;

/**
 * This class provides patterns processing for SQL Server.
 * On top of the generic cleaning it removes a leading SELECT[ all ] keyword.
 */
public class SQLServerPatternProcessor extends GenericPatternProcessor {
    /**
     * Removes the whitespace and ALL after SELECT, unless ALL is itself a column or alias
     * (followed by FROM, AS or a comma). E.g. "SELECT ALL a FROM t" becomes "SELECT a FROM t".
     */
    private static final Pattern MSSQL_SELECT_ALL_PATTERN = Pattern.compile("(?<=\\bselect)\\s+(all)\\b(?!\\s*(from\\b|as\\b|,))", Pattern.CASE_INSENSITIVE);

	public SQLServerPatternProcessor(VendorSupport vendor, String originalSQL) {
        super(vendor, originalSQL);
	}

	@Override
    public String preClean(String sql) {

        String intermediate = super.preClean(sql);

        // Only the first occurrence is removed, after the generic cleaning.
        return MSSQL_SELECT_ALL_PATTERN.matcher(intermediate).replaceFirst("");
    }
}
