package com.daltetra.gh.core.services.export.writers;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

/**
 * CSV text in memory: values holding a comma, a quote or a line break are quoted, quotes doubled.
 */
class CSVLines {
    private final StringBuilder sb = new StringBuilder();

    void add(List<String> values) {
        sb.append(values.stream().map(CSVLines::quote).collect(Collectors.joining(","))).append("\r\n");
    }

    private static String quote(String value) {
        if (value == null) return "";
        if (value.contains(",") || value.contains("\"") || value.contains("\n") || value.contains("\r")) {
            return "\"" + value.replace("\"", "\"\"") + "\"";
        }
        return value;
    }

    InputStream stream() {
        return new ByteArrayInputStream(sb.toString().getBytes(StandardCharsets.UTF_8));
    }
}
