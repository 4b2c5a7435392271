/*
 * Checks how SQLProcessor.processQuery splits a SELECT into schema, table, alias, tables clause
 * and trailing clause under several vendor settings, and that it refuses other statements. It also
 * checks vendor pre-cleaning through PatternProcessorFactory. Against a Derby database, it checks
 * that deleteMatchingData removes exactly the rows the parsed query selects.
 */
package com.talnoro.ghv.jdbc.common.tester;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talnoro.ghv.jdbc.common.DbHelper;
import com.talnoro.ghv.jdbc.common.TestDatabases;
import com.talnoro.ghv.jdbc.common.VendorSupport;
import com.talnoro.ghv.jdbc.common.pattern.processor.PatternProcessorFactory;
import com.talnoro.ghv.jdbc.common.tester.SQLProcessor.ProcessedQuery;
import com.talnoro.ghv.jdbc.common.tester.SQLProcessor.SQLParseException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

public class SQLProcessorTest {

    @Test
    public void singleTableQueryGivesSchemaTableAliasAndTrailingClause() throws Exception {
        // Schema and table come back upper-cased while the alias keeps its case. The trailing
        // clause starts at WHERE and runs to the end of the text.
        ProcessedQuery query = SQLProcessor.processQuery("SELECT e.name FROM app.emp e WHERE e.id = 1 ORDER BY e.name", VendorSupport.Derby);

        // A single named table gives false here, while the comma-list and join queries below give
        // true.
        assertFalse(query.isReadOnly());
        assertEquals("APP", query.getSchema());
        assertEquals("EMP", query.getTable());
        assertEquals("e", query.getAlias());
        assertEquals("WHERE e.id = 1 ORDER BY e.name", query.getTrailingClause());
        // The filtered form puts the alias back in front, keeps the WHERE condition and drops
        // ORDER BY, leaving a space at each end.
        assertEquals(" e WHERE e.id = 1 ", query.getFilteredTrailingClause());
    }

    @Test
    public void multiTableAndJoinQueriesGiveTheTablesClause() throws Exception {
        ProcessedQuery list = SQLProcessor.processQuery("SELECT * FROM emp e, dept d WHERE e.dept = d.id", VendorSupport.Derby);
        assertTrue(list.isReadOnly());
        // The tables clause is the text between FROM and WHERE as written, so its names stay
        // lower-case, unlike getTable.
        assertEquals("emp e, dept d", list.getTablesClause());
        assertEquals("WHERE e.dept = d.id", list.getTrailingClause());

        ProcessedQuery join = SQLProcessor.processQuery("SELECT * FROM emp e LEFT JOIN dept d ON e.dept = d.id WHERE d.id = 2", VendorSupport.Derby);
        assertTrue(join.isReadOnly());
        // For a join the ON condition belongs to the tables clause, and only the WHERE part is
        // trailing.
        assertEquals("emp e LEFT JOIN dept d ON e.dept = d.id", join.getTablesClause());
        assertEquals("WHERE d.id = 2", join.getTrailingClause());
    }

    @Test
    public void oracleFormsAreRecognised() throws Exception {
        ProcessedQuery using = SQLProcessor.processQuery("SELECT * FROM emp e JOIN dept d USING (dept_id, code) WHERE e.x = 1", VendorSupport.Oracle);
        assertTrue(using.isReadOnly());
        // A USING list switches on column expansion and yields its columns upper-cased as a set,
        // so their order does not matter.
        assertTrue(using.isExpandColumns());
        assertEquals(new HashSet<String>(Arrays.asList("DEPT_ID", "CODE")), using.getNonQualifiedColumns());
        assertEquals("WHERE e.x = 1", using.getTrailingClause());

        ProcessedQuery partitioned = SQLProcessor.processQuery(
                "SELECT * FROM sales s PARTITION BY (s.product) RIGHT OUTER JOIN times t ON s.time_id = t.time_id WHERE t.year = 2020", VendorSupport.Oracle);
        assertTrue(partitioned.isReadOnly());
        // A PARTITION BY clause inside an outer join stays part of the tables clause.
        assertEquals("sales s PARTITION BY (s.product) RIGHT OUTER JOIN times t ON s.time_id = t.time_id", partitioned.getTablesClause());
        assertEquals("WHERE t.year = 2020", partitioned.getTrailingClause());

        ProcessedQuery hierarchy = SQLProcessor.processQuery("SELECT * FROM hr.emp e START WITH mgr IS NULL CONNECT BY PRIOR id = mgr", VendorSupport.Oracle);
        assertFalse(hierarchy.isReadOnly());
        assertEquals("HR", hierarchy.getSchema());
        assertEquals("EMP", hierarchy.getTable());
        // With no WHERE, the hierarchical START WITH ... CONNECT BY text becomes the trailing
        // clause, and the query still counts as one table with schema HR.
        assertEquals("START WITH mgr IS NULL CONNECT BY PRIOR id = mgr", hierarchy.getTrailingClause());
    }

    @Test
    public void vendorCleanUpsRemoveTheirClauses() throws Exception {
        ProcessedQuery db2 = SQLProcessor.processQuery("SELECT * FROM emp WHERE id > 3 FETCH FIRST 5 ROWS ONLY", VendorSupport.DB2);
        assertEquals("EMP", db2.getTable());
        // The row-limiting FETCH FIRST clause is cleaned away before the trailing clause is taken.
        // With the singular ROW form, the WHERE text keeps its trailing space.
        assertFalse(db2.getTrailingClause().contains("FETCH"));
        assertEquals("WHERE id > 3 ", SQLProcessor.processQuery("SELECT * FROM emp WHERE id > 3 FETCH FIRST ROW ONLY", VendorSupport.DB2).getTrailingClause());

        // preClean drops ALL after SELECT here. The next two lines expect a lower-case all used as
        // a column, and a word that merely starts with all, to pass unchanged.
        assertEquals("SELECT a FROM t", PatternProcessorFactory.getPatternProcessor(VendorSupport.MSSQLServer, "").preClean("SELECT ALL a FROM t"));
        assertEquals("SELECT all FROM t", PatternProcessorFactory.getPatternProcessor(VendorSupport.MSSQLServer, "").preClean("SELECT all FROM t"));
        assertEquals("SELECT allowance FROM t", PatternProcessorFactory.getPatternProcessor(VendorSupport.MSSQLServer, "").preClean("SELECT allowance FROM t"));
    }

    @Test(expected = SQLParseException.class)
    public void unmatchedQueryIsRefused() throws Exception {
        // An UPDATE does not fit the SELECT shape the processor parses, so it must throw
        // SQLParseException rather than return a result.
        SQLProcessor.processQuery("UPDATE emp SET x = 1", VendorSupport.Derby);
    }

    @Test
    public void deleteMatchingDataDeletesExactlyTheSelectedRows() throws Exception {
        Connection connection = TestDatabases.newDatabase("delete");
        try {
            TestDatabases.execute(connection, "CREATE TABLE APP.EMP (ID INT PRIMARY KEY, NAME VARCHAR(10))");
            for (int id = 1; id <= 5; id++) {
                TestDatabases.execute(connection, "INSERT INTO APP.EMP VALUES (" + id + ", 'n" + id + "')");
            }

            // The query names emp without a schema, and the APP argument supplies it; ORDER BY has
            // no effect on which rows go. With ids 1 to 5 and e.id > 3, rows 4 and 5 are deleted.
            SQLProcessor.processQuery("SELECT * FROM emp e WHERE e.id > 3 ORDER BY e.id DESC", VendorSupport.Derby).deleteMatchingData(connection, "APP");

            List<Integer> left = new ArrayList<Integer>();
            ResultSet rs = connection.createStatement().executeQuery("SELECT ID FROM APP.EMP ORDER BY ID");
            try {
                while (rs.next()) {
                    left.add(rs.getInt(1));
                }
            } finally {
                DbHelper.closeResultSet(rs);
            }
            assertEquals(Arrays.asList(1, 2, 3), left);
        } finally {
            // Closing in finally releases the database connection even when an assertion fails.
            connection.close();
        }
    }
}
