/*
 * Collects, without a running job, what a prepare recipe's steps need to run: the processors from
 * the expanded steps, the output schema, the resource mapping and the resource files, all placed
 * in a new temporary folder. It checks the recipe type, loads and variable-expands the script, and
 * gathers resources with a fresh ResourcesGatherer. The result is written as a JSON file beside
 * copies of the gathered files. The folder goes to the caller.
 */
package com.daltetra.dip.recipes.shaker;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.dataflow.utils.FlowJobUtils;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.shaker.model.ScriptStep;
import com.daltetra.dip.shaker.model.ScriptUtils;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.shaker.resources.ResourcesGatherer;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.variables.VariablesService;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.google.common.collect.Lists;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class ShakerStandaloneResourceCollector {

    private final AuthCtx authCtx;
    private final String projectKey;
    private final String recipeName;

    @Autowired private RecipesDAO recipesDAO;
    @Autowired private DatasetsDAO datasetsDAO;
    @Autowired private VariablesService variablesService;

    /**
     * Written as shaker-resources-collection.json, with steps holding only the processors taken
     * from the expanded steps.
     */
    public static class ShakerResourcesCollection {
        public Schema outputSchema;
        public List<ScriptStep> steps = Lists.newArrayList();
        public Map<String, String> resourceMapping;
    }
    
    public ShakerStandaloneResourceCollector(AuthCtx authCtx, String projectKey, String recipeName) {
        this.authCtx = authCtx;
        this.projectKey = projectKey;
        this.recipeName = recipeName;

        // The DAOs and variables service are injected here, so collectResources can use them
        // straight away.
        SpringUtils.getInstance().autowire(this);
    }

    /**
     * Returns the temporary folder, which the caller owns and must close. If anything is thrown,
     * including an Error, the folder is closed and the throwable rethrown.
     */
    public AutoDelete collectResources() throws Exception {

        // Created before the try so that the catch block can close it.
        AutoDelete tmpDir = FlowJobUtils.getTmpFolder("shaker", "resources");

        try {
            ShakerResourcesCollection collection = new ShakerResourcesCollection();

            ResourcesGatherer gatherer = new ResourcesGatherer();
            SpringUtils.getInstance().autowire(gatherer);
            
            SerializedRecipe recipe = recipesDAO.getMandatory(projectKey, recipeName);
            // Any recipe that is not a Prepare recipe fails with an Error before its payload is
            // read.
            if (!ShakerRecipeMeta.META.getType().equals(recipe.getType())) {
                throw new Error("Recipe " + recipeName + " is not a Prepare recipe");
            }
    
            /* Set the expanded script steps */
    
            String shakerScriptData = recipesDAO.getPayloadOrNull(projectKey, recipeName);
            if (shakerScriptData == null) {
                throw new Error("shaker script data not found for " + recipeName);
            }
            SerializedShakerScript shakerScript = JSON.parse(shakerScriptData, SerializedShakerScript.class);
            SerializedShakerScript expandedScript = shakerScript.expandedDeepCopy(variablesService.getForProject(projectKey));

            // Only the processors go into the collection, while resource gathering below uses the
            // full expanded step list.
            collection.steps.addAll(ScriptUtils.getProcessorsFromSteps(expandedScript.steps));

            // The main output ref is resolved against the recipe's project key to read its schema.
            AnyLoc outputLoc = DatasetLocUtils.DatasetLoc.resolveSmart(projectKey, recipe.getSingleOutput("main").ref);
            SerializedDataset outputDataset = datasetsDAO.getMandatory(outputLoc);
            collection.outputSchema = outputDataset.getSchema();

            /* Gather resources */
    
            gatherer.gatherResources(expandedScript.steps);
            gatherer.dumpAndGatherYarnPythonBins(expandedScript.steps, projectKey, authCtx);
            gatherer.dumpAndGatherAdditionalDatasets(authCtx, projectKey, expandedScript.steps);
            gatherer.dumpAndGatherPythonProcessors();
    
            gatherer.computeMapping();
            collection.resourceMapping = gatherer.getResourceMapping();

            JSON.prettyToFile(collection, new File(tmpDir, "shaker-resources-collection.json"));
    
            for (File f : gatherer.getResourceFiles()) {
                // Files are copied flat by name, so when two resource files share a name, the
                // later copy replaces the earlier one.
                FileUtils.copyFile(f, new File(tmpDir, f.getName()));
            }

            return tmpDir;
        } catch (Throwable e) {
            tmpDir.close();
            throw e;
        }
    }

    private static Logger logger = Logger.getLogger("dip.shaker.resources.collection");

}
