/*
 * Writes one row from a RowSource into a stored-procedure result table as a single UPDATE keyed by
 * PROC_RESULT_ID. Source column names become IN_ columns, or OUT_ columns when outbound parameters
 * are consumed, with "<RESULT_CODE>" mapped to RESULT_CODE. Outbound columns listed through
 * setOutCursorNames are left out of both the SET clause and the value binding. The vendor, taken
 * from the connection, decides identifier quoting and whether LOB values are bound as streams.
 * Each consume call closes the source and drops the connection afterwards.
 */
package com.talnoro.ghv.jdbc.common;

import com.ibm.greenhat.logging.Level;
import com.ibm.greenhat.logging.Logger;
import com.ibm.greenhat.logging.LoggerFactory;

import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.sql.rowset.serial.SerialBlob;
import javax.sql.rowset.serial.SerialClob;

public class StoredProcedureParameterRowSink implements RowSink {
	
	private static final String CLASS_NAME = StoredProcedureParameterRowSink.class.getName();
	private static final Logger logger = LoggerFactory.getLogger(CLASS_NAME);
	
	/**
	 * When true, columns get the OUT_ prefix, RESULT_CODE mapping and cursor skipping; when false,
	 * every column gets IN_.
	 */
	private final boolean consumeOutboundParameters;
    private Connection connection;
    private final String resultTableName;
    private final String schema;
    private final String resultId;
    private String updateSQL;


    private final VendorSupport support;
    private final JDBCReport report;
    /**
     * Checked against the prefixed name, so entries only match in the form "OUT_" plus the source
     * name, or "RESULT_CODE".
     */
    private final Set<String> outCursorNames = new HashSet<String>();

    public StoredProcedureParameterRowSink(final boolean consumeOutboundParameters, final Connection connection, final String resultTableName, final String schema, final String resultId, JDBCReport report) {
    	this.consumeOutboundParameters = consumeOutboundParameters;
    	this.connection = connection;
        this.resultTableName = resultTableName;
        this.schema = schema;
        this.resultId = resultId;
        // Vendor is resolved once here and later drives quoteIfNeeded and the LOB binding switch
        // in consume.
        support = VendorSupport.getVendorSupport(connection);
        this.report = report;
    }

    @Override
    public void consume(RowSource rs) throws Exception{
        PreparedStatement pst = null;
        int index;
        try {
            int numberOfColumns = rs.getColumnCount();
            // A source with no columns returns before any SQL is built; the finally block still
            // closes the source and clears the connection.
            if(numberOfColumns <= 0) {
                return;
            }
            StringBuilder sql = new StringBuilder();
            sql.append("UPDATE ");
            sql.append(schema);
            sql.append(".");
            sql.append(resultTableName);
            sql.append(" SET ");

            // Stays true until the first assignment is appended, so it both places the commas and
            // detects a SET clause with nothing in it.
            boolean isUpdateSkipped = true;
            
            // Holds 1-based source positions of cursor columns so the binding loop can skip the
            // values at the same positions.
            Set<Integer> cursors = new HashSet<Integer>();
            int columnIndex = 1;
            for(String originalColumnName: rs.getColumnNames()) {
                String columnName = originalColumnName;
                
                if (consumeOutboundParameters) {
                    if (originalColumnName.equals("<RESULT_CODE>")) {
                        columnName = "RESULT_CODE";
                    } else {
                        columnName = "OUT_" + originalColumnName;
                    }
                    // cursor outputs are not stored in the result table
                    if (outCursorNames.contains(columnName)) {
                        // The position still advances for a skipped cursor, keeping positions
                        // aligned with the values returned by getNext.
                        cursors.add(columnIndex++);
                        continue;
                    }
                } else {
                    columnName = "IN_" + originalColumnName;
                }

                if (isUpdateSkipped) {
                    isUpdateSkipped = false;
                } else {
                    sql.append(", ");
                }
                columnName = support.quoteIfNeeded(columnName);
                sql.append(columnName);
                sql.append(" = ?");
                columnIndex++;
            }
            sql.append(" WHERE ");
            sql.append("PROC_RESULT_ID");
            sql.append(" = ");
            sql.append(resultId);
            // Reached when every column was a cursor, e.g. a single cursor output leaves no
            // assignments, so no statement is prepared.
            if (isUpdateSkipped) {
                logger.log(Level.DEBUG,  "Skipping empty update");
                return;
            }
            updateSQL = sql.toString();
            logger.log(Level.DEBUG,  "Updating row with sql %s", updateSQL);
            pst = connection.prepareStatement(updateSQL);
            // index counts placeholders while columnIndex counts source values, and they drift
            // apart at each cursor: for A, cursor C, B, A binds to 1, C is skipped, B binds to 2.
            index = 1;
            columnIndex = 1;
            for(Object o: rs.getNext()) {
                if (cursors.contains(columnIndex++)) {
                    continue;
                }

                // jTDS and Oracle first try SerialBlob and SerialClob as streams, then fall
                // through to the general Blob and Clob check that Derby starts at, and anything
                // else ends in setObject.
                switch(support) {
                case MSSQLServerJTDS:
                case Oracle:{
                    if (o instanceof SerialBlob){
                        SerialBlob blob = (SerialBlob)o;
                        pst.setBinaryStream(index, blob.getBinaryStream(), (int)blob.length());
                        break;
                    }else if (o instanceof SerialClob){
                        SerialClob clob = (SerialClob)o;
                        pst.setCharacterStream(index, clob.getCharacterStream(), (int)clob.length());
                        break;
                    }
                }
                //$FALL-THROUGH$
                case Derby: {
                	if (o instanceof Blob) {
                        Blob blob = (Blob)o;
                        pst.setBinaryStream(index, blob.getBinaryStream(), (int)blob.length());
                		break;
                	} else if (o instanceof Clob) {
                        Clob clob = (Clob)o;
                        pst.setCharacterStream(index, clob.getCharacterStream(), (int)clob.length());
                        break;
                	}
                }
                //$FALL-THROUGH$
                default:{
                    // Non-LOB values, and null since instanceof fails on it, are bound with
                    // setObject.
                    pst.setObject(index, o);
                    break;
                }
                }
                index++;
            }
            pst.executeUpdate();
        } catch (Exception e){
            // The message uses the updateSQL field, which is still null if the failure comes
            // before the statement text is first built.
            logger.log(Level.ERROR, e, "Failed to update row with SQL: " + updateSQL);
            throw e;
        }
        finally{
        	try{
        		// Runs after every path, early returns included; close failures are only logged so
        		// they do not replace an exception already being thrown.
        		rs.close();
        	} catch (Exception e){
        		logger.log(Level.WARNING, e, "Caught exception closing source");
        	}

            if (pst != null){
                try {
                    pst.close();
                } catch (SQLException e) {
                    logger.log(Level.WARNING, e, "Caught exception closing statement");
                }
            }
            // Clearing the connection makes the sink single-use, since a later consume that
            // reaches prepareStatement has no connection.
            connection = null;
        }
    }

    /**
     * Adds to any names already held rather than replacing them, and only affects consume calls
     * made afterwards.
     */
    public void setOutCursorNames(List<String> outCursorNames) {
        this.outCursorNames.addAll(outCursorNames);
    }
}
