/*
 * Base service for deployment infrastructures. It reads and writes them through the DAO that a
 * subclass supplies, filters what a caller sees with group-based permissions, and asks the
 * subclass to publish creation, change and deletion events. Read paths list every stored infra
 * with listUnsafe and keep only those the AuthCtx may read, adding deployment summaries from the
 * subclass's deployments service. Write paths check rights first, then register the event, then
 * save or delete. Global admins pass every permission test; otherwise rights come from the infra's
 * PermissionItem list matched against the caller's groups.
 */
package com.daltetra.dip.apideployer.infra;

import com.daltetra.dip.apideployer.datamodel.actual.AbstractInfraBasicInfo;
import com.daltetra.dip.apideployer.datamodel.actual.AbstractPublishedItemBasicInfo;
import com.daltetra.dip.apideployer.datamodel.actual.InfraLightStatus;
import com.daltetra.dip.apideployer.datamodel.config.AbstractDeployment;
import com.daltetra.dip.apideployer.datamodel.config.AbstractDeploymentInfra;
import com.daltetra.dip.apideployer.datamodel.config.AutomationNodeInfra;
import com.daltetra.dip.apideployer.datamodel.config.K8SDeploymentInfra;
import com.daltetra.dip.apideployer.datamodel.config.StaticDeploymentInfra;
import com.daltetra.dip.apideployer.deployments.AbstractDeploymentsService;
import com.daltetra.dip.coremodel.VersionTag;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.AuthCtx;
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

public abstract class AbstractInfrasService {

    /**
     * Supplies deployment summaries for the light status, and the check that blocks deleting an
     * infra that is still in use.
     */
    protected abstract AbstractDeploymentsService<? extends AbstractDeployment, ? extends AbstractPublishedItemBasicInfo> getDeploymentsService();

    protected abstract DeploymentInfrasDAO getDeploymentInfrasDAO();

    /**
     * Each of these is called before the matching save or delete, on the id of the infra
     * concerned.
     */
    protected abstract void publishInfraCreationEventAfterTransaction(String id);
    protected abstract void publishInfraChangedEventAfterTransaction(String id);
    protected abstract void publishInfraDeletedEventAfterTransaction(String id);

    /**
     * Makes no permission check; within this class it is reached only from the group cleanup
     * below, as is save_Uncheck.
     */
    private List<AbstractDeploymentInfra> listAll_Uncheck() throws IOException {
        return getDeploymentInfrasDAO().list();
    }

    private void save_Uncheck(AbstractDeploymentInfra deploymentInfra) throws IOException {
        getDeploymentInfrasDAO().save(deploymentInfra);
    }

    public List<InfraLightStatus> listLightStatusUnsafe_Check(AuthCtx authCtx) throws IOException {
        List<InfraLightStatus> ret = new ArrayList<>();
        // The helper looks each infra up again by id, so this list supplies only ids. Unreadable
        // infras are skipped rather than raising an error, so the result may be empty.
        for (AbstractDeploymentInfra infra : getDeploymentInfrasDAO().listUnsafe()) {
            InfraLightStatus lightStatus = getLightStatusUnsafeOrNull(infra.id, authCtx);
            if (lightStatus != null) {
                ret.add(lightStatus);
            }
        }
        return ret;
    }

    /**
     * Same filtering as above but without deployment summaries or per-user flags, so it makes no
     * call to the deployments service.
     */
    public List<AbstractInfraBasicInfo> listBasicInfoUnsafe_Check(AuthCtx authCtx) throws IOException {
        List<AbstractInfraBasicInfo> ret = new ArrayList<>();
        for (AbstractDeploymentInfra infra : getDeploymentInfrasDAO().listUnsafe()) {
            if (hasReadPermission(infra, authCtx)) {
                ret.add(basicInfoUnsafe(infra));
            }
        }
        return ret;
    }

    /**
     * Returns null instead of throwing when the caller cannot read the infra. The list method uses
     * this to skip the infra, and the single-item method turns it into an UnauthorizedException.
     */
    private InfraLightStatus getLightStatusUnsafeOrNull(String infraId, AuthCtx authCtx) throws IOException {
        AbstractDeploymentInfra infra = getDeploymentInfrasDAO().getMandatoryUnsafe(infraId);
        if (! hasReadPermission(infra, authCtx)) {
            return null;
        }
        InfraLightStatus lightStatus = new InfraLightStatus();
        lightStatus.infraBasicInfo = basicInfoUnsafe(infra);
        lightStatus.deployments = getDeploymentsService().listBasicInfoForInfraUnsafe_Check(infra.id, authCtx);
        // isAdmin and canDeploy report this caller's rights on the infra, so the same infra yields
        // different flags for different users.
        lightStatus.isAdmin = hasAdminPermission(infra, authCtx);
        lightStatus.canDeploy = hasDeployPermission(infra, authCtx);
        return lightStatus;
    }

    public InfraLightStatus getLightStatusUnsafe_Check(String infraId, AuthCtx authCtx) throws IOException, UnauthorizedException {
        InfraLightStatus lightStatus = getLightStatusUnsafeOrNull(infraId, authCtx);
        if (lightStatus == null) {
            throw new UnauthorizedException("You may not read this infrastructure", getExceptionTypePrefix() + "infrastructure-action-denied");
        }
        return lightStatus;
    }

    /**
     * Full settings need admin rights on the infra, a stricter bar than the read right the light
     * status needs.
     */
    public AbstractDeploymentInfra getSettingsMandatoryUnsafe_Check(String infraId, AuthCtx authCtx) throws UnauthorizedException, IOException {
        AbstractDeploymentInfra infra = getDeploymentInfrasDAO().getMandatoryUnsafe(infraId);
        checkAdminPermission(infra, authCtx);
        return infra;
    }

    public void create_Check(AbstractDeploymentInfra newInfra, AuthCtx authCtx) throws UnauthorizedException, IOException {
        // Creating needs the global admin flag; group admin rights on other infras do not count,
        // since no infra exists yet to hold them.
        if (! authCtx.isAdmin()) {
            throw new UnauthorizedException("Action forbidden, you are not admin", "not-admin");
        }
        // The id is validated and checked for duplicates before the event is registered and the
        // save runs, so a rejected id registers no event.
        checkNewIdValidity(newInfra.id);
        publishInfraCreationEventAfterTransaction(newInfra.id);
        getDeploymentInfrasDAO().save(newInfra);
    }

    public void save_Check(AbstractDeploymentInfra deploymentInfra, AuthCtx authCtx) throws UnauthorizedException, IOException {
        // Requires a write transaction to be open already; its user becomes the author of the new
        // version tag.
        RWTransactionRef t = TransactionContext.retrieveWrite();
        AbstractDeploymentInfra currentInfra = getDeploymentInfrasDAO().getMandatoryUnsafe(deploymentInfra.id);
        // Rights are judged on the stored copy, so permissions carried by the submitted object do
        // not affect whether this save is allowed.
        checkAdminPermission(currentInfra, authCtx);
        deploymentInfra.creationTag = currentInfra.creationTag; // keep creation tag
        // The new version is derived from the tag sent by the caller, not from the stored one,
        // while the creation tag above comes from storage.
        deploymentInfra.versionTag = VersionTag.increment(deploymentInfra.versionTag, t.getUser().getIdentifier());
        publishInfraChangedEventAfterTransaction(deploymentInfra.id);
        getDeploymentInfrasDAO().save(deploymentInfra);
    }

    public void delete(AbstractDeploymentInfra deploymentInfra) throws IOException {
        // The only precondition tested here is that no deployment targets this infra; otherwise
        // the ErrorContext.iae error is thrown and nothing is deleted or published.
        if (getDeploymentsService().hasDeploymentForInfra(deploymentInfra.id)) {
            throw ErrorContext.iae("Cannot delete an infra that still has deployments on it");
        }
        publishInfraDeletedEventAfterTransaction(deploymentInfra.id);
        getDeploymentInfrasDAO().delete(deploymentInfra.id);
    }

    public static boolean hasDeployPermission(AbstractDeploymentInfra infra, AuthCtx authCtx) {
        if (authCtx.isAdmin()) {
            return true;
        }
        for (AbstractDeploymentInfra.PermissionItem pi : infra.permissions) {
            // Admin implies deploy: a group entry with admin set grants deploy even when its
            // deploy flag is false.
            if ((pi.deploy || pi.admin) && authCtx.getGroupsIfRelevant().contains(pi.group)) {
                return true;
            }
        }
        return false;
    }

    // Both deployer
    public static boolean hasReadPermission(AbstractDeploymentInfra infra, AuthCtx authCtx) {
        if (authCtx.isAdmin()) {
            return true;
        }
        for (AbstractDeploymentInfra.PermissionItem pi : infra.permissions) {
            // Read is the weakest right, granted by any entry with read, deploy or admin for one
            // of the caller's groups. For example, an entry for group g with deploy=true and
            // read=false still lets members of g read.
            if ((pi.read || pi.deploy || pi.admin) && authCtx.getGroupsIfRelevant().contains(pi.group)) {
                return true;
            }
        }
        return false;
    }

    // Both deployer
    protected boolean hasAdminPermission(AbstractDeploymentInfra infra, AuthCtx authCtx) {
        if (authCtx.isAdmin()) {
            return true;
        }
        for (AbstractDeploymentInfra.PermissionItem pi : infra.permissions) {
            // Only the admin flag counts here; entries with just read or deploy never grant it.
            if (pi.admin && authCtx.getGroupsIfRelevant().contains(pi.group)) {
                return true;
            }
        }
        return false;
    }

    // Both deployer
    private void checkAdminPermission(AbstractDeploymentInfra infra, AuthCtx authCtx) throws UnauthorizedException {
        // Uses the same error type as the read denial, built from the subclass prefix.
        if (! hasAdminPermission(infra, authCtx)) {
            throw new UnauthorizedException(
                "Permission denied: unable to manage a deployment infrastructure",
                getExceptionTypePrefix() + "infrastructure-action-denied"
            );
        }
    }

    public static AbstractInfraBasicInfo basicInfoUnsafe(AbstractDeploymentInfra infra) {
        // Each branch maps one infra subclass to its matching basic-info wrapper; any other infra
        // type raises an error naming its JSON type.
        if (infra instanceof K8SDeploymentInfra) {
            return new AbstractInfraBasicInfo.K8SDeploymentInfraBasicInfo((K8SDeploymentInfra) infra);
        } else if (infra instanceof StaticDeploymentInfra) {
            return new AbstractInfraBasicInfo.StaticDeploymentInfraBasicInfo((StaticDeploymentInfra) infra);
        } else if (infra instanceof AutomationNodeInfra) {
            return new AbstractInfraBasicInfo.AutomationNodeInfraBasicInfo((AutomationNodeInfra) infra);
        } else {
            throw ErrorContext.iaef("Infrastructure type is invalid: %s", JSON.getType(infra));
        }
    }

    // Both deployers
    public void removeGroupFromPermissions_Uncheck(String groupName) throws IOException {
        // Walks every stored infra with no rights check and strips every entry for the group,
        // duplicates included.
        for (AbstractDeploymentInfra di : listAll_Uncheck()) {
            boolean changed = false;
            // Removing through the ListIterator keeps the iteration valid; removing from the list
            // inside a for-each would throw ConcurrentModificationException.
            ListIterator<AbstractDeploymentInfra.PermissionItem> it = di.permissions.listIterator();
            while (it.hasNext()) {
                AbstractDeploymentInfra.PermissionItem pi = it.next();
                if (pi.group.equals(groupName)) {
                    it.remove();
                    changed = true;
                }
            }
            // Infras with no entry for the group are not written again.
            if (changed) {
                getLogger().info("Changed permissions of deployment infra " + di.id);
                save_Uncheck(di);
            }
        }
    }

    /**
     * Prepended to error type strings so each deployer reports its own codes.
     */
    protected abstract String getExceptionTypePrefix();

    private void checkNewIdValidity(String id) throws IOException {
        // isBlank rejects null, empty and whitespace-only ids with a dedicated message before the
        // pattern test.
        if (StringUtils.isBlank(id)) {
            throw ErrorContext.iae("Deployment infra id cannot be empty");
        }
        // Only letters, digits, underscore, space and hyphen are allowed: "prod-eu 1" passes,
        // "prod.eu" fails.
        if (! id.matches("^[A-Za-z0-9_ -]+$")) {
            throw ErrorContext.iaef("Deployment infra id is invalid: %s", id);
        }
        // Creation fails if an infra is already stored under this exact id.
        if (getDeploymentInfrasDAO().getOrNullUnsafe(id) != null) {
            throw ErrorContext.iaef("Duplicate deployment infra id: %s", id);
        }
    }

    protected abstract DKULogger getLogger();

}
