/*
 * Wraps one GHPythonKernel. The id is fixed when the client is built, and the kernel exists only
 * after init, so the order is construct, init, use getKernel, close.
 */
package com.daltetra.gh.core.services.python_execution;

import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.gh.core.kernel.GHPythonKernel;

import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * One Python execution kernel of the pool: init makes the kernel and starts its process, close
 * kills it.
 */
public class GovernPythonExecutionClient implements AutoCloseable {
    private final String kernelTypeId;
    /**
     * Made once per client and handed to the kernel, so getKernelId and the kernel share the same
     * id.
     */
    private final String kernelId = SecretKeyGenerator.generate(12);
    /**
     * Null until init; getKernel returns null before init.
     */
    private GHPythonKernel kernel;

    public GovernPythonExecutionClient(String kernelTypeId) {
        this.kernelTypeId = kernelTypeId;
    }

    public String getKernelId() {
        return kernelId;
    }

    public GHPythonKernel getKernel() {
        return kernel;
    }

    public void init() {
        try {
            // The field is assigned before start, so if start fails close still finds this kernel
            // and closes it.
            kernel = new GHPythonKernel(kernelId, kernelTypeId);
            kernel.start();
        } catch (Exception e) {
            // Any failure, checked or not, is rethrown unchecked with the kernel type id in the
            // message.
            throw new RuntimeException("Failed to start the Python execution kernel " + kernelTypeId, e);
        }
    }

    @Override
    public void close() {
        // Closing before init is a no-op.
        if (kernel == null) return;
        try {
            kernel.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
