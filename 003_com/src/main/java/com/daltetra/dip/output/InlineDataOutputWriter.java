/*
 * Collects emitted rows as lists of strings together with the schema. At the end it saves them as
 * one object at a relative file through a write transaction, mirroring each call to an optional
 * forwarding writer. A null file turns the writer into a no-op: no data is kept, nothing is
 * forwarded and nothing is saved. Calls run in the usual order of init, then emitRow, then
 * lastRowEmitted or cancel; init resolves the columns that emitRow reads.
 */
package com.daltetra.dip.output;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.logging.MainLoggingConfigurator;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.NotImplementedException;

import java.io.IOException;
import java.util.ArrayList;

public class InlineDataOutputWriter extends RowNumberAwareOutputWriter {
    /**
     * Object written to the file: the row values in schema column order, plus the schema itself.
     */
    public static class InlineData {
        public ArrayList<ArrayList<String>> data = new ArrayList<>();
        public Schema schema;
    }

    private InlineData inlineData;
    private ArrayList<Column> columns;
    private AuthCtx authCtx;
    private RelFile rFile;
    private RowNumberAwareOutputWriter fwdOutputWriter;

    public InlineDataOutputWriter(AuthCtx authCtx, RelFile rFile, Schema schema, RowNumberAwareOutputWriter fwdOutputWriter) {
        // The forwarding writer is kept only when a file is given, so a null file also disables
        // forwarding.
        if (rFile == null) { // effectively means "editability not enabled"
            logger.warn("Will drop new inline data changes");
        } else {
            this.rFile = rFile;
            this.fwdOutputWriter = fwdOutputWriter;
            this.inlineData = new InlineData();
            inlineData.schema = schema;
        }
        this.authCtx = authCtx;
    }

    @Override
    public void init(ColumnFactory cf) throws Exception {
        if (inlineData == null) {
            // editability not enabled
            return;
        }

        // Columns are resolved once, in schema order, so emitRow can read each row without looking
        // names up.
        columns = new ArrayList<>(inlineData.schema.columns.size());
        ArrayList<String> header = new ArrayList<>(columns.size());
        for (SchemaColumn col : inlineData.schema.columns) {
            columns.add(cf.column(col.getName()));
            header.add(col.getName());
        }
        // The forwarding writer is initialised with the same column factory.
        if (fwdOutputWriter != null) {
            fwdOutputWriter.init(cf);
        }
    }

    @Override
    public void emitRow(Row row, int origIndex) throws Exception {
        if (inlineData == null) {
            // editability not enabled
            return;
        }

        // Values are read through the resolved columns, so each line lines up with
        // inlineData.schema.
        ArrayList<String> line = new ArrayList<>(columns.size());
        for (Column col : columns) {
            line.add(row.get(col));
        }
        inlineData.data.add(line);

        // Rows are passed on with their original index, which is -1 when emitRow(Row) was the
        // entry point.
        if (fwdOutputWriter != null) {
            fwdOutputWriter.emitRow(row, origIndex);
        }
    }

    @Override
    public void emitRow(Row row) throws Exception {
        emitRow(row, -1);
    }

    @Override
    public void lastRowEmitted() throws Exception {
        if (inlineData == null) {
            // editability not enabled
            return;
        }

        // An attached write transaction takes precedence; otherwise the process type decides how
        // the write is made, and any other process type fails with NotImplementedException.
        if (TransactionContext.hasAttachedRWTransaction()) {
            // reuse the write transaction already attached to this context
            TransactionContext.retrieveWrite().writeObject(rFile, inlineData);
        } else if (DKUApp.getProcessType() == MainLoggingConfigurator.ProcessType.BACKEND) {
            // in the backend, write as the logged-in user and commit
            try (RWTransaction rwt = SpringUtils.getBean(TransactionService.class).beginWriteAsLoggedInUser(authCtx)) {
                rwt.writeObject(rFile, inlineData);
                rwt.commit("Saved data for editable dataset " + rFile.getFullPath());
            }
        } else if (DKUApp.getProcessType() == MainLoggingConfigurator.ProcessType.JEK || DKUApp.getProcessType() == MainLoggingConfigurator.ProcessType.CAK) {
            // in a JEK or CAK, write as DSS
            try (RWTransaction rwt = SpringUtils.getBean(TransactionService.class).beginWriteAsDSS()) {
                rwt.writeObject(rFile, inlineData);
            }
        } else {
            throw new NotImplementedException("Cannot write editable dataset here");
        }

        // Forwarding happens only after the inline data has been written, so an exception from the
        // write means the forwarding writer is never finished.
        if (fwdOutputWriter != null) {
            fwdOutputWriter.lastRowEmitted();
        }
    }

    @Override
    public void cancel() throws Exception {
        // Nothing is saved before lastRowEmitted, so cancelling only has to be passed on to the
        // forwarding writer.
        if (inlineData == null) {
            // editability not enabled
            return;
        }

        if (fwdOutputWriter != null) {
            fwdOutputWriter.cancel();
        }
    }

    @Override
    public long writtenBytes() throws IOException {
        return -1; // n/a
    }

    @Override
    public void setMaxMemoryUsed(long size) {
        // nothing to do
    }

    static DKULogger logger = DKULogger.getLogger("dku.output.inline");
}
