package com.daltetra.gh.dao;

/**
 * Govern's users and groups store. It is the users store of the platform, whose members and
 * nested types (User, Group, GroupPermissions, UserSourceType, GroupSourceType) Govern uses as
 * they are.
 */
public interface UsersDAO extends com.daltetra.dip.dao.UsersDAO {
}
