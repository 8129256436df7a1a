/*
 * Groups project remapping and code-environment behavior for a bundle container. Both fields start
 * as fresh default instances, so neither is null unless a caller reassigns it.
 */
package com.daltetra.dip.projects.importexport.model;

import com.daltetra.dip.code.CodeEnvModel;

import java.util.Objects;

public class BundleContainerSettings {

    public enum PythonEnvImportTimeMode {
        INSTALL_IF_MISS, FAIL_IF_MISS, DO_NOTHING 
    }

    public static class PythonEnvsBehavior {
        public CodeEnvModel.EnvImportSpecificationMode envImportSpecificationMode = CodeEnvModel.EnvImportSpecificationMode.SPECIFIED;
        public PythonEnvImportTimeMode importTimeMode = PythonEnvImportTimeMode.INSTALL_IF_MISS;

        /**
         * The hash uses the same two enum fields that equals compares, so equal behaviors always
         * hash alike.
         */
        @Override
        public int hashCode() {
            return Objects.hash(envImportSpecificationMode, importTimeMode);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            // The exact class check means a subclass instance never equals a plain
            // PythonEnvsBehavior.
            if (o == null || getClass() != o.getClass()) return false;
            PythonEnvsBehavior that = (PythonEnvsBehavior) o;
            return envImportSpecificationMode == that.envImportSpecificationMode && importTimeMode == that.importTimeMode;
        }
    }
    
    public ProjectRemappingSettings remapping = new ProjectRemappingSettings();
    public PythonEnvsBehavior codeEnvsBehavior = new PythonEnvsBehavior();
}
