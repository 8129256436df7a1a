package com.daltetra.gh.core.storage.security.mappings;

import com.daltetra.gh.core.models.security.mappings.GroupMapping;

import java.io.IOException;
import java.util.List;

public interface IGroupMappingDAO {
    List<GroupMapping> listGroupMappings() throws IOException;

    void createGroupMappings(List<GroupMapping> mappings) throws IOException;

    void deleteGroupMappings(List<GroupMapping> mappings) throws IOException;
}
