/*
 * Decides which generations of a service receive traffic, either one generation outright or
 * several weighted by probability under a random or hash-based strategy. The mode field switches
 * between the two: single mode derives its entries from the generation field, while multi mode
 * uses the stored entry list, which validate checks for proper weights. equals and hashCode read
 * only the fields that matter for the current mode plus the audit routing key, so two mappings
 * that differ only in fields unused by their mode compare equal.
 */
package com.daltetra.lambda.model.serverconfig;

import com.daltetra.dip.utils.ErrorContext;
import com.google.common.collect.Lists;
import com.google.gson.JsonObject;

import java.beans.Transient;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;

public class GenerationsMapping {

	public static class MappingEntry {
		public String generation;
		public double proba;
		public MappingEntry(String generation, double proba) {
			this.generation = generation;
			this.proba = proba;
		}

		@Override
		public int hashCode() {
			// Hashing the string form of proba keeps the hash in step with equals, which compares
			// with Double.compare.
			return (generation == null ? 0 : generation.hashCode()) * 17 + String.valueOf(proba).hashCode();
		}

		@Override
		public boolean equals(Object o) {
			if (! (o instanceof MappingEntry)) return false;
			MappingEntry other = (MappingEntry)o;
			return Objects.equals(generation, other.generation) && Double.compare(proba, other.proba) == 0;
		}

	}

	public String auditRoutingKey;
	public JsonObject auditMetadata = new JsonObject();

	public static enum Strategy {RANDOM, HASH_BASED};
	public Strategy strategy = Strategy.RANDOM;

	private GenerationsMappingMode mode = GenerationsMappingMode.MULTI_GENERATION;
	private String generation;
	private @NonNull List<MappingEntry> entries = new ArrayList<>();

	public @NonNull List<MappingEntry> getEntries() {
		// In single mode a new list is built on each call from generation with weight 1.0, or
		// empty when generation is blank; in multi mode the live stored list is returned.
		if (mode == GenerationsMappingMode.SINGLE_GENERATION) {
			if (StringUtils.isNotBlank(generation)) {
				return Lists.newArrayList(new MappingEntry(generation, 1.0));
			} else {
				return Lists.newArrayList();
			}
		}

		return this.entries;
	}

	public GenerationsMappingMode getMode() {
		return mode;
	}

	public void setSingleGeneration(String generation) {
		this.mode = GenerationsMappingMode.SINGLE_GENERATION;
		this.generation = generation;
		// Entries and openAPIGeneration are filled as well, keeping the stored fields consistent
		// with the single generation.
		this.entries = Lists.newArrayList(new MappingEntry(generation, 1.0));
		this.openAPIGeneration = generation;
	}

	public String openAPIGeneration; // the generation to display by default in the openapi spec

	public String getDefaultOpenAPIGeneration() {
		if (isSingleGeneration()) {
			return generation;
		}

		// Multi mode takes the first entry, which throws if the list is empty; the
		// openAPIGeneration field is not read here.
		return entries.get(0).generation;
	}

	public static enum GenerationsMappingMode {SINGLE_GENERATION, MULTI_GENERATION}

	@Transient
	public boolean isSingleGeneration() {
		return mode == GenerationsMappingMode.SINGLE_GENERATION;
	}

	@Transient
	public void validate() {
		// Single mode has no checks. Example: weights 0.5 and 0.4995 sum to 0.9995 and pass the
		// 0.001 tolerance, while 0.5 and 0.498 sum to 0.998 and fail.
		if (mode == GenerationsMappingMode.MULTI_GENERATION) {
			double totalProba = 0.0;
			if (entries.isEmpty()) {
				throw ErrorContext.iae("Invalid mapping: no mapping entries");
			}
			for (MappingEntry me : entries) {
				if (me.proba < 0) {
					throw ErrorContext.iae("Invalid mapping entry: proba < 0");
				}
				if (me.proba > 1) {
					throw ErrorContext.iae("Invalid mapping entry: proba > 1");
				}
				totalProba += me.proba;

				if (StringUtils.isBlank(me.generation)) {
					throw ErrorContext.iae("Invalid mapping entry: no generation");
				}
			}
			if (Math.abs(1-totalProba) > 0.001) {
				throw ErrorContext.iae("Invalid mapping: sum of probas must equal 1.0");
			}
		}
	}

	@Transient
	public boolean isUsed(String generationToCheck) {
		assert !StringUtils.isBlank(generationToCheck);
		switch (mode) {
			case SINGLE_GENERATION: {
				return Objects.equals(generation, generationToCheck);
			}
			case MULTI_GENERATION: {
				for (MappingEntry me : entries) {
					if (me.generation.equals(generationToCheck)) { // me.generation cannot be null or empty
						return true;
					}
				}
				return false;
			}
		}
		// Needed because Java does not treat a switch over all enum constants as exhaustive for a
		// return.
		throw new Error("unreachable");
	}

	@Override
	public int hashCode() {
		int hash = 1;
		hash = hash * 17 + mode.hashCode();
		if (mode == GenerationsMappingMode.SINGLE_GENERATION) {
			hash = hash * 31 + (generation == null ? 0 : generation.hashCode()) ;
		} else {
			hash = hash * 31 + strategy.hashCode();
			int sum = 0;
			// Summing entry hashes ignores order, which stays consistent with equals, since lists
			// equal in order also have equal sums.
			for (MappingEntry me : entries) {
				sum += me.hashCode();
			}
			hash = hash * 71 + sum;
		}
		hash = hash * 101 + (auditRoutingKey == null ? 0 : auditRoutingKey.hashCode());
		return hash;
	}

	@Override
	public boolean equals(Object o) {
		if (! (o instanceof GenerationsMapping)) return false;
		GenerationsMapping other = (GenerationsMapping)o;
		if (! Objects.equals(auditRoutingKey, other.auditRoutingKey)) return false;
		if (mode != other.mode) return false;
		if (mode == GenerationsMappingMode.SINGLE_GENERATION) {
			return Objects.equals(generation, other.generation);
		} else {
			if (strategy != other.strategy) return false;
			if (entries.size() != other.entries.size()) return false;
			// Entries are compared by position, so the same entries in another order are not
			// equal.
			for (int i = 0; i < entries.size(); i++) {
				MappingEntry me = entries.get(i);
				MappingEntry oME = other.entries.get(i);
				if (!Objects.equals(me, oME))
					return false;
			}
			return true;
		}
	}
}
