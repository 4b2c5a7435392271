package com.zaldarex.jdbc.microsoft;

/**
 * Microsoft specific driver.
 */
public class Driver extends com.zaldarex.jdbc.Driver {

}
