/*
 * Converts between strings and column values for a fixed set of Java types, through handlers
 * registered in a static map keyed by class name. Most handlers build the value reflectively,
 * either through a public String constructor or a static valueOf(String), and turn it back with
 * toString. Byte arrays use upper-case hex, and StringReader values are read back to their text.
 * The Oracle timestamp handler resolves its class only on first use and removes its own map entry
 * if the class cannot be found.
 */
package com.talnoro.ghv.jdbc.common;

import com.ibm.greenhat.logging.Level;
import com.ibm.greenhat.logging.Logger;
import com.ibm.greenhat.logging.LoggerFactory;

import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

/**
 * Converts a string to the given data type, and back again.
 */
public abstract class DataTypeHandler {

	private static final String ORACLE_SQL_TIMESTAMP = "oracle.sql.TIMESTAMP";

	private static final Logger log = LoggerFactory.getLogger(DataTypeHandler.class);

	/**
	 * Keys are the names returned by Class.getName(), so the byte array entry is keyed "[B".
	 */
	public static Map<String, DataTypeHandler> primitiveTypes;

	public abstract Object toObject(String valueAsString) throws Exception;
	public abstract String toString(Object t) throws Exception;

	public static final class ByteArrayHandler extends DataTypeHandler {
		@Override
		public Object toObject(String valueAsString) throws Exception {
			return convertHexStringToBytes(valueAsString);
		}

		@Override
		public String toString(Object t) throws Exception {
			if ( t instanceof byte[] ) {
				return convertBytesToHexString((byte[])t);
			} else {
				return t.toString();
			}
		}
		
		/**
		 * Each pair of characters is parsed as one base-16 byte, so "0AFF" gives {10, -1}, since
		 * 0xFF cast to byte is -1. An odd length or a non-hex pair raises
		 * IllegalArgumentException.
		 */
		private byte[] convertHexStringToBytes(String hexString) {

			byte result[] = null;
			int pos;

			//Hex String must have an even number of characters
			if (hexString.length() % 2 == 0) {

				result = new byte[hexString.length()/2];
				pos = 0;

				try {
					for (int i = 0, len = hexString.length(); i < len; i += 2) {

						result[pos++] = (byte)Integer.parseInt(hexString.substring(i, i+2), 16);
					}
				} catch (NumberFormatException nfe) {
					throw new IllegalArgumentException("Hex String contains illegal characters.");
				}

			} else {
				throw new IllegalArgumentException("Hex String length must be a multiple of 2.");
			}

			return result;
		}
		
		/**
		 * Masking with 0xff turns negative bytes positive before formatting, so -1 becomes "FF",
		 * and single digits get a leading zero, so 10 becomes "0A". A null or empty array returns
		 * null rather than an empty string.
		 */
		private String convertBytesToHexString(byte[] byteData) {

			String result = null;

			if (byteData != null && byteData.length > 0) {

				StringBuilder stringBuilder = new StringBuilder();
				String hexNumber;

				for (byte aData : byteData) {
					hexNumber = Integer.toHexString(0xff & aData).toUpperCase();

					if (hexNumber.length() == 1) {
						stringBuilder.append('0');
					}
					stringBuilder.append(hexNumber);
				}
				result = stringBuilder.toString();
			}

			return result;
		}
	}
	
	public static final class CharacterHandler extends DataTypeHandler {

		@Override
		public Object toObject(String valueAsString) throws Exception {
			// Only the first character is kept, so "ab" gives 'a'; an empty string throws
			// StringIndexOutOfBoundsException.
			return new Character(valueAsString.charAt(0));
		}

		@Override
		public String toString(Object t) throws Exception {
			return t.toString();
		}
	}

	public static final class JavaSQLHandler extends DataTypeHandler {

		private final Method factoryMethod;
		
		public JavaSQLHandler(Class<?> c) throws SecurityException, NoSuchMethodException {
			// Requires a public static valueOf(String) on the class; the java.sql Date, Time and
			// Timestamp entries registered below parse their standard text form this way.
			factoryMethod = c.getMethod("valueOf", String.class);
		}

		@Override
		public Object toObject(String valueAsString) throws Exception {
			// A null receiver is passed because valueOf is static.
			return factoryMethod.invoke(null, valueAsString);
		}
		
		@Override
		public String toString(Object t) throws Exception {
			return t.toString();
		}
	}

	public static final class NonEmptyHandler extends DefaultHandler {

		public NonEmptyHandler(Class<?> c) throws SecurityException, NoSuchMethodException {
			super(c);
		}

		@Override
		public Object toObject(String valueAsString) throws Exception {
			// An empty string maps to null instead of reaching the String constructor, which
			// rejects it for BigInteger and BigDecimal.
			if ( valueAsString.length() == 0 ) {
				return null;
			}
			return super.toObject(valueAsString);
		}
	}
	
	public static final class OracleTimestampHandler extends DataTypeHandler {
		
		private Class<?> oracleClass;
		private Constructor<?> stringConstructor;
		private Method timestampValue;

		@Override
		public Object toObject(String valueAsString) throws Exception {
			init();
			return stringConstructor.newInstance(valueAsString);
		}

		@Override
		public String toString(Object t) throws Exception {
			init();
			if ( oracleClass.isInstance(t) ) {
				// Oracle values are converted through timestampValue(), so the text is that of the
				// returned timestamp; anything else uses its own toString.
				return timestampValue.invoke(t).toString();
			}
			return t.toString();
		}
		
		/**
		 * Synchronized so concurrent first calls resolve the class once; once oracleClass is set,
		 * later calls skip the lookup.
		 */
		private synchronized void init() throws Exception {
			if ( oracleClass == null ) {
				try {
					oracleClass = Class.forName(ORACLE_SQL_TIMESTAMP);
					stringConstructor = oracleClass.getConstructor(String.class);
					timestampValue = oracleClass.getMethod("timestampValue");
				} catch (Exception e) {
					// Removing the map entry on failure means later lookups by this class name no
					// longer find the handler.
					primitiveTypes.remove(ORACLE_SQL_TIMESTAMP);
					throw new Exception("Failed to find required Oracle class: " + ORACLE_SQL_TIMESTAMP, e);
				}
			}
		}
		
	}
	
	public static class DefaultHandler extends DataTypeHandler {

		private final Constructor<?> constructor;
		
		public DefaultHandler(Class<?> c) throws SecurityException, NoSuchMethodException {
			// Requires a public constructor taking a single String, which the wrapper types,
			// String, BigInteger and BigDecimal all have.
			constructor = c.getConstructor(String.class);
		}

		@Override
		public Object toObject(String valueAsString) throws Exception {
			return constructor.newInstance(valueAsString);
		}
		
		@Override
		public String toString(Object t) throws Exception {
			return t.toString();
		}
	}
	
	public static final class StringReaderHandler extends DataTypeHandler {

		@Override
		public Object toObject(String valueAsString) throws Exception {
			// A null input gives null rather than a reader over no text.
			if ( valueAsString == null ) {
				return null;
			}
			return new StringReader(valueAsString);
		}
		
		@Override
		public String toString(Object t) throws Exception {
			if ( !( t instanceof StringReader ) ) {
				return t.toString();
			}
		
			StringBuilder builder = new StringBuilder();
			StringReader reader = (StringReader) t;
			// reset() rewinds to the mark, which for an unmarked StringReader is the start, so the
			// full text is read even after earlier reads.
			reader.reset();
			char[] array = new char[1024];
			int count;
			// Reads in chunks of up to 1024 characters until read returns -1 at the end of the
			// text.
			while ((count = reader.read(array, 0, 1024)) != -1) {
				builder.append( new String(array, 0, count) );
			}
			return builder.toString();
		}
	}
	
	static {
		// Any NoSuchMethodException from a constructor or valueOf lookup ends the block, so the
		// entries after the failing one are never added.
		try {
			primitiveTypes = new HashMap<String, DataTypeHandler>();
			primitiveTypes.put(Boolean.class.getName(),	new DefaultHandler(Boolean.class));
			primitiveTypes.put(Byte.class.getName(),	new DefaultHandler(Byte.class));
			primitiveTypes.put(Character.class.getName(),	new CharacterHandler());
			primitiveTypes.put(Double.class.getName(),	new DefaultHandler(Double.class));
			primitiveTypes.put(Float.class.getName(),	new DefaultHandler(Float.class));
			primitiveTypes.put(Integer.class.getName(),	new DefaultHandler(Integer.class));
			primitiveTypes.put(Long.class.getName(),	new DefaultHandler(Long.class));
			primitiveTypes.put(Short.class.getName(),	new DefaultHandler(Short.class));
			primitiveTypes.put(String.class.getName(),	new DefaultHandler(String.class));
			primitiveTypes.put(BigInteger.class.getName(),	new NonEmptyHandler(BigInteger.class));
			primitiveTypes.put(BigDecimal.class.getName(),	new NonEmptyHandler(BigDecimal.class));

			primitiveTypes.put(ORACLE_SQL_TIMESTAMP, new OracleTimestampHandler());
			
			primitiveTypes.put(Date.class.getName(),	new JavaSQLHandler(Date.class));
			primitiveTypes.put(Time.class.getName(),	new JavaSQLHandler(Time.class));
			primitiveTypes.put(Timestamp.class.getName(),	new JavaSQLHandler(Timestamp.class));
			
			primitiveTypes.put(byte[].class.getName(), new ByteArrayHandler());
			
		} catch ( NoSuchMethodException ex ) {
			log.log(Level.ERROR, ex, "Failed to setup map of primitive types");
		}
	}
}
