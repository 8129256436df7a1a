/*
 * Contract for looking up a project's git commit mode by project key.
 */
package com.daltetra.dip.git;

import java.io.IOException;

public interface IProjectCommitModeService {
    public enum ProjectCommitMode { AUTO, RECIPES_EXPLICIT, ALL_EXPLICIT }
    
    ProjectCommitMode getForProject(String pkey) throws IOException;

}
