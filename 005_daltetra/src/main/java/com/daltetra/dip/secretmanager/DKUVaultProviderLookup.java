/*
 * Finds the first provider in the list whose type equals the requested vault type and casts it to
 * the caller's definition type; an unmatched type raises IllegalArgumentException.
 */
package com.daltetra.dip.secretmanager;

import java.util.List;

final class DKUVaultProviderLookup {

	private DKUVaultProviderLookup() {
	}

	static <T extends DKUVaultDefinition> DKUVaultProvider<T> getProvider(List<DKUVaultProvider<? extends DKUVaultDefinition>> providers, DKUVaultType type) {
        for (DKUVaultProvider<?> provider : providers) {
            if(provider.getType() == type) {
                return (DKUVaultProvider<T>) provider;
            }
        }
		throw new IllegalArgumentException("Unsupported vault type: " + type);
	}
	
}
