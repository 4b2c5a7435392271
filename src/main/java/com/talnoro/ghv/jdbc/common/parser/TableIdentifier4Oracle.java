package com.talnoro.ghv.jdbc.common.parser;

import com.talnoro.ghv.jdbc.common.CalledProcedure;
import com.talnoro.ghv.jdbc.common.ConnectionHandlerInterface;
import com.talnoro.ghv.jdbc.common.DriverConstants;
import com.talnoro.ghv.jdbc.common.IdentifiedTable;
import com.talnoro.ghv.jdbc.common.TableIdentifier;
import com.talnoro.ghv.jdbc.common.VendorSupport;
import com.ibm.greenhat.logging.Level;
import com.ibm.greenhat.logging.Logger;
import com.ibm.greenhat.logging.LoggerFactory;
import com.ibm.rational.rit.jdbc.oracle.grammar.OracleSQL_JavaLexer;
import com.ibm.rational.rit.jdbc.oracle.grammar.OracleSQL_JavaParser;

import java.io.ByteArrayInputStream;
import java.util.HashSet;
import java.util.Set;

import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.delete.Delete;
import net.sf.jsqlparser.statement.insert.Insert;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.update.Update;

import org.antlr.runtime.ANTLRInputStream;
import org.antlr.runtime.CommonTokenStream;
import org.antlr.runtime.ParserRuleReturnScope;
import org.antlr.runtime.tree.CommonTree;

/**
 * This is the identifier for Oracle
 * It uses an ANTLR grammar and falls back to JSqlParser if that fails
 */
public class TableIdentifier4Oracle implements ITableIdentifier4Vendor {

	/**
	 * parse never clears these, so a second parse on the same instance adds to the first call's
	 * results.
	 */
	private final Set<IdentifiedTable> tables = new HashSet<IdentifiedTable>();
	private final Set<IdentifiedTable> sequences = new HashSet<IdentifiedTable>();
	private CalledProcedure calledProcedure = null;
	/**
	 * Stays NON_SQL_STATEMENT until some parse recognizes a statement kind.
	 */
	private int sqlType = ITableIdentifier4Vendor.NON_SQL_STATEMENT;

	private static final Logger log = LoggerFactory.getLogger(TableIdentifier4Oracle.class.getName());


	@Override
	public boolean parse(String sql, ConnectionHandlerInterface conn) {
		
		boolean parseFailed = false;
		String reason = null;
		// The unmodified text is kept for the JSqlParser fallback, which still sees the ?
		// placeholders.
		String sqlCopy = sql;
		try {
			if (sql == null || sql.length() == 0) {
				return false;
			}

			// Only the ANTLR grammar sees the substitution, e.g. "where id = ?" becomes "where id
			// = null".
			if(sql.contains("?")) {
				// replace all place holders by NULL (assumes placeholder is not enclosed in quotes !
				sql = sql.replaceAll("\\?", "null");
			}

			ANTLRInputStream in = new ANTLRInputStream(new ByteArrayInputStream(sql.getBytes()));
			OracleSQL_JavaLexer lexer = new OracleSQL_JavaLexer(in);
			CommonTokenStream stream = new CommonTokenStream(lexer); 
			OracleSQL_JavaParser parser = new OracleSQL_JavaParser(stream);
			
			OracleSQL_JavaParser.start_rule_return startRuleResult = parser.start_rule();

			// Any recorded processing error counts as failure even when a tree was built; the
			// fallback then decides.
			if(parser.getProcessingErrors().size() > 0) { // parse errors occurred !
				reason = "Failed to parse cleaned SQL: " + sql + " due to parsing errors - " + parser.getProcessingErrors();
				parseFailed = true;
			} else {
				if(startRuleResult!=null && startRuleResult.getTree() instanceof CommonTree){
					// Names are extracted before the kind is known; if the root is none of the
					// five kinds below, sqlType keeps its previous value and parse still returns
					// true.
					extractReferenceNamesFromASTTree((CommonTree)startRuleResult.getTree());
					ParserRuleReturnScope dmlStatement = parser.getRootStatament();
					if(dmlStatement instanceof OracleSQL_JavaParser.select_statement_return) {
						sqlType = ITableIdentifier4Vendor.SELECT_STATEMENT;
					} else if(dmlStatement instanceof OracleSQL_JavaParser.update_statement_return) {
						sqlType = ITableIdentifier4Vendor.UPDATE_STATEMENT;
					} else if(dmlStatement instanceof OracleSQL_JavaParser.insert_statement_return) {
						sqlType = ITableIdentifier4Vendor.INSERT_STATEMENT;
					} else if(dmlStatement instanceof OracleSQL_JavaParser.delete_statement_return) {
						sqlType = ITableIdentifier4Vendor.DELETE_STATEMENT;
					} else if(dmlStatement instanceof OracleSQL_JavaParser.merge_statement_return) {
						// Both bits set: 2 | 4 = 6.
						sqlType = ITableIdentifier4Vendor.UPDATE_STATEMENT|ITableIdentifier4Vendor.INSERT_STATEMENT;   // MERGE is mixed Update and Insert
					}
				} else {
					reason = "Failed to parse cleaned SQL: " + sql + " due to illegal grammar tree format obtained - " + (startRuleResult!=null && startRuleResult.getTree()!=null?startRuleResult.getTree().getClass().getName():"null");
					parseFailed = true;
				}
			}
		} catch(Exception e) { // any exceptions thrown ?
			reason = "Failed to parse cleaned SQL: " + sql + " due to exception " + e.getMessage();
			parseFailed = true;
		}
	
		// The fallback's tables and sequences are added to what this instance already holds.
		if(parseFailed) {
			// try to parse the original unmodified sql with JSQLPARSER
			TableIdentifier tableIdentifier = new TableIdentifier(VendorSupport.Oracle);
			Statement statement4Table = tableIdentifier.parse(sqlCopy, conn);
			if(statement4Table!=null) {
				tables.addAll(tableIdentifier.getTables());
				sequences.addAll(tableIdentifier.getSequences());
				if(statement4Table instanceof Select) {
					sqlType = ITableIdentifier4Vendor.SELECT_STATEMENT;
				} else if(statement4Table instanceof Update) {
					sqlType = ITableIdentifier4Vendor.UPDATE_STATEMENT;
				} else if(statement4Table instanceof Insert) {
					sqlType = ITableIdentifier4Vendor.INSERT_STATEMENT;
				} else if(statement4Table instanceof Delete) {
					sqlType = ITableIdentifier4Vendor.DELETE_STATEMENT;
				} else {
					// Any other statement JSqlParser accepts counts as non-DML.
					sqlType = ITableIdentifier4Vendor.NON_DML_STATEMENT;
				}
				parseFailed = false; // we found something -> reset flag
			} else { // we really have no idea 
				// parseFailed stays set here, so parse returns false even though
				// getReferencedStoredProcedure is then non-null.
				if(tableIdentifier.getCalledProcedure()!=null) { // We found "Execute|EXEC..." in the statement
					calledProcedure = tableIdentifier.getCalledProcedure();
					sqlType = ITableIdentifier4Vendor.NON_DML_STATEMENT;
				} else {
					sqlType = ITableIdentifier4Vendor.NON_SQL_STATEMENT;
					// Warned only when neither parser nor the procedure check found anything.
					log.log(Level.WARNING, reason);
					if(conn != null)
					{
						String msg = "Failed to parse SQL: " + sqlCopy;
						conn.emitNotification(DriverConstants.LOG_WARN_TYPE,msg);
					}
				}
			}
		}
		return !parseFailed;
	}
	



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



	/**
	 * Extract table and sequence names from tree. This is basically a depth first search for ID nodes and for
	 * CURRVAL/NEXTVAL references.
	 */
	private void extractReferenceNamesFromASTTree(CommonTree node) {

		// Depth-first walk; ID and CURRVAL/NEXTVAL nodes end the descent, only other nodes are
		// recursed into.
		if (node == null) 
			return;

		int type = node.getType();
		/// (1) extract tables (102 is the grammar's ID token type)
		if (type == 102) {
			String schema = null;

			CommonTree parent = (CommonTree)node.parent;
			int idx = node.childIndex;
			// To preserve case-sensitive identifiers, take the original node text.
			String nodeText = node.getText();
			String concatenatedName = null; 
			// Quoting is checked on the raw text, before the quotes are stripped below.
			boolean isTableNameQuoted = node.getText().startsWith("\"")&&node.getText().endsWith("\"");
			boolean isServerNameQuoted = false; 

			concatenatedName = getUnquotedString(nodeText);
			
			// dots: www . xxx . yyy . zzz . nn
			// index:0   1   2   3   4   5   6
			
			// if "schema.table.field" then skip this especially in nested requests such as  "select * from companies T where CREATED in (select C.ID from contacts C , companies P where C.COMPANY=P.ID and T.ID = B.PARENT)"
			if ( (parent.getChildCount() - 1 - idx) >= 2 ) {
				Object o1 = null;
				Object o2 = null;
				// Pairs after the ID are checked for "." followed by EXPR. With 7 children and idx
				// 0, pairs (1,2), (3,4) and (5,6) are checked.
				for(int i = 0; idx+1+i+1 < parent.getChildCount(); i+=2)
				{
					o1 = parent.getChild(idx+1+i );
					o2 = parent.getChild(idx+1+i+1 );
					// 86 is the grammar's EXPR token type
					if (o1 != null && o2 != null && (CommonTree)o1 != null && ".".equals( ((CommonTree)o1).getText() )
							&& ((CommonTree)o2).getType() == 86) {
						return;
					}
				}
			}
			
			// get Schema
			int separatorIndex = idx-1;
			// Needs idx >= 2: with children "www . xxx" and idx 2, child 1 is the "." and child 0
			// the schema.
			if ( separatorIndex >= 1 ) { // if we have <SCHEMANAME> . <TABLREFNAME> 
				Object oSep = parent.getChild(separatorIndex);
				if ( oSep != null && ".".equals( ((CommonTree)oSep).getText() ) ) {   
					// i have split schema from table => get schemaname before separator node "."
					Object oSchema = parent.getChild(separatorIndex-1);
					if (oSchema != null) { 
						isServerNameQuoted = oSchema.toString().startsWith("\"")&&oSchema.toString().endsWith("\"");
						schema = getUnquotedString(oSchema.toString());
					}
				}
			}

			// get alias
			// syntax 'table_name t'
			String alias = null;
			// Only the immediately following sibling can be the alias.
			if  ( idx < (parent.getChildCount() - 1) ) {  
				Object o = parent.getChild(idx+1);
				// 100 is the grammar's ALIAS token type
				if (o != null && ((CommonTree)o).getType() == 100 ) { 
					alias = getUnquotedString(((CommonTree)o).getText());
				}
			}

			// normalize name if name is not quoted
			if(!isTableNameQuoted){
				// Unquoted names are normalized by the vendor; quoted names keep their exact case.
				concatenatedName = VendorSupport.Oracle.handleName(concatenatedName);			
			}
			if(!isServerNameQuoted) {
				schema = VendorSupport.Oracle.handleName(schema);
			}
			IdentifiedTable table = new IdentifiedTable(concatenatedName, alias, schema);
			// A HashSet ignores duplicates anyway, so a repeated table is kept once.
			if (!tables.contains(table)) 
				tables.add(table);
		} else if(node.getText() !=null && (("CURRVAL".compareToIgnoreCase(node.getText())== 0) || ("NEXTVAL".compareToIgnoreCase(node.getText())== 0))) {
			/// (2) extract sequence
			// Description: Sequence has the form <schema>.<sequence_name>.[CURRVAL|NEXTVAL]
			
			String sequenceName = null; 
			String sequenceOwner = null;
			boolean isSequenceNameQuoted = false;
			boolean isSequenceOwnerQuoted = false;
			
			CommonTree parent = (CommonTree)node.parent;
			int idx = node.childIndex;
			
			// Needs at least "name . NEXTVAL" in front of the node, i.e. idx >= 2.
			if ( idx < 2 ) { 
				return;
			} 
			
			Object oSeq = parent.getChild(idx-1);
			if (oSeq != null && ".".equals( ((CommonTree)oSeq).getText() ) ) {  
				oSeq = parent.getChild(idx-2);
			
				if (oSeq != null) {
					isSequenceNameQuoted = oSeq.toString().startsWith("\"")&&oSeq.toString().endsWith("\"");
					sequenceName = getUnquotedString(oSeq.toString());
					
					// now get Schema
					if ( idx >= 4 ) { // we have <OSEQOWNER> . <OSEQ> . <NEXTVAL|CURRVAL>
						Object oSep = parent.getChild(idx-3);

						if ( oSep != null && ".".equals( ((CommonTree)oSep).getText() ) ) {  
							
							// With idx 4 in "own . seq . NEXTVAL", child 0 is the owner and child
							// 2 the sequence.
							Object oSeqOwner = parent.getChild(idx-4);
							if (oSeqOwner != null) { 
								isSequenceOwnerQuoted = oSeqOwner.toString().startsWith("\"")&&oSeqOwner.toString().endsWith("\"");
								sequenceOwner = getUnquotedString(oSeqOwner.toString());
							}
						}
					}
				}
			}
				
			// normalize as not case sensitive if not surrounded by double quotes
			if( !isSequenceNameQuoted ) {
				sequenceName = VendorSupport.Oracle.handleName(sequenceName);	
			}
			if( !isSequenceOwnerQuoted ) {
				sequenceOwner = VendorSupport.Oracle.handleName(sequenceOwner);	
			}
			
			IdentifiedTable seq = new IdentifiedTable(sequenceName, null,sequenceOwner);
			if (!sequences.contains(seq)) 
				sequences.add(seq);
		} else if (node.getChildCount()>0) {  // recursive descent into tree
			Object children[] = node.getChildren().toArray();
			for (Object o : children) {
				if (o instanceof CommonTree)
					extractReferenceNamesFromASTTree((CommonTree)o);
			}
		}
	}
	
	/**
	 * Helper function to remove double quotes if the input string is surrounded by them
	 * @param name to handle
	 * @return unquoted string if input was quoted
	 */
	private String getUnquotedString(String name) {
		String result = null;
		// Quotes are stripped only when both ends have them; "\"abc" is returned unchanged.
		if(name == null) {
			result = name; // null string
		} else if(name.startsWith("\"") && name.endsWith("\"")) {
			result = name.substring(1, name.length()-1);
		} else {
			result = name;
		}
		return result;
	}

}
