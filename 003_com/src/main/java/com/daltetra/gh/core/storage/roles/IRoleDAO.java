package com.daltetra.gh.core.storage.roles;

import com.daltetra.gh.core.models.roles.Role;
import com.daltetra.gh.core.storage.IItemBasedDAO;

/**
 * Roles keyed by their String id; the same Role type is both stored and returned.
 */
public interface IRoleDAO extends IItemBasedDAO<String, Role, Role> {
}
