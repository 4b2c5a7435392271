/*
 * Builds a JDBC DataSource by reflection from a Properties set: the class named by dataSourceClass
 * is instantiated, and each JavaBean property with a matching key, exact or lower-cased, is set,
 * with strings converted for int and boolean types. connectToRealDatabase opens each connection
 * from a freshly built data source and wraps any failure in an SQLException. getDataSource builds
 * the same data source, then applies overrides parsed once from the virtualDBProperties entry, a
 * pipe-separated key=value list. Those overrides also decide whether a direct connection is
 * forced.
 */
package com.talnoro.gotno.jdbc.fsm.handlers;

import com.talnoro.ghv.jdbc.common.DriverConstants;
import com.zaldarex.jdbc.AbstractPooledConnection;
import com.ibm.greenhat.logging.Level;
import com.ibm.greenhat.logging.Logger;
import com.ibm.greenhat.logging.LoggerFactory;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

import javax.sql.DataSource;

public class PropertyBasedDataSourceConnectionHandler extends DataSourceConnectionHandler {
    private static final Logger logger = LoggerFactory.getLogger( PropertyBasedDataSourceConnectionHandler.class.getName() );

    /**
     * Supplies dataSourceClass, the bean property values and virtualDBProperties; the reference is
     * stored, not copied, so later changes to the object are seen by calls that read it.
     */
    private final Properties realJNDIsettings;
    /**
     * Null until the first getOverrides call, then reused; assigned only inside that synchronized
     * method.
     */
    private HashMap<String, String> overrides;

    public PropertyBasedDataSourceConnectionHandler(final AbstractPooledConnection virtualConnection, 
            final String username, final String password, final Properties realJNDIsettings, final String realDatabaseURL ) throws SQLException {
        // The superclass gets null for its fourth argument; the data source settings are read from
        // realJNDIsettings instead.
        super(virtualConnection, username, password, null, realDatabaseURL);
        this.realJNDIsettings = realJNDIsettings;
    }

    @Override
    protected Connection connectToRealDatabase() throws SQLException {
        DataSource ds = null;
        try {
            ds = createDataSource();
            
           // Credentials go to getConnection only when the inherited hasUserAndPassword flag is
           // set; otherwise any user or password must come from bean properties.
           return hasUserAndPassword ? ds.getConnection( username, password ) : ds.getConnection();
            
        } catch ( final Exception ex ) {
            logger.log( Level.ERROR, "Unable to create connection: %s", ex.getMessage() );
            ex.printStackTrace();
            emitNotification( DriverConstants.LOG_ERROR_TYPE, "Unable to create a connection to the real database", ex );
            // Class loading, reflection and driver failures all end here, rethrown with the
            // original exception as cause.
            final SQLException sqle = new SQLException( "Unable to create a connection to the real database" );
            sqle.initCause( ex );
            throw sqle;
        }
    }

    private DataSource createDataSource() throws Exception {
        // A missing dataSourceClass key passes null to Class.forName, which throws; the class
        // needs an accessible no-argument constructor.
        Class<?> dataSourceClass = Class.forName( realJNDIsettings.getProperty( "dataSourceClass" ) );
        DataSource returnValue = (DataSource) dataSourceClass.newInstance();
        
        BeanInfo bi = Introspector.getBeanInfo( returnValue.getClass() );
        
        PropertyDescriptor[] pds = bi.getPropertyDescriptors();
        String param = null;
        Object[] value = new Object[1];

        for ( int i = 0; i < pds.length; i++ ) {
            param = pds[i].getName();
            
            // Properties.get ignores defaults. A String is converted for an int or boolean
            // setter; any other stored object is passed to the setter unconverted.
            value[0] = realJNDIsettings.get( param );
            if ( value[0] == null ) {
                // Lets a lower-case key match a mixed-case bean name, e.g. servername sets
                // serverName; an exact match wins if both keys exist.
                value[0] = realJNDIsettings.get( param.toLowerCase() );
                if ( value[0] == null ) {
                    logger.log( Level.TRACE, "No value for bean property %s", param );
                    continue;
                }
            }

            final Method setter = pds[i].getWriteMethod();
            final Class<?> type = pds[i].getPropertyType();
            
            // password values are not written to the log
            logger.log( Level.DEBUG, "Setting bean property %s to %s", param,
                    param.toLowerCase().contains( "password" ) ? "********" : value[0] );
            
            if ( value[0] instanceof String && ( int.class == type || Integer.class == type ) ) {
                // A non-numeric string makes Integer.valueOf throw NumberFormatException, ending
                // the build; Boolean.valueOf gives true only for true in any case, so yes gives
                // false.
                value[0] = Integer.valueOf( (String) value[0] );
            } else if ( value[0] instanceof String && ( boolean.class == type || Boolean.class == type ) ) {
                value[0] = Boolean.valueOf( (String) value[0] );
            }
            // The one-element array is the setter's argument list; a value of the wrong type makes
            // invoke throw.
            setter.invoke( returnValue, value );
        }
        return returnValue;
    }

    @Override
    protected DataSource getDataSource() throws Exception {
        final Map<String, String> overrides = getOverrides();
        
        // Starts from the same base settings as connectToRealDatabase, then replaces only
        // properties that have an override.
        DataSource returnValue = createDataSource();

        BeanInfo bi = Introspector.getBeanInfo( returnValue.getClass() );
        
        PropertyDescriptor[] pds = bi.getPropertyDescriptors();
        String param = null;
        Object[] value = new Object[1];

        for ( int i = 0; i < pds.length; i++ ) {
            param = pds[i].getName();
            
            value[0] = overrides.get( param );
            if ( value[0] == null ) {
                value[0] = overrides.get( param.toLowerCase() );
                if ( value[0] == null ) {
                    logger.log( Level.TRACE, "No override for bean property %s", param );
                    continue;
                }
            }

            final Method setter = pds[i].getWriteMethod();
            final Class<?> type = pds[i].getPropertyType();
            
            // password values are not written to the log
            logger.log( Level.DEBUG, "Overriding bean property %s of type %s to %s", param, type,
                    param.toLowerCase().contains( "password" ) ? "********" : value[0] );
            
            // Override values are always strings; for other property types they are passed
            // unconverted, so the setter must accept a String.
            if ( int.class == type || Integer.class == type ) {
                value[0] = new Integer( (String) value[0] );
            } else if ( boolean.class == type || Boolean.class == type ) {
                value[0] = new Boolean( (String) value[0] );
            } else {
                logger.log( Level.DEBUG, "No type conversion performed" );
            }
                
            setter.invoke( returnValue, value );
        }
        return returnValue;
    }

    /**
     * Synchronized so the map is parsed once even with concurrent callers; every later call
     * returns that same map.
     */
    private synchronized Map<String, String> getOverrides() {
        if ( overrides == null ) {
            overrides = new HashMap<String, String>();
            
            // No entry gives no overrides.
            final String lotsOfVirtualProperties = realJNDIsettings.getProperty( "virtualDBProperties", "" );

            final String separator = "|";
            final String esc = "\\";
            // split on separators not preceded by the escape character, then unescape each entry
            final String[] properties = lotsOfVirtualProperties.split( "(?<!" + Pattern.quote( esc ) + ")" + Pattern.quote( separator ) );
            
            for ( final String singleProperty : properties ) {
                // Each backslash plus the character after it becomes that character, so b=x\|y
                // becomes b=x|y.
                final String aProperty = singleProperty.replaceAll( esc + esc + "(.)", "$1" );
                
                // Splits at the first equals sign, so values may contain more; entries without
                // one, such as the empty string from a missing entry, are dropped, and a repeated
                // key keeps its last value.
                final int i = aProperty.indexOf( "=" );
                if ( i != -1 ) {
                    overrides.put( aProperty.substring( 0, i ), aProperty.substring( i + 1 ) );
                }
            }
        }
        return overrides;
    }

    @Override
    protected boolean forceDirectConnectionForVirtualDB() {
        // Any value counts, even an empty one from virt.direct=; the key is matched
        // case-sensitively.
        return getOverrides().get( "virt.direct" ) != null;
    }
}
