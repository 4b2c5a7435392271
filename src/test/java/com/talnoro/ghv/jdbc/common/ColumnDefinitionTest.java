package com.talnoro.ghv.jdbc.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class ColumnDefinitionTest {

    private static final String TABLE = "CREATE TABLE APP.T (ID INT GENERATED ALWAYS AS IDENTITY (START WITH 5, INCREMENT BY 2) NOT NULL, "
            + "NAME VARCHAR(20) NOT NULL, AMT DECIMAL(10,2), PRIMARY KEY (ID))";

    private static List<ColumnDefinition> columnsOf(Connection connection) throws Exception {
        ResultSet rs = connection.getMetaData().getColumns(null, "APP", "T", null);
        try {
            return ColumnDefinition.create(VendorSupport.Derby, rs, Collections.singleton("ID"), Collections.<String>emptySet(), connection, null);
        } finally {
            DbHelper.closeResultSet(rs);
        }
    }

    @Test
    public void translatesATableForEachTargetVendor() throws Exception {
        Connection connection = TestDatabases.newDatabase("coldef");
        Connection target = null;
        try {
            target = TestDatabases.newDatabase("coldefTarget");
            TestDatabases.execute(connection, TABLE);
            List<ColumnDefinition> columns = columnsOf(connection);

            assertEquals(3, columns.size());
            ColumnDefinition id = columns.get(0);
            assertTrue(id.isPrimaryKey());
            assertEquals(ColumnDefinition.IdentityType.IDENTITY_GENERATED_ALWAYS, id.getIdentityType());
            assertEquals("ID INTEGER NOT NULL GENERATED ALWAYS AS IDENTITY (START WITH 5, INCREMENT BY 2)", id.asSql(VendorSupport.Derby));
            assertEquals("ID INTEGER NOT NULL GENERATED ALWAYS AS IDENTITY (START WITH 5 INCREMENT BY 2)", id.asSql(VendorSupport.Oracle));
            assertEquals("ID INTEGER NOT NULL IDENTITY(5,2)", id.asSql(VendorSupport.MSSQLServer));
            assertEquals("ID INTEGER NOT NULL AUTO_INCREMENT", id.asSql(VendorSupport.MySQL));
            assertEquals("NAME VARCHAR(20) NOT NULL", columns.get(1).asSql(VendorSupport.DB2));
            assertEquals("AMT DECIMAL(10,2)", columns.get(2).asSql(VendorSupport.Derby));

            // The Derby form recreates the table, identity included.
            StringBuilder create = new StringBuilder("CREATE TABLE APP.T (");
            for (ColumnDefinition column : columns) {
                create.append(column.asSql(VendorSupport.Derby)).append(", ");
            }
            TestDatabases.execute(target, create.append("PRIMARY KEY (ID))").toString(), "INSERT INTO APP.T (NAME) VALUES ('a')");
            ResultSet rs = target.createStatement().executeQuery("SELECT ID FROM APP.T");
            try {
                rs.next();
                assertEquals(5, rs.getInt(1));
            } finally {
                DbHelper.closeResultSet(rs);
            }
        } finally {
            if (target != null) {
                target.close();
            }
            connection.close();
        }
    }

    @Test
    public void translatesTheColumnsOfAQuery() throws Exception {
        Connection connection = TestDatabases.newDatabase("coldefQuery");
        try {
            TestDatabases.execute(connection, TABLE);
            ResultSet rs = connection.createStatement().executeQuery("SELECT NAME, AMT FROM APP.T");
            try {
                List<ColumnDefinition> columns = ColumnDefinition.create(VendorSupport.Derby, rs.getMetaData(), connection, null);

                assertEquals(2, columns.size());
                assertFalse(columns.get(0).isPrimaryKey());
                assertEquals("VARCHAR(20)", columns.get(0).getType(VendorSupport.MySQL));
                assertEquals("DECIMAL(10,2)", columns.get(1).getType(VendorSupport.Oracle));
            } finally {
                DbHelper.closeResultSet(rs);
            }
        } finally {
            connection.close();
        }
    }

    @Test
    public void theSkippedDb2LobRowidColumnLeavesNothingOpen() throws Exception {
        Connection connection = TestDatabases.newDatabase("coldefRowid");
        try {
            TestDatabases.execute(connection, "CREATE TABLE APP.T (ID INT, DB2_GENERATED_ROWID_FOR_LOBS VARCHAR(40))");
            int registered = ColumnDefinition.resultSetMap.size();
            ResultSet rs = connection.getMetaData().getColumns(null, "APP", "T", null);
            try {
                assertEquals(1, ColumnDefinition.create(VendorSupport.DB2, rs, null, null, connection, null).size());
            } finally {
                DbHelper.closeResultSet(rs);
            }
            assertEquals(registered, ColumnDefinition.resultSetMap.size());
        } finally {
            connection.close();
        }
    }

    @Test
    public void mapsLargeObjectsPerVendor() throws Exception {
        Connection connection = TestDatabases.newDatabase("coldefLob");
        try {
            TestDatabases.execute(connection, "CREATE TABLE APP.T (B BLOB, C CLOB, X XML)");
            List<ColumnDefinition> columns = columnsOf(connection);

            assertEquals("BLOB", columns.get(0).getType(VendorSupport.Derby));
            assertEquals("VARBINARY(MAX)", columns.get(0).getType(VendorSupport.MSSQLServer));
            assertEquals("LONGTEXT", columns.get(1).getType(VendorSupport.MySQL));
            assertEquals("CLOB", columns.get(1).getType(VendorSupport.Oracle));
            assertEquals("XML", columns.get(2).getType(VendorSupport.Derby));
        } finally {
            connection.close();
        }
    }
}
