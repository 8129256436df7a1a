/*
 * Builds the command that launches an R interpreter and passes user code paths to it through the
 * process environment. getRCmd picks the R binary, and createAndStartProcess sets
 * DKU_SOURCE_LIB_R_PATH before handing the builder to the superclass.
 */
package com.daltetra.kernels;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.io.AbstractNonImpersonatedSecretProtectedRKernel;
import com.daltetra.dip.io.ResponderKernelLink;
import com.daltetra.dip.security.process.IsolableProcess;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public abstract class AbstractLambdaRKernel extends AbstractNonImpersonatedSecretProtectedRKernel<ResponderKernelLink> {

    private final File codeEnvFolder;
    /**
     * Joined with colons into a single environment variable when the process starts.
     */
    private final List<String> userCodePaths;

    public AbstractLambdaRKernel(ResponderKernelLink link, List<String> userCodePaths, File codeEnvFolder, File workDir) {
        super(link, workDir);
        this.codeEnvFolder = codeEnvFolder;
        this.userCodePaths = userCodePaths;
    }

    @Override
    protected List<String> getRCmd() {
        List<String> cmd = new ArrayList<>();
    	logger.info("Starting R kernel codeEnvFolder=" + codeEnvFolder);

        // A null folder, a missing folder or one without env/bin/R falls back to the DKURBIN
        // variable.
        if (codeEnvFolder != null && codeEnvFolder.isDirectory() && new File(codeEnvFolder, "env/bin/R").isFile()) {
        	cmd.add(new File(codeEnvFolder, "env/bin/R").getAbsolutePath());
        } else {
        	String rBin = System.getenv("DKURBIN");
    		// Throws Error rather than an exception, so handlers catching only Exception will not
    		// stop it.
    		if (rBin == null)
    			throw new Error("environment variable DKURBIN not defined");
    		cmd.add(new File(rBin).getAbsolutePath());
        }
     
        // The list holds exactly one element, the absolute path of the R binary.
        return cmd;
    }


    @Override
    protected IsolableProcess createAndStartProcess(ProcessBuilder pb) throws DKUSecurityException, IOException, InterruptedException {
        // Set before delegating so the started process inherits it; for example ["/a", "/b"]
        // becomes "/a:/b".
        pb.environment().put("DKU_SOURCE_LIB_R_PATH", StringUtils.join(userCodePaths, ":"));
    	return super.createAndStartProcess(pb);
    }


    private static final Logger logger = Logger.getLogger("dku.apinode.kernels.r");
}
