/*
 * Persists PromptStudio objects, redeclaring save so it may throw IOException.
 */
package com.daltetra.dip.llm.promptstudio;

import com.daltetra.dip.dao.IStandardDAO;

import java.io.IOException;

public interface PromptStudioDAO extends IStandardDAO<PromptStudio> {

    @Override
    void save(PromptStudio configuration) throws IOException;
}
