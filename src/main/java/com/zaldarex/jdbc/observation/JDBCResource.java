/*
 * Describes a JDBC database as an observation resource with one property, jdbc:url. The jdbc
 * prefix is mapped to a namespace term, and that property is reported as the only ordered field.
 */
package com.zaldarex.jdbc.observation;

import com.zaldarex.vie.comms.observation.Resource;

import java.util.ArrayList;
import java.util.List;

/**
 * Defines a resource for the driver.
 */
public class JDBCResource extends Resource {

    public JDBCResource(String dbURL) {
        addContextTermMapping("jdbc", "http://jazz.net/ns/qm/rtcp/intercept/jdbc#");
        addProperty("jdbc:url", dbURL);
    }

    @Override
    protected List<String> getPropertyOrder() {
        List<String> lOrderedFieldNames = new ArrayList<>();

        lOrderedFieldNames.add("jdbc:url");

        return lOrderedFieldNames;
    }
}
