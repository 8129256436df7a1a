/*
 * Resolves the engine preferences for a recipe by layering three levels. Project settings are
 * merged over the global settings, and the recipe's own config, when given, is merged over that
 * result. Read failures surface as unchecked exceptions.
 */
package com.daltetra.dip.recipes.common;

import com.daltetra.dip.coremodel.RecipeEnginesPreferenceConfig;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.ProjectsDAO;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;

import java.io.IOException;

import org.apache.commons.lang.Validate;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The constructor autowires the fields through SpringUtils, so instances made with new still get
 * their DAOs.
 */
public class RecipeConfigUtils {
    @Autowired protected TransactionService transactionService;
    @Autowired protected GeneralSettingsDAO generalSettingsDAO;
    @Autowired protected ProjectsDAO projectsDAO;

    public RecipeConfigUtils() {
        SpringUtils.getInstance().autowire(this);
    }

    public RecipeEnginesPreferenceConfig getResolvedPreferenceConfig(String projectKey, String recipeType, RecipeEnginesPreferenceConfig recipeConfig) {
        // Both keys are checked first, so a null fails with IllegalArgumentException before any
        // settings are read.
        Validate.notNull(projectKey);
        Validate.notNull(recipeType);
        try {
            RecipeEnginesPreferenceConfig global = generalSettingsDAO.getUnsafe().recipeEnginesPreferences;
            RecipeEnginesPreferenceConfig project = projectsDAO.getMandatoryUnsafe_NoTag(projectKey).settings.recipeEnginesPreferences;
            // Each mergeWithParent call takes the more general level as parent: project over
            // global, then recipe over that result.
            RecipeEnginesPreferenceConfig pplusg = project.mergeWithParent(global);
            RecipeEnginesPreferenceConfig ret = null;
            // With no recipe config, the project-plus-global result is returned as is.
            if (recipeConfig != null) {
                ret = recipeConfig.mergeWithParent(pplusg);
            } else {
                ret = pplusg;
            }

            // The guard avoids serializing five configs with JSON.log when trace logging is off.
            if(logger.isTraceEnabled()){
            	logger.traceV("Resolved preferences projectKey=%s recipeType=%s global=%s project=%s pplusg=%s recipe=%s resolved=%s", projectKey, recipeType, JSON.log(global), JSON.log(project), JSON.log(pplusg), JSON.log(recipeConfig) , JSON.log(ret));
            }
            return ret;
        } catch (IOException e) {
            // The IOException is wrapped unchecked, so callers need not declare it.
            throw new RuntimeException("Failed to read recipe preferences", e);
        }
    }

    private static DKULogger logger = DKULogger.getLogger("dku.recipes.engines");
}
