/*
 * Exports a stored dataset by pushing its rows through UniversalSingleThreadPusher as the caller's
 * auth context. Two constructors build the description from the dataset itself, while the third
 * takes a ready-made description. initialize stores the selection and the column factory, and
 * stream depends on both, so initialize must come first. The optional table coloring is only kept
 * and handed out through getColoring.
 */
package com.daltetra.dip.export.input;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.streamimpl.StreamRowFactory;
import com.daltetra.dip.datasets.StreamableDatasetSelection;
import com.daltetra.dip.datasets.UniversalSingleThreadPusher;
import com.daltetra.dip.export.ExportService;
import com.daltetra.dip.futures.DSSFuturePayloadUtils;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.input.TableColoring;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;

public class ExportDataset extends RemotableExportInput {
    public SerializedDataset dataset;
    private ExportInput.InputDescription description = new ExportInput.InputDescription();
    private StreamableDatasetSelection selection;
    private TableColoring coloring;
    public DSSAuthCtx authCtx;
    private transient ColumnFactory cf;

    public ExportDataset() {
    }

    public ExportDataset(AuthCtx authCtx, SerializedDataset ds, TableColoring coloring) {
        // The cast throws ClassCastException if the context passed in is not a DSSAuthCtx.
        this.authCtx = (DSSAuthCtx)authCtx;
        this.dataset = ds;
        description.name = ds.name;
        description.projectKey = ds.getProjectKey();
        // For example, a dataset named orders is described as Dataset "orders" followed by its
        // type in parentheses.
        description.description = "Dataset \"" + ds.name + "\" (" + ds.type + ")";
        description.status = "Initializing";
        this.coloring = coloring;
    }

    public ExportDataset(AuthCtx authCtx, SerializedDataset ds) {
        this(authCtx, ds, null);
    }

    /**
     * The description is used exactly as given, including its status, and the coloring stays null.
     */
    public ExportDataset(AuthCtx authCtx, InputDescription desc, SerializedDataset ds) {
        this.authCtx = (DSSAuthCtx)authCtx;
        this.dataset = ds;
        this.description = desc;
    }

    public void initialize(ExportService.LocalExportJob job, StreamableDatasetSelection selection, ColumnFactory cf)
            throws Exception {
        this.selection = selection;
        this.cf = cf;
    }

    @Override
    public Schema getSchema() throws Exception {
        return dataset.getSchema();
    }

    @Override
    public InputDescription describe() {
        return description;
    }

    @Override
    public long getInputSize() {
        // Returns -1 rather than a row count.
        return -1;
    }

    @Override
    public void close() {
    }

    @Override
    public void stream(ProcessorOutput output) throws Exception {
        // The dataset is rebuilt from its serialized form on every call and read with the
        // selection that initialize stored.
        UniversalSingleThreadPusher
                .push(authCtx, Dataset.fromSerialized(dataset), selection, output, cf, new StreamRowFactory());
        output.lastRowEmitted();
    }

    @Override
    public FuturePayload.FuturePayloadTarget getSource() {
        return DSSFuturePayloadUtils.forTaggableObject(dataset);
    }

    /**
     * Returns null when the constructor used did not receive a coloring.
     */
    public TableColoring getColoring() {
        return coloring;
    }
}
