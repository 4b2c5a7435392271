package com.ibm.rational.rit.jdbc.oracle.grammar;

import java.util.ArrayList;
import java.util.List;

import org.antlr.runtime.ParserRuleReturnScope;
import org.antlr.runtime.TokenStream;

/**
 * Plain stand-in for the generated Oracle SQL parser (see OracleSQL_JavaLexer): start_rule
 * recognises nothing and records a processing error, so the caller falls back to JSqlParser.
 */
public class OracleSQL_JavaParser {

    private final List<String> processingErrors = new ArrayList<String>();

    public OracleSQL_JavaParser(TokenStream input) {
    }

    public start_rule_return start_rule() {
        processingErrors.add("the Oracle grammar is not available in this build");
        return new start_rule_return();
    }

    public List<String> getProcessingErrors() {
        return processingErrors;
    }

    public ParserRuleReturnScope getRootStatament() {
        return null;
    }

    public static class start_rule_return extends ParserRuleReturnScope {
    }

    public static class select_statement_return extends ParserRuleReturnScope {
    }

    public static class update_statement_return extends ParserRuleReturnScope {
    }

    public static class insert_statement_return extends ParserRuleReturnScope {
    }

    public static class delete_statement_return extends ParserRuleReturnScope {
    }

    public static class merge_statement_return extends ParserRuleReturnScope {
    }
}
