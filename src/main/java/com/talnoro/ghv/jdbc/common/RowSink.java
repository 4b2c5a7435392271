package com.talnoro.ghv.jdbc.common;

/**
 * Takes the rows of a source and writes them somewhere; the source is closed when it returns.
 */
public interface RowSink {

    public void consume(RowSource source) throws Exception;
}
