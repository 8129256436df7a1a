/*
 * Loads and saves agent scopes as one whole list, which callers edit and write back in full.
 */
package com.daltetra.dip.mira;

import com.daltetra.dip.mira.datamodel.MiraAgentScope;

import java.io.IOException;
import java.util.List;

public interface MiraAgentScopesDAO {
    List<MiraAgentScope> list() throws IOException;

    List<MiraAgentScope> listUnsafe() throws IOException;

    void save(List<MiraAgentScope> scopes) throws IOException;
}
