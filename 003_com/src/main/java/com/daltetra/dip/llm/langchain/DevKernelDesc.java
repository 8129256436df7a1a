/*
 * Describes a kernel that may be a dev kernel. Two descriptors match only when both are dev
 * kernels with equal keys, so a non-dev kernel matches nothing, not even itself.
 */
package com.daltetra.dip.llm.langchain;

public abstract class DevKernelDesc {

    public boolean isDevKernel;

    protected abstract String getDevKernelKey();

    public boolean isSameDevKernel(DevKernelDesc other) {
        if (!this.isDevKernel) return false;
        if (!other.isDevKernel) return false;

        return this.getDevKernelKey().equals(other.getDevKernelKey());
    }
}
