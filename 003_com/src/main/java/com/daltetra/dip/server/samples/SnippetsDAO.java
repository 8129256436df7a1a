/*
 * Declares how snippets are stored and read, and the plain data objects they travel in. A Snippet
 * derives its permission list: when none is stored, it builds a default entry that grants every
 * right to the creator, or to all users if it is shared. A feature flag controls whether stored
 * permissions are honoured. Permission defines value equality so that the stored list can be
 * compared with that default.
 */
package com.daltetra.dip.server.samples;

import com.daltetra.dip.FeatureFlags;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.utils.JSON;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

public interface SnippetsDAO {

    public static class Snippet {
        public String id;
        public String title;
        public String description;
        public String documentation;
        public List<SnippetVariation> variations;
        public @Nullable List<SnippetTag> tags;
        public boolean isShared;
        public String category;
        /**
         * Only this list starts out empty; the other lists stay null until set.
         */
        public List<String> libraries = new ArrayList<>();
        public List<String> selectPanes;
        public SnippetOrigin origin;
        public String userCreation;
        public String userEdition;
        public long creationDate;
        public long editionDate;
        /**
         * Read only through getPermissions, which replaces a null or disallowed value with the
         * default list.
         */
        private List<Permission> permissions;
        @JSON.FileTransient
        private Permission initialPermission;

        /**
         * Builds the default entry once and caches it, so a later change to isShared or
         * userCreation does not alter it; a shared snippet grants all three rights to the
         * $$ALL_USERS$$ group, a private one grants them to userCreation.
         */
        public List<Permission> getPermissions() {
            if (initialPermission == null) {
                initialPermission = new Permission();
                initialPermission.isAdmin = true;
                initialPermission.canUpdate = true;
                initialPermission.canViewAndUse = true;
                if (isShared) {
                    initialPermission.group = "$$ALL_USERS$$";
                } else {
                    initialPermission.user = userCreation;
                }
            }

            // With the flag off, a stored list is discarded unless it is exactly the single
            // default entry; for example [default, other] is replaced by [default].
            if (!isPermissionsFeatureFlagEnabled()
                    && permissions != null
                    && (permissions.size() != 1 || !Objects.equals(permissions.get(0), initialPermission))) {
                permissions = null;
            }

            // The returned list is the field itself, so a caller that adds to it changes the
            // snippet's permissions.
            if (permissions == null) {
                permissions = new ArrayList<>();
                permissions.add(initialPermission);
            }
            return permissions;
        }

        /**
         * With the flag off the call is ignored; with it on, the collection is copied into a new
         * ArrayList.
         */
        public void setPermissions(Collection<Permission> permissions) {
            if (isPermissionsFeatureFlagEnabled()) {
                this.permissions = new ArrayList<>(permissions);
            }
        }

        private static boolean isPermissionsFeatureFlagEnabled() {
            return FeatureFlags.isEnabled("codeSamplesPermissions");
        }
    }

    public static class SnippetVariation {
        public String id;
        public String title;
        public String code;
    }

    public static class SnippetTag {
        public String name;
        public String color;
    }

    /**
     * Equality covers all five fields, which is what lets getPermissions recognise a stored list
     * holding only the default entry.
     */
    public static class Permission {
        public @Nullable String group;
        public @Nullable String user;
        public boolean isAdmin;
        public boolean canUpdate;
        public boolean canViewAndUse;

        @Override
        public boolean equals(Object o) {
            // Comparing exact classes means an instance of a subclass is never equal to a plain
            // Permission.
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            Permission that = (Permission) o;
            return isAdmin == that.isAdmin && canUpdate == that.canUpdate && canViewAndUse == that.canViewAndUse
                    && Objects.equals(group, that.group) && Objects.equals(user, that.user);
        }

        @Override
        public int hashCode() {
            return Objects.hash(group, user, isAdmin, canUpdate, canViewAndUse);
        }
    }

    public Permission getSnippetPermissionForUser(String snippetId, String snippetType, AuthCtx user)
            throws IOException, DKUSecurityException;

    /**
     * Returns null when no custom snippet matches.
     */
    public @Nullable Snippet getCustomSnippetOrNull(String snippetId, String snippetType);

    public Snippet readSnippet(RelFile file, SnippetType type, SnippetOrigin origin) throws IOException;

    public <T extends Snippet> T readSnippet(RelFile file, SnippetType type, SnippetOrigin origin, Class<T> clazz)
            throws IOException;

    public List<Snippet> list(String snippetType, AuthCtx user) throws IOException;

    public List<Snippet> listCustomSnippetsByType(SnippetType type, AuthCtx user) throws IOException;

    public List<Snippet> listBuiltinSnippetsByType(SnippetType type);

    public void delete(String snippetId, String snippetType) throws IOException;

    public void save(Snippet snippet, String snippetType) throws IOException;

}
