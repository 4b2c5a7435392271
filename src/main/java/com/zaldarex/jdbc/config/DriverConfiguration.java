package com.zaldarex.jdbc.config;

import com.talnoro.ghv.jdbc.common.Mode;

import java.util.Collection;

/**
 * An abstract interface for current driver configuration.
 */
public interface DriverConfiguration {

    /**
     * Get the mode of the driver.
     *
     * @return Live or simulation.
     */
    public Mode getMode();

    /**
     * In simulation mode, the URI used to connect to the simulation database in
     * which the virtual data is stored.
     *
     * @return The database URI.
     */
    public String getSimulationDBUri();

    /**
     * In simulation mode, the username used to connect to the simulation database
     * in which the virtual data is stored.
     *
     * @return Database username.
     */
    public String getSimulationDBUsername();

    /**
     * In simulation mode, the password used to connect to the simulation database in
     * which the virtual data is stored.
     *
     * @return Database password.
     */
    public String getSimulationDBPassword();

    /**
     * In simulation mode, the schema in which the virtual data is stored.
     *
     * @return Database schema for virtual data.
     */
    public String getSimulationDBSchema();

    /**
     * In simulation mode, the maximum number of rows when simulating results
     * from a SQL query.
     *
     * @return Number of simulated rows
     */
    public int getMaxRowCount();

    /**
     * In simulation mode, the maximum number of times the store procedure will
     * be called before returning the default result set.
     *
     * @return Number of procedure calls before the default result.
     */
    public int getMaxProcCallCount();

    /**
     * In simulation mode, the maximum number of returned rows when simulating
     * results from a stored procedure.
     *
     * @return Number of returned rows.
     */
    public int getMaxResultSetRowCount();

    /**
     * In simulation mode, holds the configuration for stored procedure learning.
     *
     * @return Learning behaviour.
     */
    public int getProcLearningBehaviour();

    /**
     * Do we restrict the use of this configuration based on a connection URL
     * string equality?
     *
     * @return True if its restricted, false if wildcard matching is allowed.
     */
    public boolean isRestricted();

    /**
     * In simulation mode, if configured this will hold the activity id. Null
     * otherwise.
     *
     * @return null or the activity id.
     */
    public String getActivityId();

    /**
     * The comma separated list of experimental feature flags.
     *
     * @return Null or the flags.
     */
    public String getFlags();

    /**
     * Is selective passthru enabled?
     *
     * @return True if it is.
     */
    public boolean isPassthruEnabled();

    /**
     * Is selective passthru enabled for tables?
     *
     * @return True if it is.
     */
    public boolean isPassthruTables();

    /**
     * Is selective passthru enabled for procedures?
     *
     * @return True if it is.
     */
    public boolean isPassthruProcedures();

    /**
     * Is selective passthru enabled for DML (insert, delete, update)?
     *
     * @return True if it is.
     */
    public boolean isPassthruDML();

    /**
     * Is auto-learn enabled on this driver configuration?
     *
     * @return True if it is.
     */
    public boolean isAutoLearn();

    /**
     * The collection of tables which are known to return no rows.
     *
     * @return A white list of tables that will return no rows.
     */
    public Collection<String> getEmptyResultTables();
}
