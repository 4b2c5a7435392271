/*
 * Tests the SQL parsers that TableIdentifier4VendorFactory picks for each vendor. The cases check
 * which tables, sequences and called procedure a statement references, which statement type it is,
 * and how a statement that cannot be parsed is reported to the handler. Most cases go through
 * parse, which makes a fresh identifier and parses without a handler. The XML case relies on the
 * JUnit timeout to catch parsing that grows faster than the input.
 */
package com.talnoro.ghv.jdbc.common.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.talnoro.ghv.jdbc.common.CalledProcedure;
import com.talnoro.ghv.jdbc.common.IdentifiedTable;
import com.talnoro.ghv.jdbc.common.TableIdentifier;
import com.talnoro.ghv.jdbc.common.TestDatabases;
import com.talnoro.ghv.jdbc.common.VendorSupport;

import java.sql.Connection;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.Test;

public class TableIdentifier4VendorTest {

    /**
     * Each call gets a new identifier from the factory; parse's boolean result is dropped here.
     */
    private static ITableIdentifier4Vendor parse(VendorSupport vendor, String sql) {
        ITableIdentifier4Vendor identifier = TableIdentifier4VendorFactory.getTableIdentifier4Vendor(vendor);
        identifier.parse(sql, null);
        return identifier;
    }

    @Test
    public void reportsTheTablesOfAQuery() {
        ITableIdentifier4Vendor identifier = parse(VendorSupport.Derby,
                "SELECT e.name, d.name FROM app.emp e JOIN dept d ON e.dept = d.id WHERE e.id IN (SELECT id FROM boss)");

        assertEquals(ITableIdentifier4Vendor.SELECT_STATEMENT, identifier.getSQLStatementType());
        // Table names and schemas come back upper-cased, aliases as written, and absent parts as
        // null; the subquery's table BOSS is included.
        assertEquals(new HashSet<IdentifiedTable>(Arrays.asList(new IdentifiedTable("EMP", "e", "APP"),
                new IdentifiedTable("DEPT", "d", null), new IdentifiedTable("BOSS", null, null))), identifier.getReferencedTableList());
        assertNull(identifier.getReferencedStoredProcedure());

        HashSet<IdentifiedTable> empAndBoss = new HashSet<IdentifiedTable>(Arrays.asList(new IdentifiedTable("EMP", null, null),
                new IdentifiedTable("BOSS", null, null)));
        // DELETE and UPDATE report their target table together with the table read in the
        // subquery.
        assertEquals(empAndBoss, parse(VendorSupport.Derby, "DELETE FROM emp WHERE id IN (SELECT id FROM boss)").getReferencedTableList());
        assertEquals(empAndBoss, parse(VendorSupport.Derby, "UPDATE emp SET dept = (SELECT MAX(id) FROM boss) WHERE id = 1").getReferencedTableList());
    }

    @Test
    public void reportsStatementTypes() {
        assertEquals(ITableIdentifier4Vendor.INSERT_STATEMENT, parse(VendorSupport.Derby, "INSERT INTO emp (id) VALUES (1)").getSQLStatementType());
        assertEquals(ITableIdentifier4Vendor.UPDATE_STATEMENT, parse(VendorSupport.Derby, "UPDATE emp SET id = 2 WHERE id = ?").getSQLStatementType());
        assertEquals(ITableIdentifier4Vendor.DELETE_STATEMENT, parse(VendorSupport.Derby, "DELETE FROM emp WHERE id = 1").getSQLStatementType());
        // A DROP counts as NON_DML, not as one of the DML types.
        assertEquals(ITableIdentifier4Vendor.NON_DML_STATEMENT, parse(VendorSupport.Derby, "DROP TABLE emp").getSQLStatementType());
    }

    @Test
    public void reportsDb2Sequences() {
        ITableIdentifier4Vendor identifier = parse(VendorSupport.DB2, "INSERT INTO emp (id) VALUES (NEXT VALUE FOR app.emp_seq)");

        // The DB2 sequence is reported with its name also as alias, schema upper-cased, and is
        // kept out of the table list.
        assertEquals(Collections.singleton(new IdentifiedTable("EMP_SEQ", "EMP_SEQ", "APP")), identifier.getReferencedSequenceList());
        assertEquals(Collections.singleton(new IdentifiedTable("EMP", null, null)), identifier.getReferencedTableList());

        // FETCH FIRST ROW ONLY still parses as a SELECT on emp.
        ITableIdentifier4Vendor fetchFirst = parse(VendorSupport.DB2, "SELECT id FROM emp FETCH FIRST ROW ONLY");
        assertEquals(ITableIdentifier4Vendor.SELECT_STATEMENT, fetchFirst.getSQLStatementType());
        assertEquals(Collections.singleton(new IdentifiedTable("EMP", null, null)), fetchFirst.getReferencedTableList());
    }

    @Test
    public void oracleFallsBackToJSqlParser() {
        ITableIdentifier4Vendor sequence = parse(VendorSupport.Oracle, "SELECT hr.emp_seq.nextval FROM dual");
        // For Oracle the factory returns TableIdentifier4Oracle, which recognises the dotted
        // nextval form as a sequence in schema HR.
        assertTrue(sequence instanceof TableIdentifier4Oracle);
        assertEquals(ITableIdentifier4Vendor.SELECT_STATEMENT, sequence.getSQLStatementType());
        assertEquals(Collections.singleton(new IdentifiedTable("EMP_SEQ", "EMP_SEQ", "HR")), sequence.getReferencedSequenceList());

        ITableIdentifier4Vendor update = parse(VendorSupport.Oracle, "UPDATE hr.emp SET sal = 1 WHERE id = ?");
        // Parsing the same statement again on that identifier returns true for this successful
        // parse.
        assertTrue(update.parse("UPDATE hr.emp SET sal = 1 WHERE id = ?", null));
        assertEquals(ITableIdentifier4Vendor.UPDATE_STATEMENT, update.getSQLStatementType());
        assertEquals(Collections.singleton(new IdentifiedTable("EMP", null, "HR")), update.getReferencedTableList());
    }

    @Test
    public void reportsTheCalledProcedure() {
        ITableIdentifier4Vendor identifier = TableIdentifier4VendorFactory.getTableIdentifier4Vendor(VendorSupport.Derby);

        // parse returns false for this call, yet the procedure is still reported. Its arguments
        // are split only at commas outside quotes, so 'a,b' stays one argument with its quotes.
        assertFalse(identifier.parse("{? = call app.calc(?, 'a,b', 1.5)}", null));
        CalledProcedure procedure = identifier.getReferencedStoredProcedure();
        assertEquals("CALC", procedure.getName());
        assertTrue(procedure.isReturnExpected());
        assertEquals(Arrays.asList("?", "'a,b'", "1.5"), procedure.getArgs());
        assertEquals(ITableIdentifier4Vendor.NON_DML_STATEMENT, identifier.getSQLStatementType());
        // The static splitter takes the parenthesised text and keeps an empty literal as ''.
        assertEquals(Arrays.asList("''", "3"), TableIdentifier.parseStoredProcedureArgsString("('', 3)"));
    }

    @Test
    public void anOracleCallQualifiedByASchemaInLowerCaseNamesThatSchema() throws Exception {
        Connection real = TestDatabases.newDatabase("oracleCall");
        try {
            ITableIdentifier4Vendor identifier = TableIdentifier4VendorFactory.getTableIdentifier4Vendor(VendorSupport.Oracle);
            // Parsed with a handler whose real connection is an empty Derby database, the
            // lower-case qualifier app comes back as schema APP.
            identifier.parse("CALL app.calc(1)", new TestDatabases.RecordingHandler(real, null));
            assertEquals("CALC", identifier.getReferencedStoredProcedure().getName());
            assertEquals("APP", identifier.getReferencedStoredProcedure().getSchema());
        } finally {
            real.close();
        }
    }

    /**
     * The 2000-line literal is about 90 KB, and the 5000 ms timeout fails the test if handling
     * XMLPARSE grows faster than linearly.
     */
    @Test(timeout = 5000)
    public void xmlParseCallsAreRewrittenOrLeftInLinearTime() {
        StringBuilder document = new StringBuilder("'<doc>");
        for (int i = 0; i < 2000; i++) {
            document.append("<line>one more line of the document</line>\n");
        }
        document.append("</doc>'");
        // The PRESERVE WHITESPACE form must still report DOCS; the STRIP WHITESPACE form below
        // must only finish within the timeout.
        assertEquals(Collections.singleton(new IdentifiedTable("DOCS", null, null)), parse(VendorSupport.Derby,
                "INSERT INTO docs VALUES (XMLPARSE(DOCUMENT CAST(" + document + " AS CLOB) PRESERVE WHITESPACE))").getReferencedTableList());
        parse(VendorSupport.Derby, "INSERT INTO docs VALUES (XMLPARSE(DOCUMENT CAST(" + document + " AS CLOB) STRIP WHITESPACE))");
    }

    @Test
    public void sqlServerQuotesAreRemovedAndNamesKeepTheirCase() {
        ITableIdentifier4Vendor identifier = parse(VendorSupport.MSSQLServer, "SELECT ALL [name] FROM [dbo].[emp]");

        // SQL Server brackets are removed and emp and dbo keep their lower case instead of being
        // upper-cased.
        assertEquals(Collections.singleton(new IdentifiedTable("emp", null, "dbo")), identifier.getReferencedTableList());
    }

    @Test
    public void unparseableSqlIsReportedToTheHandler() throws Exception {
        TestDatabases.RecordingHandler handler = new TestDatabases.RecordingHandler(null, null);
        ITableIdentifier4Vendor identifier = TableIdentifier4VendorFactory.getTableIdentifier4Vendor(VendorSupport.Oracle);

        // Text that is not SQL makes parse return false and sets the type to NON_SQL_STATEMENT.
        assertFalse(identifier.parse("THIS IS NOT SQL", handler));
        assertEquals(ITableIdentifier4Vendor.NON_SQL_STATEMENT, identifier.getSQLStatementType());
        // Compared as sets, so the single WARN message must appear but repeats of it would still
        // pass.
        assertEquals(new HashSet<String>(Arrays.asList("WARN Failed to parse SQL: THIS IS NOT SQL")), new HashSet<String>(handler.notifications));
    }
}
