package com.ibm.rational.rit.jdbc.oracle.grammar;

import org.antlr.runtime.CharStream;
import org.antlr.runtime.CommonToken;
import org.antlr.runtime.Token;
import org.antlr.runtime.TokenSource;

/**
 * Plain stand-in for the generated Oracle SQL lexer. A full Oracle grammar would outgrow its one
 * caller, so this lexer yields no tokens; the stand-in parser then records a processing error and
 * TableIdentifier4Oracle takes its JSqlParser path.
 */
public class OracleSQL_JavaLexer implements TokenSource {

    private final CharStream input;

    public OracleSQL_JavaLexer(CharStream input) {
        this.input = input;
    }

    @Override
    public Token nextToken() {
        return new CommonToken(Token.EOF);
    }

    @Override
    public String getSourceName() {
        return input.getSourceName();
    }
}
