/*
 * Turns dataset references into DatasetLoc values that hold a project key and a dataset name. Each
 * resolver splits a dotted reference on '.' and takes the first two pieces as project key and
 * name. They differ in how an undotted name is handled: one uses a caller-given project, one
 * rejects it, and one uses the DKU_DEFAULT_PROJECT environment variable.
 */
package com.daltetra.dip.util;

import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.remoterun.RemoteRunEnvHelper;

import org.apache.commons.lang.StringUtils;

public class DatasetLocUtils{
    public static class DatasetLoc extends AnyLoc{
        private static final long serialVersionUID = 1L;

        public DatasetLoc(String projectKey,String name) {
            super(projectKey, name);
        }

        /**
         * The dataset name is stored as the AnyLoc id.
         */
        public String getName() {
            return getId();
        }
    }
    public static DatasetLoc resolveSmart(String contextProjectKey, String name) {
        if (name.contains(".")) {
            // StringUtils.split merges adjacent dots and any pieces after the second are ignored,
            // so "P..D.x" resolves to project P, dataset D.
            String[] chunks = StringUtils.split(name, ".");
            return new DatasetLoc(chunks[0], chunks[1]);
        } else {
            if (contextProjectKey == null)
                throw new IllegalArgumentException("A full dataset name (in the form PROJECT_KEY.DATASET_NAME) is required");
            else
                return new DatasetLoc(contextProjectKey, name);
        }
    }

    public static DatasetLoc resolveFull(String fullName) {
        if (fullName.contains(".")) {
            String[] chunks = StringUtils.split(fullName, ".");
            // Reached when the dots leave fewer than two non-empty pieces, as with "P.", which
            // splits to just ["P"].
            if (chunks.length < 2)
                throw new IllegalArgumentException("A full dataset name (in the form PROJECT_KEY.DATASET_NAME) is required");
            return new DatasetLoc(chunks[0], chunks[1]);
        } else 
                throw new IllegalArgumentException("A full dataset name (in the form PROJECT_KEY.DATASET_NAME) is required");
    }

    public static DatasetLoc resolveWithEnvDefault(String name) {
        if (name.contains(".")) {
            String[] chunks = StringUtils.split(name, ".");
            return new DatasetLoc(chunks[0], chunks[1]);
        } else {
            // Without a dot, the project comes only from the environment, and a missing variable
            // is an error rather than a null project.
            if (RemoteRunEnvHelper.getEnv("DKU_DEFAULT_PROJECT") == null)
                throw new IllegalArgumentException("No DKU_DEFAULT_PROJECT env variable, a full dataset name (in the form PROJECT_KEY.DATASET_NAME) is required");
            else
                return new DatasetLoc(RemoteRunEnvHelper.getEnv("DKU_DEFAULT_PROJECT"), name);
        }
    }

    public static DatasetLoc forDataset(SerializedDataset dataset){
        return new DatasetLoc(dataset.projectKey, dataset.name);
    }
}
