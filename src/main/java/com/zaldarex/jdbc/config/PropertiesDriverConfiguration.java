package com.zaldarex.jdbc.config;

import com.talnoro.ghv.jdbc.common.Mode;
import com.talnoro.ghv.jdbc.common.StoredProcedureConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * A driver configuration read from the driver's settings: each key is named after its getter
 * (mode, simulationDBUri, maxRowCount, autoLearn, ...), emptyResultTables is a comma list, and
 * recordingURL is where recorded events are posted.
 */
public class PropertiesDriverConfiguration implements DriverConfiguration {

    /**
     * Every key read here; they are settings of this driver, not of the real database's driver.
     */
    public static final Set<String> KEYS = new HashSet<String>(Arrays.asList("mode", "simulationDBUri", "simulationDBUsername",
            "simulationDBPassword", "simulationDBSchema", "maxRowCount", "maxProcCallCount", "maxResultSetRowCount",
            "procLearningBehaviour", "procResponseBehaviour", "procErrorBehaviour", "restricted", "activityId", "flags",
            "passthruEnabled", "passthruTables", "passthruProcedures", "passthruDML", "autoLearn", "emptyResultTables",
            "recordingURL"));

    private final Properties settings;

    public PropertiesDriverConfiguration(Properties settings) {
        this.settings = settings;
    }

    private String get(String key) {
        String value = settings.getProperty(key);
        return value == null || value.trim().isEmpty() ? null : value.trim();
    }

    private int getInt(String key) {
        String value = get(key);
        return value == null ? 0 : Integer.parseInt(value);
    }

    private boolean getBoolean(String key) {
        return Boolean.parseBoolean(get(key));
    }

    @Override
    public Mode getMode() {
        String mode = get("mode");
        return mode == null ? Mode.LIVE : Mode.valueOf(mode.toUpperCase());
    }

    @Override
    public String getSimulationDBUri() {
        return get("simulationDBUri");
    }

    @Override
    public String getSimulationDBUsername() {
        return get("simulationDBUsername");
    }

    @Override
    public String getSimulationDBPassword() {
        return get("simulationDBPassword");
    }

    @Override
    public String getSimulationDBSchema() {
        return get("simulationDBSchema");
    }

    @Override
    public int getMaxRowCount() {
        return getInt("maxRowCount");
    }

    @Override
    public int getMaxProcCallCount() {
        return getInt("maxProcCallCount");
    }

    @Override
    public int getMaxResultSetRowCount() {
        return getInt("maxResultSetRowCount");
    }

    /**
     * ALL (0, the default) or UNIQUE (1), by name or number.
     */
    @Override
    public int getProcLearningBehaviour() {
        String behaviour = get("procLearningBehaviour");
        if (behaviour == null || "ALL".equalsIgnoreCase(behaviour)) {
            return StoredProcedureConstants.PROC_LEARNING_BEHAVIOUR_ALL;
        }
        return "UNIQUE".equalsIgnoreCase(behaviour) ? StoredProcedureConstants.PROC_LEARNING_BEHAVIOUR_UNIQUE : Integer.parseInt(behaviour);
    }

    /**
     * How a simulated procedure answers when its own flags do not say: "1" the first learnt row,
     * "2" each learnt row in turn.
     */
    public String getProcResponseBehaviour() {
        return get("procResponseBehaviour");
    }

    /**
     * What a simulated procedure does when no learnt row matches and its own flags do not say:
     * "1" raises an error, "2" returns no result.
     */
    public String getProcErrorBehaviour() {
        return get("procErrorBehaviour");
    }

    @Override
    public boolean isRestricted() {
        return getBoolean("restricted");
    }

    @Override
    public String getActivityId() {
        return get("activityId");
    }

    @Override
    public String getFlags() {
        return get("flags");
    }

    @Override
    public boolean isPassthruEnabled() {
        return getBoolean("passthruEnabled");
    }

    @Override
    public boolean isPassthruTables() {
        return getBoolean("passthruTables");
    }

    @Override
    public boolean isPassthruProcedures() {
        return getBoolean("passthruProcedures");
    }

    @Override
    public boolean isPassthruDML() {
        return getBoolean("passthruDML");
    }

    @Override
    public boolean isAutoLearn() {
        return getBoolean("autoLearn");
    }

    @Override
    public Collection<String> getEmptyResultTables() {
        List<String> tables = new ArrayList<String>();
        String list = get("emptyResultTables");
        if (list != null) {
            for (String table : list.split(",")) {
                if (!table.trim().isEmpty()) {
                    tables.add(table.trim());
                }
            }
        }
        return tables;
    }

    /**
     * Where recorded events are posted; null records nothing.
     */
    public String getRecordingURL() {
        return get("recordingURL");
    }
}
