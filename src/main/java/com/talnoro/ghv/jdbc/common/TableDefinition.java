package com.talnoro.ghv.jdbc.common;

import java.util.ArrayList;

/**
 * The columns of a table, in table order.
 */
public class TableDefinition extends ArrayList<ColumnDefinition> {

    private static final long serialVersionUID = 1L;
}
