/*
 * Holds a project's code environment choices, one mode, env name and preventOverride flag each for
 * Python, R and Julia.
 */
package com.daltetra.dip.code;

public class ProjectCodeEnvsSelection {
    
    public static class ProjectCodeEnvSelection {
        /**
         * A new selection starts in INHERIT mode until a caller sets another.
         */
        public CodeEnvSelection.EnvMode mode = CodeEnvSelection.EnvMode.INHERIT;
        public boolean preventOverride;
        public String envName;
    }

    public ProjectCodeEnvSelection python = new ProjectCodeEnvSelection();
    public ProjectCodeEnvSelection r = new ProjectCodeEnvSelection();
    public ProjectCodeEnvSelection julia = new ProjectCodeEnvSelection();
}
