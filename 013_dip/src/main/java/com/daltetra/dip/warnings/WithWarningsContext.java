package com.daltetra.dip.warnings;

/**
 * A data processor that reports its warnings (bad values, missing columns...) into the warnings
 * context of the activity that runs it.
 */
public interface WithWarningsContext {
    void setWarningsContext(WarningsContext wc);
}
