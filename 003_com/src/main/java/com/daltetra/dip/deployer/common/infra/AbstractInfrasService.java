/*
 * Manages deployment infrastructures on top of a DAO and deployments service supplied by
 * subclasses, enforcing group-based read, deploy and admin permissions. Methods ending in _Check
 * take an AuthCtx and either throw UnauthorizedException or filter out what the caller may not
 * see, while Unsafe and _Uncheck methods skip permission checks. Creation, saving and group
 * cleanup all reach the DAO through encryptAndSave, which encrypts secret fields on the object it
 * is given before writing. Create, save and delete call the subclass's event-publishing hook
 * before writing or deleting, and save_Check needs a write transaction in TransactionContext.
 */
package com.daltetra.dip.deployer.common.infra;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.VersionTag;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.deployer.common.datamodel.actual.AbstractInfraBasicInfo;
import com.daltetra.dip.deployer.common.datamodel.actual.AbstractPublishedItemBasicInfo;
import com.daltetra.dip.deployer.common.datamodel.actual.InfraLightStatus;
import com.daltetra.dip.deployer.common.datamodel.config.AbstractDeployment;
import com.daltetra.dip.deployer.common.datamodel.config.AbstractDeploymentInfra;
import com.daltetra.dip.deployer.common.deployments.AbstractDeploymentsService;
import com.daltetra.dip.deployer.common.engine.DeploymentHooksService;
import com.daltetra.dip.deployer.projectdeployer.datamodel.config.MultiAutomationNodeInfra;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractInfrasService<D extends AbstractDeployment, I extends AbstractPublishedItemBasicInfo,
        N extends AbstractDeploymentInfra> {
    @Autowired private DeploymentHooksService deploymentHooksService;
    @Autowired private PasswordEncryptionService passwordEncryptionService;
    @Autowired protected GeneralSettingsDAO generalSettingsDAO;

    protected abstract AbstractDeploymentsService<D, I, N> getDeploymentsService();

    protected abstract DeploymentInfrasDAO<N> getDeploymentInfrasDAO();

    protected abstract void publishInfraCreationEventAfterTransaction(String infraId);

    protected abstract void publishInfraChangedEventAfterTransaction(String infraId);

    protected abstract void publishInfraDeletedEventAfterTransaction(String infraId, AbstractDeploymentInfra.InfraType infraType);

    public abstract InfoMessage.InfoMessages checkInfraStatus_Check_NT(AuthCtx authCtx, String infraId) throws IOException, DKUSecurityException, InterruptedException;

    /**
     * Unchecked listing of every infrastructure, used by the group cleanup below.
     */
    private List<N> listAll_Uncheck() throws IOException {
        return getDeploymentInfrasDAO().list();
    }

    /**
     * Encrypts and writes the given object itself, with no copy and no version-tag change.
     */
    private void save_Uncheck(N deploymentInfra) throws IOException {
        encryptAndSave(deploymentInfra);
    }

    /**
     * An infrastructure the caller cannot read is skipped rather than failing the listing. Each
     * one is fetched again by id through getLightStatusUnsafeOrNull.
     */
    public List<InfraLightStatus> listLightStatusUnsafe_Check(AuthCtx authCtx) throws IOException {
        List<InfraLightStatus> ret = new ArrayList<>();
        for (AbstractDeploymentInfra infra: getDeploymentInfrasDAO().listUnsafe()) {
            InfraLightStatus lightStatus = getLightStatusUnsafeOrNull(infra.id, authCtx);
            if (lightStatus != null) {
                ret.add(lightStatus);
            }
        }
        return ret;
    }

    public abstract List<? extends AbstractInfraBasicInfo> listBasicInfoUnsafe_Check(AuthCtx authCtx) throws IOException;

    /**
     * Returns null instead of throwing when read permission is missing, so that callers can choose
     * between filtering and failing.
     */
    private InfraLightStatus getLightStatusUnsafeOrNull(String infraId, AuthCtx authCtx) throws IOException {
        N infra = getSettingsMandatoryUnsafe(infraId);
        if (!hasReadPermission(infra, authCtx)) {
            return null;
        }

        InfraLightStatus lightStatus = new InfraLightStatus();
        lightStatus.infraBasicInfo = basicInfoUnsafe(infra);
        lightStatus.deployments = getDeploymentsService().listBasicInfoForInfraUnsafe_Check(infra.id, authCtx);
        lightStatus.isAdmin = hasAdminPermission(infra, authCtx);
        lightStatus.canDeploy = hasDeployPermission(infra, authCtx);
        // For multi-node infrastructures canDeploy is ANDed with the global setting, so even a
        // global admin gets false while multi-node infrastructures are disallowed.
        if (infra instanceof MultiAutomationNodeInfra) {
            lightStatus.canDeploy &= generalSettingsDAO.getUnsafe().projectDeployerServerSettings.allowMultiNodeInfrastructures;
        }
        return lightStatus;
    }

    /**
     * Turns the null from the helper into an UnauthorizedException.
     */
    public InfraLightStatus getLightStatusUnsafe_Check(String infraId, AuthCtx authCtx) throws IOException, UnauthorizedException {
        InfraLightStatus lightStatus = getLightStatusUnsafeOrNull(infraId, authCtx);
        if (lightStatus == null) {
            throw new UnauthorizedException("You may not read this infrastructure", getExceptionTypePrefix() + "infrastructure-action-denied");
        }
        return lightStatus;
    }


    public N getSettingsMandatoryUnsafe_CheckAdmin(String infraId, AuthCtx authCtx) throws UnauthorizedException, IOException {
        N infra = getSettingsMandatoryUnsafe(infraId);
        checkAdminPermission(infra, authCtx);
        return infra;
    }

    /**
     * Callers that may not run safe code get a deep copy with hook settings nulled, so the object
     * read from the DAO keeps its hooks.
     */
    public N getSettingsMandatoryUnsafe_CheckAdminAndHooks(String infraId, AuthCtx authCtx) throws UnauthorizedException, IOException {
        N infra = getSettingsMandatoryUnsafe_CheckAdmin(infraId, authCtx);
        if (!authCtx.isSafeCodeAllowed()) {
            infra = (N) JSON.deepCopy(infra);
            infra.deploymentHookSettings = null;
        }
        return infra;
    }

    public N getSettingsMandatoryUnsafe(String infraId) throws IOException {
        return getDeploymentInfrasDAO().getMandatoryUnsafe(infraId);
    }

    /**
     * Only global admins may create, and per-infra admin rights are not enough. Checks run in
     * order: multi-node setting, then id validity, then the event is published, then an encrypted
     * copy is saved.
     */
    public void create_Check(N newInfra, AuthCtx authCtx) throws UnauthorizedException, IOException {
        if (!authCtx.isAdmin()) {
            throw new UnauthorizedException("Action forbidden, you are not admin", "not-admin");
        }
        if (newInfra instanceof MultiAutomationNodeInfra) {
            checkMultiAutomationNodeInfrastructuresAllowed();
        }
        checkNewIdValidity(newInfra.id);

        publishInfraCreationEventAfterTransaction(newInfra.id);

        // make a copy so that encrypting fields does not modify the caller-owned object
        N encryptedCopy = (N) JSON.deepCopy(newInfra);
        encryptAndSave(encryptedCopy);
    }

    public void checkMultiAutomationNodeInfrastructuresAllowed() throws IOException {
        final GeneralSettingsDAO.GeneralSettings gs = generalSettingsDAO.getUnsafe();
        if (!gs.projectDeployerServerSettings.allowMultiNodeInfrastructures) {
            throw ErrorContext.iae("Multi automation node infrastructures are not allowed.");
        }
    }

    /**
     * The infrastructure must already exist and the caller needs admin permission on the stored
     * version. Callers without safe-code rights must send empty hook settings, and the stored
     * hooks are then copied in so the save does not wipe them. Unlike create_Check, encryption
     * mutates the caller's object in place.
     */
    public void save_Check(N deploymentInfra, AuthCtx authCtx, boolean shouldVerify) throws DKUSecurityException, IOException {
        // The write transaction supplies the user identifier recorded in the incremented version
        // tag.
        RWTransactionRef t = TransactionContext.retrieveWrite();
        AbstractDeploymentInfra currentInfra = getSettingsMandatoryUnsafe_CheckAdmin(deploymentInfra.id, authCtx);
        if (!authCtx.isSafeCodeAllowed()) {
            if (!deploymentHooksService.hookSettingAreEmpty(deploymentInfra)) {
                throw new UnauthorizedException("You may not modify deployment hook settings", getExceptionTypePrefix() + "infrastructure-action-denied");
            }
            deploymentInfra.deploymentHookSettings = currentInfra.deploymentHookSettings;
        }
        // Runs after the hook settings may have been replaced by the stored ones, so it compares
        // the final values against the stored infrastructure.
        deploymentInfra.verifyHookChangePermission(authCtx, currentInfra);
        if (shouldVerify) {
            deploymentInfra.verifyFields(authCtx, currentInfra);
        }
        // The creation tag is always taken from the stored copy, so a caller cannot alter it.
        deploymentInfra.creationTag = currentInfra.creationTag;
        deploymentInfra.versionTag = VersionTag.increment(deploymentInfra.versionTag, t.getUser().getIdentifier());

        publishInfraChangedEventAfterTransaction(deploymentInfra.id);

        encryptAndSave(deploymentInfra);
    }

    /**
     * encryptFields changes its argument before the write, so callers that must keep their object
     * unchanged pass a copy, as create_Check does.
     */
    private void encryptAndSave(N infraToSave) throws IOException {
        infraToSave.encryptFields(passwordEncryptionService);
        getDeploymentInfrasDAO().save(infraToSave);
    }

    /**
     * Performs no permission check itself. It refuses while any deployment still targets the
     * infrastructure, and it reads the type for the event from the object before the file is
     * deleted.
     */
    public void delete(AbstractDeploymentInfra deploymentInfra) throws IOException {
        if (getDeploymentsService().hasDeploymentForInfra(deploymentInfra.id)) {
            throw ErrorContext.iae("Cannot delete an infra that still has deployments on it");
        }

        publishInfraDeletedEventAfterTransaction(deploymentInfra.id, deploymentInfra.getInfraType());
        getDeploymentInfrasDAO().delete(deploymentInfra.id);
    }

    /**
     * Admin implies deploy, and a global admin bypasses the list. A permission item grants rights
     * only when its group is in the caller's relevant groups.
     */
    public static boolean hasDeployPermission(AbstractDeploymentInfra infra, AuthCtx authCtx) {
        if (authCtx.isAdmin())
            return true;
        for (AbstractDeploymentInfra.PermissionItem pi: infra.permissions) {
            if ((pi.deploy || pi.admin) && authCtx.getGroupsIfRelevant().contains(pi.group))
                return true;
        }
        return false;
    }

    /**
     * Any of read, deploy or admin grants read access. For example, an item with only deploy=true
     * for group "ops" lets members of "ops" read the infrastructure.
     */
    public static boolean hasReadPermission(AbstractDeploymentInfra infra, AuthCtx authCtx) {
        if (authCtx.isAdmin())
            return true;
        for (AbstractDeploymentInfra.PermissionItem pi: infra.permissions) {
            if ((pi.read || pi.deploy || pi.admin) && authCtx.getGroupsIfRelevant().contains(pi.group))
                return true;
        }
        return false;
    }

    /**
     * Only the admin flag or global admin counts, so an item with read and deploy but no admin
     * gives no admin rights.
     */
    public static boolean hasAdminPermission(AbstractDeploymentInfra infra, AuthCtx authCtx) {
        if (authCtx.isAdmin())
            return true;
        for (AbstractDeploymentInfra.PermissionItem pi: infra.permissions) {
            if (pi.admin && authCtx.getGroupsIfRelevant().contains(pi.group))
                return true;
        }
        return false;
    }

    private void checkAdminPermission(AbstractDeploymentInfra infra, AuthCtx authCtx) throws UnauthorizedException {
        if (!hasAdminPermission(infra, authCtx)) {
            throw new UnauthorizedException("Permission denied: unable to manage a deployment infrastructure", getExceptionTypePrefix() + "infrastructure-action-denied");
        }
    }

    public abstract AbstractInfraBasicInfo basicInfoUnsafe(N infra);

    /**
     * Strips every permission item naming the group from every infrastructure. It removes through
     * the ListIterator so entries can be deleted while iterating. Only infrastructures that
     * actually changed are logged and rewritten, and their version tag is not incremented.
     */
    public void removeGroupFromPermissions_Uncheck(String groupName) throws IOException {
        for (N di: listAll_Uncheck()) {
            boolean changed = false;
            ListIterator<AbstractDeploymentInfra.PermissionItem> it = di.permissions.listIterator();
            while (it.hasNext()) {
                AbstractDeploymentInfra.PermissionItem pi = it.next();
                if (pi.group.equals(groupName)) {
                    it.remove();
                    changed = true;
                }
            }
            if (changed) {
                getLogger().info("Changed permissions of deployment infra " + di.id);
                save_Uncheck(di);
            }
        }
    }

    protected abstract String getExceptionTypePrefix();

    /**
     * Allowed ids use letters, digits, underscore, space and hyphen, so "prod-eu 1" passes and
     * "prod.eu" fails. The blank check matters because an all-space id would otherwise match the
     * pattern. Duplicates are found with an unchecked read.
     */
    private void checkNewIdValidity(String id) throws IOException {
        if (StringUtils.isBlank(id)) {
            throw ErrorContext.iae("Deployment infra id cannot be empty");
        } else if (!id.matches("^[A-Za-z0-9_ -]+$")) {
            throw ErrorContext.iaef("Deployment infra id is invalid: %s", id);
        } else if (getDeploymentInfrasDAO().getOrNullUnsafe(id) != null) {
            throw ErrorContext.iaef("Duplicate deployment infra id: %s", id);
        }
    }

    protected abstract DKULogger getLogger();
}
