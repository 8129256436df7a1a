/*
 * Builds writers that store a dataset's rows inline at a relative file, optionally also forwarding
 * them to the backend through a ForwardToBackendOutput writer.
 */
package com.daltetra.dip.output;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.transactions.fs.RelFile;

public class InlineDataOutput extends RowNumberAwareOutput {
    private RelFile rFile;
    private AuthCtx authCtx;
    private Schema schema;

    private ForwardToBackendOutput fwdOutput;

    public InlineDataOutput(AuthCtx authCtx, RelFile rFile, Schema schema, ForwardToBackendOutput fwdOutput) {
        this.authCtx = authCtx;
        this.rFile = rFile;
        this.schema = schema;
        this.fwdOutput = fwdOutput;
    }

    public void setSchema(Schema schema) {
        this.schema = schema;
    }

    @Override
    public InlineDataOutputWriter getWriter(Output.WriteMode wm) {
        RowNumberAwareOutputWriter fwdWriter = null;
        if (fwdOutput != null)
            fwdWriter = fwdOutput.getWriter(wm);
        // Each writer gets the schema current at this call, so setSchema only affects writers
        // created afterwards; without a forwarding output, the writer forwards nothing.
        return new InlineDataOutputWriter(authCtx, rFile, schema, fwdWriter);
    }
}
