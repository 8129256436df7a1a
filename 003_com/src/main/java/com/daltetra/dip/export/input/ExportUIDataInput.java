/*
 * Exports tabular data held in memory, a list of columns plus rows of JSON arrays, as a dataset.
 * getSchema exposes the column list, and stream maps each row's elements to those columns by
 * position and converts them to strings. initialize must run before stream, because it supplies
 * the column factory.
 */
package com.daltetra.dip.export.input;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.streamimpl.StreamRowFactory;
import com.daltetra.dip.datasets.StreamableDatasetSelection;
import com.daltetra.dip.export.ExportService;
import com.daltetra.dip.futures.FuturePayload;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;

public class ExportUIDataInput implements ExportInput {

    public static class ExportableUIData {
        public String name;
        public String description;
        public List<SchemaColumn> columns = new ArrayList<>();
        /**
         * Each row is a JSON array whose element i belongs to columns.get(i).
         */
        public List<JsonArray> data = new ArrayList<>();
    }

    private ExportableUIData data;
    private ColumnFactory scf;

    public ExportUIDataInput(ExportableUIData data) {
        this.data = data;
    }

    @Override
    public void initialize(ExportService.LocalExportJob job, StreamableDatasetSelection selection, ColumnFactory cf) {
        this.scf = cf;
    }

    @Override
    public long getInputSize() {
        // The size is the number of rows held in memory.
        return data.data.size();
    }

    @Override
    public InputDescription describe() {
        InputDescription id = new InputDescription();
        id.name = data.name;
        id.description = data.description;
        return id;
    }

    @Override
    public Schema getSchema() throws Exception {
        Schema s = new Schema();
        // The schema uses the same list object as data.columns.
        s.columns = data.columns;
        return s;
    }

    @Override
    public void stream(ProcessorOutput output) throws Exception {
        StreamRowFactory srf = new StreamRowFactory();
        List<Column> columns = new ArrayList();
        for (SchemaColumn col : data.columns) {
            columns.add(scf.column(col.getName()));
        }

        for (JsonArray row : data.data) {
            Row r = srf.row();

            int i = 0;
            for (JsonElement elt : row) {
                // Elements past the last column, and Java or JSON nulls, are skipped but still
                // advance i, which keeps later elements aligned. For [1, null, 3], columns 0 and 2
                // are set and column 1 is left empty.
                if (!(i >= columns.size() || elt == null || elt.isJsonNull())) {
                    Column col = columns.get(i);
                    if (elt instanceof JsonArray arr) {
                        // A one-element array is stored as that element's string, so ["a"] becomes
                        // a. Any other array is stored as JSON text, so ["a","b"] becomes
                        // ["a","b"] and [] becomes [].
                        if (arr.size() == 1) {
                            r.put(col, arr.getAsString());
                        } else {
                            r.put(col, arr.toString());
                        }
                    } else {
                        // Gson's getAsString throws UnsupportedOperationException when the element
                        // is a JSON object.
                        r.put(col, elt.getAsString());
                    }
                }

                i++;
            }
            output.emitRow(r);
        }

        output.lastRowEmitted();
    }

    @Override
    public void close() {

    }

    @Override
    public FuturePayload.FuturePayloadTarget getSource() {
        // The source is a fixed target, not tied to any project.
        return new FuturePayload.FuturePayloadTarget("ui", "UIDATA");
    }

}
