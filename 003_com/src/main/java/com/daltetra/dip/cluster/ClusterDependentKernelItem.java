/*
 * Copies a kernel handle's names, reference count and last-touched time into public fields. The
 * values are taken once at construction, so later changes to the handle are not reflected.
 */
package com.daltetra.dip.cluster;

public class ClusterDependentKernelItem {
    public String prefix;
    public String key;
    public String id;
    public String kernelId;
    public int refCount;
    public long lastTouched;

    public ClusterDependentKernelItem(ClusterDependentKernelHandle kernel) {
        this.prefix = kernel.getPrefix();
        this.key = kernel.getKey();
        this.id = kernel.getId();
        this.kernelId = kernel.getKernelId();
        this.refCount = kernel.getRefCount();
        this.lastTouched = kernel.getLastTouched();
    }
}
