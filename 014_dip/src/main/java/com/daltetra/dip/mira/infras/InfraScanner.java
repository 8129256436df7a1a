/*
 * Base for infrastructure scanners bound to one auth context. Subclasses must implement scan,
 * which receives the two result objects to fill. They may override the scope preview methods,
 * which otherwise always throw UnsupportedOperationException.
 */
package com.daltetra.dip.mira.infras;

import com.daltetra.dip.mira.operations.DamInfraScanResult;
import com.daltetra.dip.security.AuthCtx;

import org.jspecify.annotations.NonNull;

public abstract class InfraScanner {
	protected final AuthCtx authCtx;

	public InfraScanner(AuthCtx authCtx) {
		this.authCtx = authCtx;
	}

	public abstract void scan(@NonNull ScanResult scanResult, @NonNull DamInfraScanResult infraScanResult) throws Exception;

	/** Preview of the discovery scope. */
	public DiscoveryScopePreview previewScope(boolean browseAll) throws Exception {
		throw new UnsupportedOperationException("Scope preview is not supported for this infrastructure");
	}

	/** Lazy-load previewScope children. */
	public DiscoveryScopePreview previewScopeChildren(String resourceId) throws Exception {
		throw new UnsupportedOperationException("Lazy scope discovery is not supported for this infrastructure");
	}
}
