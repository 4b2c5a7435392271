/*
 * Stands behind a statement proxy and puts off making a real JDBC statement. Setter,
 * OUT-registration and batch calls are kept in order in calls. At each execution, release closes
 * the previous target or simulator, and the SQL text (or the batched texts) decides where the
 * statement runs. The statement is then rebuilt from creationMethod and creationArguments and the
 * calls are replayed on that connection. Any other call goes to the simulator left by a procedure
 * execution, or else to target, which is made on the simulation connection when first needed.
 */
package com.talnoro.gotno.jdbc.fsm.handlers;

import com.talnoro.ghv.jdbc.common.CalledProcedure;
import com.talnoro.ghv.jdbc.common.VendorSupport;
import com.talnoro.ghv.jdbc.common.parser.ITableIdentifier4Vendor;
import com.zaldarex.jdbc.passthru.PassthruHelper;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

/**
 * A statement in SIMULATE mode. Its calls are recorded and, at each execution, replayed on the
 * simulation connection with the SQL rewritten to the simulation schema; selective passthru
 * replays them on the real connection instead; a stored procedure call through a
 * CallableStatement is answered by StoredProcedureSimulator, unless the learnt procedures were
 * recreated in the simulation database.
 */
class SimulatedStatementHandler implements InvocationHandler {

    /**
     * Statements rewritten by their keywords rather than parsed (RecordedInvocation's DDL path).
     */
    private static final Pattern DDL = Pattern.compile("(?is)\\s*(?:create|alter|drop)\\b.*|.*\\bcurrent\\s+of\\b.*");

    private final ConnectionHandler handler;
    private final Method creationMethod;
    private final Object[] creationArguments;
    /**
     * Replayed in the order recorded after each re-creation of the statement; clearBatch removes
     * only the addBatch entries, so parameter values survive a batch.
     */
    private final List<RecordedInvocation> calls = new ArrayList<RecordedInvocation>();
    private Statement target;
    /**
     * Set only when an execution was answered by StoredProcedureSimulator; while set, later calls
     * such as OUT getters or getResultSet are answered by it.
     */
    private StoredProcedureSimulator simulator;

    /**
     * @param creationMethod the connection method that made the statement, with its arguments
     */
    SimulatedStatementHandler(ConnectionHandler handler, Method creationMethod, Object[] creationArguments) {
        this.handler = handler;
        this.creationMethod = creationMethod;
        this.creationArguments = creationArguments;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        String name = method.getName();
        handler.agent.addInvocation(name);
        switch (name) {
            case "getConnection":
                // The application gets the connection proxy, not the connection target was made
                // on.
                return handler.getProxy();
            case "close":
                release();
                return null;
            default:
                break;
        }
        if (ConnectionHandler.EXECUTE_METHODS.contains(name)) {
            try {
                return execute(method, args);
            } finally {
                // Names ending in "Batch" drop the recorded batch after the execution, even when
                // it throws, as JDBC empties a statement's batch after executeBatch.
                if (name.endsWith("Batch")) {
                    clearBatch();
                }
            }
        }
        if ("clearBatch".equals(name)) {
            clearBatch();
            return null;
        }
        if (name.startsWith("set") || "registerOutParameter".equals(name) || "clearParameters".equals(name) || "addBatch".equals(name)) {
            // Only addBatch with a SQL argument is checked against DDL; addBatch() on a prepared
            // statement has null args and is recorded with false.
            calls.add(new RecordedInvocation(method, args, args != null && "addBatch".equals(name) && DDL.matcher((String) args[0]).matches()));
            return null;
        }
        if (simulator != null) {
            return simulator.handle(method, args, handler.getVirtualDBSchema());
        }
        if (target == null) {
            // A call made before any execution, such as getWarnings, makes the statement on the
            // simulation connection without replaying anything; run with a null method returns it.
            target = (Statement) run(handler.getVirtualConnection(), true, null, null, false);
        }
        return ConnectionHandler.invokeOn(target, method, args);
    }

    private Object execute(Method method, Object[] args) throws Throwable {
        release();
        handler.agent.incrementObservedRequestCount();
        // A prepared or callable statement carries its SQL as the first creation argument; a plain
        // statement takes it from execute's argument. After createStatement(), addBatch(a) and
        // addBatch(b), executeBatch has neither, so sql is null and statements holds a and b.
        String sql = creationArguments != null && creationArguments.length > 0 && creationArguments[0] instanceof String ? (String) creationArguments[0]
                : args != null ? (String) args[0] : null;
        // A statement's batch holds the SQL texts it runs; it passes through when one of them must.
        List<String> statements = new ArrayList<String>();
        if (sql != null) {
            statements.add(sql);
        } else {
            for (RecordedInvocation call : calls) {
                if ("addBatch".equals(call.getMethod().getName())) {
                    statements.add((String) call.getFirstArgument());
                }
            }
        }
        Connection virtual = handler.getVirtualConnection();
        PassthruHelper passthru = new PassthruHelper(handler.config);
        VendorSupport virtualVendor = VendorSupport.getVendorSupport(virtual);
        ITableIdentifier4Vendor identifier = null;
        boolean toReal = false;
        // Stops at the first text that must pass through; identifier keeps the last text parsed
        // and is used below for procedure detection. An empty batch leaves identifier null and
        // toReal false.
        for (int i = 0; i < statements.size() && !toReal; i++) {
            identifier = passthru.parseSQL(handler, statements.get(i));
            toReal = passthru.isPassthruRequired(virtual, virtualVendor, handler.getVirtualDBSchema(), identifier)
                    || passthru.doPassthruForEmptyResultSets(identifier);
        }
        if (toReal) {
            handler.agent.incrementObservedRoutingCount();
            return run(handler.getRealConnection(), false, method, args, false);
        }
        CalledProcedure procedure = identifier == null ? null : identifier.getReferencedStoredProcedure();
        // Only a statement made by prepareCall goes to the simulator; the recorded calls are
        // handed over so it sees the IN values set.
        if (procedure != null && "prepareCall".equals(creationMethod.getName()) && !handler.areProceduresRestored()) {
            simulator = new StoredProcedureSimulator(procedure, calls, handler);
            switch (method.getName()) {
                case "executeQuery":
                    return simulator.getResultSet(handler.getVirtualDBSchema());
                case "execute":
                    return simulator.getResult();
                default:
                    return simulator.getUpdateCount();
            }
        }
        // The DDL flag applies only to a single SQL text; batched texts carry the flag set when
        // addBatch was recorded.
        return run(virtual, true, method, args, sql != null && DDL.matcher(sql).matches());
    }

    /**
     * Drops the batched calls, as the statement's batch is emptied.
     */
    private void clearBatch() {
        Iterator<RecordedInvocation> it = calls.iterator();
        while (it.hasNext()) {
            if ("addBatch".equals(it.next().getMethod().getName())) {
                it.remove();
            }
        }
    }

    /**
     * Makes the statement on the connection and replays the recorded calls and the execution (if
     * any) on it, the SQL rewritten to the simulation schema on the simulation connection.
     */
    private Object run(Connection connection, boolean virtual, Method method, Object[] args, boolean ddl) throws Throwable {
        VendorSupport realVendor = handler.getRealVendorSupport();
        // On the simulation connection the vendor is probed from that connection, so the replay
        // can translate between the real and simulation vendors; on the real connection both are
        // the real vendor and the schema is null.
        VendorSupport targetVendor = virtual ? VendorSupport.getVendorSupport(connection) : realVendor;
        String schema = virtual ? handler.getVirtualDBSchema() : null;
        try {
            // target is assigned before the calls are replayed, so release can close it even when
            // a replayed call throws.
            target = (Statement) new RecordedInvocation(creationMethod, creationArguments, ddl).replay(handler, connection, schema,
                    realVendor, targetVendor, virtual);
            if (method == null) {
                return target;
            }
            for (RecordedInvocation call : calls) {
                call.replay(handler, target, schema, realVendor, targetVendor, virtual);
            }
            return new RecordedInvocation(method, args, ddl).replay(handler, target, schema, realVendor, targetVendor, virtual);
        } catch (InvocationTargetException e) {
            // Unwraps the reflection exception, so the application sees the driver's own
            // exception.
            throw e.getCause();
        }
    }

    private void release() throws SQLException {
        if (simulator != null) {
            simulator.close();
            simulator = null;
        }
        if (target != null) {
            target.close();
            target = null;
        }
    }

}
