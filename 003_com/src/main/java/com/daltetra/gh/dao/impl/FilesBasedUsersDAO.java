package com.daltetra.gh.dao.impl;

import com.daltetra.gh.dao.UsersDAO;

/**
 * Govern's users and groups, stored in users.json of the config folder by the platform's
 * files-based users store.
 */
public class FilesBasedUsersDAO extends com.daltetra.dip.dao.impl.FilesBasedUsersDAO implements UsersDAO {
}
