package com.zaldarex.jdbc.oracle;

/**
 * Oracle specific driver.
 */
public class Driver extends com.zaldarex.jdbc.Driver {

}
