/*
 * Shared base for Python recipe status computers, holding the injected transaction and validation
 * services and a compile check. checkPythonCompile writes the script and a bundled compiler script
 * into a temp folder, runs the compiler with the code env's Python command and environment, and
 * reads its text output. An OK first line means the script compiled, NOK adds one fatal validation
 * message, and any other result throws.
 */
package com.daltetra.dip.recipes.code.python;

import com.daltetra.dip.DSSTempUtils;
import com.daltetra.dip.code.CodeEnvResolutionService;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.recipes.common.RecipeStatusComputer;
import com.daltetra.dip.recipes.consistency.RecipeCodes;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.recipes.GenericRecipesValidationService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKUtils;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class PythonRecipeStatusComputerBase extends RecipeStatusComputer {
    private static Logger logger = Logger.getLogger("dip.python.recipe.status");
    
    @Autowired protected TransactionService transactionService;
    @Autowired protected GenericRecipesValidationService validationService;
    
    public PythonRecipeStatusComputerBase(SerializedRecipe recipe, String payload) {
        super(recipe, payload);
    }

    public static void checkPythonCompile(InfoMessage.InfoMessages messages, String payload, String envName, String projectKey) throws Exception {
        // The temp folder is deleted when the block exits, including when the null payload check
        // throws.
        try(AutoDelete tmpDir = DSSTempUtils.getTempFolder("python-recipe-validation", "recipe")) {
            ProcessBuilder builder = new ProcessBuilder();
            if (payload == null) {
                throw new IllegalArgumentException("Python recipe has no payload");
            }
            DKUFileUtils.writeFileUTF8(new File(tmpDir, "script.py"), payload);
            DKUFileUtils.writeFileUTF8(new File(tmpDir, "compiler.py"), DKUtils.getResourceFileContentUTF8("com/daltetra/dip/recipes/code/python/pycompiler.py"));

            CodeEnvResolutionService codeEnvResolutionService = (CodeEnvResolutionService) SpringUtils.getBean(CodeEnvResolutionService.class);
            
            List<String> cmd = Lists.newArrayList();
            cmd.add(new File(tmpDir, "compiler.py").getAbsolutePath());
            // The compiler path is the only argument; the code env service builds the full command
            // around it for that env and project.
            cmd = codeEnvResolutionService.getPythonCmd(envName, projectKey, cmd);
            
            builder.command(cmd);
            builder.environment().putAll(codeEnvResolutionService.getEnvironmentVariablesForPythonCmd(envName, projectKey));
            builder.directory(tmpDir);
            
            String compilerOutput = new String(DKUtils.execAndGetOutput(builder, "Python compilation test failed"), StandardCharsets.UTF_8);
            String[] lines = compilerOutput.split("\r?\n");
            if (lines.length == 0) {
                throw new IOException("Python compilation did not give any results");
            }
            if (lines[0].equals("OK")) {
                // Compilation succeeded
            } else if (lines[0].equals("NOK")) {
                if (lines.length < 6) throw new IOException("Unexpected python compilation result: " + compilerOutput);
                // A non-numeric line number throws NumberFormatException out of the method, while
                // a non-numeric column falls back to 0.
                int line = Integer.parseInt(lines[3]);
                int col =  StringUtils.isNumeric(lines[4]) ? Integer.parseInt(lines[4]) : 0;
                messages.addMessage(InfoMessage.fatalV(RecipeCodes.ERR_RECIPE_VALIDATION_FAILED, lines[1] + ": " + lines[2])
                        .withPos(line, col)
                        .withCodeContext(lines[5]));
            } else {
                throw new IOException("Unexpected python compilation result: " + compilerOutput);
            }
        }
    }
}
