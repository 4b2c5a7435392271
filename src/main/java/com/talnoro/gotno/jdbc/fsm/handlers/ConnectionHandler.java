package com.talnoro.gotno.jdbc.fsm.handlers;

import com.talnoro.ghv.jdbc.common.ConnectionHandlerInterface;
import com.talnoro.ghv.jdbc.common.DataTypeHandler;
import com.talnoro.ghv.jdbc.common.DbHelper;
import com.talnoro.ghv.jdbc.common.DriverConstants;
import com.talnoro.ghv.jdbc.common.JDBCReport;
import com.talnoro.ghv.jdbc.common.Log;
import com.talnoro.ghv.jdbc.common.Mode;
import com.talnoro.ghv.jdbc.common.StoredProcedureConstants;
import com.talnoro.ghv.jdbc.common.StoredProcedureHelper;
import com.talnoro.ghv.jdbc.common.VendorSupport;
import com.talnoro.gotno.jdbc.fsm.learn.LearnAction;
import com.zaldarex.jdbc.Driver;
import com.zaldarex.jdbc.config.PropertiesDriverConfiguration;
import com.zaldarex.jdbc.config.SettingsDriverConfigurationAgent;
import com.zaldarex.jdbc.observation.JDBCResource;
import com.zaldarex.vie.comms.logger.Logger;
import com.zaldarex.vie.comms.proxy.Proxy;
import com.ibm.greenhat.logging.Level;
import com.ibm.greenhat.logging.LoggerFactory;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetProvider;

/**
 * The handler behind the connection the driver hands to the application, and behind the
 * statements that connection creates. In LIVE mode each call goes to the real database and each
 * executed statement is recorded; recordings (and, with auto-learn, the learn actions) run in
 * order on this connection's worker thread. In SIMULATE mode the simulation database answers
 * (SimulatedStatementHandler).
 */
public class ConnectionHandler implements InvocationHandler, ConnectionHandlerInterface, Log {

    private static final com.ibm.greenhat.logging.Logger log = LoggerFactory.getLogger(ConnectionHandler.class.getName());

    static final Set<String> EXECUTE_METHODS = new HashSet<String>(Arrays.asList("execute", "executeQuery", "executeUpdate",
            "executeLargeUpdate", "executeBatch", "executeLargeBatch"));

    private static final Set<String> TRANSACTION_METHODS = new HashSet<String>(Arrays.asList("commit", "rollback", "setAutoCommit"));

    protected final String realDatabaseURL;
    protected final Properties settings;
    protected final PropertiesDriverConfiguration config;
    protected final SettingsDriverConfigurationAgent agent = SettingsDriverConfigurationAgent.getInstance();
    private final java.sql.Driver realDriver;
    private final ExecutorService worker;
    private volatile Thread workerThread;

    private boolean proceduresRestored;
    private Connection proxy;
    private Connection realConnection;
    private Connection virtualConnection;
    private String realDefaultSchema;
    private boolean closed;

    /**
     * @param realDriver the real database's driver, or null where a subclass connects otherwise
     * @param realDatabaseURL the real database's URL, which also names this configuration
     * @param settings the driver's settings
     */
    public ConnectionHandler(java.sql.Driver realDriver, final String realDatabaseURL, Properties settings) {
        this.realDriver = realDriver;
        this.realDatabaseURL = realDatabaseURL;
        this.settings = settings;
        this.config = agent.configure(realDatabaseURL, settings);
        this.worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable task) {
                Thread thread = new Thread(task, "JDBC proxy worker for " + realDatabaseURL);
                thread.setDaemon(true);
                workerThread = thread;
                return thread;
            }
        });
    }

    /**
     * The connection handed to the application. In LIVE mode the real database is connected first,
     * so a failure shows here.
     */
    public Connection open() throws SQLException {
        if (getMode() == Mode.LIVE) {
            getRealConnection();
        }
        agent.addObservedResource(new JDBCResource(realDatabaseURL).toString());
        proxy = (Connection) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Connection.class }, this);
        return proxy;
    }

    @Override
    public Object invoke(Object target, Method method, Object[] args) throws Throwable {
        agent.addInvocation(method.getName());
        switch (method.getName()) {
            case "equals":
                return target == args[0];
            case "hashCode":
                return System.identityHashCode(target);
            case "toString":
                return "Proxy connection to " + realDatabaseURL + " (" + getMode() + ")";
            case "close":
                close();
                return null;
            case "isClosed":
                return closed;
            default:
                break;
        }
        if (getMode() == Mode.SIMULATE) {
            if (method.getName().startsWith("prepare") || "createStatement".equals(method.getName())) {
                return wrap(new SimulatedStatementHandler(this, method, args), method.getReturnType());
            }
            Object result = invokeOn(getVirtualConnection(), method, args);
            // Work passed through to the real database commits and rolls back with the simulated work.
            if (realConnection != null && TRANSACTION_METHODS.contains(method.getName())) {
                invokeOn(realConnection, method, args);
            }
            return result;
        }
        Object result = invokeOn(getRealConnection(), method, args);
        if (result instanceof Statement) {
            String sql = args != null && args.length > 0 && args[0] instanceof String ? (String) args[0] : null;
            return wrap(new LiveStatement((Statement) result, sql), method.getReturnType());
        }
        return result;
    }

    /**
     * The connection handed to the application.
     */
    Connection getProxy() {
        return proxy;
    }

    /**
     * A proxy of the given statement interface over the handler.
     */
    Object wrap(InvocationHandler statementHandler, Class<?> statementType) {
        return java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { statementType }, statementHandler);
    }

    static Object invokeOn(Object target, Method method, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    /**
     * Records an executed statement: an event for the recorder and, with auto-learn, a learn
     * action, both run in order on the worker thread.
     *
     * @param parameters the parameter values by placeholder number
     * @param outValues a call's OUT values, by placeholder number
     * @param resultSets copies of a call's returned result sets
     */
    void record(String sql, Map<Integer, Object> parameters, Map<Integer, Object> outValues, List<ResultSet> resultSets) {
        agent.incrementObservedRequestCount();
        Proxy.JDBCRecordedEvent.Builder event = Proxy.JDBCRecordedEvent.newBuilder().setConnectionUrl(realDatabaseURL).setSql(sql);
        for (Object parameter : parameters.values()) {
            event.addParameter(toText(parameter));
        }
        Callable<JDBCReport> learnAction = config.isAutoLearn() ? new LearnAction(this, sql, parameters, outValues, resultSets) : null;
        final SQLSingleEvent single = new SQLSingleEvent(realDatabaseURL, event, learnAction);
        if (!worker.isShutdown()) {
            worker.submit(new Runnable() {
                @Override
                public void run() {
                    deliver(single);
                }
            });
        }
    }

    private void deliver(SQLSingleEvent event) {
        agent.sendNotification(realDatabaseURL, Collections.singletonList(event.getBuilder()));
        if (event.getLearnAction() != null) {
            try {
                JDBCReport report = event.getLearnAction().call();
                agent.log(realDatabaseURL, DriverConstants.LOG_INFO_TYPE, "Learnt from statement", null, event.getBuilder().getSql(), report);
            } catch (Exception e) {
                emitNotification(DriverConstants.LOG_ERROR_TYPE, "Failed to learn from statement", e, event.getBuilder().getSql());
            }
        }
    }

    /**
     * A parameter value as text, through its DataTypeHandler where one is registered.
     */
    private static String toText(Object value) {
        if (value == null) {
            return "";
        }
        DataTypeHandler handler = DataTypeHandler.primitiveTypes.get(value.getClass().getName());
        try {
            String text = handler != null ? handler.toString(value) : String.valueOf(value);
            return text == null ? "" : text;
        } catch (Exception e) {
            return String.valueOf(value);
        }
    }

    /**
     * Closes the connection: pending recordings and learn actions finish first. A failure to close
     * the real connection reaches the caller, as it would from the real driver.
     */
    public void close() throws SQLException {
        synchronized (this) {
            if (closed) {
                return;
            }
        }
        // Not holding this handler's lock: the worker needs it to reach the connections.
        worker.shutdown();
        try {
            worker.awaitTermination(10, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        closeConnections();
    }

    /**
     * Whether the connection handed to the application was closed.
     */
    public synchronized boolean isClosed() {
        return closed;
    }

    private synchronized void closeConnections() throws SQLException {
        if (virtualConnection != null) {
            try {
                virtualConnection.close();
            } catch (SQLException e) {
                log.log(Level.WARNING, e, "Caught exception closing the simulation connection");
            }
            virtualConnection = null;
        }
        if (realConnection != null) {
            realConnection.close();
        }
        closed = true;
    }

    @Override
    public synchronized Connection getRealConnection() throws SQLException {
        if (realConnection == null) {
            realConnection = openRealConnection();
            try {
                realDefaultSchema = VendorSupport.getVendorSupport(realConnection).getDefaultSchema(realConnection);
            } catch (SQLException e) {
                log.log(Level.DEBUG, e, "The real database did not tell its schema");
            }
        }
        return realConnection;
    }

    protected Connection openRealConnection() throws SQLException {
        return connectToRealDatabase();
    }

    /**
     * Connects through the real database's own driver, with the settings that are not this
     * driver's.
     */
    protected Connection connectToRealDatabase() throws SQLException {
        Properties info = new Properties();
        for (String key : settings.stringPropertyNames()) {
            if (!PropertiesDriverConfiguration.KEYS.contains(key)) {
                info.setProperty(key, settings.getProperty(key));
            }
        }
        return realDriver.connect(realDatabaseURL, info);
    }

    @Override
    public synchronized Connection getVirtualConnection() throws SQLException {
        if (virtualConnection == null) {
            virtualConnection = getVirtualConnectionForWorker();
            if (getMode() == Mode.SIMULATE) {
                restoreProcedures(virtualConnection);
            }
        }
        return virtualConnection;
    }

    /**
     * Where the simulation database can hold stored procedures (DB2, Oracle) and the flags do not
     * ask for them to be simulated by the driver, the learnt procedures are recreated in it, so
     * that calls run there.
     */
    private void restoreProcedures(Connection virtual) throws SQLException {
        VendorSupport vendor = VendorSupport.getVendorSupport(virtual);
        Map<StoredProcedureConstants.FLAG, String> flags = procedureFlags();
        if (vendor.supportsProcedures() && !flags.containsKey(StoredProcedureConstants.FLAG.SIMULATE_PROCEDURES)) {
            StoredProcedureHelper helper = new StoredProcedureHelper(vendor, getVirtualDBSchema(), this);
            helper.dropAllProcedures(virtual, getVirtualDBSchema());
            helper.setupProcedures(virtual, getVirtualDBSchema(), flags);
            proceduresRestored = true;
        }
    }

    /**
     * The procedure flags enabled now: the flags setting (encodings such as SIM or RSB=2, comma
     * separated) with the response and error behaviour settings.
     */
    private Map<StoredProcedureConstants.FLAG, String> procedureFlags() {
        Map<StoredProcedureConstants.FLAG, String> flags = StoredProcedureHelper.getFlags(config.getFlags() == null ? null : config.getFlags().replace(',', '_'));
        if (getProcResponseBehaviour() != null) {
            flags.put(StoredProcedureConstants.FLAG.RESPONSE_BEHAVIOUR, getProcResponseBehaviour());
        }
        if (getProcErrorBehaviour() != null) {
            flags.put(StoredProcedureConstants.FLAG.ERROR_BEHAVIOUR, getProcErrorBehaviour());
        }
        return flags;
    }

    /**
     * Whether the learnt procedures were recreated in the simulation database, which then answers
     * calls itself.
     */
    synchronized boolean areProceduresRestored() {
        return proceduresRestored;
    }

    @Override
    public void logMessage(Log.Type type, String msg, Object... params) {
        emitNotification(type == Log.Type.FAILED ? DriverConstants.LOG_ERROR_TYPE : DriverConstants.LOG_INFO_TYPE, MessageFormat.format(msg, params));
    }

    /**
     * A new connection to the simulation database, its current schema the simulation schema; the
     * caller closes it.
     */
    public Connection getVirtualConnectionForWorker() throws SQLException {
        Connection connection = connectToVirtualDatabase();
        String schema = config.getSimulationDBSchema();
        if (schema != null) {
            VendorSupport vendor = VendorSupport.getVendorSupport(connection);
            try {
                vendor.setDefaultSchema(connection, schema);
            } catch (SQLException e) {
                Statement st = null;
                try {
                    st = connection.createStatement();
                    st.execute("CREATE SCHEMA " + schema);
                } finally {
                    DbHelper.closeStatement(st);
                }
                vendor.setDefaultSchema(connection, schema);
            }
        }
        return connection;
    }

    /**
     * Connects to the simulationDBUri setting through that database's own driver.
     */
    protected Connection connectToVirtualDatabase() throws SQLException {
        String uri = config.getSimulationDBUri();
        java.sql.Driver driver = uri == null ? null : Driver.findRealDriver(uri);
        if (driver == null) {
            throw new SQLException("No driver for the simulation database '" + uri + "' (simulationDBUri)");
        }
        Properties info = new Properties();
        if (config.getSimulationDBUsername() != null) {
            info.setProperty("user", config.getSimulationDBUsername());
            info.setProperty("password", config.getSimulationDBPassword() == null ? "" : config.getSimulationDBPassword());
        }
        return driver.connect(uri, info);
    }

    /**
     * The real database's vendor: from its connection when open, else from its URL.
     */
    public VendorSupport getRealVendorSupport() throws SQLException {
        if (realConnection != null) {
            return VendorSupport.getVendorSupport(realConnection);
        }
        String url = realDatabaseURL.toLowerCase();
        String[][] prefixes = { { "jdbc:db2:", "DB2" }, { "jdbc:as400:", "DB2iSeries" }, { "jdbc:oracle:", "Oracle" },
                { "jdbc:mysql:", "MySQL" }, { "jdbc:mariadb:", "MySQL" }, { "jdbc:sqlserver:", "MSSQLServer" },
                { "jdbc:jtds:", "MSSQLServerJTDS" }, { "jdbc:postgresql:", "POSTGRE" }, { "jdbc:h2:", "H2" } };
        for (String[] prefix : prefixes) {
            if (url.startsWith(prefix[0])) {
                return VendorSupport.valueOf(prefix[1]);
            }
        }
        return VendorSupport.Derby;
    }

    /**
     * Used when a learnt procedure's own flags do not give its response behaviour.
     */
    public String getProcResponseBehaviour() {
        return config.getProcResponseBehaviour();
    }

    /**
     * Used when a learnt procedure's own flags do not give its error behaviour.
     */
    public String getProcErrorBehaviour() {
        return config.getProcErrorBehaviour();
    }

    @Override
    public Mode getMode() {
        return config.getMode();
    }

    @Override
    public boolean isLearnActionThread() {
        return Thread.currentThread() == workerThread;
    }

    @Override
    public String getVirtualDefaultSchema() {
        return config.getSimulationDBSchema();
    }

    @Override
    public String getRealDefaultSchema() {
        return realDefaultSchema;
    }

    @Override
    public String getVirtualDBSchema() {
        return config.getSimulationDBSchema();
    }

    @Override
    public String getConnectionURL() {
        return realDatabaseURL;
    }

    @Override
    public int getMaxRowCount() {
        return config.getMaxRowCount();
    }

    public int getMaxResultSetRowCount() {
        return config.getMaxResultSetRowCount();
    }

    public int getProcLearningBehaviour() {
        return config.getProcLearningBehaviour();
    }

    @Override
    public void emitNotification(Logger.LogEvent.Level level, String message) {
        emitNotification(level, message, null, null);
    }

    @Override
    public void emitNotification(Logger.LogEvent.Level level, String message, Throwable thrown) {
        emitNotification(level, message, thrown, null);
    }

    @Override
    public void emitNotification(Logger.LogEvent.Level level, String message, Throwable thrown, String context) {
        agent.log(realDatabaseURL, level, message, thrown, context, null);
    }

    /**
     * A statement in LIVE mode: every call goes to the real statement; parameter values are kept
     * so that each execution is recorded with them. With auto-learn, a stored procedure call's
     * results are read as soon as it runs, kept for learning, and handed to the application from
     * copies, its OUT values read after them as JDBC advises.
     */
    private class LiveStatement implements InvocationHandler {
        private final Statement statement;
        private final String preparedSql;
        private final Map<Integer, Object> parameters = new TreeMap<Integer, Object>();
        private final Set<Integer> outParameters = new TreeSet<Integer>();
        /** Each batched statement: its SQL and its parameter values. */
        private final List<Object[]> batch = new ArrayList<Object[]>();
        private List<Object> results;
        /** Copies of a call's cursor OUT values, for the application. */
        private final Map<Object, ResultSet> cursors = new HashMap<Object, ResultSet>();
        private int current;

        LiveStatement(Statement statement, String preparedSql) {
            this.statement = statement;
            this.preparedSql = preparedSql;
        }

        @Override
        public Object invoke(Object target, Method method, Object[] args) throws Throwable {
            String name = method.getName();
            agent.addInvocation(name);
            if ("getConnection".equals(name)) {
                return proxy;
            }
            if (name.startsWith("set") && args != null && args.length >= 2 && args[0] instanceof Integer) {
                parameters.put((Integer) args[0], "setNull".equals(name) ? null : args[1]);
            } else if ("clearParameters".equals(name)) {
                parameters.clear();
            } else if ("registerOutParameter".equals(name) && args[0] instanceof Integer) {
                outParameters.add((Integer) args[0]);
            } else if ("addBatch".equals(name)) {
                batch.add(new Object[] { args != null ? args[0] : preparedSql, new TreeMap<Integer, Object>(parameters) });
            } else if ("clearBatch".equals(name)) {
                batch.clear();
            } else if (results != null && ("getResultSet".equals(name) || "getUpdateCount".equals(name) || "getMoreResults".equals(name))) {
                return capturedResult(name);
            } else if (results != null && "getObject".equals(name) && cursors.containsKey(args[0])) {
                return cursors.get(args[0]);
            }
            Object result = invokeOn(statement, method, args);
            if (name.endsWith("Batch") && EXECUTE_METHODS.contains(name)) {
                for (Object[] batched : batch) {
                    record((String) batched[0], (Map<Integer, Object>) batched[1], new TreeMap<Integer, Object>(), null);
                }
                batch.clear();
            } else if (EXECUTE_METHODS.contains(name)) {
                String sql = args != null && args.length > 0 && args[0] instanceof String ? (String) args[0] : preparedSql;
                results = null;
                if (config.isAutoLearn() && StoredProcedureConstants.CALL_PATTERN.matcher(sql).lookingAt()) {
                    return learnCall(sql, name, result);
                }
                record(sql, new TreeMap<Integer, Object>(parameters), null, null);
            }
            return result;
        }

        private Object learnCall(String sql, String executeMethod, Object executed) throws SQLException {
            results = new ArrayList<Object>();
            cursors.clear();
            current = 0;
            List<ResultSet> copies = new ArrayList<ResultSet>();
            ResultSet rs = "executeQuery".equals(executeMethod) ? (ResultSet) executed
                    : Boolean.TRUE.equals(executed) ? statement.getResultSet() : null;
            int updateCount = rs == null ? statement.getUpdateCount() : -1;
            while (rs != null || updateCount != -1) {
                if (rs != null) {
                    CachedRowSet rows = copy(rs);
                    results.add(rows);
                    copies.add(rows.createCopy());
                } else {
                    results.add(updateCount);
                }
                boolean more = statement.getMoreResults();
                rs = more ? statement.getResultSet() : null;
                updateCount = more ? -1 : statement.getUpdateCount();
            }
            Map<Integer, Object> outValues = new TreeMap<Integer, Object>();
            for (int index : outParameters) {
                Object value = ((CallableStatement) statement).getObject(index);
                if (value instanceof ResultSet) {
                    // A cursor is read now too; the application gets a copy.
                    CachedRowSet rows = copy((ResultSet) value);
                    cursors.put(index, rows.createCopy());
                    value = rows;
                }
                outValues.put(index, value);
            }
            record(sql, new TreeMap<Integer, Object>(parameters), outValues, copies);

            Object first = results.isEmpty() ? null : results.get(0);
            switch (executeMethod) {
                case "executeQuery":
                    return first;
                case "execute":
                    return first instanceof ResultSet;
                default:
                    return first instanceof Integer ? first : 0;
            }
        }

        private CachedRowSet copy(ResultSet rs) throws SQLException {
            CachedRowSet rows = RowSetProvider.newFactory().createCachedRowSet();
            rows.populate(rs);
            rs.close();
            return rows;
        }

        private Object capturedResult(String method) {
            if ("getMoreResults".equals(method)) {
                current++;
            }
            Object result = current < results.size() ? results.get(current) : null;
            switch (method) {
                case "getResultSet":
                    return result instanceof ResultSet ? result : null;
                case "getUpdateCount":
                    return result instanceof Integer ? result : -1;
                default:
                    return result instanceof ResultSet;
            }
        }
    }
}
