package com.talnoro.ghv.jdbc.common;

import java.util.List;
import java.util.regex.Matcher;

/**
 * A stored procedure call found in SQL, such as "{? = call S.P(?, 'x')}".
 */
public class CalledProcedure {

    private final String name;
    private final String schema;
    private final boolean returnExpected;
    private final List<String> arguments;

    /**
     * @param procedure the procedure name; "PACKAGE.PROCEDURE" for an Oracle package member
     * @param schema the schema, explicit or the default, possibly null
     * @param returnExpected whether the call has the "? =" return form
     * @param arguments the argument texts, "?" for placeholders
     */
    public CalledProcedure(String procedure, String schema, boolean returnExpected, List<String> arguments) {
        this.name = procedure;
        this.schema = schema;
        this.returnExpected = returnExpected;
        this.arguments = arguments;
    }

    public String getName() {
        return name;
    }

    /**
     * The schema written in the call, else the default one; may be null.
     */
    public String getSchema() {
        return schema;
    }

    public List<String> getArgs() {
        return arguments;
    }

    public boolean isReturnExpected() {
        return returnExpected;
    }

    /**
     * Points the call in the SQL at the target schema, replacing any schema written before the
     * procedure (or package) name.
     */
    public String replaceSchema(String sql, String targetSchema, VendorSupport targetVendor) {
        Matcher cm = StoredProcedureConstants.CALL_PATTERN.matcher(sql);
        if (targetSchema == null || name == null || !cm.lookingAt()) {
            return sql;
        }
        int start = cm.start(2) >= 0 ? cm.start(2) : cm.start(3) >= 0 ? cm.start(3) : cm.start(4);
        int end = cm.end(4);
        String[] written = sql.substring(start, end).split("\\s*\\.\\s*");
        int nameParts = name.split("\\.").length;
        StringBuilder qualified = new StringBuilder(targetSchema);
        for (int i = Math.max(0, written.length - nameParts); i < written.length; i++) {
            qualified.append('.').append(written[i]);
        }
        return sql.substring(0, start) + qualified + sql.substring(end);
    }

    @Override
    public String toString() {
        return (schema == null ? "" : schema + ".") + name + arguments;
    }
}
