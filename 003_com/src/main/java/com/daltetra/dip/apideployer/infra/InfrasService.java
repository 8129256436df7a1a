/*
 * Manages deployment infrastructures through the DAO, checking the caller's AuthCtx against the
 * infra's group permission items or global admin status. The two _Uncheck methods read or write
 * the DAO with no permission check. Read views pair basicInfoUnsafe with deployment summaries from
 * DeploymentsService. create_Check and save_Check need a write transaction from
 * TransactionContext, because its user stamps the version tags.
 */
package com.daltetra.dip.apideployer.infra;

import com.daltetra.dip.apideployer.datamodel.actual.APIInfraBasicInfo;
import com.daltetra.dip.apideployer.datamodel.actual.APIInfraLightStatus;
import com.daltetra.dip.apideployer.datamodel.config.DeploymentInfra;
import com.daltetra.dip.apideployer.datamodel.config.DeploymentInfra.DeploymentInfraType;
import com.daltetra.dip.apideployer.datamodel.config.DeploymentInfra.PermissionItem;
import com.daltetra.dip.apideployer.datamodel.config.K8SDeploymentInfra;
import com.daltetra.dip.apideployer.datamodel.config.StaticDeploymentInfra;
import com.daltetra.dip.apideployer.datamodel.config.StaticDeploymentInfra.APINodeRef;
import com.daltetra.dip.apideployer.deployments.DeploymentsService;
import com.daltetra.dip.coremodel.VersionTag;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.utils.ErrorContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class InfrasService {
	@Autowired
	private DeploymentInfrasDAO deploymentInfrasDAO;
	@Autowired
	private DeploymentsService deploymentsService;
	
	public List<DeploymentInfra> listAll_Uncheck() throws IOException {
		return deploymentInfrasDAO.list();
	}

	public void save_Uncheck(DeploymentInfra deploymentInfra) throws IOException {
		deploymentInfrasDAO.save(deploymentInfra);
	}

	/**
	 * Infras the caller may not read are skipped rather than reported. The deployment summaries
	 * are fetched once for each readable infra, with the same authCtx passed on.
	 */
	public List<APIInfraLightStatus> listLightStatusUnsafe_Check(AuthCtx authCtx) throws IOException {
		List<APIInfraLightStatus> ret = new ArrayList<>();
		for (DeploymentInfra infra : deploymentInfrasDAO.listUnsafe()) {
			APIInfraLightStatus dils = new APIInfraLightStatus();
			if (hasReadPermission(infra, authCtx)) {
				dils.infraBasicInfo = basicInfoUnsafe(infra);
				dils.deployments = deploymentsService.listBasicInfoForInfraUnsafe_Check(infra.id, authCtx);
				ret.add(dils);
			}
		}
		return ret;
	}

	public List<APIInfraBasicInfo> listBasicInfoUnsafe_Check(AuthCtx authCtx) throws IOException {
		List<APIInfraBasicInfo> ret = new ArrayList<>();
		for (DeploymentInfra infra : deploymentInfrasDAO.listUnsafe()) {
			if (hasReadPermission(infra, authCtx)) {
				ret.add(basicInfoUnsafe(infra));
			}
		}
		return ret;
	}

	/**
	 * Unlike the list methods, a refused read throws UnauthorizedException instead of silently
	 * leaving the infra out.
	 */
	public APIInfraLightStatus getLightStatusUnsafe_Check(String infraId, AuthCtx authCtx) throws IOException, UnauthorizedException {
		DeploymentInfra infra = deploymentInfrasDAO.getMandatoryUnsafe(infraId);
		if (hasReadPermission(infra, authCtx)) {
			APIInfraLightStatus dils = new APIInfraLightStatus();
			dils.infraBasicInfo = basicInfoUnsafe(infra);
			dils.deployments = deploymentsService.listBasicInfoForInfraUnsafe_Check(infra.id, authCtx);
			return dils;
		} else {
			throw new UnauthorizedException("You may not read this infrastructure", "mad-infrastructure-action-denied");
		}
	}

	/**
	 * The full settings object is returned, so admin rights on this infra are required, not just
	 * read rights.
	 */
	public DeploymentInfra getSettingsMandatoryUnsafe_Check(String infraId, AuthCtx authCtx) throws UnauthorizedException, IOException {
		DeploymentInfra infra = deploymentInfrasDAO.getMandatoryUnsafe(infraId);
		checkAdminPermission(infra, authCtx);
		return infra;
	}

	/**
	 * Create and save an empty infra of the requested type. Throws if one with the given id already exists.
	 */
	public void create_Check(String infraId, String stage, DeploymentInfra.DeploymentInfraType type, AuthCtx authCtx) throws UnauthorizedException, IOException {
		// Only a global admin may create, since a new infra starts with no permission items that
		// could grant access.
		if (!authCtx.isAdmin()) {
			throw new UnauthorizedException("Action forbidden, you are not admin", "not-admin");
		}
		checkIdValidity(infraId);
		// The duplicate check runs before the write transaction is fetched, so a taken id fails
		// without touching the transaction.
		if (deploymentInfrasDAO.getOrNullUnsafe(infraId) != null) {
			throw ErrorContext.iaef("Duplicate deployment infra id: %s", infraId);
		}
		RWTransactionRef t = TransactionContext.retrieveWrite();

		// Any type other than K8S becomes a StaticDeploymentInfra. basicInfoUnsafe relies on this
		// pairing of type field and class when it casts.
		DeploymentInfra newInfra = type == DeploymentInfraType.K8S ? new K8SDeploymentInfra() : new StaticDeploymentInfra();
		newInfra.type = type;
		newInfra.id =  infraId;
		newInfra.stage = stage;
		newInfra.creationTag = new VersionTag(t.getUser().getIdentifier());
		// Both tags start equal. save_Check later increments versionTag but always keeps this
		// creationTag.
		newInfra.versionTag = newInfra.creationTag;
		deploymentInfrasDAO.save(newInfra);
	}

	public void save_Check(DeploymentInfra deploymentInfra, AuthCtx authCtx) throws UnauthorizedException, IOException {
		RWTransactionRef t = TransactionContext.retrieveWrite();
		// Permissions are checked on the stored copy, so permission items edited in the incoming
		// object cannot decide whether the save is allowed.
		DeploymentInfra currentInfra = deploymentInfrasDAO.getMandatoryUnsafe(deploymentInfra.id);
		checkAdminPermission(currentInfra, authCtx);
		// creationTag is taken from the stored infra, so a save cannot change it. versionTag is
		// incremented from the incoming object's tag and stamped with the current user.
		deploymentInfra.creationTag = currentInfra.creationTag;
		deploymentInfra.versionTag = VersionTag.increment(deploymentInfra.versionTag, t.getUser().getIdentifier());
		deploymentInfrasDAO.save(deploymentInfra);
	}

	public void delete_Check(String deploymentInfraId, AuthCtx authCtx) throws UnauthorizedException, IOException {
		DeploymentInfra currentInfra = deploymentInfrasDAO.getMandatoryUnsafe(deploymentInfraId);
		checkAdminPermission(currentInfra, authCtx);
		// Deletion is refused while the deployments service still reports deployments on this
		// infra.
		if (deploymentsService.hasDeploymentForInfra(currentInfra.id)) {
			throw ErrorContext.iae("Cannot delete an infra that still have deployments on it");
		}
		deploymentInfrasDAO.delete(deploymentInfraId);
	}
	
	/**
	 * A global admin always passes. Otherwise one of the caller's groups needs a permission item
	 * with the deploy flag set.
	 */
	public static boolean hasDeployPermission(DeploymentInfra infra, AuthCtx authCtx) {
		if (authCtx.isAdmin()) {
			return true;
		}
		for (PermissionItem pi : infra.permissions) {
			if (pi.deploy && authCtx.getGroups().contains(pi.group)) {
				return true;
			}
		}
		return false;
	}
	
	public static boolean hasReadPermission(DeploymentInfra infra, AuthCtx authCtx) {
		if (authCtx.isAdmin()) {
			return true;
		}
		for (PermissionItem pi : infra.permissions) {
			// Any of the three flags grants read access. For example, a group whose only item has
			// deploy=true can read but has no admin rights.
			if ((pi.read || pi.deploy || pi.admin) && authCtx.getGroups().contains(pi.group)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * This throws rather than returning a boolean. Only a global admin or a group with the admin
	 * flag gets through.
	 */
	public static void checkAdminPermission(DeploymentInfra infra, AuthCtx authCtx) throws UnauthorizedException {
		if (authCtx.isAdmin()) {
			return;
		}
		boolean isAdmin = false;
		for (PermissionItem pi : infra.permissions) {
			if (pi.admin && authCtx.getGroups().contains(pi.group)) {
				isAdmin = true;
				break;
			}
		}
		if (!isAdmin) {
			throw new UnauthorizedException("Permission denied: unable to manage an deployment infrastructure", "mad-infrastructure-action-denied");
		}
	}
	
	/**
	 * The branch is chosen by the type field and the object is then cast, so the type must match
	 * the concrete class. carbonAPIEnabled is true only for a non-blank URL, so "  " gives false.
	 */
	public static APIInfraBasicInfo basicInfoUnsafe(DeploymentInfra infra) {
		if (infra.type == DeploymentInfraType.K8S) {
			K8SDeploymentInfra k8sInfra = (K8SDeploymentInfra) infra;
			APIInfraBasicInfo.K8SDeploymentInfraBasicInfo bi = new APIInfraBasicInfo.K8SDeploymentInfraBasicInfo();
			bi.id = k8sInfra.id;
			bi.type = k8sInfra.type;
			bi.stage = k8sInfra.stage;
			bi.carbonAPIEnabled = StringUtils.isNotBlank(infra.carbonAPISettings.carbonAPIURL);
			return bi;
		} else {
			StaticDeploymentInfra staticInfra = (StaticDeploymentInfra) infra;
			APIInfraBasicInfo.StaticDeploymentInfraBasicInfo bi = new APIInfraBasicInfo.StaticDeploymentInfraBasicInfo();
			bi.id = staticInfra.id;
			bi.type = staticInfra.type;
			bi.stage = staticInfra.stage;
			// Node URLs are copied in the order of apiNodes.
			bi.apiNodeUrls = new ArrayList<>();
			for (APINodeRef node : staticInfra.apiNodes) {
				bi.apiNodeUrls.add(node.url);
			}
			bi.carbonAPIEnabled = StringUtils.isNotBlank(infra.carbonAPISettings.carbonAPIURL);
			return bi;
		}
	}
	
	private static void checkIdValidity(String id) {
		if (id == null) {
			throw ErrorContext.iae("Deployement infra id cannot be empty");
		}
		// Letters, digits, underscore, space and hyphen are allowed, with at least one character,
		// so "" fails. For example, "prod-eu 1" passes and "prod.eu" is rejected.
		if (!id.matches("^[A-Za-z0-9_ -]+$")) {
			throw ErrorContext.iaef("Deployement infra id is invalid: %s", id);
		}
	}
}
