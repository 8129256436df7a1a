package com.daltetra.dip.security;

/**
 * Marks a kernel that runs as the service account, never as the end user.
 */
public interface INonImpersonatedKernel {
}
