/*
 * Turns a model's JSON document into a table of text rows, one per configured entry: the entry
 * name followed by the value read at each of its JSON paths. Paths are compiled once in the
 * constructor and read again on every extract call. Subclasses can change how each value is
 * rendered by overriding postTransform, which receives the entry name.
 */
package com.daltetra.dip.analysis.docgen.extractor;

import com.daltetra.dip.analysis.model.ModelDetailsBase;
import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.PathNotFoundException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

public class TableModelExtractorJson implements ModelExtractor<List<List<String>>> {
    private static Logger logger = Logger.getLogger("dku.analysis.docgen");
    private static class Entry {
        public final String name;
        public final JsonPath[] path;

        public Entry(String name, JsonPath[] path) {
            this.name = name;
            this.path = path;
        }
    }
    private final List<Entry> entries = new ArrayList<>();

    /**
     * Entries whose values may be absent. For these, a missing path is logged and the row is left
     * out instead of failing the whole table.
     */
    private static String[] nonMandatoryEntries = {"Min.", "Max.", "Average", "Standard deviation"};

    /**
     * Each inner array holds a name, then zero or more path expressions. For example, {"Min.",
     * "$.a", "$.b"} yields a three-cell row, and a name alone yields a one-cell row.
     */
    public TableModelExtractorJson(String[][] nameAndPaths) {
        for (String[] nameAndPath: nameAndPaths) {
            String name = nameAndPath[0];
            JsonPath[] paths = new JsonPath[nameAndPath.length - 1];
            for(int i = 1; i < nameAndPath.length; i++) {
                JsonPath path = JsonPath.compile(nameAndPath[i]);
                paths[i-1] = path;
            }

            entries.add(new Entry(name, paths));
        }
    }

    @Override
    public List<List<String>> extract(DocumentContext documentContext, ModelDetailsBase model) throws IOException {
        List<List<String>> table = new ArrayList<>(entries.size());
        for (Entry entry : entries) {
            List<String> l = new ArrayList<>();
            l.add(entry.name);

            try {
                for (JsonPath jp : entry.path) {
                    Object extracted = documentContext.read(jp);
                    String transformed = postTransform(entry.name, extracted);
                    l.add(transformed);
                }

                table.add(l);
            } catch (PathNotFoundException e) {
                String errorMessage = "Cannot find value for entry \"" + entry.name + "\" in the model definition.";

                if (Arrays.stream(nonMandatoryEntries).anyMatch(entry.name::equals)) {
                    logger.error(errorMessage);
                } else {
                    throw new IOException(errorMessage);
                }
            }

        }
        return table;
    }

    /**
     * Default rendering through String.valueOf, so a null value becomes the text "null".
     */
    protected <T> String postTransform(String entryName, T extractedValue) {
        return String.valueOf(extractedValue);
    }
}
