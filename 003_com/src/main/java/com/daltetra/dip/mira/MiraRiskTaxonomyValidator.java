/*
 * Prepares and checks a risk taxonomy before it is used. normalize replaces null lists with empty
 * immutable lists at taxonomy, category and risk level, so later loops need no null checks.
 * validate then walks the agent and portfolio scopes separately and throws
 * IllegalArgumentException on the first blank, null or duplicate item. validate expects the lists
 * that normalize fills in, so normalize must run first.
 */
package com.daltetra.dip.mira;

import com.daltetra.dip.mira.datamodel.MiraRiskTaxonomy;
import com.google.common.base.Preconditions;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class MiraRiskTaxonomyValidator {
    /**
     * Mutates the given taxonomy and returns that same object; a null taxonomy is rejected with
     * IllegalArgumentException.
     */
    public MiraRiskTaxonomy normalize(MiraRiskTaxonomy taxonomy) {
        Preconditions.checkArgument(taxonomy != null, "Risk taxonomy is required");
        if (taxonomy.agentCategories == null) {
            taxonomy.agentCategories = List.of();
        }
        if (taxonomy.portfolioCategories == null) {
            taxonomy.portfolioCategories = List.of();
        }
        taxonomy.agentCategories.forEach(this::normalizeCategory);
        taxonomy.portfolioCategories.forEach(this::normalizeCategory);
        return taxonomy;
    }

    private void normalizeCategory(MiraRiskTaxonomy.MiraRiskCategory category) {
        // Null categories and risks are left in the list so that validate reports them rather than
        // dropping them quietly.
        if (category == null) {
            return;
        }
        if (category.risks == null) {
            category.risks = List.of();
        }
        category.risks.forEach(risk -> {
            if (risk != null && risk.controls == null) {
                risk.controls = List.of();
            }
        });
    }

    /**
     * Relies on non-null category, risk and control lists, as normalize leaves them; otherwise the
     * loops throw NullPointerException.
     */
    public void validate(MiraRiskTaxonomy taxonomy) {
        validateScope("agent", taxonomy.agentCategories);
        validateScope("portfolio", taxonomy.portfolioCategories);
    }

    private void validateScope(String scope, List<MiraRiskTaxonomy.MiraRiskCategory> categories) {
        // New sets for each scope, so the same category or risk id may appear once in agent and
        // once in portfolio.
        Set<String> categoryIds = new HashSet<>();
        Set<String> riskIds = new HashSet<>();
        for (var category : categories) {
            Preconditions.checkArgument(category != null, "Risk taxonomy category is required");
            Preconditions.checkArgument(StringUtils.isNotBlank(category.id), "Risk taxonomy category id is required");
            Preconditions.checkArgument(StringUtils.isNotBlank(category.title), "Risk taxonomy category title is required");
            Preconditions.checkArgument(categoryIds.add(category.id), "Duplicate " + scope + " risk category id: " + category.id);
            for (var risk : category.risks) {
                Preconditions.checkArgument(risk != null, "Risk taxonomy risk is required");
                Preconditions.checkArgument(StringUtils.isNotBlank(risk.id), "Risk taxonomy risk id is required");
                Preconditions.checkArgument(StringUtils.isNotBlank(risk.title), "Risk taxonomy risk title is required");
                // Risk ids must be unique across all categories of a scope, not only within one
                // category.
                Preconditions.checkArgument(riskIds.add(risk.id), "Duplicate " + scope + " risk id: " + risk.id);
                // Control ids only need to be unique within their own risk; two risks may both
                // have a control C1.
                Set<String> controlIds = new HashSet<>();
                for (var control : risk.controls) {
                    Preconditions.checkArgument(control != null, "Risk taxonomy control is required");
                    Preconditions.checkArgument(StringUtils.isNotBlank(control.id), "Risk taxonomy control id is required");
                    Preconditions.checkArgument(StringUtils.isNotBlank(control.description), "Risk taxonomy control description is required");
                    Preconditions.checkArgument(controlIds.add(control.id), "Duplicate control id for risk " + risk.id + ": " + control.id);
                }
            }
        }
    }
}
