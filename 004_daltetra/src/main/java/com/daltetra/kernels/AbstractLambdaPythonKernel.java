/*
 * Python kernel base for API-node services that starts its process with a chosen interpreter and
 * service-specific environment. getPythonCmd supplies the interpreter and the "-u" flag.
 * createAndStartProcess adds the user code paths to PYTHONPATH and the service and generation ids
 * to the environment, then hands off to the parent class to start the process.
 */
package com.daltetra.kernels;

import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.io.AbstractNonImpersonatedSecretProtectedPythonKernel;
import com.daltetra.dip.io.ResponderKernelLink;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.process.IsolableProcess;
import com.daltetra.lambda.ServiceGenContext;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public abstract class AbstractLambdaPythonKernel extends AbstractNonImpersonatedSecretProtectedPythonKernel<ResponderKernelLink> {

    private final List<String> userCodePaths;
    private final File codeEnvFolder;
    private final ServiceGenContext ctx;

    public AbstractLambdaPythonKernel(ResponderKernelLink link, ServiceGenContext ctx, List<String> userCodePaths, File codeEnvFolder) {
        // Built with an empty authentication context and null for the other parent arguments. The
        // process therefore runs without a per-user identity.
        super(DSSAuthCtx.newNone(), link, null, null, null, null, null);
        this.ctx = ctx;
        this.userCodePaths = userCodePaths;
        this.codeEnvFolder = codeEnvFolder;
    }

    /**
     * The code env's env/bin/python is used only if that file exists. Otherwise the DKUPYTHONBIN
     * variable must be set, or an Error, not an exception, is thrown.
     */
    protected List<String> getPythonCmd() {
        List<String> cmd = new ArrayList<String>();
        if (codeEnvFolder != null && codeEnvFolder.isDirectory() && new File(codeEnvFolder, "env/bin/python").isFile()) {
            // Code env
            cmd.add(new File(codeEnvFolder, "env/bin/python").getAbsolutePath());
        } else {
            String pythonBin = System.getenv("DKUPYTHONBIN");
            if (pythonBin == null)
                throw new Error("environment variable DKUPYTHONBIN not defined");
            cmd.add(new File(pythonBin).getAbsolutePath());
        }
        cmd.add("-u"); // Unbuffered output
        return cmd;
    }

    @Override
    protected IsolableProcess createAndStartProcess(ProcessBuilder pb, GeneralSettingsDAO.CGrouppableProcessType cgrouppableProcessType)
            throws DKUSecurityException, IOException, InterruptedException {
        // The environment is edited on the builder before the parent starts the process, so the
        // child sees these values.
        setPythonPath(pb, userCodePaths);
        pb.environment().put("DKU_CURRENT_APISERVICE", ctx.getServiceId());
        pb.environment().put("DKU_CURRENT_APISERVICE_GENERATION", ctx.getGenerationId());
        return super.createAndStartProcess(pb, cgrouppableProcessType);
    }

    /**
     * Example: inherited PYTHONPATH unset and paths ["a", " ", "b"] build ":a:b", the leading
     * separator is stripped to "a:b", and the blank entry is skipped. If the result is blank, the
     * builder's PYTHONPATH is left as it was.
     */
    private void setPythonPath(ProcessBuilder pb, List<String> paths) {
        String pythonPath = System.getenv("PYTHONPATH");
        if (pythonPath == null)
            pythonPath = "";
        for (String path : paths) {
            if (!StringUtils.isBlank(path)) {
                pythonPath = pythonPath + File.pathSeparator + path;
            }
        }
        while (pythonPath.startsWith(File.pathSeparator)) {
            pythonPath = pythonPath.substring(File.pathSeparator.length());
        }
        if (!StringUtils.isBlank(pythonPath))
            pb.environment().put("PYTHONPATH", pythonPath);
    }
}
