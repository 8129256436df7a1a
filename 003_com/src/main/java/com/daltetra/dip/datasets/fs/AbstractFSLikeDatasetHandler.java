/*
 * Base for file-system-like stream dataset handlers; it keeps the authentication context and
 * dataset given at construction for subclasses and implements only getDataset from the handler
 * interface.
 */
package com.daltetra.dip.datasets.fs;

import com.daltetra.common.stereotype.Unmodified;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.input.stream.StreamOrientedDatasetHandler;
import com.daltetra.dip.security.AuthCtx;

import org.apache.log4j.Logger;

public abstract class AbstractFSLikeDatasetHandler implements StreamOrientedDatasetHandler {

    protected final AuthCtx authCtx;
    protected final Dataset dataset;

    public AbstractFSLikeDatasetHandler(AuthCtx authCtx, @Unmodified Dataset dataset) {
        this.authCtx = authCtx;
        this.dataset = dataset;
    }

    @Override
    public Dataset getDataset() {
        return dataset;
    }

    private static Logger logger = Logger.getLogger("dku.datasets");
}
