/*
 * Holds a named result table as column descriptors plus rows of string cells, all in public final
 * fields.
 */
package com.daltetra.dip.plugin;

import java.util.List;

public class ResultTableDTO {

    public static class ResultTableColumnDTO {

        /**
         * The name argument is stored as displayName.
         */
        public ResultTableColumnDTO(String name, String type) {
            this.displayName = name;
            this.type = type;
        }

        public final String displayName;
        public final String type;

    }
    public final String name;
    public final List<ResultTableColumnDTO> columns;
    public final List<List<String>> records;

    /**
     * The data argument becomes records; both lists are stored as given.
     */
    public ResultTableDTO(String name, List<ResultTableColumnDTO> columns, List<List<String>> data) {
        this.name = name;
        this.columns = columns;
        this.records = data;
    }
}
