/*
 * Rejects scenario steps whose type needs a Cobuild permission category that the caller lacks:
 * custom_python steps need CODE and exec_sql steps need SQL. Steps are checked in list order, so
 * the first offending step throws, and null or untyped steps are skipped.
 */
package com.daltetra.dip.server.cobuild.tools.scenarios;

import com.daltetra.dip.scheduler.steps.Step;
import com.daltetra.dip.server.cobuild.CobuildPermissionCategory;
import com.daltetra.dip.server.cobuild.tools.CobuildToolValidationException;

import java.util.List;
import java.util.Set;

final class CobuildScenarioStepCategoryGuards {

	private CobuildScenarioStepCategoryGuards() {
	}

	/**
	 * Steps of any other type pass whatever categories are allowed, and an empty list passes
	 * without any check.
	 */
	static void validateStepCategoryPermissions(List<Step> steps, Set<CobuildPermissionCategory> allowedCategories) {
		for (Step step : steps) {
			if (step == null || step.getType() == null) {
				continue;
			}
			if ("custom_python".equals(step.getType()) && !allowedCategories.contains(CobuildPermissionCategory.CODE)) {
				throw new CobuildToolValidationException("You are not authorized to create or edit code. Use other step to achieve the request");
			}
			if ("exec_sql".equals(step.getType()) && !allowedCategories.contains(CobuildPermissionCategory.SQL)) {
				throw new CobuildToolValidationException("You are not authorized to create or edit SQL. Use other step to achieve the request");
			}
		}
	}
}
