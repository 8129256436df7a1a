/*
 * Strips table prefixes from column names in place. Each name keeps only its last dot-separated
 * chunk, and col.name is replaced by the transmogrifier's output for that chunk.
 */
package com.daltetra.hproxy.sandbox.hive.common;

import com.daltetra.hproxy.model.hive.ColumnSchema;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class HiveColumnsUnprefixer {

    public static void unprefix(List<ColumnSchema> columns) {

        List<String> origTables = new ArrayList<String>();

        // For each column, check if we have a prefix such as
        // table.columnname or table.subtable.columnname
        Set<String> alreadyAttributedNames = new HashSet<String>();
        MiniTransmogrifier transmogrifier = new MiniTransmogrifier();
        // Columns are processed in list order, so the first column with a given unprefixed name
        // never reaches the conflict branch.
        for (ColumnSchema col : columns) {
            String table = null;
            String columnNameWithoutTable = col.name;
            if (col.name.contains(".")) {
                // For example, "db.tbl.col" splits into [db, tbl, col], which gives table "db.tbl"
                // and column "col". Split drops trailing empty chunks, so "a." gives table "" and
                // column "a".
                String[] chunks = col.name.split("\\.");
                table = StringUtils.join(ArrayUtils.subarray(chunks, 0, chunks.length - 1), ".");
                logger.info("Had table in " +  col.name);
                columnNameWithoutTable = chunks[chunks.length - 1];
                logger.info("tbale= "+ table + " colname="+col.name);
            }
            origTables.add(table);
            // A name counts as seen once any earlier column, prefixed or not, produced it, but
            // only a prefixed column enters this branch.
            if (alreadyAttributedNames.contains(columnNameWithoutTable) && table != null) {
                logger.info("Conflict, put back the column");
                col.name = table + "_" + columnNameWithoutTable;
            }
            alreadyAttributedNames.add(columnNameWithoutTable);
            col.name = transmogrifier.transmogrify(columnNameWithoutTable);
            logger.info("Transmogrified to  " + col.name);
        }

    }
    private static Logger logger = Logger.getLogger("dku.hive.unprefixer");

}
