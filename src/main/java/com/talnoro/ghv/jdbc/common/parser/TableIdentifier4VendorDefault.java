/*
 * Classifies one SQL command by handing it to TableIdentifier, then keeps the tables, sequences,
 * called procedure and statement type it found for the getters to read. The getters report nothing
 * useful until parse has run. Each successful parse adds to the table and sequence sets and
 * nothing clears them, so repeated calls on one instance accumulate.
 */
package com.talnoro.ghv.jdbc.common.parser;

import com.talnoro.ghv.jdbc.common.CalledProcedure;
import com.talnoro.ghv.jdbc.common.ConnectionHandlerInterface;
import com.talnoro.ghv.jdbc.common.IdentifiedTable;
import com.talnoro.ghv.jdbc.common.TableIdentifier;
import com.talnoro.ghv.jdbc.common.VendorSupport;

import java.util.HashSet;
import java.util.Set;

import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.delete.Delete;
import net.sf.jsqlparser.statement.insert.Insert;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.update.Update;

/**
 * This is a parser that recognises most common SQL parsing, specific for vendor types.
 */
public class TableIdentifier4VendorDefault implements ITableIdentifier4Vendor {

	/**
	 * A HashSet, so a table the parser reports twice is kept once, as far as IdentifiedTable's
	 * equals allows.
	 */
	private final Set<IdentifiedTable> tables = new HashSet<>();
	private final Set<IdentifiedTable> sequences = new HashSet<>();
	/**
	 * Set only when parsing yields no statement but does yield a procedure call; a later parse
	 * that finds a statement leaves it as it was.
	 */
	private CalledProcedure calledProcedure = null;
	private final VendorSupport vendorSupport;
	/**
	 * Stays NON_SQL_STATEMENT until parse runs, and is set back to NON_SQL_STATEMENT when neither
	 * a statement nor a procedure call is recognised.
	 */
	private int sqlType = ITableIdentifier4Vendor.NON_SQL_STATEMENT;

	public TableIdentifier4VendorDefault(final VendorSupport vendorSupport) {
		this.vendorSupport = vendorSupport;
	}

	/**
	 * Returns true only when a Statement object was produced. A procedure call returns false even
	 * though it records calledProcedure and sets NON_DML_STATEMENT, so callers must check
	 * getReferencedStoredProcedure on their own.
	 */
	@Override
	public boolean parse(final String command, final ConnectionHandlerInterface conn) {
		//this parsing method is best case scenario parsing
		final TableIdentifier parser = new TableIdentifier(vendorSupport);
		final Statement statement = parser.parse(command, conn);
		if (statement != null) {
			tables.addAll(parser.getTables());
			sequences.addAll(parser.getSequences());
			// any other command is a NON_DML_STATEMENT
			if (statement instanceof Select) {
				sqlType = ITableIdentifier4Vendor.SELECT_STATEMENT;
			} else if (statement instanceof Update) {
				sqlType = ITableIdentifier4Vendor.UPDATE_STATEMENT;
			} else if (statement instanceof Insert) {
				sqlType = ITableIdentifier4Vendor.INSERT_STATEMENT;
			} else if (statement instanceof Delete) {
				sqlType = ITableIdentifier4Vendor.DELETE_STATEMENT;
			} else {
				sqlType = ITableIdentifier4Vendor.NON_DML_STATEMENT;
			}
			return true;
		} else if (parser.getCalledProcedure() != null) {
			calledProcedure = parser.getCalledProcedure();
			sqlType = ITableIdentifier4Vendor.NON_DML_STATEMENT;
		} else {
			sqlType = ITableIdentifier4Vendor.NON_SQL_STATEMENT;
		}
		return false;
	}

	/**
	 * Returns the field itself, not a copy, so later parse calls also add to a set the caller
	 * already holds.
	 */
	@Override
	public Set<IdentifiedTable> getReferencedTableList() {
		return tables;
	}

	@Override
	public Set<IdentifiedTable> getReferencedSequenceList() {
		return sequences;
	}

	@Override
	public CalledProcedure getReferencedStoredProcedure() {
		return calledProcedure;
	}

	@Override
	public int getSQLStatementType() {
		return sqlType;
	}
}
