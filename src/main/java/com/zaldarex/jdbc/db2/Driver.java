package com.zaldarex.jdbc.db2;

/**
 * IBM DB2 specific driver.
 */
public class Driver extends com.zaldarex.jdbc.Driver {
}
