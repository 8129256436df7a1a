/*
 * Base for R kernels with no user context: the superclass gets an empty auth context, no project
 * libraries, a null project and environment, no impersonation and a null cgroup type. Each process
 * is started directly as a RegularProcess in the given work directory.
 */
package com.daltetra.dip.io;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.process.IsolableProcess;
import com.daltetra.dip.security.process.RegularProcess;

import java.io.File;
import java.io.IOException;

public abstract class AbstractNonImpersonatedSecretProtectedRKernel<L extends SecretProtectedKernelLink> extends RSecretProtectedKernel<L> {

    protected AbstractNonImpersonatedSecretProtectedRKernel(L link, File workDir) {
        super(DSSAuthCtx.newNone(), link, false, null, null, false, workDir, null);
    }

    @Override
    protected IsolableProcess createAndStartProcess(ProcessBuilder pb) throws DKUSecurityException, IOException, InterruptedException {
        IsolableProcess process = new RegularProcess(pb, workDir, cgrouppableProcessType, authCtx, projectKey);
        process.start();
        return process;
    }
}
