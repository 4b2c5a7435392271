package com.zaldarex.jdbc.config;

import com.talnoro.ghv.jdbc.common.JDBCReport;
import com.zaldarex.jdbc.config.rest.HTTPRecorder;
import com.zaldarex.jdbc.config.rest.Recorder;
import com.zaldarex.vie.comms.logger.Logger;
import com.zaldarex.vie.comms.proxy.Proxy;
import com.ibm.greenhat.logging.Level;
import com.ibm.greenhat.logging.LoggerFactory;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The configuration agent the driver uses. There is no configuration server: each configuration
 * comes from the settings of the connection that uses it, keyed by its configuration id (the live
 * database URL), and its recorded events go to the recordingURL setting through HTTPRecorder.
 */
public class SettingsDriverConfigurationAgent implements DriverConfigurationAgent {

    private static final com.ibm.greenhat.logging.Logger log = LoggerFactory.getLogger(SettingsDriverConfigurationAgent.class);
    private static final SettingsDriverConfigurationAgent INSTANCE = new SettingsDriverConfigurationAgent();

    private final Map<String, Recorder> recorders = new ConcurrentHashMap<String, Recorder>();
    private final Map<String, List<DriverConfigurationListener>> listeners = new ConcurrentHashMap<String, List<DriverConfigurationListener>>();
    private final Map<String, AtomicInteger> invocations = new ConcurrentHashMap<String, AtomicInteger>();
    private final AtomicInteger requests = new AtomicInteger();
    private final AtomicInteger recordings = new AtomicInteger();
    private final AtomicInteger routings = new AtomicInteger();
    private final Set<String> resources = new LinkedHashSet<String>();
    private final Set<String> includes = new HashSet<String>();
    private final Set<String> excludes = new HashSet<String>();

    public static SettingsDriverConfigurationAgent getInstance() {
        return INSTANCE;
    }

    /**
     * Takes the configuration for an id from the settings, with a recorder when recordingURL is
     * set.
     */
    public PropertiesDriverConfiguration configure(String configId, Properties settings) {
        PropertiesDriverConfiguration configuration = new PropertiesDriverConfiguration(settings);
        String recordingURL = configuration.getRecordingURL();
        if (recordingURL != null) {
            try {
                HTTPRecorder recorder = new HTTPRecorder(recordingURL);
                if (configuration.getActivityId() != null) {
                    recorder.getActivityIds().add(configuration.getActivityId());
                }
                recorders.put(configId, recorder);
            } catch (MalformedURLException e) {
                log.log(Level.ERROR, e, "Invalid recording URL %s", recordingURL);
            }
        } else {
            recorders.remove(configId);
        }
        return configuration;
    }

    /**
     * Nothing to fetch: configurations come with the connections' settings.
     */
    @Override
    public void bootstrap() {
    }

    @Override
    public void stop() {
        recorders.clear();
        listeners.clear();
    }

    @Override
    public void addListener(String configId, DriverConfigurationListener listener) {
        if (!listeners.containsKey(configId)) {
            listeners.putIfAbsent(configId, new CopyOnWriteArrayList<DriverConfigurationListener>());
        }
        listeners.get(configId).add(listener);
    }

    @Override
    public void removeListener(String configId, DriverConfigurationListener listener) {
        List<DriverConfigurationListener> registered = listeners.get(configId);
        if (registered != null) {
            registered.remove(listener);
        }
    }

    @Override
    public void sendNotification(String configId, List<Proxy.JDBCRecordedEvent.Builder> events) {
        incrementObservedRecordingCount();
        Recorder recorder = recorders.get(configId);
        if (recorder != null) {
            List<Proxy.JDBCRecordedEvent> built = new ArrayList<Proxy.JDBCRecordedEvent>();
            for (Proxy.JDBCRecordedEvent.Builder event : events) {
                built.add(event.build());
            }
            recorder.fireNotification(built);
        }
    }

    @Override
    public void log(String inCategory, Logger.LogEvent.Level inLevel, String inMessage, Throwable inThrown, String context, JDBCReport report) {
        Level level;
        switch (inLevel) {
            case ERROR:
                level = Level.ERROR;
                break;
            case WARN:
                level = Level.WARNING;
                break;
            case INFO:
                level = Level.INFO;
                break;
            default:
                level = Level.DEBUG;
                break;
        }
        log.log(level, inThrown, "[" + inCategory + "] " + inMessage + (context == null ? "" : " (" + context + ")")
                + (report == null ? "" : ": " + report));
    }

    @Override
    public void addInvocation(String type) {
        if (!invocations.containsKey(type)) {
            invocations.putIfAbsent(type, new AtomicInteger());
        }
        invocations.get(type).incrementAndGet();
    }

    @Override
    public void incrementObservedRequestCount() {
        requests.incrementAndGet();
    }

    @Override
    public void incrementObservedRecordingCount() {
        recordings.incrementAndGet();
    }

    @Override
    public void incrementObservedRoutingCount() {
        routings.incrementAndGet();
    }

    @Override
    public void addObservedResource(String resource) {
        synchronized (resources) {
            resources.add(resource);
        }
    }

    @Override
    public Collection<String> getIncludes() {
        return includes;
    }

    @Override
    public Collection<String> getExcludes() {
        return excludes;
    }

    /**
     * How often each kind of JDBC call was made.
     */
    public int getInvocationCount(String type) {
        AtomicInteger count = invocations.get(type);
        return count == null ? 0 : count.get();
    }

    public int getObservedRequestCount() {
        return requests.get();
    }

    public int getObservedRecordingCount() {
        return recordings.get();
    }

    public int getObservedRoutingCount() {
        return routings.get();
    }

    public List<String> getObservedResources() {
        synchronized (resources) {
            return new ArrayList<String>(resources);
        }
    }
}
