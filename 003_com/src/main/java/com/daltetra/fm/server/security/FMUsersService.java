/*
 * Manages the user accounts of one tenant through the shared DatabaseAccessService: listing,
 * lookup, creation, update and deletion. The public methods other than getUserOrNull first load
 * the Tenant by id through the thread's entity manager. They then query fmuser rows scoped to that
 * tenant and match users by email address. Results are wrapped in FMUserNoLeakDTO, except in
 * getUserOrNull and update, which return the FMUser entity. Only create opens and commits its own
 * read-write transaction, while the other methods work on whatever the thread's entity manager
 * currently holds.
 */
package com.daltetra.fm.server.security;

import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.fm.model.db.FMGroup;
import com.daltetra.fm.model.db.FMUser;
import com.daltetra.fm.model.db.Tenant;
import com.daltetra.fm.model.published.FMUserDTO;
import com.daltetra.fm.model.published.FMUserNoLeakDTO;
import com.daltetra.fm.server.db.DatabaseAccessService;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class FMUsersService {

    @Autowired
    private DatabaseAccessService dbService;

    /**
     * Loads all of the tenant's users in one query and copies each into an FMUserNoLeakDTO; a
     * tenant with no users gives an empty list.
     */
    public List<FMUserNoLeakDTO> list(String tenantId) {
        Tenant tenant = dbService.getThreadEM().find(Tenant.class, tenantId);
        assert tenant != null;
        List<FMUserNoLeakDTO> fmUserNoLeakDTOs = new ArrayList<>();
        List<FMUser> fmUsers =
                dbService.listResults(FMUser.class, "SELECT usr from fmuser usr where usr.tenant=?1", tenant);
        for (FMUser fmUser : fmUsers) {
            fmUserNoLeakDTOs.add(new FMUserNoLeakDTO(fmUser));
        }
        return fmUserNoLeakDTOs;
    }

    /**
     * Unlike the other lookups, this one filters on the tenant id inside the query, so no Tenant
     * entity is loaded first.
     */
    public FMUser getUserOrNull(String tenantId, String login) {
        return dbService.getSingleResult(FMUser.class, "SELECT u FROM fmuser u WHERE u.emailAddress = ?1 AND u.tenant.id = ?2", login, tenantId);
    }

    /**
     * A missing user becomes a NotFoundException here, while update and delete report one as an
     * IllegalArgumentException through getUserMandatory.
     */
    public FMUserNoLeakDTO getUserNoLeakDTO(String tenantId, String emailAddress) throws NotFoundException {
        Tenant tenant = dbService.getThreadEM().find(Tenant.class, tenantId);
        assert tenant != null;
        FMUser user = getUser(tenant, emailAddress);
        if (user == null) {
            throw new NotFoundException("User not found");
        }
        return new FMUserNoLeakDTO(user);
    }

    public FMUserNoLeakDTO create(String tenantId, FMUserDTO dto) {
        // The try-with-resources closes the read-write transaction on every exit, and each
        // exception thrown below leaves the block before commit is reached.
        try (DatabaseAccessService.ReadWriteTransaction rwt = dbService.rwTransaction()) {
            Tenant tenant = dbService.getThreadEM().find(Tenant.class, tenantId);
            assert tenant != null;

            // The address is trimmed, with null becoming empty, before both the duplicate check
            // and storage, so " a@b " and "a@b" count as the same login.
            String emailAddress = StringUtils.trimToEmpty(dto.emailAddress);
            List<FMUser> existingUsers =
                    dbService.listResults(FMUser.class, "SELECT usr from fmuser usr where usr.tenant=?1 and usr.emailAddress=?2", tenant, emailAddress);
            if (!existingUsers.isEmpty()) {
                throw new IllegalArgumentException("A user with the same username/email address already exists.");
            }
            // The new user joins every group the tenant has, so at least one group must exist; for
            // a tenant with groups A and B, the user gets the set {A, B}.
            List<FMGroup> existingGroups =
                    dbService.listResults(FMGroup.class, "SELECT grp from fmgroup grp where grp.tenant=?1", tenant);
            if (existingGroups.isEmpty()) {
                throw new IllegalStateException("No group defined for this tenant. Create a group first.");
            }
            Set<FMGroup> groups = Sets.newHashSet(existingGroups);

            FMUser fmUser = new FMUser();
            // A fresh account records no creator and, further down, no sessions.
            fmUser.setCreatedBy(null);
            fmUser.setCreationDate(System.currentTimeMillis());
            // trimToNull stores a blank display name as null, so "   " becomes null.
            fmUser.setDisplayName(dto.displayName == null ? null : StringUtils.trimToNull(dto.displayName.trim()));
            fmUser.setGroups(groups);
            fmUser.setEmailAddress(emailAddress);
            fmUser.setSourceType(dto.getSourceType());
            // LOCAL_SSO users get no password; for any other source type, dto.password is stored
            // through setSecurePassword.
            if (dto.getSourceType() != FMUser.UserSourceType.LOCAL_SSO) {
                fmUser.setSecurePassword(dto.password);
            }
            fmUser.setSessions(null);
            fmUser.setTenant(tenant);

            dbService.getThreadEM().persist(fmUser);

            rwt.commit();
            return new FMUserNoLeakDTO(fmUser);
        }
    }

    public FMUser update(String tenantId, String emailAddress, FMUserDTO dto) {
        // The trimmed copy only serves the precondition, so null, "" and "   " all fail with
        // IllegalArgumentException.
        String currentEmailAddress = StringUtils.trimToEmpty(emailAddress);
        Preconditions.checkArgument(!currentEmailAddress.isEmpty(), "emailAddress cannot be null or empty");
        Tenant tenant = dbService.getThreadEM().find(Tenant.class, tenantId);
        assert tenant != null;
        FMUser user = getUserMandatory(emailAddress, tenant);
        String newEmailAddress = StringUtils.trimToEmpty(dto.emailAddress);
        // The comparison ignores case, so changing "Bob@x" to "bob@x" skips the uniqueness check
        // and leaves the stored address as it was.
        if (!newEmailAddress.equalsIgnoreCase(emailAddress.trim())) {
            FMUser otherUser = getUser(tenant, newEmailAddress);
            if (otherUser != null) {
                throw new IllegalArgumentException("Cannot use this email address because it is already used by another user.");
            }
            user.setEmailAddress(newEmailAddress);
        }
        // The display name and source type are always overwritten, but a blank password keeps the
        // existing one.
        user.setDisplayName(StringUtils.trimToNull(dto.displayName));
        user.setSourceType(dto.getSourceType());
        if (!StringUtils.isBlank(dto.password)) {
            user.setSecurePassword(dto.password);
        }
        dbService.getThreadEM().persist(user);
        return user;
    }

    public void delete(String tenantId, String emailAddress) {
        String currentEmailAddress = StringUtils.trimToEmpty(emailAddress);
        Preconditions.checkArgument(!currentEmailAddress.isEmpty(), "emailAddress cannot be null or empty");
        Tenant tenant = dbService.getThreadEM().find(Tenant.class, tenantId);
        assert tenant != null;
        // An unknown address fails in getUserMandatory before remove is reached.
        FMUser user = getUserMandatory(emailAddress, tenant);
        dbService.getThreadEM().remove(user);
    }

    /**
     * Turns a null lookup into an IllegalArgumentException for update and delete.
     */
    private FMUser getUserMandatory(String emailAddress, Tenant tenant) {
        FMUser user = getUser(tenant, emailAddress);
        if (user == null) {
            throw new IllegalArgumentException("Unknown User. It may have been deleted.");
        }
        return user;
    }

    /**
     * Matches the address exactly within the tenant and does no trimming, so callers must pass the
     * address in the form they want matched.
     */
    private FMUser getUser(Tenant tenant, String emailAddress) {
        return dbService.getSingleResult(FMUser.class,
                "SELECT usr from fmuser usr where usr.tenant=?1 AND usr.emailAddress=?2", tenant,
                emailAddress);
    }

}
