/*
 * Stores all users and groups in one global JSON document, read and written through the current
 * transaction, and keeps profile pictures as PNG files under the base folder. Every lookup loads
 * the whole document through getData. The public methods return a JSON.deepCopy of the result,
 * while the Unsafe variants return the objects as read. Each mutation loads with readObject,
 * changes the lists in memory and writes the whole document back through saveData, which also
 * rebuilds the public-user cache. Picture paths are canonicalised and must resolve inside the
 * pictures directory before any file is touched.
 */
package com.daltetra.dip.dao.impl;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.dao.UsersDAO;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.security.SecurityCodes;
import com.daltetra.dip.security.auth.GroupDiff;
import com.daltetra.dip.security.auth.UserDiff;
import com.daltetra.dip.security.auth.UserSourceType;
import com.daltetra.dip.security.model.PublicUser;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.transactions.ifaces.TransactionRef;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.input.AutoCloseInputStream;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class FilesBasedUsersDAO implements UsersDAO {

    /**
     * JSON shape of users.json; both lists start empty, so when the file doesn't exist callers see
     * no users and no groups rather than nulls.
     */
    private static class UsersFile {
        public List<User> users = new ArrayList<User>();
        public List<Group> groups = new ArrayList<Group>();
    }

    /**
     * Single file relative to the global root; every user and group shares it, so each save
     * rewrites all of them.
     */
    private static final RelFile usersFile = RelFile.global("users.json");
    /**
     * Preferred name of the default admin group; getDefaultAdminGroup appends a two-digit suffix
     * when a non-admin group already holds this name.
     */
    private final String defaultAdminGroupPrefix = "administrators";

    @Override
    public List<User> listUsers() throws IOException {
        return JSON.deepCopy(listUsersUnsafe(), new TypeToken<List<User>>() {});
    }

    @Override
    public List<User> listUsersUnsafe() throws IOException {
        return getData(true).users;
    }

    @Override
    public List<Group> listGroups() throws IOException {
        return JSON.deepCopy(listGroupsUnsafe(), new TypeToken<List<Group>>() {});
    }

    @Override
    public List<Group> listGroupsUnsafe() throws IOException {
        return getData(true).groups;
    }

    @Override
    public User getOrNull(String user) throws IOException {
        return JSON.deepCopy(getOrNullUnsafe(user));
    }
    @Override
    public User getOrNullUnsafe(String user) throws IOException {
        return getOrNull(user, getData(true));
    }

    @Override
    public User getUserIgnoreCaseOrNull(String user) throws IOException {
        return JSON.deepCopy(getUserIgnoreCaseOrNull(user, getData(true)));
    }

    /**
     * Returns the first user in file order whose login matches ignoring case, so if two logins
     * differ only by case the earlier entry wins.
     */
    private User getUserIgnoreCaseOrNull(String login, UsersFile uf) {
        for (User u : uf.users) {
            if (u.login.equalsIgnoreCase(login)) {
                return u;
            }
        }
        return null;
    }

    @Override
    public User getMandatory(String user) throws IOException {
        return JSON.deepCopy(getMandatoryUnsafe(user));
    }

    @Override
    public User getMandatoryUnsafe(String user) throws IOException {
        return getMandatory(user, getData(true));
    }

    @Override
    public Group getGroup(String name) throws IOException {
        return JSON.deepCopy(getGroupUnsafe(name));
    }

    @Override
    public Group getGroupUnsafe(String name) throws IOException {
        return getGroup(name, getData(true));
    }

    @Override
    public Group getGroupMandatory(String name) throws IOException {
        return JSON.deepCopy(getGroupMandatoryUnsafe(name));
    }

    @Override
    public Group getGroupMandatoryUnsafe(String name) throws IOException {
        return getGroupMandatory(name, getData(true));
    }

    private User getMandatory(String login, UsersFile uf) throws NotFoundException {
        User u = getOrNull(login, uf);
        if (u == null) {
            throw new NotFoundException("User '" + login + "' doesn't exist");
        }
        return u;
    }

    /**
     * Case-sensitive exact match on login; the first matching entry is returned.
     */
    private User getOrNull(String login, UsersFile uf) {
        for (User u : uf.users) {
            if (u.login.equals(login)) {
                return u;
            }
        }
        return null;
    }

    private Group getGroupMandatory(String name, UsersFile uf) throws NotFoundException {
        Group g = getGroup(name, uf);
        if (g == null) {
            throw new NotFoundException("Group '" + name + "' doesn't exist");
        }
        return g;
    }

    private Group getGroup(String name, UsersFile uf) {
        for (Group g : uf.groups) {
            if (g.name.equals(name)) {
                return g;
            }
        }
        return null;
    }

    /**
     * When users.json doesn't exist an empty UsersFile is returned, and changes to it persist only
     * when saveData writes it. The flag selects readObjectUnsafe or readObject; the mutating
     * methods pass false.
     */
    private UsersFile getData(boolean unsafe) throws IOException {
        TransactionRef t = TransactionContext.retrieveRead();

        if (!t.isFile(usersFile)) {
            return new UsersFile();
        } else {
            if (unsafe) {
                return t.readObjectUnsafe(usersFile, UsersFile.class);
            } else {
                return t.readObject(usersFile, UsersFile.class);
            }
        }
    }

    /**
     * Upsert keyed by group name: an existing group is replaced, otherwise the group is appended.
     * The diff is computed before the write, so if saveData throws no diff is returned.
     */
    @Override
    public GroupDiff saveGroup(Group group) throws IOException {
        UsersFile uf = getData(false);

        // Check if existing group, then create or update it
        Group oldGroup = null;
        boolean updated = false;
        // Replaces only the first match, in place, keeping the group's position in the list.
        for (int i = 0; i < uf.groups.size(); i++) {
            Group current = uf.groups.get(i);
            if (current.name.equals(group.name)) {
                oldGroup = current;
                uf.groups.set(i, group);
                updated = true;
                break;
            }
        }
        if (!updated) {
            uf.groups.add(group);
        }

        Gson gson = new Gson();
        // For a new group the diff is taken against an empty JSON object.
        JsonObject oldJson = oldGroup == null ? new JsonObject() : gson.toJsonTree(oldGroup).getAsJsonObject();
        JsonObject newJson = gson.toJsonTree(group).getAsJsonObject();

        GroupDiff groupDiff = GroupDiff.calculateDiff(oldJson, newJson);

        saveData(uf);

        return groupDiff;
    }

    @Override
    public Group addGroup(String name, UserSourceType sourceType) throws IOException, CodedException {
        // The existence check and saveGroup each load the file separately; a CodedException with
        // ERR_SECURITY_GROUP_EXISTS is thrown if the name is taken.
        if (getGroup(name) == null) {
            Group g = new Group();
            g.name = name;
            g.description = "";
            g.sourceType = sourceType;
            saveGroup(g);
            return g;
        } else {
            throw new CodedException(SecurityCodes.ERR_SECURITY_GROUP_EXISTS, "Group " + name + " already exists");
        }
    }

    @Override
    public Group addGroup(Group group) throws IOException, CodedException {
        if (getGroup(group.name) == null) {
            saveGroup(group);
            return group;
        } else {
            throw new CodedException(SecurityCodes.ERR_SECURITY_GROUP_EXISTS, "Group " + group.name + " already exists");
        }
    }


    @Override
    public void deleteGroup(String name) throws IOException {
        UsersFile uf = getData(false);
        Group g = getGroupMandatory(name, uf);
        uf.groups.remove(g);
        saveData(uf);
    }

    /**
     * Looks for an admin group under "administrators", then "administrators_00" to
     * "administrators_99", stopping at the first name that is free or belongs to an admin group.
     * Example: "administrators" and "administrators_00" are non-admin and "_01" is missing, so the
     * loop stops at "administrators_01" with g null, and that group is created when create is
     * true.
     */
    @Override
    public Group getDefaultAdminGroup(boolean create) throws IOException, CodedException {

        String name = defaultAdminGroupPrefix;
        Group g = getGroup(name);
        if (g != null && !g.isAdmin()) {
            // The pattern formats 0 as "_00", 7 as "_07" and 42 as "_42".
            DecimalFormat fmt = new DecimalFormat("_00");
            for (int i = 0; i < 100; i++) {
                name = defaultAdminGroupPrefix + fmt.format(i);
                g = getGroup(name);
                if (g == null || g.isAdmin()) {
                    break;
                }
            }
        }
        if (g != null && g.isAdmin()) {
            return g;
        }

        // Reached only when the chosen name is free; the new group is flagged admin and added
        // through addGroup, which rejects the name if it exists by then.
        if (g == null && create) {
            g = new Group();
            g.name = name;
            g.description = "Default group for DSS administrators";
            g.withAdmin(true);
            return addGroup(g);
        }

        // Returns null when create is false and no admin group was found, or when all hundred
        // suffixed names are held by non-admin groups, since g is then the last non-admin group.
        return null;
    }

    @Override
    public boolean checkLogin(String user, String password) throws IOException, CodedException {
        UsersFile uf = getData(true);
        User u = getOrNull(user, uf);
        if (u == null) {
            System.err.println("User not found");
            return false;
        }
        // Only LOCAL users can authenticate here; a user from any other source type gets false
        // even with the right password.
        return u.sourceType == UserSourceType.LOCAL && u.checkPassword(password);
    }

    @Override
    public boolean checkLoginIgnoreCase(String user, String password) throws IOException, CodedException {
        UsersFile uf = getData(true);
        // Same check as checkLogin, but the login is matched ignoring case, first match in file
        // order.
        User u = getUserIgnoreCaseOrNull(user, uf);
        if (u == null) {
            System.err.println("User not found");
            return false;
        }
        return u.sourceType == UserSourceType.LOCAL && u.checkPassword(password);
    }

    /**
     * Same upsert-and-diff sequence as saveGroup, keyed by login instead of group name.
     */
    @Override
    public UserDiff saveUser(User updatedUser) throws IOException {
        UsersFile uf = getData(false);

        // Check if existing user, then create or update it
        User oldUser = null;
        boolean updated = false;
        for (int i = 0; i < uf.users.size(); i++) {
            User current = uf.users.get(i);
            if (current.login.equals(updatedUser.login)) {
                oldUser = current;
                uf.users.set(i, updatedUser);
                updated = true;
                break;
            }
        }
        if (!updated) {
            uf.users.add(updatedUser);
        }
        Gson gson = new Gson();
        JsonObject oldJson = oldUser == null ? new JsonObject() : gson.toJsonTree(oldUser).getAsJsonObject();
        JsonObject newJson = gson.toJsonTree(updatedUser).getAsJsonObject();

        UserDiff userDiff = UserDiff.calculateDiff(oldJson, newJson);

        saveData(uf);

        return userDiff;
    }

    @Override
    public void deleteUser(String login) throws IOException {
        // getMandatory throws NotFoundException for an unknown login, before anything is written.
        UsersFile uf = getData(false);
        User u = getMandatory(login, uf);
        uf.users.remove(u);
        saveData(uf);
    }

    /**
     * Only NotFoundException is swallowed; other IOExceptions from reading or writing still
     * propagate.
     */
    @Override
    public void forceDeleteUser(String login) throws IOException {
        try {
            deleteUser(login);
        } catch (NotFoundException e) {
            // Ignore
        }
    }

    @Override
    public InputStream getUserPicture(String login, String size) throws IOException {
        // Throws IOException when login or size would place the file outside the pictures
        // directory; returns null when no picture of that size exists.
        File pic = checkedPictureFile(login, size);
        if (pic.exists()) {
            // AutoCloseInputStream closes the file once the caller reads to end of stream.
            return new AutoCloseInputStream(FileUtils.openInputStream(pic));
        } else {
            return null;
        }
    }

    @Override
    public void setUserPicture(String login, InputStream imgData, String size) throws IOException {
        // The old file is always deleted first, so passing null imgData just removes the picture
        // of that size.
        if (!getPicsDir().exists()) {
            getPicsDir().mkdir();
        }
        File picFile = checkedPictureFile(login, size);
        if (picFile.exists()) {
            DKUFileUtils.forceDelete(picFile);
        }
        if (imgData != null) {
            File writeTo = checkedPictureFile(login, size);
            DKUFileUtils.mkdirsParent(writeTo);
            // The whole image is buffered in memory before it is written to disk.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            IOUtils.copy(imgData, baos);
            FileUtils.writeByteArrayToFile(writeTo, baos.toByteArray());
        }
    }

    @Override
    public void clearUserPictures(String login) throws IOException {
        // Deletes the user's folder, removing pictures of every size at once.
        File imgFolder = checkedUserPictureFolder(login);
        if (imgFolder.isDirectory()) {
            DKUFileUtils.deleteDirectory(imgFolder);
        }
    }

    /* ########################## PUBLIC USERS ###################### */

    private Map<String, PublicUser> publicUsersCache;
    /**
     * Builds a complete new map and then swaps the field, so a reader sees either the old map or
     * the new one. On failure it logs and keeps the previous map, which is null if nothing has
     * loaded yet. With duplicate logins the later entry overwrites the earlier.
     */
    private void reloadPublicUsersCache() {
        try {
            Map<String, PublicUser> newPublicUsersCache = new HashMap<>();
            for (User u : getData(true).users) {
                PublicUser pu = new PublicUser();
                pu.login = u.login;
                pu.displayName = u.displayName;
                pu.email = u.email;
                pu.sourceType = u.sourceType;

                newPublicUsersCache.put(u.login, pu);
            }
            publicUsersCache = newPublicUsersCache;
        } catch(Exception e) {
            logger.error("Failed to read users file", e);
        }
    }
    
    @Override
    public PublicUser getPublicUser(String login) throws IOException {
        // A null login yields a stub with display name "DSS" and no login.
        if (login == null) {
            // No login given, so we stub the "dss" user object
            PublicUser pu = new PublicUser();
            pu.displayName = "DSS";
            return pu;
        }
        // Loaded lazily on first use; after that it is refreshed only by saveData.
        if (publicUsersCache == null) {
            reloadPublicUsersCache();
        }
        // Read the field once so both lookups use the same map, even if a reload swaps it in
        // between.
        Map<String, PublicUser> cache = publicUsersCache;
        if (cache != null && cache.get(login) != null) {
            return cache.get(login);
        } else {
            // Unknown logins get a placeholder: login "x" gives display name "x (deleted)". If the
            // cache never loaded, every login takes this branch.
            PublicUser pu = new PublicUser();
            pu.login = login;
            pu.displayName = login + " (deleted)";
            return pu;
        }
    }

    @Override
    public List<PublicUser> getPublicUsers(Collection<String> logins) throws IOException {
        List<PublicUser> ret = new ArrayList<>();
        for (String l : logins) {
            ret.add(getPublicUser(l));
        }
        return ret;
    }

    /* ########################## IMPL ###################### */

    private File pictureFile(String login, String size) {
        // Example: login "u1" with size "64" gives user_data/pics/user-u1/profile-64.png under the
        // base folder.
        return new File(userPictureFolder(login), "profile" + "-" + size + ".png");
    }

    private File userPictureFolder(String login) {
        // The assert runs only when the JVM has assertions enabled.
        assert !StringUtils.isBlank(login);
        return new File(getPicsDir(), "user-" + login);
    }

    private File getPicsDir() {
        return new File(ApplicationConfigurator.getBaseFolderF(), "user_data/pics/");
    }

    private File checkedUserPictureFolder(String login) throws IOException {
        return checkInside(getPicsDir(), userPictureFolder(login));
    }

    private File checkedPictureFile(String login, String size) throws IOException {
        return checkInside(checkedUserPictureFolder(login), pictureFile(login, size));
    }

    /**
     * Canonical paths resolve ".." segments and links before the prefix test. The separator is
     * appended so a sibling such as "pics-other" doesn't pass as inside "pics". Example: login
     * "a/../../etc" gives pics/user-a/../../etc, which resolves to user_data/etc, outside the
     * base, so an IOException is thrown.
     */
    private static File checkInside(File base, File f) throws IOException {
        String basePath = base.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath += File.separator;
        }
        if (!f.getCanonicalPath().startsWith(basePath)) {
            throw new IOException("Invalid picture path: " + f.getName());
        }
        return f;
    }

    /**
     * Needs a write transaction; the cache is rebuilt right after the write so public users
     * reflect the saved list.
     */
    private void saveData(UsersFile data) throws IOException {
        RWTransactionRef t = TransactionContext.retrieveWrite();
        t.writeObject(usersFile, data);
        reloadPublicUsersCache();
    }

    /**
     * Used by reloadPublicUsersCache to report read failures it swallows.
     */
    static DKULogger logger = DKULogger.getLogger("dku.users.dao");

}
