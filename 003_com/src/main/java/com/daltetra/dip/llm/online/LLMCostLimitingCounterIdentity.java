package com.daltetra.dip.llm.online;

import com.daltetra.dip.dao.GeneralSettingsDAO.LLMCostLimitingScopeDimension;

import java.util.Map;
import java.util.Objects;

/**
 * Identifies a unique quota counter instance, by the
 * combination of a quota ID, and the values for the scope dimensions. A specific
 * counter is created for each unique identity, e.g. for quota "q1", user "u1",
 * etc. ({quotaId=q1, dimensions={user=u1}}) then "q1", user "u2", etc.
 * ({quotaId=q1, dimensions={user=u2}})
 */
public final class LLMCostLimitingCounterIdentity {
    private final String quotaId;
    private final Map<LLMCostLimitingScopeDimension, String> dimensions;

    public LLMCostLimitingCounterIdentity(String quotaId,
            Map<LLMCostLimitingScopeDimension, String> dimensions) {
        if (quotaId == null || quotaId.isEmpty()) {
            throw new IllegalArgumentException(
                    "An LLM cost-limiting counter identity requires a quota ID");
        }

        this.quotaId = quotaId;
        // Map.copyOf keeps the identity immutable, so its hash stays stable while it is used as a
        // map key. It throws on a null map, null keys or null values, so callers must replace
        // missing dimension values first.
        this.dimensions = Map.copyOf(dimensions);
    }

    /**
     * An empty dimension map means every caller shares a single counter for this quota.
     */
    public static LLMCostLimitingCounterIdentity global(String quotaId) {
        return new LLMCostLimitingCounterIdentity(quotaId, Map.of());
    }

    public String quotaId() {
        return quotaId;
    }

    public Map<LLMCostLimitingScopeDimension, String> dimensions() {
        return dimensions;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof LLMCostLimitingCounterIdentity otherIdentity)) {
            return false;
        }

        // Map.equals ignores iteration order, so a copied EnumMap and any other map with the same
        // entries identify the same counter.
        return quotaId.equals(otherIdentity.quotaId)
                && dimensions.equals(otherIdentity.dimensions);
    }

    @Override
    public int hashCode() {
        return Objects.hash(quotaId, dimensions);
    }

    @Override
    public String toString() {
        return "LLMCostLimitingCounterIdentity{" + "quotaId='" + quotaId + '\''
                + ", dimensions=" + dimensions + '}';
    }
}
