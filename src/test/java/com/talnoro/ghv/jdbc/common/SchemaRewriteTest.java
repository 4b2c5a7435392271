/*
 * Checks the text rewriting that points SQL at the target schema SIM:
 * IdentifiedTable.replaceSchema for tables and sequences, and CalledProcedure.replaceSchema for
 * procedure calls. The cases show that only whole names are matched, quoted literals are left
 * alone, and a second rewrite changes nothing.
 */
package com.talnoro.ghv.jdbc.common;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class SchemaRewriteTest {

    /**
     * Uses Derby as both vendors and passes true for the last argument in every table case.
     */
    private static String rewrite(IdentifiedTable table, String sql) {
        return table.replaceSchema(sql, "SIM", VendorSupport.Derby, VendorSupport.Derby, true);
    }

    @Test
    public void qualifiesEveryReferenceToTheTable() {
        IdentifiedTable emp = new IdentifiedTable("EMP", "e", null);

        // Only the table name and emp.name are qualified. The alias e, the literal 'emp' and the
        // longer word emp_id stay as they are, and the statement's own letter case is kept.
        assertEquals("SELECT e.id, SIM.emp.name FROM SIM.emp e WHERE e.name = 'emp' AND emp_id = 1",
                rewrite(emp, "SELECT e.id, emp.name FROM emp e WHERE e.name = 'emp' AND emp_id = 1"));
        assertEquals("INSERT INTO SIM.EMP (ID) VALUES (1)", rewrite(emp, "INSERT INTO EMP (ID) VALUES (1)"));
        // Rewriting twice, first for emp and then for the index treated as a table, qualifies both
        // names in the CREATE INDEX.
        assertEquals("create index SIM.idx on SIM.emp(id)",
                rewrite(new IdentifiedTable("idx", "idx", null), rewrite(emp, "create index idx on emp(id)")));
    }

    @Test
    public void replacesTheTablesOwnSchemaAndIsIdempotent() {
        IdentifiedTable emp = new IdentifiedTable("EMP", null, "APP");

        // The table's own schema app is replaced by SIM. The copy inside the literal, with its
        // doubled quote, and the reference qualified by another schema are left untouched.
        String once = rewrite(emp, "UPDATE app.emp SET x = 'it''s app.emp' WHERE other.emp.id = 1");
        assertEquals("UPDATE SIM.emp SET x = 'it''s app.emp' WHERE other.emp.id = 1", once);
        assertEquals(once, rewrite(emp, once));
    }

    @Test
    public void qualifiesSequences() {
        IdentifiedTable seq = new IdentifiedTable("EMP_SEQ", "EMP_SEQ", null);

        // Both the standard NEXT VALUE FOR form and the nextval form get the sequence qualified.
        assertEquals("VALUES NEXT VALUE FOR SIM.emp_seq", rewrite(seq, "VALUES NEXT VALUE FOR emp_seq"));
        assertEquals("SELECT SIM.emp_seq.nextval FROM dual", rewrite(seq, "SELECT emp_seq.nextval FROM dual"));
    }

    @Test
    public void pointsCallsAtTheTargetSchema() {
        CalledProcedure plain = new CalledProcedure("CALC", null, true, Arrays.asList("?"));
        // With no schema on the call, SIM is added; with one, here app, it is replaced.
        assertEquals("{? = call SIM.calc(?)}", plain.replaceSchema("{? = call calc(?)}", "SIM", VendorSupport.Derby));
        assertEquals("call SIM.calc(1)", plain.replaceSchema("call app.calc(1)", "SIM", VendorSupport.Derby));

        CalledProcedure member = new CalledProcedure("PKG.PROC", "HR", false, Arrays.asList("?"));
        // For a packaged procedure the schema goes before the package name, whether or not the
        // call already names a schema.
        assertEquals("call SIM.pkg.proc(?)", member.replaceSchema("call hr.pkg.proc(?)", "SIM", VendorSupport.Oracle));
        assertEquals("call SIM.pkg.proc(?)", member.replaceSchema("call pkg.proc(?)", "SIM", VendorSupport.Oracle));
    }
}
