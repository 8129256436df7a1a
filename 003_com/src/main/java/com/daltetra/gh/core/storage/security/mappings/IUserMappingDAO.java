/*
 * Declares bulk listing, creation and deletion of user mappings, each working on a list and able
 * to throw IOException.
 */
package com.daltetra.gh.core.storage.security.mappings;

import com.daltetra.gh.core.models.security.mappings.UserMapping;

import java.io.IOException;
import java.util.List;

public interface IUserMappingDAO {
    List<UserMapping> listUserMappings() throws IOException;

    void createUserMappings(List<UserMapping> mappings) throws IOException;

    void deleteUserMappings(List<UserMapping> mappings) throws IOException;
}
