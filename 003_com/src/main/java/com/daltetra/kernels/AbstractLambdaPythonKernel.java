/*
 * Base class for Python kernels that serve API node endpoints. It chooses the interpreter, either
 * the code env's env/bin/python or the DKUPYTHONBIN fallback, and always adds -u. It reads
 * resource environment variables from the code env's desc/actual/resources_env.json. Before the
 * superclass starts the process, it appends the user code paths to PYTHONPATH and tags the process
 * with the service and generation ids from the ServiceGenContext.
 */
package com.daltetra.kernels;

import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.io.AbstractNonImpersonatedSecretProtectedPythonKernel;
import com.daltetra.dip.io.ResponderKernelLink;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.process.IsolableProcess;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.lambda.ServiceGenContext;
import com.daltetra.lambda.model.serverconfig.LambdaEndpointConfig;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public abstract class AbstractLambdaPythonKernel extends AbstractNonImpersonatedSecretProtectedPythonKernel<ResponderKernelLink>{
    /**
     * Appended to PYTHONPATH in list order; blank entries are skipped.
     */
    private final List<String> userCodePaths;
    /**
     * Expected to contain env/bin/python, desc/actual/resources_env.json and resources;
     * getPythonCmd accepts null here and falls back to DKUPYTHONBIN.
     */
    private final File codeEnvFolder;
    private final ServiceGenContext ctx;
    private final LambdaEndpointConfig lambdaEndpointConfig;

    public AbstractLambdaPythonKernel(ResponderKernelLink link, ServiceGenContext ctx,
    List<String> userCodePaths, File codeEnvFolder, LambdaEndpointConfig lambdaEndpointConfig)
    {
        super(DSSAuthCtx.newNone(), link, null, null, null, null, null);

        this.ctx = ctx;
        this.userCodePaths = userCodePaths;
        this.codeEnvFolder = codeEnvFolder;
        this.lambdaEndpointConfig = lambdaEndpointConfig;
    }

    protected List<String> getPythonCmd() {
        List<String> cmd = new ArrayList<>();
        // All three checks must pass: a non-null folder, an existing directory, and an interpreter
        // file inside it.
        if (codeEnvFolder != null && codeEnvFolder.isDirectory() && new File(codeEnvFolder, "env/bin/python").isFile()) {
            cmd.add(new File(codeEnvFolder, "env/bin/python").getAbsolutePath());
        } else {
            // No usable code env: fall back to the built-in Python
            String pythonBin = System.getenv("DKUPYTHONBIN");
            if (pythonBin == null) {
                // An Error rather than an Exception is thrown, so handlers that catch only
                // Exception will not intercept it.
                throw new Error("environment variable DKUPYTHONBIN not defined");
            }
            cmd.add(new File(pythonBin).getAbsolutePath());
        }
        // -u makes Python's stdout and stderr unbuffered.
        cmd.add("-u");
        return cmd;
    }
    protected Map<String, String> getCodeEnvResourcesEnvVariables() throws IOException {
        File resourcesEnvVariablesFile = DKUFileUtils.getWithin(codeEnvFolder, "desc", "actual", "resources_env.json");
        // A missing file yields a new empty HashMap, so callers always get a map.
        if (resourcesEnvVariablesFile.exists()) {
            CodeEnvModel.CodeEnvResourcesEnvVariables resourcesEnvVariables = JSON.parseFile(resourcesEnvVariablesFile, CodeEnvModel.CodeEnvResourcesEnvVariables.class);
            File resourcesFolder = DKUFileUtils.getWithin(codeEnvFolder, "resources");
            // The resources folder is handed to resolve to build the variable map.
            return resourcesEnvVariables.resolve(resourcesFolder);
        } else {
            return new HashMap<>();
        }
    }
    @Override
    protected IsolableProcess createAndStartProcess(ProcessBuilder pb, GeneralSettingsDAO.CGrouppableProcessType cgrouppableProcessType)
            throws DKUSecurityException, IOException, InterruptedException {
        // Runs before the superclass starts the process, so the child sees these variables.
        setPythonPath(pb, userCodePaths);
        pb.environment().put("DKU_CURRENT_APISERVICE", ctx.getServiceId());
        pb.environment().put("DKU_CURRENT_APISERVICE_GENERATION", ctx.getGenerationId());
        return super.createAndStartProcess(pb, cgrouppableProcessType);
    }
    /**
     * Starts from this JVM's PYTHONPATH, not from pb's. Example on Unix: PYTHONPATH unset and
     * paths ["", "/a", "/b"] give ":/a:/b", which is stripped to "/a:/b".
     */
    private void setPythonPath(ProcessBuilder pb, List<String> paths) {
        String pythonPath = System.getenv("PYTHONPATH");
        if (pythonPath == null) {
            pythonPath = "";
        }
        for (String path : paths) {
            if(!StringUtils.isBlank(path)) {
                pythonPath += File.pathSeparator + path;
            }
        }
        while (pythonPath.startsWith(File.pathSeparator)) {
            pythonPath = pythonPath.substring(File.pathSeparator.length());
        }
        // When the result is blank, pb's PYTHONPATH is left as it was.
        if (!StringUtils.isBlank(pythonPath)) {
            pb.environment().put("PYTHONPATH", pythonPath);
        }
    }
}
