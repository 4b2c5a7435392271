package com.talnoro.ghv.jdbc.common;

/**
 * A stored procedure found on a database.
 */
public class StoredProcedure {

    private final String schema;
    private final String name;
    private final String specificName;
    private boolean overloaded;

    /**
     * @param specificName the name that tells overloads apart (DB2), or null
     */
    public StoredProcedure(String schema, String name, String specificName) {
        this.schema = schema;
        this.name = name;
        this.specificName = specificName;
    }

    public String getSchema() {
        return schema;
    }

    public String getName() {
        return name;
    }

    public String getSpecificName() {
        return specificName;
    }

    /**
     * Marks the procedure as one of several with the same name.
     */
    public void setOverloaded() {
        overloaded = true;
    }

    @Override
    public String toString() {
        return schema + "." + name + (overloaded ? " (overloaded)" : "");
    }
}
