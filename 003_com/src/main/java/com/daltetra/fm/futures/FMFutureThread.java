package com.daltetra.fm.futures;

import com.daltetra.dip.futures.FutureThreadBase;
import com.daltetra.fm.security.FMAuthCtx;

/**
 * A future of the fleet manager: it runs for its owner, within the owner's tenant, so that the
 * futures API shows it to that tenant only.
 */
public abstract class FMFutureThread<T> extends FutureThreadBase<T> {

    protected final FMAuthCtx owner;

    public FMFutureThread(FMAuthCtx owner, String jobIdPrefix) {
        super(owner.getTenantId(), jobIdPrefix);
        this.owner = owner;
    }

    @Override
    public String getOwnerIdentifier() {
        return owner.getIdentifier();
    }

    @Override
    public void preExecute() {
    }
}
