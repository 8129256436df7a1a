package com.daltetra.dip.security;

/**
 * Marks a kernel that runs as the end user (impersonation).
 */
public interface IImpersonatedKernel {
}
