package com.talnoro.ghv.jdbc.common;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A table or sequence named in an SQL statement, with its alias and schema as written (either may
 * be null).
 */
public class IdentifiedTable {

    /**
     * An identifier, bare or quoted in any of the vendors' styles.
     */
    private static final String QUOTED = "(?:\"[^\"]*\"|`[^`]*`|\\[[^\\]]*\\]|[\\w$#@]+)";

    private final String name;
    private final String alias;
    private final String schema;

    public IdentifiedTable(String name, String alias, String schema) {
        this.name = name;
        this.alias = alias;
        this.schema = schema;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    public String getSchema() {
        return schema;
    }

    /**
     * Qualifies every reference to this table or sequence in the SQL with the target schema,
     * replacing any schema written before it. Names match ignoring case and quotes; text inside
     * string literals and names that are part of a longer dotted path are left alone, and SQL
     * already rewritten comes back unchanged.
     *
     * @param sql the SQL to rewrite
     * @param targetSchema the schema the references should point at
     * @param sourceVendor the vendor whose SQL this is
     * @param targetVendor the vendor the SQL will run on
     * @param useVirtualConnection whether the SQL runs on the simulation database
     * @return the rewritten SQL
     */
    public String replaceSchema(String sql, String targetSchema, VendorSupport sourceVendor, VendorSupport targetVendor,
            boolean useVirtualConnection) {
        if (sql == null || targetSchema == null || name == null) {
            return sql;
        }
        String bareName = unquote(name);
        // An optional qualifier, then the name itself, not preceded by a dot or identifier
        // character and not followed by an identifier character.
        Pattern reference = Pattern.compile("(?<![\\w$#@.\"`\\]])(?:(" + QUOTED + ")\\s*\\.\\s*)?(" + QUOTED + ")(?![\\w$#@\"`\\[])");
        StringBuilder result = new StringBuilder(sql.length() + targetSchema.length() + 1);
        int literalStart;
        int position = 0;
        // Only the text outside single-quoted literals is rewritten.
        while ((literalStart = sql.indexOf('\'', position)) >= 0) {
            result.append(rewrite(sql.substring(position, literalStart), reference, bareName, targetSchema));
            int literalEnd = sql.indexOf('\'', literalStart + 1);
            while (literalEnd >= 0 && literalEnd + 1 < sql.length() && sql.charAt(literalEnd + 1) == '\'') {
                literalEnd = sql.indexOf('\'', literalEnd + 2);
            }
            position = literalEnd < 0 ? sql.length() : literalEnd + 1;
            result.append(sql, literalStart, position);
        }
        result.append(rewrite(sql.substring(position), reference, bareName, targetSchema));
        return result.toString();
    }

    private String rewrite(String text, Pattern reference, String bareName, String targetSchema) {
        Matcher m = reference.matcher(text);
        StringBuffer sb = new StringBuffer(text.length());
        while (m.find()) {
            String qualifier = m.group(1);
            if (unquote(m.group(2)).equalsIgnoreCase(bareName) && (qualifier == null || isOwnSchema(unquote(qualifier), targetSchema))) {
                m.appendReplacement(sb, Matcher.quoteReplacement(targetSchema + "." + m.group(2)));
            } else if (qualifier != null && unquote(qualifier).equalsIgnoreCase(bareName)) {
                // The name qualifies what follows, as in "seq.nextval" or "table.column".
                m.appendReplacement(sb, Matcher.quoteReplacement(targetSchema + "." + m.group()));
            } else {
                m.appendReplacement(sb, Matcher.quoteReplacement(m.group()));
            }
        }
        m.appendTail(sb);
        return sb.toString();
    }

    private boolean isOwnSchema(String qualifier, String targetSchema) {
        return qualifier.equalsIgnoreCase(targetSchema) || (schema != null && qualifier.equalsIgnoreCase(unquote(schema)));
    }

    /**
     * The identifier without its quotes, in any of the vendors' styles.
     */
    static String unquote(String identifier) {
        if (identifier.length() >= 2) {
            char first = identifier.charAt(0);
            char last = identifier.charAt(identifier.length() - 1);
            if ((first == '"' && last == '"') || (first == '`' && last == '`') || (first == '[' && last == ']')) {
                return identifier.substring(1, identifier.length() - 1);
            }
        }
        return identifier;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof IdentifiedTable)) {
            return false;
        }
        IdentifiedTable other = (IdentifiedTable) o;
        return Objects.equals(name, other.name) && Objects.equals(alias, other.alias) && Objects.equals(schema, other.schema);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, alias, schema);
    }

    @Override
    public String toString() {
        return schema == null ? name : schema + "." + name;
    }
}
