/*
 * Defines a Python kernel bound to one expansion module, plus a mutable command object describing
 * what to run. The command starts from a notebook and code, and optional project and dataset
 * details are added afterwards through chained setters that return the same instance.
 */
package com.daltetra.dip.notebooks;

import com.daltetra.dip.io.AbstractNonImpersonatedSecretProtectedPythonKernel;
import com.daltetra.dip.io.SingleCommandKernelLink;
import com.daltetra.dip.security.DSSAuthCtx;

/**
 * Runs the daltetra.notebook.expansion Python module with an empty auth context; only the link and
 * the project key are supplied.
 */
public class NotebookExpansionKernel extends AbstractNonImpersonatedSecretProtectedPythonKernel<SingleCommandKernelLink> {

    public NotebookExpansionKernel(SingleCommandKernelLink link, String projectKey) {
        super(DSSAuthCtx.newNone(), link, null, null, null, projectKey, null);
    }

    @Override
    protected String getPythonModule() {
        // The superclass reads this module name through the override; changing it changes which
        // module the kernel runs.
        return "daltetra.notebook.expansion";
    }

    public static class PythonCommand {
        public String code;
        public String notebook;
        public String projectKey;
        public String datasetProjectKey;
        public String datasetName;

        /**
         * The project key and both dataset fields stay null until withProjectKey or withDataset is
         * called.
         */
        public PythonCommand(String notebook, String code) {
            this.notebook = notebook;
            this.code = code;
        }

        public PythonCommand withProjectKey(String projectKey) {
            this.projectKey = projectKey;
            return this;
        }

        /**
         * Both dataset fields are set together, so a later call overwrites both of them.
         */
        public PythonCommand withDataset(String datasetProjectKey, String datasetName) {
            this.datasetProjectKey = datasetProjectKey;
            this.datasetName = datasetName;
            return this;
        }
    }
}
