package com.daltetra.dip.dataflow;

import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.dataflow.pipeline.AbstractPipelineRunnableSubgraph;
import com.daltetra.dip.utils.DKULogger;

import java.io.IOException;

/**
 * Checks a stored hash against the current object's hash, trying the safe format first, then
 * DSS14_7, then DSS14_6. Each format is computed only if the previous one did not match.
 */
public class ObjectHashComparator {

	private final RecipeHashComputer ttComputer;
	private final ComputableHashComputer dtComputer;

	public ObjectHashComparator(ComputableHashComputer dtComputer, RecipeHashComputer ttComputer) {
		this.dtComputer = dtComputer;
		this.ttComputer = ttComputer;
	}

	/**
	 * Compare the provided hash with FLOW hash for settings (in legacy and new versions)
	 */
	public boolean matchesSettings(FlowComputable computable, String storedHash, String safeHash) throws IOException {
		// An "s~" prefix marks a stored hash in safe format. It is compared only with safeHash,
		// with no legacy fallback. A null stored hash throws.
		if (storedHash.startsWith("s~")) {
			return storedHash.equals(safeHash);
		}
		String hash147 = getSettingsHash(computable, HashFormat.DSS14_7);
		if (storedHash.equals(hash147)) {
			return true;
		}

		String hash146 = getSettingsHash(computable, HashFormat.DSS14_6);
		if (storedHash.equals(hash146)) {
			return true;
		}

		logger.trace("Matching settings for computable: %s, detected non matching legacy: storedHash=%s, hash146=%s, hash147=%s".formatted(computable, storedHash, hash146, hash147));
		return false;
	}

	/**
	 * Compare the provided hash with FLOW hash for recipe definitions (in legacy and new versions)
	 */
	public boolean matchesRecipe(FlowRecipe recipe, String storedHash, String safeHash) throws IOException {
		if (storedHash.startsWith("s~")) {
			return storedHash.equals(safeHash);
		}
		String hash147 = ttComputer.getRecipeHash(recipe, HashFormat.DSS14_7);
		if (storedHash.equals(hash147)) {
			return true;
		}

		String hash146 = ttComputer.getRecipeHash(recipe, HashFormat.DSS14_6);
		if (storedHash.equals(hash146)) {
			return true;
		}

		logger.trace("Matching recipe: %s, detected non matching legacy: storedHash=%s, hash146=%s, hash147=%s".formatted(recipe, storedHash, hash146, hash147));
		return false;
	}

	/**
	 * Compare the provided hash with FLOW hash for sources settings (in legacy and new versions)
	 */
	public boolean matchesSource(FlowComputable source, String propagatedHash, String safeHash) throws IOException {
		if (propagatedHash.startsWith("s~")) {
			return propagatedHash.equals(safeHash);
		}
		// then safeVersion
		// for a source, the 'safe' hash must start with the source's 'safe' settings hash
		String safeSettingsHash = getSettingsHash(source, HashFormat.SAFE);
		// For a source, a safeHash that does not begin with the current safe settings hash is a
		// mismatch, even if a legacy form would have matched.
		if (!safeHash.startsWith(safeSettingsHash)) {
			return false;
		}
		// then older versions
		String hash147 = ComputableHashComputer.withSettingsHashPrefix(safeHash, getSettingsHash(source, HashFormat.DSS14_7));
		if (propagatedHash.equals(hash147)) {
			return true;
		}
		String hash146 = ComputableHashComputer.withSettingsHashPrefix(safeHash, getSettingsHash(source, HashFormat.DSS14_6));
		if (propagatedHash.equals(hash146)) {
			return true;
		}

		logger.trace("Matching source for computable: %s, detected non matching legacy: propagatedHash=%s, hash146=%s, hash147=%s".formatted(source, propagatedHash, hash146, hash147));
		return false;
	}

	/**
	 * Compare the provided hash with FLOW hash for pipeline (in legacy and new versions)
	 */
	public boolean matchesPipeline(AbstractPipelineRunnableSubgraph pipeline, String storedHash, String safeHash) throws IOException {
		// Unlike the other methods, there is no "s~" check here. A stored hash that differs from
		// safeHash always falls through to the legacy formats.
		if (storedHash.equals(safeHash)) {
			return true;
		}
		String hash147 = ttComputer.getPipelineHash(pipeline, HashFormat.DSS14_7);
		if (storedHash.equals(hash147)) {
			return true;
		}

		String hash146 = ttComputer.getPipelineHash(pipeline, HashFormat.DSS14_6);
		if (storedHash.equals(hash146)) {
			return true;
		}

		logger.trace("Matching pipeline: %s, detected non matching legacy: storedHash=%s, hash146=%s, hash147=%s".formatted(pipeline, storedHash, hash146, hash147));
		return false;
	}

	private String getSettingsHash(FlowComputable computable, HashFormat format) throws IOException {
		return dtComputer.getSettingsHash(computable, format);
	}

	private final static DKULogger logger = DKULogger.getLogger("dku.dataset.hash.comparator");
}
