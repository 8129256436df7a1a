package org.eobjects.sassy;

import com.epam.parso.Column;
import com.epam.parso.date.OutputDateType;
import com.epam.parso.impl.SasFileReaderImpl;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Stand-in for the SAS reader library (not served by the registries of this build), with only the
 * members the product calls. The sas7bdat parsing is handed on to the served Parso library; this
 * class only feeds its columns and rows to the callback. Character values come as trimmed
 * strings and numeric ones (dates included, as raw SAS values) as doubles.
 */
public class SasReader {
    private final InputStream in;
    private final String name;

    public SasReader(InputStream in, String name) {
        this.in = in;
        this.name = name;
    }

    public void read(SasReaderCallback callback) {
        SasFileReaderImpl reader = new SasFileReaderImpl(in, null, OutputDateType.SAS_VALUE);
        // Parso reads a file without the sas7bdat header as an empty table: such a file is refused
        if (reader.getSasFileProperties().getSasRelease() == null) {
            throw new IllegalStateException("Not a SAS data file: " + name);
        }
        List<Column> columns = reader.getColumns();
        for (int i = 0; i < columns.size(); i++) {
            Column c = columns.get(i);
            callback.column(i, c.getName(), c.getLabel(),
                    Number.class.isAssignableFrom(c.getType()) ? SasColumnType.NUMERIC : SasColumnType.CHARACTER, c.getLength());
        }
        if (!callback.readData()) {
            return;
        }
        try {
            Object[] row;
            int rowNumber = 0;
            while ((row = reader.readNext()) != null) {
                for (int j = 0; j < row.length; j++) {
                    if (row[j] instanceof Number) {
                        row[j] = ((Number) row[j]).doubleValue();
                    } else if (row[j] instanceof String) {
                        row[j] = ((String) row[j]).trim();
                    }
                }
                if (!callback.row(rowNumber++, row)) {
                    return;
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Could not read SAS file " + name, e);
        }
    }
}
