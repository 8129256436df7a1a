/*
 * Holds the GPU settings of an ML task together with a set of capabilities for which GPU use is
 * turned off. shouldUseGpu combines the global switch with that set, validate checks the settings
 * for a given backend, and forceSingleGpu narrows the GPU list to one entry.
 */
package com.daltetra.dip.analysis.model.core;

import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.utils.ErrorContext;

import java.util.Collections;
import java.util.HashSet;
import java.util.SortedSet;
import java.util.TreeSet;

public class GpuConfig {
	/**
	 * The default settings have GPU use off and the single GPU index 0 listed.
	 */
	private GpuParams params = new GpuParams();

	private HashSet<GpuSupportingCapability> disabledCapabilities = new HashSet<>();

	/**
	 * Keeps only the lowest GPU index, since the list is a sorted set; for example {1, 3} becomes
	 * {1}. The list must be non-empty, because first() throws on an empty set.
	 */
	public void forceSingleGpu() {
		params.gpuList = new TreeSet<>(Collections.singletonList(params.gpuList.first()));
	}

	public enum GpuSupportingCapability {
		KERAS, GLUONTS, DEEP_HUB, DEEP_NN, SENTENCE_EMBEDDING, XGBOOST, TABICL;
	}

	public static class GpuParams {
		public boolean useGpu = false;
		public SortedSet<Integer> gpuList = new TreeSet<>(Collections.singletonList(0));
		public float perGPUMemoryFraction = 0.5f;
		public boolean gpuAllowGrowth = false;
	}

	/**
	 * Returns true only when GPU use is on and this capability has not been disabled; with useGpu
	 * false every capability gets false.
	 */
	public boolean shouldUseGpu(GpuSupportingCapability capability) {
		return params.useGpu && !disabledCapabilities.contains(capability);
	}

	public void validate(MLTask.BackendType backendType) {
		if (params.useGpu) {
			// When GPU use is off, an empty GPU list passes validation.
			ErrorContext.check(!params.gpuList.isEmpty(), "Deactivate GPU execution or select at least one GPU.");
			if (MLTask.BackendType.KERAS.equals(backendType)) {
				// The memory fraction is checked only for the Keras backend and must lie in (0,
				// 1]; for example 1.0 passes and 0.0 fails.
				ErrorContext.check(params.perGPUMemoryFraction > 0.0f && params.perGPUMemoryFraction <= 1.0f, "Memory allocation rate per GPU must be between 0 and 1.");
			}
		}
	}
}
