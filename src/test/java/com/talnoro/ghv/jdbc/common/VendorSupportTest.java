/*
 * Tests VendorSupport: choosing the vendor from connection metadata, normalising and quoting names
 * by each vendor's rules, stripping quotes for Derby, finding tables and procedures by exact name,
 * and the identity clauses and learnt data types. Most vendor cases use fake connections built
 * from dynamic proxies, so no server is needed. The Derby cases use real in-memory databases.
 */
package com.talnoro.ghv.jdbc.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;

import org.junit.Test;

public class VendorSupportTest {

    /** A connection whose metadata names the given product, driver and version. */
    private static Connection connectionTo(final String product, final String driver, final String version) {
        // Only product name, driver name and product version are answered; any other metadata call
        // throws UnsupportedOperationException and fails the test.
        final DatabaseMetaData md = (DatabaseMetaData) Proxy.newProxyInstance(VendorSupportTest.class.getClassLoader(),
                new Class<?>[] { DatabaseMetaData.class }, new InvocationHandler() {
                    public Object invoke(Object p, Method m, Object[] a) {
                        switch (m.getName()) {
                            case "getDatabaseProductName": return product;
                            case "getDriverName": return driver;
                            case "getDatabaseProductVersion": return version;
                            default: throw new UnsupportedOperationException(m.getName());
                        }
                    }
                });
        // Every Connection method returns the metadata proxy, so getMetaData is the only call
        // these connections can serve.
        return (Connection) Proxy.newProxyInstance(VendorSupportTest.class.getClassLoader(), new Class<?>[] { Connection.class },
                new InvocationHandler() {
                    public Object invoke(Object p, Method m, Object[] a) {
                        return md;
                    }
                });
    }

    @Test
    public void tellsVendorsApartFromMetadata() throws Exception {
        // Both cases report the same product and are told apart by the driver name.
        assertEquals(VendorSupport.MSSQLServer, VendorSupport.getVendorSupport(connectionTo("Microsoft SQL Server", "Microsoft JDBC Driver 12.4 for SQL Server", "16")));
        assertEquals(VendorSupport.MSSQLServerJTDS, VendorSupport.getVendorSupport(connectionTo("Microsoft SQL Server", "jTDS Type 4 JDBC Driver for MS SQL Server and Sybase", "16")));
        assertEquals(VendorSupport.DB2, VendorSupport.getVendorSupport(connectionTo("DB2/LINUXX8664", "IBM Data Server Driver for JDBC and SQLJ", "SQL11055")));
        assertEquals(VendorSupport.DB2iSeries, VendorSupport.getVendorSupport(connectionTo("DB2 UDB for AS/400", "AS/400 Toolbox for Java JDBC Driver", "07.05")));
        assertEquals(VendorSupport.Oracle, VendorSupport.getVendorSupport(connectionTo("Oracle", "Oracle JDBC driver", "19")));
        // Informix metadata yields Derby, the same as a real Derby connection below.
        assertEquals(VendorSupport.Derby, VendorSupport.getVendorSupport(connectionTo("Informix Dynamic Server", "IBM Informix JDBC Driver", "14")));
        Connection derby = TestDatabases.newDatabase("vendor");
        try {
            assertEquals(VendorSupport.Derby, VendorSupport.getVendorSupport(derby));
        } finally {
            derby.close();
        }

        // The z/OS case differs from the other in product name and version string, DSN12015
        // against SQL11055.
        assertTrue(VendorSupport.DB2.isOnZOS(connectionTo("DB2", "IBM Data Server Driver", "DSN12015"), "S"));
        assertFalse(VendorSupport.DB2.isOnZOS(connectionTo("DB2/LINUXX8664", "IBM Data Server Driver", "SQL11055"), "S"));
    }

    @Test
    public void normalisesAndQuotesNamesByTheVendorsRules() {
        // Null passes through. Oracle upper-cases each unquoted dotted part, and Derby keeps a
        // quoted part's case while upper-casing the rest. SQL Server drops brackets and keeps
        // case, MySQL keeps case, and PostgreSQL lower-cases.
        assertNull(VendorSupport.Oracle.handleName(null));
        assertEquals("PKG.PROC", VendorSupport.Oracle.handleName("pkg.proc"));
        assertEquals("Mixed.EMP", VendorSupport.Derby.handleName("\"Mixed\".emp"));
        assertEquals("emp", VendorSupport.MSSQLServer.handleName("[emp]"));
        assertEquals("Emp", VendorSupport.MySQL.handleName("Emp"));
        assertEquals("emp", VendorSupport.POSTGRE.handleName("EMP"));

        // A plain upper-case name stays bare. Oracle quotes each dotted part and leaves an already
        // quoted name alone. Derby quotes mixed case, MySQL uses backticks for a name with a
        // space, and SQL Server leaves mixed case bare.
        assertEquals("COM_IBM_RESULT_COLS", VendorSupport.DB2.quoteIfNeeded("COM_IBM_RESULT_COLS"));
        assertEquals("\"pkg\".\"proc\"", VendorSupport.Oracle.quoteIfNeeded("pkg.proc"));
        assertEquals("\"pkg\"", VendorSupport.Oracle.quoteIfNeeded("\"pkg\""));
        assertEquals("\"Mixed\"", VendorSupport.Derby.quoteIfNeeded("Mixed"));
        assertEquals("`my col`", VendorSupport.MySQL.quoteIfNeeded("my col"));
        assertEquals("Mixed", VendorSupport.MSSQLServer.quoteIfNeeded("Mixed"));

        // Brackets, double quotes and backticks around names are removed, while the same
        // characters inside string literals stay.
        assertEquals("SELECT name FROM dbo.emp WHERE x = '[a]'", VendorSupport.MSSQLServer.removeQuotesForDerby("SELECT [name] FROM \"dbo\".[emp] WHERE x = '[a]'"));
        assertEquals("SELECT a FROM t WHERE b = '`'", VendorSupport.MySQL.removeQuotesForDerby("SELECT `a` FROM t WHERE b = '`'"));
    }

    @Test
    public void findsOnlyTheTableAndProcedureOfThatExactName() throws Exception {
        Connection connection = TestDatabases.newDatabase("findTable");
        try {
            // COMXIBM and STOCKXLEVEL differ from the searched names only where the underscore is,
            // and an underscore in a JDBC metadata pattern matches any single character. The
            // lookups must therefore not pick these decoys.
            TestDatabases.execute(connection, "CREATE TABLE APP.COMXIBM (ID INT)", TestProcedures.CREATE_CALC.replace("APP.CALC", "APP.STOCK_LEVEL"),
                    "CREATE PROCEDURE APP.STOCKXLEVEL(IN Z INT) PARAMETER STYLE JAVA LANGUAGE JAVA EXTERNAL NAME 'java.lang.Math.abs'");
            ParameterList parms = new StoredProcedureHelper(VendorSupport.Derby, "SIM", null).getParameters(connection,
                    new StoredProcedure("APP", "STOCK_LEVEL", null), "APP");
            // Three parameters starting with A belong to STOCK_LEVEL, not the single Z of
            // STOCKXLEVEL.
            assertEquals(3, parms.size());
            assertEquals("A", parms.getName(0));
            ResultSet rs = VendorSupport.Derby.findTable(connection, "APP", "COM_IBM");
            try {
                // Searching COM_IBM must not return COMXIBM.
                assertFalse(rs.next());
            } finally {
                DbHelper.closeResultSet(rs);
            }
            rs = VendorSupport.Derby.findTable(connection, "APP", "COMXIBM");
            try {
                assertTrue(rs.next());
            } finally {
                DbHelper.closeResultSet(rs);
            }
        } finally {
            connection.close();
        }
    }

    @Test
    public void givesEachVendorsIdentityAndLearntTypes() {
        // Derby builds a GENERATED BY DEFAULT clause from the start and increment; the jTDS form
        // is IDENTITY(start,increment).
        assertEquals("GENERATED BY DEFAULT AS IDENTITY (START WITH 1, INCREMENT BY 1)", VendorSupport.Derby.getAIString(1, 1, false));
        assertEquals("IDENTITY(0,1)", VendorSupport.MSSQLServerJTDS.getAIString(0, 1, true));
        // Types learnt from another vendor are mapped for the target: a cursor becomes INTEGER on
        // Derby, BOOLEAN becomes SMALLINT on DB2, and VARCHAR2 becomes VARCHAR on Derby but stays
        // on Oracle.
        assertEquals("INTEGER", VendorSupport.Derby.mapDataType("CURSOR"));
        assertEquals("SMALLINT", VendorSupport.DB2.mapDataType("BOOLEAN"));
        assertEquals("VARCHAR(20)", VendorSupport.Derby.mapDataType("VARCHAR2(20)"));
        assertEquals("VARCHAR2(20)", VendorSupport.Oracle.mapDataType("VARCHAR2(20)"));
        assertEquals("UNIQUE", VendorSupport.Oracle.getUniqueKeyword());
    }
}
