package com.zaldarex.jdbc.config;

/**
 * Registered with the DriverConfigurationAgent for one configuration id, to be told about that
 * configuration.
 */
public interface DriverConfigurationListener {
}
