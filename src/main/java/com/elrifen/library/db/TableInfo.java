package com.elrifen.library.db;

import java.util.List;

/**
 * Expected shape of a database table: its name and columns.
 */
public class TableInfo {
    public String name;
    /**
     * Only column names are recorded.
     */
    public List<Column> columns;

    public static class Column {
        public String name;
    }
}
