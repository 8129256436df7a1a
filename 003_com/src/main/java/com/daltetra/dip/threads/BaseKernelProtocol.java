/*
 * Holds a SimplePythonKernel for subclasses through the protected field, and closing this object
 * closes that kernel.
 */
package com.daltetra.dip.threads;

import com.daltetra.dip.io.SimplePythonKernel;

import java.io.IOException;

public class BaseKernelProtocol implements AutoCloseable {

    protected final SimplePythonKernel simplePythonKernel;

    public BaseKernelProtocol(SimplePythonKernel simplePythonKernel) {
        super();
        this.simplePythonKernel = simplePythonKernel;
    }

    public SimplePythonKernel getKernel() {
        return simplePythonKernel;
    }

    @Override
    public void close() throws InterruptedException, IOException {
        simplePythonKernel.close();
    }
}
