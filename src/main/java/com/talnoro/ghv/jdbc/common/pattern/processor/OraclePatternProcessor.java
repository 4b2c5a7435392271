package com.talnoro.ghv.jdbc.common.pattern.processor;

import com.talnoro.ghv.jdbc.common.VendorSupport;
import com.talnoro.ghv.jdbc.common.tester.SQLProcessor;
import com.ibm.greenhat.logging.Logger;
import com.ibm.greenhat.logging.LoggerFactory;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Supports Oracle specific SQL features including:
 * 1) Support for JOIN ... USING(...) and partitioned outer join syntax;
 * 2) Support for CONNECT BY CLAUSE.
 */
public class OraclePatternProcessor extends GenericPatternProcessor {
	private static final Logger logger = LoggerFactory.getLogger(OraclePatternProcessor.class);

	/**
	 * <PRE>
	 * 1. SELECT
	 * 2. *
	 * 3. FROM
	 * 4. Table/View
	 * 5. JOIN and variations (including outer and full join variants: LEFT OUTER JOIN, LEFT JOIN, etc.) except "on" and <B>NOT</B> cross join
	 * 6. Table/View
	 * 7. USING
	 * 8. (
	 * 9. joining column (must be the same for both src and target)
	 * 10. )
	 * 11 WHERE, GROUP BY or ORDER BY etc., may not occur
	 * </PRE>
	 */
	static final Pattern OracleJoinUsingSQLParser;
	static final Pattern OraclePartitionedOuterJoinSQLParser;
	static final Pattern OraclePartitionedOuterJoinUsingSQLParser;
	static final Pattern HierarchicalQueryParser;

	/**
	 * Join keywords for the partitioned patterns. FULL joins are not listed here, unlike the plain
	 * USING pattern.
	 */
	static final String PARTITIONED_JOIN_TYPE =
			"(?:LEFT OUTER JOIN|LEFT JOIN|RIGHT OUTER JOIN|RIGHT JOIN|INNER JOIN|JOIN)";
	/**
	 * Optional START WITH part, then CONNECT BY to the end. DOTALL is not set, so "." stops at
	 * line terminators, and matches() fails if either part spans lines.
	 */
	static final String HIERARCHICAL_QUERY_CLAUSE =
			"(?:" + "START WITH (?:.)*" + ")?" + "CONNECT BY (?:.)*";
	/**
	 * The group captures the text inside USING( ... ). The tempered token keeps it from running
	 * past ORDER BY, WHERE or GROUP BY. The lookahead then requires one of those, or end of input,
	 * after the closing parenthesis. This constant has no (?i) of its own and relies on the flag
	 * of the enclosing pattern. E.g. "USING (id, code) WHERE x = 1" captures "id, code".
	 */
	static final String JOIN_USING_CLAUSE =
			// Use (?:(?!<<word>>).)+ because .* will be greedy and will mess up the lookahead
			"(?:" + "USING" + "(?:\\s*)" + "\\(((?:(?!ORDER BY|WHERE|GROUP BY).)+)\\)" +
				"(?:\\s*)" + "?" +
				"(?=ORDER BY|WHERE|GROUP BY|$))";


	static {
		// Groups: 1 runs from the first table up to and including USING(...), 2 is the column list
		// nested inside it, and 3 is the trailing clause. The tables clause therefore keeps the
		// USING text.
		StringBuilder updatedSQL = new StringBuilder();
		updatedSQL.append("(?i)");
		updatedSQL.append("(?:\\s*)").append("(?:SELECT)").append("(?:\\s+)");		// SELECT
		// Greedy select list. Backtracking settles on the FROM that lets the rest of the pattern
		// match.
		updatedSQL.append(".*").append("(?:\\s+)");								// *
		updatedSQL.append("(?:FROM)").append("(?:\\s+)");						// FROM
		updatedSQL.append("(");													// 1 <- tables clause
        // Optional quoted schema and dot, a quoted or bare name, then an optional one-word alias,
        // e.g. hr.emp e.
        updatedSQL.append("(?:(?:[\"'`])?\\w+(?:[\"'`])?(?:\\s*)\\.)?(?:\\s*)(?:(?:[\"'`])?\\w+(?:[\"'`])?)(?:(?:\\s+)(?:\\w+))?")
                .append("(?:\\s+)");											// table/view
        updatedSQL.append("(?:LEFT OUTER JOIN|LEFT JOIN|RIGHT OUTER JOIN|RIGHT JOIN|INNER JOIN|JOIN|FULL OUTER JOIN|FULL JOIN)")
                .append("(?:\\s*)");											// join variants (including outer join but not cross join)
        updatedSQL.append("(?:(?:[\"'`])?\\w+(?:[\"'`])?(?:\\s*)\\.)?(?:\\s*)(?:(?:[\"'`])?\\w+(?:[\"'`])?)(?:(?:\\s+)(?:\\w+))?")
                .append("(?:\\s+)");											// table/view
        updatedSQL.append(JOIN_USING_CLAUSE).append("(?:\\s*)");				// 2 <- USING(joining column) - followed by WHERE, GROUP BY, ORDER BY or the end
		updatedSQL.append(")");
		updatedSQL.append("(");													// 3 <- SQL after
		// May match nothing; the caller turns the empty group into null.
		updatedSQL.append("(?:(?:WHERE|ORDER BY|GROUP BY|HAVING)(?:\\s*).+)*");	// WHERE, GROUP BY or ORDER BY etc., may occur
		updatedSQL.append(")");

		OracleJoinUsingSQLParser = Pattern.compile(updatedSQL.toString());

		// Support for Oracle Partitioned Outer Join syntax
		// Partitioned Outer Join content can be very complicated. Assuming the typical usage with partition clause on the target table
		updatedSQL = new StringBuilder();
		updatedSQL.append("(?i)");
		updatedSQL.append("(?:\\s*)").append("(?:SELECT)").append("(?:\\s+)");		// SELECT
		updatedSQL.append(".*").append("(?:\\s*)");								// *
		updatedSQL.append("(?:FROM)").append("(?:\\s+)");						// FROM
		updatedSQL.append("(");													// 1 <- tables clause
        updatedSQL.append("(?:(?:[\"'`])?\\w+(?:[\"'`])?(?:\\s*)\\.)?(?:\\s*)(?:(?:[\"'`])?\\w+(?:[\"'`])?)(?:(?:\\s+)(?:\\w+))?")
                .append("(?:\\s+)");											// table/view
        // The partition clause is expected right after the first table, with a single literal
        // space after BY. The greedy (?:.)* runs to the last join keyword that still lets the rest
        // match.
        updatedSQL.append("PARTITION BY ").append("(?:.)*");					// partition clause
        updatedSQL.append(PARTITIONED_JOIN_TYPE).append("(?:\\s*)");			// partitioned join variants including outer join but not cross join
        updatedSQL.append("(?:(?:[\"'`])?\\w+(?:[\"'`])?(?:\\s*)\\.)?(?:\\s*)(?:(?:[\"'`])?\\w+(?:[\"'`])?)(?:(?:\\s+)(?:\\w+))?")
                .append("(?:\\s*)");											// table/view
        // The reluctant predicate ends at the first ORDER BY, WHERE or GROUP BY, or at end of
        // input. The ON text stays in group 1.
        updatedSQL.append("(?:ON(?:\\s*)(?:.+?(?=ORDER BY|WHERE|GROUP BY|$)))").append("(?:\\s*)");	// on predicate
        updatedSQL.append(")");
		updatedSQL.append("(");													// 2 <- SQL after
		updatedSQL.append("(?:(?:WHERE|ORDER BY|GROUP BY|HAVING)(?:\\s*).+)*");
		updatedSQL.append(")");

		OraclePartitionedOuterJoinSQLParser = Pattern.compile(updatedSQL.toString());

		// Support for Oracle Partitioned Outer Join syntax with USING(...)
		updatedSQL = new StringBuilder();
		updatedSQL.append("(?i)");
		updatedSQL.append("(?:\\s*)").append("(?:SELECT)").append("(?:\\s+)");		// SELECT
		updatedSQL.append(".*").append("(?:\\s*)");								// *
		updatedSQL.append("(?:FROM)").append("(?:\\s+)");						// FROM
		updatedSQL.append("(");													// 1 <- tables clause
        updatedSQL.append("(?:(?:[\"'`])?\\w+(?:[\"'`])?(?:\\s*)\\.)?(?:\\s*)(?:(?:[\"'`])?\\w+(?:[\"'`])?)(?:(?:\\s+)(?:\\w+))?")
                .append("(?:\\s+)");											// table/view
        updatedSQL.append("PARTITION BY ").append("(?:.)*");					// partition clause
        updatedSQL.append(PARTITIONED_JOIN_TYPE).append("(?:\\s*)");			// partitioned join variants including outer join but not cross join
        updatedSQL.append("(?:(?:[\"'`])?\\w+(?:[\"'`])?(?:\\s*)\\.)?(?:\\s*)(?:(?:[\"'`])?\\w+(?:[\"'`])?)(?:(?:\\s+)(?:\\w+))?")
                .append("(?:\\s*)");											// table/view
        // Start of patterns in USING(...)
        updatedSQL.append(JOIN_USING_CLAUSE).append("(?:\\s*)");				// 2 <- USING(joining column) - followed by WHERE, GROUP BY, ORDER BY or the end
        // End of patterns in USING(...)
        updatedSQL.append(")");
		updatedSQL.append("(");													// 3 <- SQL after
		updatedSQL.append("(?:(?:WHERE|ORDER BY|GROUP BY|HAVING)(?:\\s*).+)*");
		updatedSQL.append(")");

		OraclePartitionedOuterJoinUsingSQLParser = Pattern.compile(updatedSQL.toString());

		updatedSQL = new StringBuilder();
		updatedSQL.append("(?i)");
		updatedSQL.append("(?:\\s*)").append("(?:SELECT)").append("(?:\\s+)");		// SELECT
		updatedSQL.append(".*").append("(?:\\s*)");								// *
		updatedSQL.append("(?:FROM)").append("(?:\\s+)");						// FROM
		// Group 1 is a single table/view with optional schema and alias; joins are not accepted.
		updatedSQL.append("(");													// 1 <- table/view
        updatedSQL.append("(?:(?:[\"'`])?\\w+(?:[\"'`])?(?:\\s*)\\.)?(?:\\s*)(?:(?:[\"'`])?\\w+(?:[\"'`])?)(?:(?:\\s+)(?:\\w+))?");
        updatedSQL.append(")").append("(?:\\s+)");
		updatedSQL.append("(");													// 2 <- SQL after
			// Group 2 is either empty or a clause starting with WHERE, ORDER BY, GROUP BY, HAVING
			// or ON that ends in whitespace. Otherwise it must be text that begins with START WITH
			// or CONNECT BY.
			updatedSQL.append("(?:").append("(?:").append("(?:(?:WHERE|ORDER BY|GROUP BY|HAVING|ON)(?:\\s*).+)").append("(?:\\s+)").append(")").append("?").append(")");
			updatedSQL.append("|(?:").append(HIERARCHICAL_QUERY_CLAUSE).append(")");
		updatedSQL.append(")");
		HierarchicalQueryParser = Pattern.compile(updatedSQL.toString());
	}

	public OraclePatternProcessor(VendorSupport vendor, String originalSQL) {
        super(vendor, originalSQL);
	}

	@Override
	public SQLProcessor.ProcessedQuery getJoinSQLProcessedQuery(final String sql) {
		// The generic join forms take precedence. The Oracle forms are tried only when the generic
		// result is null.
		SQLProcessor.ProcessedQuery p = super.getJoinSQLProcessedQuery(sql);
		if (p != null) return p;

		Matcher matcher = OracleJoinUsingSQLParser.matcher(sql);
		if (matcher.matches()) {
			String tablesClause = matcher.group(1).trim();
			// Split on commas with any surrounding spaces, so "id , code" gives id and code. The
			// set drops duplicates, and ProcessedQuery upper-cases the names.
			String[] columnNames = matcher.group(2).trim().split("(?:\\s*),(?:\\s*)");
			Set<String> nonQualifiedColumns = new HashSet<String>();
			Collections.addAll(nonQualifiedColumns, columnNames);

			String trailingClause = matcher.group(3).trim();

			if (trailingClause.length() == 0) {
				// Need null to flag an empty clause
				trailingClause = null;
			}

			// USING columns are unqualified, so this read-only result asks for column expansion.
			return new SQLProcessor.ProcessedQuery(originalSQL, tablesClause, trailingClause, true, nonQualifiedColumns);
		}

		// Support for CROSS JOIN
		matcher = CrossJoinSQLParser.matcher(sql);
		if (matcher.matches()) {
			String tablesClause = matcher.group(1).trim();
			String trailingClause = matcher.group(2).trim();

			if (trailingClause.length() == 0) {
				// Need null to flag an empty clause
				trailingClause = null;
			}

			return new SQLProcessor.ProcessedQuery(originalSQL, tablesClause, trailingClause);
		}

		// Support for Oracle Partitioned Outer Join
		matcher = OraclePartitionedOuterJoinSQLParser.matcher(sql);
		if (matcher.matches()) {
			String tablesClause = matcher.group(1).trim();

			String trailingClause = matcher.group(2).trim();

			if (trailingClause.length() == 0) {
				// Need null to flag an empty clause
				trailingClause = null;
			}

			// The ON form gets no column set and no expansion, unlike the USING forms.
			return new SQLProcessor.ProcessedQuery(originalSQL, tablesClause, trailingClause);
		}

		// Support for Oracle Partitioned Outer Join with USING(...)
		matcher = OraclePartitionedOuterJoinUsingSQLParser.matcher(sql);
		// Tried last; its groups are numbered as in the plain USING pattern.
		if (matcher.matches()) {
			String tablesClause = matcher.group(1).trim();
			String[] columnNames = matcher.group(2).trim().split("(?:\\s*),(?:\\s*)");
			Set<String> nonQualifiedColumns = new HashSet<String>();
			Collections.addAll(nonQualifiedColumns, columnNames);

			String trailingClause = matcher.group(3).trim();

			if (trailingClause.length() == 0) {
				// Need null to flag an empty clause
				trailingClause = null;
			}

			return new SQLProcessor.ProcessedQuery(originalSQL, tablesClause, trailingClause, true, nonQualifiedColumns);
		}

		return null;
	}

	@Override
	public SQLProcessor.ProcessedQuery getVendorSpecificProcessedQuery(final String sql) {
		String schemaName = null;
		String tableName = null;
		String aliasName = null;
		String trailingClause = null;

		Matcher matcher = HierarchicalQueryParser.matcher(sql);
		if (matcher.matches()) {
			String tableNameWithAlias = matcher.group(1);
			// Not trimmed or nulled here, so an empty tail stays "" rather than null, unlike the
			// join results.
			trailingClause = matcher.group(2);
			tableName = tableNameWithAlias;				// Assume identifier only, no alias and no schema

			// If the splitter does not match, the raw group 1 stays as the table name and schema
			// and alias stay null.
			matcher = TableNameSplitter.matcher(tableNameWithAlias);

			if (matcher.matches()) {
				// Schema and table pass through vendor.handleName; the alias is kept as written.
				schemaName = vendor.handleName(matcher.group(1));
				tableName = vendor.handleName(matcher.group(2));
				aliasName = matcher.group(3);							// Group 3 could be null if no alias
			}

			// A non-read-only result, so getTable works and deleteMatchingData can run.
			return new SQLProcessor.ProcessedQuery(originalSQL, schemaName, tableName, aliasName, trailingClause);
		}

		return null;
	}
}
