/*
 * Checks the field write rules of GovernPermissionsService through its _NoLicenseCheck methods, on
 * permission items that epi builds for one field, owner.
 */
package com.daltetra.gh.core.services.roles;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.gh.core.models.roles.permissions.EffectivePermissionsItem;
import com.daltetra.gh.core.models.roles.permissions.FieldPermissionsItem;

import org.junit.jupiter.api.Test;

/**
 * The field and artifact permission rules, from behind the licence check.
 */
public class GovernPermissionsServiceTest {

    /**
     * Starts from no permissions and grants artifact read; artifact write, artifact create and
     * owner write come from the arguments, while owner is always readable.
     */
    private static EffectivePermissionsItem epi(boolean artifactWrite, boolean artifactCreate, boolean fieldWrite) {
        EffectivePermissionsItem epi = EffectivePermissionsItem.createWithNoPermissions();
        epi.artifactPermissionsItem.read = true;
        epi.artifactPermissionsItem.write = artifactWrite;
        epi.artifactPermissionsItem.create = artifactCreate;
        FieldPermissionsItem field = new FieldPermissionsItem();
        field.read = true;
        field.write = fieldWrite;
        epi.fieldPermissionsItems.put("owner", field);
        return epi;
    }

    @Test
    public void fieldWriteNeedsArtifactWriteAndTheFieldWrite() {
        GovernPermissionsService service = new GovernPermissionsService();
        // Only the first case has both artifact write and owner write; a field absent from the
        // item gives false rather than throwing.
        assertTrue(service.hasFieldWritePermission_NoLicenseCheck(epi(true, false, true), "owner"));
        assertFalse(service.hasFieldWritePermission_NoLicenseCheck(epi(false, false, true), "owner"));
        assertFalse(service.hasFieldWritePermission_NoLicenseCheck(epi(true, false, false), "owner"));
        assertFalse(service.hasFieldWritePermission_NoLicenseCheck(epi(true, false, true), "unknownField"));
        // The check throws even though artifact create is granted, since writing a field of an
        // existing artifact needs artifact write.
        assertThrows(DKUSecurityException.class, () -> service.checkFieldWritePermission_NoLicenseCheck(epi(false, true, true), "owner"));
    }

    @Test
    public void fieldWriteOfANewArtifactNeedsTheCreatePermission() {
        GovernPermissionsService service = new GovernPermissionsService();
        // For a new artifact, artifact create takes the place of artifact write: create with field
        // write passes, and write without create throws.
        assertDoesNotThrow(() -> service.checkFieldWritePermissionForCreate_NoLicenseCheck(epi(false, true, true), "owner"));
        assertThrows(DKUSecurityException.class, () -> service.checkFieldWritePermissionForCreate_NoLicenseCheck(epi(true, false, true), "owner"));
    }
}
