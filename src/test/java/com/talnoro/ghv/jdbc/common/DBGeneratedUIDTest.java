/*
 * Checks that DBGeneratedUID.getNextID hands out increasing integer ids. On in-memory Derby the
 * ids come from a sequence created in the given schema, and on MariaDB from an id table. Each test
 * opens its own connections and closes them in finally. The MariaDB test ends as a failed
 * assumption, and so is skipped, when no server accepts the connection.
 */
package com.talnoro.ghv.jdbc.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.junit.Assume;
import org.junit.Test;

public class DBGeneratedUIDTest {

    /** The MariaDB database that .ci/run starts; the test is skipped where none runs. */
    static final String MARIADB_URL = System.getProperty("mariadb.url", "jdbc:mariadb://localhost:3306/proxytest?user=proxy&password=proxy");

    @Test
    public void derbyIdsComeFromASequence() throws Exception {
        Connection connection = TestDatabases.newDatabase("uid");
        try {
            TestDatabases.execute(connection, "CREATE SCHEMA SIM");

            // The two calls pass different table names yet get 1 and then 2, so the counter is
            // shared by the whole schema rather than kept per table; the last assertion shows the
            // sequence now exists in SIM.
            int first = DBGeneratedUID.getNextID(connection, "SIM", "COM_IBM_STPR_RESULT_P");
            int second = DBGeneratedUID.getNextID(connection, "SIM", "COM_IBM_STPR_RESULT_Q");

            assertEquals(1, first);
            assertEquals(2, second);
            assertTrue(new SequenceHelper(VendorSupport.Derby).getSequence(connection, "COM_IBM_SEQUENCE", "SIM", null));
        } finally {
            connection.close();
        }
    }

    @Test
    public void derbyIdsCarryOnWhileAnotherConnectionLooksUpTheSequence() throws Exception {
        String url = TestDatabases.newUrl("uidlock");
        Connection looking = DriverManager.getConnection(url);
        Connection taking = DriverManager.getConnection(url);
        try {
            TestDatabases.execute(taking, "CREATE SCHEMA SIM");
            assertEquals(1, DBGeneratedUID.getNextID(taking, "SIM", "T"));

            // The second connection reads the sequence's metadata inside a repeatable-read
            // transaction that stays open until the rollback in finally, so its read locks are
            // still held while the other connection keeps drawing ids.
            looking.setAutoCommit(false);
            looking.setTransactionIsolation(Connection.TRANSACTION_REPEATABLE_READ);
            assertTrue(new SequenceHelper(VendorSupport.Derby).getSequence(looking, "COM_IBM_SEQUENCE", "SIM", null));

            // Derby hands out sequence values in blocks of 100: the 101st id updates the catalog row.
            for (int expected = 2; expected <= 150; expected++) {
                assertEquals(expected, DBGeneratedUID.getNextID(taking, "SIM", "T"));
            }
        } finally {
            // Derby refuses to close a connection that still has an active transaction, so the
            // open transaction is rolled back first.
            looking.rollback();
            looking.close();
            taking.close();
        }
    }

    @Test
    public void mysqlIdsComeFromTheIdTable() throws Exception {
        Connection connection;
        try {
            connection = DriverManager.getConnection(MARIADB_URL);
        } catch (SQLException e) {
            // assumeNoException throws, which marks the test as skipped rather than failed; the
            // return only satisfies the compiler's definite assignment of connection.
            Assume.assumeNoException("MariaDB is not running", e);
            return;
        }
        try {
            assertEquals(VendorSupport.MySQL, VendorSupport.getVendorSupport(connection));
            // Dropping the id table makes getNextID start without it; only the order of the two
            // ids is asserted, not their values.
            TestDatabases.execute(connection, "DROP TABLE IF EXISTS COM_IBM_ID_TABLE");

            int first = DBGeneratedUID.getNextID(connection, "proxytest", "T");
            int second = DBGeneratedUID.getNextID(connection, "proxytest", "T");

            assertTrue(second > first);
        } finally {
            connection.close();
        }
    }
}
