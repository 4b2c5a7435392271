/*
 * Every context this factory returns shares one JVM-wide map of bindings.
 */
package com.zaldarex.vie.naming;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.OperationNotSupportedException;
import javax.naming.spi.InitialContextFactory;

/**
 * Stand-in for an application server's naming service: a flat, in-memory JNDI context shared by
 * the whole JVM, for lookup, bind, rebind and unbind by name. Select it with the system property
 * java.naming.factory.initial=com.zaldarex.vie.naming.InMemoryContextFactory.
 */
public class InMemoryContextFactory implements InitialContextFactory {

    private static final Map<String, Object> BINDINGS = new ConcurrentHashMap<String, Object>();

    @Override
    public Context getInitialContext(final Hashtable<?, ?> environment) {
        return (Context) Proxy.newProxyInstance(Context.class.getClassLoader(), new Class<?>[] { Context.class }, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                String name = args != null && args.length > 0 ? String.valueOf(args[0]) : null;
                switch (method.getName()) {
                    case "lookup":
                        Object bound = BINDINGS.get(name);
                        if (bound == null) {
                            throw new NameNotFoundException(name);
                        }
                        return bound;
                    // Unlike JNDI, bind here overwrites an existing name instead of throwing
                    // NameAlreadyBoundException.
                    case "bind":
                    case "rebind":
                        BINDINGS.put(name, args[1]);
                        return null;
                    case "unbind":
                        BINDINGS.remove(name);
                        return null;
                    case "getEnvironment":
                        return new Hashtable<Object, Object>(environment);
                    case "close":
                        return null;
                    default:
                        throw new OperationNotSupportedException(method.getName());
                }
            }
        });
    }
}
