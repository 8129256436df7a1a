package com.daltetra.gh.core.storage.security.mappings;

import com.daltetra.gh.core.models.security.mappings.GlobalAPIKeyMapping;

import java.io.IOException;
import java.util.List;

public interface IGlobalAPIKeyMappingDAO {
    List<GlobalAPIKeyMapping> listGlobalAPIKeyMappings() throws IOException;

    void createGlobalAPIKeyMappings(List<GlobalAPIKeyMapping> mappings) throws IOException;

    void deleteGlobalAPIKeyMappings(List<GlobalAPIKeyMapping> mappings) throws IOException;
}
