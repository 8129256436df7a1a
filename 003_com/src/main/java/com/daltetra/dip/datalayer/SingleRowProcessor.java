/*
 * Base for row processors that holds a column factory and a warnings context. Subclasses implement
 * init, processRow and postProcess, while cancel does nothing unless it is overridden.
 */
package com.daltetra.dip.datalayer;

import com.daltetra.dip.warnings.WarningsContext;

public abstract class SingleRowProcessor implements Processor {

    public void setColumnFactory(ColumnFactory cf) {
        this.cf = cf;
    }

    /**
     * A null argument is ignored, so warningsContext keeps its previous value and is never set to
     * null.
     */
    public void setWarningsContext(WarningsContext wc) {
        if(wc != null) {
            warningsContext = wc;
        }
    }

    public ColumnFactory getColumnFactory() {
        return cf;
    }

    public SingleRowProcessor withColumnFactory(ColumnFactory cf) {
        this.cf = cf;
        return this;
    }

    protected ColumnFactory cf;
    protected WarningsContext warningsContext = new WarningsContext();

    public abstract void init() throws Exception;
    public abstract void processRow(Row row) throws Exception;
    public abstract void postProcess() throws Exception;
    public void cancel() throws Exception {
    };

    /**
     * For example, "remove" gives <span class='action-verb'>remove</span>; the verb is not
     * escaped.
     */
    public static String actionVerb(String vb) {
        return "<span class='action-verb'>" + vb + "</span>";
    }
}
