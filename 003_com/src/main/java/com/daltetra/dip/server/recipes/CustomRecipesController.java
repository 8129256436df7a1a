/*
 * Serves four HTTP endpoints that turn a Spark Scala, Python, R or PySpark code recipe into a
 * custom recipe inside a plugin, delegating the conversion to DevPluginsService and writing its
 * RecipeConversionResult to the response as JSON. Each handler runs the same steps in the same
 * order: resolve the calling user inside a read transaction, parse the mode parameters with
 * defaults, call the service with that user, then write the result. The AuditedCall annotations
 * tag each call as a recipe-add-to-plugin message carrying the target plugin id and the recipe's
 * language.
 */
package com.daltetra.dip.server.recipes;

import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.plugins.dev.DevPluginsService;
import com.daltetra.dip.plugins.dev.DevPluginsService.RecipeConversionResult;
import com.daltetra.dip.plugins.dev.DevPluginsService.TargetPluginMode;
import com.daltetra.dip.recipes.code.scala.CodeMode;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.JSON;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class CustomRecipesController extends DIPInternalControllerBase {

    /**
     * Injected collaborators: transactions for the user lookup, authentication for resolving the
     * caller, and the plugin service that does the conversion.
     */
    @Autowired private TransactionService transactionService;
    @Autowired private UIAuthService authService;
    @Autowired private DevPluginsService devPluginsService;

    /**
     * Spark Scala is the only variant that also takes a code mode, which it passes on to the
     * service.
     */
    @RequestMapping(value={"/api/flow/recipes/scala/convert-to-custom"})
    @AuditedCall({"msgType", "recipe-add-to-plugin", "pluginId", "${targetPluginId}", "recipeType", "spark-scala"})
    public void convertScalaToCustom(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String targetPluginId, @RequestParam String targetPluginMode,
            @RequestParam String recipeFolder, @RequestParam String scriptData, @RequestParam String codeMode) throws Exception {
        AuthCtx user;
        // The read transaction spans only the user lookup; try-with-resources closes it before the
        // conversion, so the service call runs outside it.
        try (Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
        }
        // A blank codeMode defaults to FREE_FORM; any other value must exactly match an enum
        // constant name, or valueOf throws IllegalArgumentException before any conversion happens.
        CodeMode parsedCodeMode = StringUtils.isBlank(codeMode) ? CodeMode.FREE_FORM : CodeMode.valueOf(codeMode);
        // A blank targetPluginMode defaults to EXISTING; other values follow the same exact-name
        // rule as codeMode.
        TargetPluginMode tpm = StringUtils.isBlank(targetPluginMode) ? TargetPluginMode.EXISTING : TargetPluginMode.valueOf(targetPluginMode);
        RecipeConversionResult ret = devPluginsService.addCustomRecipeFromSparkScala(targetPluginId, tpm, scriptData, recipeFolder, parsedCodeMode, user);
        // writeJSON is inherited from the controller base class and serializes the conversion
        // result into the response.
        writeJSON(resp, ret);
    }

    /**
     * Python conversion additionally requires a recipeData parameter holding a serialized recipe.
     */
    @RequestMapping(value={"/api/flow/recipes/python/convert-to-custom"})
    @AuditedCall({"msgType", "recipe-add-to-plugin", "pluginId", "${targetPluginId}", "recipeType", "python"})
    public void convertPythonToCustom(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String targetPluginId, @RequestParam String targetPluginMode,
            @RequestParam String recipeData, @RequestParam String scriptData, @RequestParam String recipeFolder) throws Exception {
        AuthCtx user;
        try (Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
        }
        // recipeData is parsed before the service call, so malformed JSON stops the request before
        // the plugin is touched.
        SerializedRecipe serializedRecipe = JSON.parse(recipeData, SerializedRecipe.class);
        TargetPluginMode tpm = StringUtils.isBlank(targetPluginMode) ? TargetPluginMode.EXISTING : TargetPluginMode.valueOf(targetPluginMode);
        // The Python script is converted into the chosen plugin's recipe folder on behalf of the
        // resolved user.
        RecipeConversionResult ret = devPluginsService.addCustomRecipeFromPython(targetPluginId, tpm, scriptData, recipeFolder, user);
        writeJSON(resp, ret);
    }

    /**
     * R conversion takes only the plugin target, folder and script, with no code mode or recipe
     * data.
     */
    @RequestMapping(value={"/api/flow/recipes/r/convert-to-custom"})
    @AuditedCall({"msgType", "recipe-add-to-plugin", "pluginId", "${targetPluginId}", "recipeType", "r"})
    public void convertRToCustom(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String targetPluginId, @RequestParam String targetPluginMode,
            @RequestParam String recipeFolder, @RequestParam String scriptData) throws Exception {
        AuthCtx user;
        try (Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
        }
        // Same blank-to-EXISTING default for the plugin mode as in the other handlers.
        TargetPluginMode tpm = StringUtils.isBlank(targetPluginMode) ? TargetPluginMode.EXISTING : TargetPluginMode.valueOf(targetPluginMode);
        RecipeConversionResult ret = devPluginsService.addCustomRecipeFromR(targetPluginId, tpm, scriptData, recipeFolder, user);
        writeJSON(resp, ret);
    }

    /**
     * PySpark conversion takes the same parameters as the R variant and differs only in the
     * service method it calls.
     */
    @RequestMapping(value={"/api/flow/recipes/pyspark/convert-to-custom"})
    @AuditedCall({"msgType", "recipe-add-to-plugin", "pluginId", "${targetPluginId}", "recipeType", "pyspark"})
    public void convertPysparkToCustom(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String targetPluginId, @RequestParam String targetPluginMode,
            @RequestParam String recipeFolder, @RequestParam String scriptData) throws Exception {
        AuthCtx user;
        try (Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
        }
        TargetPluginMode tpm = StringUtils.isBlank(targetPluginMode) ? TargetPluginMode.EXISTING : TargetPluginMode.valueOf(targetPluginMode);
        // Result is written unchanged, so the client receives whatever the service reports for the
        // PySpark conversion.
        RecipeConversionResult ret = devPluginsService.addCustomRecipeFromPyspark(targetPluginId, tpm, scriptData, recipeFolder, user);
        writeJSON(resp, ret);
    }

}
