/*
 * Builds regular expressions once, in a static block, from reusable fragment constants. They
 * recognise common SELECT shapes: a single table, a comma-separated table list, two tables joined
 * with ON, and CROSS JOIN. A match becomes an SQLProcessor.ProcessedQuery that carries the
 * original SQL, not the cleaned text that was matched. Each get method must match the whole string
 * and returns null otherwise. Only the single-table path splits out schema, table and alias and
 * passes the names through VendorSupport.handleName; the other paths return the raw matched text.
 */
package com.talnoro.ghv.jdbc.common.pattern.processor;

import com.talnoro.ghv.jdbc.common.VendorSupport;
import com.talnoro.ghv.jdbc.common.tester.SQLProcessor;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Regex-based SQL parser that recognises the most common SQL query shapes.
 *
 */
public class GenericPatternProcessor {
	/**
	 * Used only by the single-table path, to normalise schema and table names.
	 */
	protected VendorSupport vendor;
	protected String originalSQL;

	/**
	 * Compiled once in the static block below and shared by every instance.
	 */
	static final Pattern SQLParser, ReadOnlySQLParser, JoinSQLParser, CrossJoinSQLParser, TableNameSplitter, TrailingClauseCleaner, Quoted;

	protected static final String CASE_INSENSITIVE = "(?i)" ;
	protected static final String EMPTY_STRING = "";
	protected static final String WS = "(?:\\s+)" ;
	protected static final String OPTWS = "(?:\\s*)" ;
	protected static final String OPTQUOTE = "(?:[\"'`])?" ;  // Silly, but written so that its meaning is clear
	protected static final String COMMA = "(?:(?:\\s*),(?:\\s*))" ;
	protected static final String SELECT = "(?:SELECT)" ;
	protected static final String ALIAS = "(?:\\w+)" ;
	protected static final String COLUMNS = ".*"; // Note the requirement to add WS on BOTH sides
	protected static final String FROM = "(?:FROM)" ;
	/**
	 * The schema together with its dot, e.g. app. or "app".; each side's quote is optional on its
	 * own.
	 */
	protected static final String SCHEMA = "(?:" + OPTQUOTE + "\\w+" + OPTQUOTE + OPTWS + "\\.)" ;
	protected static final String TABLE_NAME = "(?:" + OPTQUOTE + "\\w+" + OPTQUOTE + ")" ;
	protected static final String QNAME = SCHEMA + "?" + OPTWS + TABLE_NAME ;
	/**
	 * One table reference: optional schema, name, then an optional alias after whitespace, e.g.
	 * app.orders o.
	 */
	protected static final String TABLE = SCHEMA + "?" + OPTWS + TABLE_NAME + "(?:" + WS + ALIAS + ")?" ;
	/**
	 * Needs at least one comma, so ReadOnlySQLParser matches only lists of two or more tables,
	 * e.g. a, b x; a single table is left to SQLParser.
	 */
	protected static final String TABLES = "(?:" + TABLE + COMMA + ")+(?:" + TABLE + ")" ;
	protected static final String CLAUSE_PREFIX = "(?:WHERE|ORDER BY|GROUP BY|HAVING|ON)" ;
	protected static final String CLAUSE = "(?:" + CLAUSE_PREFIX + OPTWS + ".+)" ;
	protected static final String JOIN_TYPE = "(?:LEFT OUTER JOIN|LEFT JOIN|RIGHT OUTER JOIN|RIGHT JOIN|INNER JOIN|JOIN|FULL OUTER JOIN|FULL JOIN)" ;
	/**
	 * Lazily takes the ON condition up to the first whole-word ORDER BY, WHERE or GROUP BY, or to
	 * the end of the string.
	 */
	protected static final String JOIN_ON_CLAUSE = "(?:ON" + OPTWS + "(?:.+?(?=\\b(?:ORDER BY|WHERE|GROUP BY)\\b|$)))";
	/**
	 * The star lets this match nothing, which leaves JoinSQLParser's group 2 empty rather than
	 * null.
	 */
	protected static final String JOIN_TRAIL_CLAUSE = "(?:(?:WHERE|ORDER BY|GROUP BY|HAVING)" + OPTWS + ".+)*";

	static {
		StringBuilder select = new StringBuilder() ;
		select.append(OPTWS) ; // optional whitespace
		select.append(SELECT).append(WS) ;
		select.append(COLUMNS).append(WS) ;
		select.append(FROM).append(WS) ;
		// Group 1 is the table reference, alias included.
		select.append('(').append(TABLE).append(')').append(OPTWS) ;
		// Group 2 is the whole trailing clause, keyword included, e.g. WHERE id = 1; it is null
		// when there is none.
		select.append("(?:").
			append(WS).
			append('(').append(CLAUSE).append(')').
			append(")?") ;

		SQLParser = Pattern.compile(CASE_INSENSITIVE + select.toString()) ;

		StringBuilder readOnlySelect = new StringBuilder() ;
		readOnlySelect.append(OPTWS) ; // optional whitespace
		readOnlySelect.append(SELECT).append(WS) ;
		readOnlySelect.append(COLUMNS).append(WS) ;
		readOnlySelect.append(FROM).append(WS) ;
		readOnlySelect.append('(').append(TABLES).append(')').append(OPTWS) ;
		readOnlySelect.append("(?:").
			append(WS).
			append('(').append(CLAUSE).append(')').
			append(")?") ;

		ReadOnlySQLParser = Pattern.compile(CASE_INSENSITIVE + readOnlySelect.toString());

		StringBuilder join = new StringBuilder() ;
		join.append(OPTWS) ; // optional whitespace
		join.append(SELECT).append(WS) ;
		join.append(COLUMNS).append(WS) ;
		join.append(FROM).append(WS) ;
		// Group 1 spans both tables, the join keyword and the ON condition.
		join.append('(');
		join.append(TABLE).append(WS);
		join.append(JOIN_TYPE).append(OPTWS);
		join.append(TABLE).append(WS);
		join.append(JOIN_ON_CLAUSE).append(OPTWS);
		join.append(')').append('(');
		join.append(JOIN_TRAIL_CLAUSE);
		join.append(')');

		JoinSQLParser = Pattern.compile(CASE_INSENSITIVE + join.toString()) ;

		StringBuilder crossJoin = new StringBuilder();
		crossJoin.append(OPTWS);
		crossJoin.append(SELECT).append(WS);
		crossJoin.append(COLUMNS).append(WS);
		crossJoin.append(FROM).append(WS);
		crossJoin.append('(');
		crossJoin.append(TABLE).append(WS);
		crossJoin.append("cross join").append(OPTWS);
		crossJoin.append(TABLE).append(OPTWS);
		crossJoin.append(')').append('(');
		crossJoin.append(JOIN_TRAIL_CLAUSE);
		crossJoin.append(')');

		CrossJoinSQLParser = Pattern.compile(CASE_INSENSITIVE + crossJoin.toString());

		StringBuilder tableNameSplitter = new StringBuilder() ;
		// Groups: 1 is the schema (null when the name is unqualified), 2 the table name, 3 the
		// alias; quotes are kept in groups 1 and 2.
		tableNameSplitter.append("(?:(" + OPTQUOTE + "\\w+" + OPTQUOTE + ")\\s*\\.)?") ;
		tableNameSplitter.append(OPTWS).append("(" + OPTQUOTE + "\\w+" + OPTQUOTE + ")") ;
		tableNameSplitter.append("(?:\\s+(\\w+))?") ;

		TableNameSplitter = Pattern.compile(tableNameSplitter.toString());

		StringBuilder quoted = new StringBuilder();
		// The backreference makes the closing quote the same character as the opening one.
		quoted.append("([\"'`])" + ".+" + "\\1");
		Quoted = Pattern.compile(quoted.toString());

		StringBuilder cleaner = new StringBuilder() ;
		cleaner.append(CASE_INSENSITIVE).append("(?:(?:ORDER BY|GROUP BY)(?:\\s+).+)");
		TrailingClauseCleaner = Pattern.compile(cleaner.toString()) ;

	}


	public GenericPatternProcessor(final VendorSupport vendor, String originalSQL){

		this.vendor = vendor;
		this.originalSQL = originalSQL;
	}

	public String preClean(String sql){
		// Each carriage return, line feed and tab becomes a space rather than being removed, so
		// words on adjacent lines stay apart; without this, multi-line SQL would not match,
		// because . in the patterns does not match line terminators.
		return  sql.replaceAll("[\r\n\t]", " ");
	}


	/**
	 * Example: "SELECT a FROM app.orders o WHERE id=1" gives group 1 "app.orders o", which splits
	 * into schema app, table orders and alias o, with the trailing clause "WHERE id=1".
	 */
	public SQLProcessor.ProcessedQuery getCommonSQLProcessedQuery(String sql){
		Matcher parseResult = SQLParser.matcher(sql);

		if(parseResult.matches()){
			String tableName = parseResult.group(1);
			String trailingClause = parseResult.group(2);
			String schema = null;
			String alias = null;
			String tableNameOnly = tableName;

			Matcher nameResult = TableNameSplitter.matcher(tableName);
			// If the split fails, schema and alias stay null and tableNameOnly keeps the raw text
			// without passing through handleName.
			if(nameResult.matches()){
				// For an unqualified name group 1 is null, and that null is what handleName
				// receives.
				schema = vendor.handleName(nameResult.group(1));
				tableNameOnly = vendor.handleName(nameResult.group(2));
				alias = nameResult.group(3);
			}

			return new SQLProcessor.ProcessedQuery(originalSQL, schema, tableNameOnly, alias, trailingClause);
		}

		return null;
	}

	/**
	 * The whole comma list, e.g. "a, b x", is returned as one string, not split into names and not
	 * passed through handleName.
	 */
	public SQLProcessor.ProcessedQuery getReadOnlySQLProcessedQuery(String sql){
		Matcher parseResult = ReadOnlySQLParser.matcher(sql);

		if(parseResult.matches()){
			String group = parseResult.group(1);
			String trailingClause = parseResult.group(2);
			return new SQLProcessor.ProcessedQuery(originalSQL, group, trailingClause);
		}

		return null;
	}

	public SQLProcessor.ProcessedQuery getJoinSQLProcessedQuery(String sql){
		Matcher parseResult = JoinSQLParser.matcher(sql);
		if(parseResult.matches()){
			// Group 2 wraps a starred expression, so it is never null, only possibly empty; an
			// empty result is turned into null below.
			String tableName = parseResult.group(1).trim();
			String trailingClause = parseResult.group(2).trim();

			if(trailingClause.length() == 0){
				trailingClause = null;
			}

			return new SQLProcessor.ProcessedQuery(originalSQL, tableName, trailingClause);
		}

		return null;
	}


	/**
	 * The base class knows no vendor-specific shape and always returns null.
	 */
	public SQLProcessor.ProcessedQuery getVendorSpecificProcessedQuery(String sql){
		return null;
	}
}
