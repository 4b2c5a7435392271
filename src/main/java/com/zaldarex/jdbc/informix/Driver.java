package com.zaldarex.jdbc.informix;

/**
 * IBM Informix specific driver.
 */
public class Driver extends com.zaldarex.jdbc.Driver {
}
