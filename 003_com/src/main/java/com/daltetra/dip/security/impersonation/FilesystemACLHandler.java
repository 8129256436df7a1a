package com.daltetra.dip.security.impersonation;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.ProcessDiedException;
import com.daltetra.dip.security.process.WrapperIsolatedProcess;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;

/**
 * Handler for file system permissions and ACLs
 */
public class FilesystemACLHandler {
    
    private final MUSACLHandlingMode mode;
    private final File permissionsHelper;
    private final File execWrapper;
    
    public enum MUSACLHandlingMode {EXECWRAPPER, PERMISSIONS_HELPER};

    public FilesystemACLHandler() throws IOException {
        // The mode name must exactly match an enum constant. Any other configured value makes
        // valueOf throw IllegalArgumentException, so construction fails.
        this.mode = MUSACLHandlingMode.valueOf(ApplicationConfigurator.getIniValue("mus", "fs_acl_handling_mode", "EXECWRAPPER"));
        
        // A configured path overrides the bundled helper script. The path is not checked for
        // existence here, only later when it is executed.
        String permissionsHelperLocation = ApplicationConfigurator.getIniValue("mus", "permissions_helper_location");
        if (permissionsHelperLocation != null) {
            this.permissionsHelper = new File(permissionsHelperLocation);
        } else {
            this.permissionsHelper = ApplicationConfigurator.getResourceFile("security/dss-permissions-helper.sh");
        }
        
        // As with the helper, a configured wrapper path wins over the execwrapper.sh found in the
        // "security" folder.
        String wrapperLocation = ApplicationConfigurator.getIniValue("mus", "exec_wrapper_location");
        if (wrapperLocation != null) {
            this.execWrapper = new File(wrapperLocation);
        } else {
            this.execWrapper = new File(ApplicationConfigurator.getFile("security"), "execwrapper.sh");
        }
    }
    
    /**
     * Ensures that the folder can be traversed by the world,
     * unconditionally. NEVER USE ON A FOLDER YOU WANT TO BE PRIVATE
     */
    /* Set those perms:
     * drwx--x--x
     */ 
    public void ensureWorldTraversableOnly(File directory) throws IOException {

        // Mode 0711. Group and others can traverse into the directory but cannot list it. Their
        // access to entries inside still depends on each entry's own permissions.
        Set<PosixFilePermission> perms = new HashSet<>();

        perms.add(PosixFilePermission.OWNER_READ);
        perms.add(PosixFilePermission.OWNER_WRITE);
        perms.add(PosixFilePermission.OWNER_EXECUTE);
        perms.add(PosixFilePermission.GROUP_EXECUTE);
        perms.add(PosixFilePermission.OTHERS_EXECUTE);

        chmod(directory, perms);
    }

    /**
     * Set specified file to chmod=644.
     */
    public void chmod644(File file) throws IOException {
        // Mode 0644. setPosixFilePermissions replaces the whole permission set, so any rwx bit not
        // listed here is cleared.
        Set<PosixFilePermission> perms = new HashSet<>();

        perms.add(PosixFilePermission.OWNER_READ);
        perms.add(PosixFilePermission.OWNER_WRITE);
        perms.add(PosixFilePermission.GROUP_READ);
        perms.add(PosixFilePermission.OTHERS_READ);

        chmod(file, perms);
    }

    /**
     * Set specified file to chmod=700.
     */
    public void chmod700(File file) throws IOException {
        Set<PosixFilePermission> perms = new HashSet<>();

        perms.add(PosixFilePermission.OWNER_READ);
        perms.add(PosixFilePermission.OWNER_WRITE);
        perms.add(PosixFilePermission.OWNER_EXECUTE);
        
        chmod(file, perms);
    }

    /**
     * Sets file perms on the folder, to make it neither world readable nor group readable
     */
    /* Set those perms:
     * drwx------
     */ 
    public void ensureStudioPrivate(File directory) throws IOException {
        // Mode 0700. Only the owner, normally the DSS process user, keeps any mode-bit access.
        Set<PosixFilePermission> perms = new HashSet<>();

        perms.add(PosixFilePermission.OWNER_READ);
        perms.add(PosixFilePermission.OWNER_WRITE);
        perms.add(PosixFilePermission.OWNER_EXECUTE);

        chmod(directory, perms);
    }

    /**
     * Gives ownership of the specified folder to the specified user, then
     * recursively restricts its ACLs so that only the owner and the DSS user
     * have access.
     * 
     * Group and others get no access.
     */
    public void setExclusiveAndStudioFullAccessOnDirectory(File directory, String toUnixUser) throws DKUSecurityException {
        try {
            
            // Ownership changes first, so that "u::rwx" below grants full rights to the new owner
            // rather than the previous one.
            chown(directory, toUnixUser);
            
            final String dssUser = UserImpersonationUtils.getDSSUser();
            // Validate throws IllegalArgumentException. None of the catch clauses below handle it,
            // so it propagates unwrapped.
            Validate.notNull(dssUser);
            
            WrapperIsolatedProcess.MUSExecutionHandlingMode execMode = WrapperIsolatedProcess.MUSExecutionHandlingMode.valueOf(ApplicationConfigurator.getIniValue("mus", "execution_handling_mode", "EXECWRAPPER"));
            
            // Only in DIRECT_SUDO mode does the target user get named and default entries and a
            // default mask. In the other mode the owner entry alone covers that user, and no
            // affected user is passed.
            if (execMode == WrapperIsolatedProcess.MUSExecutionHandlingMode.DIRECT_SUDO) {
                setfacl(
                    directory, true, 
                    Lists.newArrayList(toUnixUser), 
                    Lists.newArrayList(
                        "u::rwx", 
                        "g::---", 
                        "o:---",

                        "d:u:"+dssUser+":rwx",
                        "u:"+dssUser+":rwx",

                        "d:u:"+toUnixUser+":rwx",
                        "u:"+toUnixUser+":rwx",
                        "d:m:rwx"
                    )
                );
            } else {
                setfacl(
                    directory, true, 
                    new ArrayList<String>(), 
                    Lists.newArrayList(
                        "u::rwx", 
                        "g::---", 
                        "o:---",

                        "d:u:"+dssUser+":rwx",
                        "u:"+dssUser+":rwx"
                    )
                );
            }
        } catch (ProcessDiedException e) {
            throw new DKUSecurityException("Failed to protect folder " + directory + " to " +toUnixUser, e);
        } catch (IOException e) {
            throw new DKUSecurityException("While setting up folder " + directory + " to " +toUnixUser+", "+e.getMessage(), e.getCause());
        } catch (InterruptedException e) {
            // Restore the interrupt flag before wrapping, so callers can still see the
            // interruption.
            Thread.currentThread().interrupt();
            throw new DKUSecurityException("Failed to protect folder " + directory + " to " +toUnixUser, e);
        }
    }

    /**
     * Grants the specified user rwx on the specified file, using a sudo call
     * which MANDATORILY MUST be made sudoable by the DSS user without password.
     * 
     * An exception is raised in case of error.
     * 
     * This is the most restrictive way of adding rights, as it doesn't add the 
     * right for all users in the group, but only for this user.
     * 
     * Recursive is true
     */
    public void grantAdditionalFullAccess(File directory, String toUnixUser) throws IOException, InterruptedException {
        grantAdditionalFullAccess(directory, toUnixUser, true);
    }
    
    /**
     * Grants the specified user rwx on the specified file, using a sudo call
     * which MANDATORILY MUST be made sudoable by the DSS user without password.
     * 
     * An exception is raised in case of error.
     * 
     * This is the most restrictive way of adding rights, as it doesn't add the 
     * right for all users in the group, but only for this user.
     */
    public void grantAdditionalFullAccess(File directory, String toUnixUser, boolean recursive) throws IOException, InterruptedException {
        final String dssUser = UserImpersonationUtils.getDSSUser();
        Validate.notNull(dssUser);
        
        // "d:" entries are default ACLs, which new children inherit. The plain entries apply to
        // what already exists. The DSS user is always added alongside the target so it keeps
        // access too.
        setfacl(
            directory, recursive, 
            Lists.newArrayList(toUnixUser), 
            Lists.newArrayList(
                "d:u:"+toUnixUser+":rwx", 
                "d:u:"+dssUser+":rwx",
                "u:"+toUnixUser+":rwx",
                "u:"+dssUser+":rwx"
            )
        );
    }
    
    
    
    /**
     * Recursively sets the ACL mask to rwx on a file hierarchy.
     */
    public void setMaskRWX(File directory) throws IOException, InterruptedException {
        // The mask caps the effective rights of named-user and group entries. Setting it to rwx
        // lets the named entries granted elsewhere take full effect.
        setfacl(
            directory, true, 
            new ArrayList<String>(), 
            Lists.newArrayList(
                "m::rwx"
            )
        );
    }


    /**
     * Grants the specified user recursive r-x access and traverse to an existing hierarchy.
     */
    public void grantAdditionalReadRecursiveAccess(File directory, String toUnixUser) throws IOException, InterruptedException {
        final String dssUser = UserImpersonationUtils.getDSSUser();
        Validate.notNull(dssUser);
        
        // No "d:" entries here, so files created later do not inherit read access for the target
        // user. The DSS user keeps rwx on everything touched.
        setfacl(
            directory, true, 
            Lists.newArrayList(toUnixUser), 
            Lists.newArrayList(
                "u:"+toUnixUser+":r-x",
                "u:"+dssUser+":rwx"
            )
        );
    }

        
    private void chown(File directory, String toUnixUser) throws IOException, InterruptedException {
        // On Windows, ownership changes are silently skipped.
        if (DKUtils.isOsWindows()) {
            return;
        }
        assert toUnixUser != null;
        // The command starts with the sudo prefix. Either the wrapper or the helper script then
        // runs as the privileged user.
        List<String> args = UIFSudoHelper.getSudoCommand();
        switch (mode) {
            case EXECWRAPPER:
                args.addAll(Lists.newArrayList(
                    execWrapper.getAbsolutePath(),
                        "acls",
                        "chown",
                        "--path",
                        directory.getAbsolutePath(),
                        "--owner",
                        toUnixUser
                    )
                );
                break;
            case PERMISSIONS_HELPER:
                args.addAll(Lists.newArrayList(
                    permissionsHelper.getAbsolutePath(),
                        ApplicationConfigurator.getBaseFolder(),
                        "chown",
                        directory.getAbsolutePath(),
                        toUnixUser
                    )
                );
                break;
        }
        UIFSudoHelper.execWithSudoErrorSniffer(args, "chown");
    }

    private void setfacl(File directory, boolean recursive, List<String> affectedUsers, List<String> perms) throws IOException, InterruptedException {
        // On Windows, ACL changes are silently skipped, so callers see success.
        if (DKUtils.isOsWindows()) {
            return;
        }
        List<String> args = UIFSudoHelper.getSudoCommand();
        switch (mode) {
            case EXECWRAPPER:
                args.addAll(Lists.newArrayList(
                    execWrapper.getAbsolutePath(), 
                        "acls",
                        "setfacl", 
                        "--path", 
                        directory.getAbsolutePath()
                    )
                );
                // Each perm and each affected user becomes its own flag/value pair. For example,
                // two perms give "--perm a --perm b".
                for (String p:perms) {
                    args.add("--perm");
                    args.add(p);
                }
                for (String p:affectedUsers) {
                    args.add("--affected-user");
                    args.add(p);
                }
                if (recursive) {
                    args.add("--recursive");
                }
                break;
            case PERMISSIONS_HELPER:
                // This mode ignores affectedUsers and the recursive flag. All perms travel as one
                // comma-joined argument, for example "u::rwx,g::---".
                assert recursive;
                args.addAll(Lists.newArrayList(
                    permissionsHelper.getAbsolutePath(), 
                        ApplicationConfigurator.getBaseFolder(), 
                        "setfacl", 
                        directory.getAbsolutePath(), 
                        StringUtils.join(perms, ",")
                    )
                );
                break;
        }
        UIFSudoHelper.execWithSudoErrorSniffer(args, "setfacl");
    }

    private static void chmod(File directory, Set<PosixFilePermission> perms)
            throws IOException {
        if (DKUtils.isOsWindows()) {
            return;
        }
        logger.info("chmod " + directory + ": " + JSON.log(perms));
        // The canonical path resolves symlinks, so the permissions land on the link's target. The
        // call replaces every permission bit.
        Files.setPosixFilePermissions(Paths.get(directory.getCanonicalPath()), perms);
    }


    private static DKULogger logger = DKULogger.getLogger("dku.security.fsacl");
}
