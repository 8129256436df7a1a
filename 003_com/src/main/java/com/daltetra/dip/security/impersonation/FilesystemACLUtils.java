/*
 * Static helpers that, only when the impersonation resolver reports impersonation as enabled, look
 * up the Unix user targeted for a project and auth context and change filesystem ACLs through a
 * FilesystemACLHandler built anew on each call. The full and read grants pass that target user to
 * the handler's per-user grant methods. The mask helper resets the ACL mask to rwx, and the
 * restrict helpers combine chmod 700 with that mask reset. Grant and restrict failures are thrown
 * to the caller, while ACL printing and mask removal only log them.
 */
package com.daltetra.dip.security.impersonation;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.ExceptionUtils;

import java.io.File;
import java.io.IOException;

public class FilesystemACLUtils {

    /**
     * Diagnostic only: any Throwable raised while running getfacl is caught and logged as a
     * warning, so a caller never sees this call fail.
     */
    public static void tryPrintFileACLs(File f) {
        try {
            DKUtils.execAndLogThrows(new String[] {"getfacl", f.getAbsolutePath()}, null, (File)null);
        } catch (Throwable t) {
            logger.warn("Could not print ACLs for " + f.getAbsolutePath() + ": "  + ExceptionUtils.getMessageWithCauses(t));
        }
    }
    
    
    /**
     * Grants the FS full rights to the impersonation target on the specified dirs.
     */
    public static void grantFSFullACLs(AuthCtx authCtx, String projectKey, File... dirs) throws DKUSecurityException, IOException, InterruptedException {
        grantFSFullACLs(authCtx, projectKey, true, dirs);
    }

    public static void grantFSFullACLs(AuthCtx authCtx, String projectKey, boolean recursive, File... dirs) throws DKUSecurityException, IOException, InterruptedException {
        final ImpersonationResolverService impersonationService = SpringUtils.getBean(ImpersonationResolverService.class);
        if (impersonationService.isEnabled()) {
            // The target user is resolved once and reused for every dir in the list.
            final UserImpersonationTarget impersonationTarget = impersonationService.getTargetUser(projectKey, authCtx);
            logger.info("Impersonating: FS granting additional access to " + impersonationTarget.unixUser);
            final FilesystemACLHandler handler = new FilesystemACLHandler();
            // Dirs are handled in the given order, and the first failing grant ends the loop, so
            // dirs before it keep their new ACLs while later ones are left unchanged.
            for(File f:dirs) {
                handler.grantAdditionalFullAccess(f, impersonationTarget.unixUser, recursive);
            }
        }
    }

    /**
     * Grants the FS read only access to the impersonation target on the specified dirs.
     * 
     */
    public static void grantFSReadACLs(AuthCtx authCtx, String projectKey, File... dirs) throws DKUSecurityException, IOException, InterruptedException {
        final ImpersonationResolverService impersonationService = SpringUtils.getBean(ImpersonationResolverService.class);
        if (impersonationService.isEnabled()) {
            final UserImpersonationTarget impersonationTarget = impersonationService.getTargetUser(projectKey, authCtx);
            logger.info("Impersonating: FS granting additional READ access to " + impersonationTarget.unixUser);
            final FilesystemACLHandler handler = new FilesystemACLHandler();
            for(File f:dirs) {
                handler.grantAdditionalReadRecursiveAccess(f, impersonationTarget.unixUser);
            }
        }
    }

    /**
     * Unlike the grant helpers, an IOException or InterruptedException here is logged and not
     * thrown, so a failed mask reset never interrupts the caller.
     */
    public static void removeACLRestrictiveMask(File dir) {
        final ImpersonationResolverService impersonationService = SpringUtils.getBean(ImpersonationResolverService.class);
        if (impersonationService.isEnabled()) {
            try {
                final FilesystemACLHandler handler = new FilesystemACLHandler();
                logger.info("Impersonating: Removing restrictive mask on folder " + dir);
                handler.setMaskRWX(dir);
            } catch (IOException | InterruptedException e) {
                logger.error("Failed to remove mask on folder " + dir, e);
            }
        }        
    }

    /**
     * Sets perms to "-rwx------" + m::rwx
     */
    public static void restrictRwxToDSSUnconditionally(File file) throws IOException, InterruptedException {
        // On the file we have to set perms and mask
        final FilesystemACLHandler aclHandler = new FilesystemACLHandler();
        // Order matters: on a file with extended ACLs, chmod 700 clears the group bits and with
        // them the ACL mask, so the mask has to be set back to rwx afterwards for named-user
        // entries to take effect.
        aclHandler.chmod700(file);
        aclHandler.setMaskRWX(file);
    }
    
    /**
     * Same as the unconditional variant, but does nothing when impersonation is disabled.
     */
    public static void restrictRwxToDSSIfImpersonationEnabled(File file) throws IOException, InterruptedException {
        final ImpersonationResolverService irs = SpringUtils.getBean(ImpersonationResolverService.class);
        if (irs.isEnabled()) {
            restrictRwxToDSSUnconditionally(file);
        }
    }

    private static DKULogger logger = DKULogger.getLogger("dku.utils.fsacl");
}
