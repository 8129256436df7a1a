/*
 * Serves as the base for drift computations run in a kernel thread, each tied to one reference
 * model-like object. The constructor passes the base thread a post-computation payload built from
 * the reference, plus fixed process-type, naming and resource-usage labels. Subclasses supply
 * compute, which receives the drift protocol. Filesystem rights, the resource-usage context and
 * the lock name all come from the reference, so computations on the same reference share one lock
 * name.
 */
package com.daltetra.dip.mec.engine;

import com.daltetra.dip.analysis.ml.ModelLikeId;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.io.SimplePythonKernel;
import com.daltetra.dip.resourceusage.ComputeResourceUsageContext;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.impersonation.FilesystemACLUtils;
import com.daltetra.dip.threads.BaseKernelThread;

import java.io.File;
import java.io.IOException;

public abstract class DriftBaseWorkThread<T> extends BaseKernelThread<T, DriftKernelProtocol> {

    protected final ModelLikeId referenceMe;
    public FutureProgressState percentageProgressState;

    protected SimplePythonKernel kernel;

    public DriftBaseWorkThread(DSSAuthCtx owner, String projectKey, ModelLikeId referenceMe) {
        super(owner, projectKey, referenceMe.buildPostComputationFuturePayload(), "daltetra.modelevaluation.server",
                GeneralSettingsDAO.CGrouppableProcessType.ML_KERNEL, "drift", "drift-", false, null, "modelevaluation-computation");
        this.referenceMe = referenceMe;
    }

    @Override
    protected void init() {
    }

    @Override
    protected void grantFSRights() throws DKUSecurityException, InterruptedException, IOException {
        // Full ACLs go on the session folder every time, but on the post-operations folder only
        // when it exists.
        FilesystemACLUtils.grantFSFullACLs(owner, referenceMe.getProjectKey(), new File[]{ referenceMe.getSessionFolder() });
        if (referenceMe.getPostOperationsFolder().exists()) {
            FilesystemACLUtils.grantFSFullACLs(owner, referenceMe.getProjectKey(), new File[]{ referenceMe.getPostOperationsFolder() });
        }
    }

    @Override
    protected ComputeResourceUsageContext getComputeResourceUsageContext() {
        return referenceMe.getComputeResourceUsageContext(owner);
    }

    @Override
    protected String getLockName() {
        // Prefixes the reference's string form, so the lock name changes with the reference and
        // not with the current object or the params.
        return "modelevaluation.postcomputation." + referenceMe.toString();
    }

    @Override
    protected abstract void compute(DriftKernelProtocol protocol) throws InterruptedException, CodedException, IOException;
}
