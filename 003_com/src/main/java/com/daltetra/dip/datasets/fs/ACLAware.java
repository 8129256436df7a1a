/*
 * Contract for objects whose access lists can be changed. tightenAccess takes only an AuthCtx,
 * while grantReadACLs and grantFullACLs also name a principal and may throw DKUSecurityException.
 */
package com.daltetra.dip.datasets.fs;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;

import java.io.IOException;

public interface ACLAware {
    public void tightenAccess(AuthCtx authCtx) throws IOException, InterruptedException;
    public void grantReadACLs(AuthCtx authCtx, String principal) throws DKUSecurityException, IOException, InterruptedException;
    public void grantFullACLs(AuthCtx authCtx, String principal) throws IOException, InterruptedException, DKUSecurityException;
}
