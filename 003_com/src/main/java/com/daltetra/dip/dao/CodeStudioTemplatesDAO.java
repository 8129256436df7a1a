/*
 * Declares the storage operations for CodeStudioTemplate objects, each keyed by a string id:
 * lookups in pairs with and without the Unsafe suffix, deletion, listing, missing types as
 * strings, an approximate count and saving. Unlike the cluster interface, it has no last-modified
 * query.
 */
package com.daltetra.dip.dao;

import com.daltetra.dip.codestudio.template.CodeStudioTemplate;

import java.io.IOException;
import java.util.List;

public interface CodeStudioTemplatesDAO {
    public CodeStudioTemplate getOrNull(String id) throws IOException;

    public CodeStudioTemplate getOrNullUnsafe(String id) throws IOException;

    public CodeStudioTemplate getMandatory(String id) throws IOException;

    public CodeStudioTemplate getMandatoryUnsafe(String id) throws IOException;

    public void delete(String id) throws IOException;

    public List<CodeStudioTemplate> list() throws IOException;

    public List<CodeStudioTemplate> listUnsafe() throws IOException;


    public List<String> listMissingTypes() throws IOException;

    public int approximateCount() throws IOException;


    public void save(CodeStudioTemplate obj) throws IOException;

}
