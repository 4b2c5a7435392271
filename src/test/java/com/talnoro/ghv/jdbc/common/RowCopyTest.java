/*
 * Copies rows between in-memory Derby databases by passing a JDBCRowSource to JDBCRowSink.consume.
 * The tests check that values of every column kind arrive intact, and that a WHERE clause, a
 * processed query and a row limit narrow the copy. They also check that a failed insert ends the
 * copy while the report keeps the rows counted before it. liveWithRows builds the source table,
 * and rows renders a table as text so the two databases can be compared as lists. The last test
 * checks DataTypeHandler's conversions of values to text and back.
 */
package com.talnoro.ghv.jdbc.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.talnoro.ghv.jdbc.common.tester.SQLProcessor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class RowCopyTest {

    /**
     * %s takes the schema; the columns cover an integer key, text, binary and character large
     * objects and a timestamp, so each kind of value is copied.
     */
    private static final String TABLE = "CREATE TABLE %s.EMP (ID INT PRIMARY KEY, NAME VARCHAR(20), PHOTO BLOB, CV CLOB, HIRED TIMESTAMP)";

    /**
     * Builds a fresh database with ids 1 to 5, each photo starting with its id's byte. HIRED is
     * set by CURRENT_TIMESTAMP, so a matching copy must carry the stored value across.
     */
    private static Connection liveWithRows() throws SQLException {
        Connection live = TestDatabases.newDatabase("copyLive");
        TestDatabases.execute(live, String.format(TABLE, "APP"));
        PreparedStatement ps = live.prepareStatement("INSERT INTO APP.EMP VALUES (?, ?, ?, ?, CURRENT_TIMESTAMP)");
        try {
            for (int id = 1; id <= 5; id++) {
                ps.setInt(1, id);
                ps.setString(2, "n" + id);
                ps.setBytes(3, new byte[] { (byte) id, 2, 3 });
                ps.setString(4, "cv of " + id);
                ps.execute();
            }
        } finally {
            DbHelper.closeStatement(ps);
        }
        return live;
    }

    /**
     * Each row becomes one comma-joined string, with the blob printed through Arrays.toString.
     * ORDER BY ID lets lists from two databases be compared position by position.
     */
    private static List<String> rows(Connection connection, String table) throws SQLException {
        List<String> rows = new ArrayList<String>();
        ResultSet rs = connection.createStatement().executeQuery("SELECT ID, NAME, PHOTO, CV, HIRED FROM " + table + " ORDER BY ID");
        try {
            while (rs.next()) {
                rows.add(rs.getInt(1) + "," + rs.getString(2) + "," + Arrays.toString(rs.getBytes(3)) + "," + rs.getString(4) + "," + rs.getTimestamp(5));
            }
        } finally {
            DbHelper.closeResultSet(rs);
        }
        return rows;
    }

    @Test
    public void copiesATablesRowsIntoAnotherDatabase() throws Exception {
        Connection live = liveWithRows();
        Connection sim = null;
        try {
            sim = TestDatabases.newDatabase("copySim");
            TestDatabases.execute(sim, String.format(TABLE, "SIM"));
            SimpleReport report = new SimpleReport();

            // The WHERE text is applied to the source table, and with 0 as the limit every
            // matching row is copied: rows 2 to 5.
            new JDBCRowSink(sim, "EMP", "SIM", report).consume(new JDBCRowSource(live, new IdentifiedTable("EMP", null, "APP"), "WHERE ID > 1", 0));

            // subList(1, 5) drops the row with ID 1, so the target must hold rows 2 to 5 with
            // identical names, bytes, text and timestamps.
            assertEquals(rows(live, "APP.EMP").subList(1, 5), rows(sim, "SIM.EMP"));
            // The report counts copied rows by table name, here 4 for EMP.
            assertEquals(Collections.singletonMap("EMP", 4), report.getRowCounts());
        } finally {
            if (sim != null) {
                sim.close();
            }
            live.close();
        }
    }

    @Test
    public void copiesAProcessedQueryUpToTheRowLimit() throws Exception {
        Connection live = liveWithRows();
        Connection sim = null;
        try {
            sim = TestDatabases.newDatabase("copyQuery");
            TestDatabases.execute(sim, String.format(TABLE, "SIM"));
            // The processed query keeps the lower-case alias form; four rows pass e.id <> 3 (ids
            // 1, 2, 4, 5), and the limit of 2 given below cuts the copy to two.
            SQLProcessor.ProcessedQuery query = SQLProcessor.processQuery("SELECT * FROM app.emp e WHERE e.id <> 3 ORDER BY e.id", VendorSupport.Derby);

            // A null report is accepted; this copy is checked only through the target table.
            new JDBCRowSink(sim, "EMP", "SIM", null).consume(new JDBCRowSource(live, query, 2));

            assertEquals(2, rows(sim, "SIM.EMP").size());
        } finally {
            if (sim != null) {
                sim.close();
            }
            live.close();
        }
    }

    @Test
    public void aFailedInsertEndsTheCopyAndIsCounted() throws Exception {
        Connection live = liveWithRows();
        Connection sim = null;
        try {
            sim = TestDatabases.newDatabase("copyDuplicate");
            // The target already holds ID 3. The source is read in ID order, so ids 1 and 2 insert
            // and the third insert hits the primary key.
            TestDatabases.execute(sim, String.format(TABLE, "SIM"), "INSERT INTO SIM.EMP (ID) VALUES (3)");
            SimpleReport report = new SimpleReport();
            try {
                new JDBCRowSink(sim, "EMP", "SIM", report).consume(new JDBCRowSource(live, new IdentifiedTable("EMP", null, "APP"), "ORDER BY ID", 0));
                fail("duplicate key not reported");
            } catch (SQLException e) {
                // SQL state 23505 is the unique-key violation, showing the sink rethrows the
                // driver's exception rather than wrapping it.
                assertEquals("23505", e.getSQLState());
            }
            // The two rows inserted before the failure are still in the report.
            assertEquals(Collections.singletonMap("EMP", 2), report.getRowCounts());
        } finally {
            if (sim != null) {
                sim.close();
            }
            live.close();
        }
    }

    @Test
    public void valuesConvertToTextAndBack() throws Exception {
        // Handlers are looked up by the Java class name. Bytes become two upper-case hex digits
        // each, so 10 gives "0A" and -1 gives "FF", and the text parses back to the same array.
        DataTypeHandler bytes = DataTypeHandler.primitiveTypes.get(byte[].class.getName());
        assertEquals("0AFF", bytes.toString(new byte[] { 10, -1 }));
        assertArrayEquals(new byte[] { 10, -1 }, (byte[]) bytes.toObject("0AFF"));
        assertEquals(java.sql.Date.valueOf("2020-01-02"), DataTypeHandler.primitiveTypes.get(java.sql.Date.class.getName()).toObject("2020-01-02"));
        // An empty string converts to null for BigDecimal instead of failing.
        assertEquals(null, DataTypeHandler.primitiveTypes.get(java.math.BigDecimal.class.getName()).toObject(""));
        // The reader handler returns the text unchanged, inner and outer spaces included.
        assertEquals(" a  b ", new DataTypeHandler.StringReaderHandler().toString(new java.io.StringReader(" a  b ")));
    }
}
