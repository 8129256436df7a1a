/*
 * Prepares a risk taxonomy for use. normalize replaces null lists with empty ones, and validate
 * then checks each scope for required ids, titles and descriptions and for duplicate ids, failing
 * with an IllegalArgumentException from Preconditions. validate iterates the lists without null
 * checks, so normalize has to run first on the same object. Every failure text goes through
 * message, which uses the translation service when it is present and falls back to English
 * otherwise.
 */
package com.daltetra.dip.mira;

import com.daltetra.dip.i18n.TranslationService;
import com.daltetra.dip.mira.datamodel.MiraRiskTaxonomy;
import com.google.common.base.Preconditions;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MiraRiskTaxonomyValidator {
    @Autowired private TranslationService translations;

    public MiraRiskTaxonomy normalize(MiraRiskTaxonomy taxonomy) {
        return normalize(taxonomy, null);
    }

    public MiraRiskTaxonomy normalize(MiraRiskTaxonomy taxonomy, String language) {
        Preconditions.checkArgument(taxonomy != null, message("REQUIRED", "Risk taxonomy is required", language));
        // The taxonomy is changed in place, with immutable empty lists, and the same object is
        // returned.
        if (taxonomy.agentCategories == null) taxonomy.agentCategories = List.of();
        if (taxonomy.portfolioCategories == null) taxonomy.portfolioCategories = List.of();
        taxonomy.agentCategories.forEach(this::normalizeCategory);
        taxonomy.portfolioCategories.forEach(this::normalizeCategory);
        return taxonomy;
    }

    private void normalizeCategory(MiraRiskTaxonomy.MiraRiskCategory category) {
        // Null categories are left in place so that validate can reject them with a specific
        // message.
        if (category == null) return;
        if (category.risks == null) category.risks = List.of();
        category.risks.forEach(risk -> {
            // Null risks are likewise kept for validate to reject.
            if (risk != null && risk.controls == null) risk.controls = List.of();
        });
    }

    public void validate(MiraRiskTaxonomy taxonomy) {
        validate(taxonomy, null);
    }

    public void validate(MiraRiskTaxonomy taxonomy, String language) {
        // Each scope has its own id sets, so the same category or risk id may appear in both the
        // agent and portfolio scopes.
        validateScope("agent", taxonomy.agentCategories, language);
        validateScope("portfolio", taxonomy.portfolioCategories, language);
    }

    private void validateScope(String scope, List<MiraRiskTaxonomy.MiraRiskCategory> categories, String language) {
        // The translated scope name is passed as a message argument; the fallback is the raw scope
        // word.
        String scopeLabel = message("SCOPE_" + scope.toUpperCase(), scope, language);
        Set<String> categoryIds = new HashSet<>();
        // Risk ids must be unique across all categories of a scope, while control ids need only be
        // unique within a single risk.
        Set<String> riskIds = new HashSet<>();
        for (MiraRiskTaxonomy.MiraRiskCategory category : categories) {
            // Each message is built before its check runs, so a translation lookup happens even
            // when the check passes.
            Preconditions.checkArgument(category != null, message("CATEGORY_REQUIRED", "Risk taxonomy category is required", language));
            Preconditions.checkArgument(StringUtils.isNotBlank(category.id), message("CATEGORY_ID_REQUIRED", "Risk taxonomy category id is required", language));
            Preconditions.checkArgument(StringUtils.isNotBlank(category.title), message("CATEGORY_TITLE_REQUIRED", "Risk taxonomy category title is required", language));
            // Set.add returns false on a repeat, which makes the duplicate check fail at the
            // second occurrence.
            Preconditions.checkArgument(categoryIds.add(category.id), message("DUPLICATE_CATEGORY_ID", "Duplicate " + scope + " risk category id: " + category.id, language, "scope", scopeLabel, "id", category.id));
            for (MiraRiskTaxonomy.MiraRisk risk : category.risks) {
                Preconditions.checkArgument(risk != null, message("RISK_REQUIRED", "Risk taxonomy risk is required", language));
                Preconditions.checkArgument(StringUtils.isNotBlank(risk.id), message("RISK_ID_REQUIRED", "Risk taxonomy risk id is required", language));
                Preconditions.checkArgument(StringUtils.isNotBlank(risk.title), message("RISK_TITLE_REQUIRED", "Risk taxonomy risk title is required", language));
                Preconditions.checkArgument(riskIds.add(risk.id), message("DUPLICATE_RISK_ID", "Duplicate " + scope + " risk id: " + risk.id, language, "scope", scopeLabel, "id", risk.id));
                Set<String> controlIds = new HashSet<>();
                for (MiraRiskTaxonomy.MiraRiskControl control : risk.controls) {
                    Preconditions.checkArgument(control != null, message("CONTROL_REQUIRED", "Risk taxonomy control is required", language));
                    Preconditions.checkArgument(StringUtils.isNotBlank(control.id), message("CONTROL_ID_REQUIRED", "Risk taxonomy control id is required", language));
                    Preconditions.checkArgument(StringUtils.isNotBlank(control.description), message("CONTROL_DESCRIPTION_REQUIRED", "Risk taxonomy control description is required", language));
                    Preconditions.checkArgument(controlIds.add(control.id), message("DUPLICATE_CONTROL_ID", "Duplicate control id for risk " + risk.id + ": " + control.id, language, "riskId", risk.id, "id", control.id));
                }
            }
        }
    }

    /**
     * Keys are prefixed with MIRA.RISK_TAXONOMY.VALIDATION. The arguments are name and value
     * pairs, such as "riskId", id. Without a language the call goes to translate; with one it goes
     * to translateNoContext for that language.
     */
    private String message(String key, String english, String language, Object... arguments) {
        if (translations == null) return english;
        return language == null
                ? translations.translate("MIRA.RISK_TAXONOMY.VALIDATION." + key, english, arguments)
                : translations.translateNoContext(language, "MIRA.RISK_TAXONOMY.VALIDATION." + key, english, arguments);
    }
}
