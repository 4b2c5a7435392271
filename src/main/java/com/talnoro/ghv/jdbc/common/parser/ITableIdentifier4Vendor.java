/*
 * Contract for vendor SQL parsers: parse a statement, then read the tables, sequences, called
 * procedure and statement type it found.
 */
package com.talnoro.ghv.jdbc.common.parser;

import com.talnoro.ghv.jdbc.common.CalledProcedure;
import com.talnoro.ghv.jdbc.common.ConnectionHandlerInterface;
import com.talnoro.ghv.jdbc.common.IdentifiedTable;

import java.util.Set;

public interface ITableIdentifier4Vendor {
	/**
	 * SQL Statement type constants
	 */
	public static final int SELECT_STATEMENT = 1;
	/**
	 * The DML and non-DML types are distinct bits, so they can be combined, e.g.
	 * INSERT_STATEMENT|UPDATE_STATEMENT gives 6; NON_SQL_STATEMENT is -1.
	 */
	public static final int INSERT_STATEMENT = 2;
	public static final int UPDATE_STATEMENT = 4;
	public static final int DELETE_STATEMENT = 8;
	public static final int NON_DML_STATEMENT = 0x10; // CREATE TABLE/etc, Call Stored procedure, AlterSession, etc
	public static final int NON_SQL_STATEMENT = -1;


	public abstract boolean parse(String sql, ConnectionHandlerInterface conn);
	
	public abstract Set<IdentifiedTable> getReferencedTableList();
	
	public abstract Set<IdentifiedTable> getReferencedSequenceList();
	
	public abstract CalledProcedure getReferencedStoredProcedure();
	
	public abstract int getSQLStatementType();

}
