/*
 * Checks GlobalPermissionsService on authentication contexts from DSSAuthCtx's test factories: an
 * admin, a user whose groups grant the architect flag, and a user with empty group permissions.
 */
package com.daltetra.gh.security;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltetra.dip.dao.UsersDAO.GroupPermissions;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.DSSAuthCtx;

import org.junit.jupiter.api.Test;

/**
 * Govern's global permissions: admins are Govern architects, a group's architect grant survives
 * the union of the user's groups and their resolved copy, and everyone else is refused.
 */
public class GlobalPermissionsServiceTest {

    private final GlobalPermissionsService permissions = new GlobalPermissionsService();

    @Test
    public void adminsAndArchitectGroupsMayManageGovern() {
        assertDoesNotThrow(() -> permissions.checkMayManageGovern(DSSAuthCtx.fakeAdminForTests("admin")));

        GroupPermissions architects = new GroupPermissions();
        architects.setGovernArchitect(true);
        // The permissions are the union of an empty set with the architect group, so the checks
        // below pass only if the flag survives the union.
        DSSAuthCtx architect = DSSAuthCtx.forTestsWithoutInfo("designer", new GroupPermissions().union(architects));
        assertTrue(permissions.isGovernArchitect(architect));
        assertDoesNotThrow(() -> permissions.checkIsGovernArchitect(architect));
        // Being an architect grants no admin rights: isAdmin is false and checkAdmin throws.
        assertFalse(permissions.isAdmin(architect));
        assertThrows(UnauthorizedException.class, () -> permissions.checkAdmin(architect));
    }

    @Test
    public void theResolvedPermissionsKeepTheArchitectGrant() {
        GroupPermissions architects = new GroupPermissions();
        architects.setGovernArchitect(true);
        // getResolved keeps the flag, and two permission sets that differ only in it are not the
        // same once resolved.
        assertTrue(architects.getResolved().isGovernArchitect());
        assertFalse(architects.hasSameResolvedPermissionsAs(new GroupPermissions()));
    }

    @Test
    public void otherUsersAreRefused() {
        // With empty group permissions every check is refused, including checkMayManageGovern,
        // which the admin passes.
        DSSAuthCtx reader = DSSAuthCtx.forTestsWithoutInfo("reader", new GroupPermissions());
        assertFalse(permissions.isGovernArchitect(reader));
        assertThrows(UnauthorizedException.class, () -> permissions.checkIsGovernArchitect(reader));
        assertThrows(UnauthorizedException.class, () -> permissions.checkMayManageGovern(reader));
        assertThrows(UnauthorizedException.class, () -> permissions.checkAdmin(reader));
    }
}
