/*
 * Declares a string-keyed store of Workspace objects offering key and workspace listings,
 * existence checks, lookups in several overloads, saving and deleting, where every operation can
 * fail with IOException.
 */
package com.daltetra.dip.workspaces;

import java.io.IOException;
import java.util.List;

public interface WorkspacesDAO {
    List<String> listWorkspaceKeys() throws IOException;

    List<Workspace> listWorkspaces() throws IOException;

    List<Workspace> listWorkspacesUnsafe() throws IOException;

    boolean exists(String workspaceKey) throws IOException;

    Workspace getOrNull(String workspaceKey) throws IOException;

    Workspace getOrNull(String workspaceKey, boolean unsafe) throws IOException;

    Workspace getOrNullUnsafe(String workspaceKey) throws IOException;

    Workspace getMandatory(String workspaceKey, boolean unsafe) throws IOException;

    Workspace getMandatoryUnsafe(String workspaceKey) throws IOException;

    Workspace getMandatory(String workspaceKey) throws IOException;

    /**
     * Unlike delete and the lookups, save receives no separate key, only the Workspace itself.
     */
    void save(Workspace workspace) throws IOException;

    void delete(String workspaceKey) throws IOException;
}
