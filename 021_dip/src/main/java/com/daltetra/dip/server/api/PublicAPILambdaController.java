/*
 * Serves the REST endpoints for a project's API services under
 * /publicapi/projects/{projectKey}/apiservices: listing, creating and configuring services, and
 * listing, downloading, building, deleting and publishing their packages. Each handler first
 * resolves the caller's auth context from the request and checks a project privilege. Reads use
 * READ_CONF; create, save, package creation and package deletion use WRITE_CONF; publish checks
 * READ_CONF. Changes run in a write transaction opened as that user, usually after the check has
 * been made in a separate short read transaction. Package building is started inside the write
 * transaction and waited for after it has closed.
 */
package com.daltetra.dip.server.api;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.lambda.mgmt.LambdaServicesCRUDService;
import com.daltetra.dip.lambda.mgmt.PackagesMgmtServiceImpl;
import com.daltetra.dip.lambda.mgmt.PackagesService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.lambda.model.serverconfig.LambdaAuthMethod;
import com.daltetra.lambda.model.serverconfig.LambdaEndpointConfig;
import com.daltetra.lambda.model.studioconfig.DSSLambdaEndpointConfig;
import com.daltetra.lambda.model.studioconfig.LambdaService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@RequestMapping("/publicapi/projects/{projectKey}/apiservices")
public class PublicAPILambdaController extends PublicAPIControllerBase {

	static {
		// The endpoint configs' JSON adapter is installed by DSSLambdaEndpointConfig's static block.
		DKUtils.forceInit(DSSLambdaEndpointConfig.class);
	}

	/**
	 * Summary row built by list for each service: its id, a flag set from its auth method, and one
	 * EndpointHead per endpoint.
	 */
	static class ServiceHead {
		String id;
		boolean publicAccess;
		List<EndpointHead> endpoints = new ArrayList<EndpointHead>();
	}

	/**
	 * Id and type of one endpoint, copied from its DSSLambdaEndpointConfig inside list.
	 */
	static class EndpointHead {
		String id;
		LambdaEndpointConfig.EndpointType type;
	}

	@Autowired
	private MetaAuthService authService;
	@Autowired
	private IPermissionsService permissionsService;

	@Autowired
	private LambdaServicesCRUDService crudService;
	@Autowired
	private PackagesMgmtServiceImpl packagesMgmtService;
	@Autowired
	private PackagesService packagesService;
	@Autowired
	private FutureService futureService;
	@Autowired
	protected TransactionService transactionService;

	@AuditedCall(value = { "msgType", "api-services-list", "projectKey", "${projectKey}" })
	@RequestMapping(value = "/", method = RequestMethod.GET)
	public void list(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey) throws Exception {
		// The auth lookup, the privilege check and the service read all happen inside one read
		// transaction, and the JSON is written before it closes.
		try (Transaction t = transactionService.beginRead()) {
			AuthCtx authCtx = authService.getTicketOrKey(req);
			permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);

			List<LambdaService> services = crudService.list(projectKey);

			List<ServiceHead> res = new ArrayList<PublicAPILambdaController.ServiceHead>(services.size());
			for (LambdaService service : services) {
				ServiceHead s = new ServiceHead();
				s.id = service.id;
				// Only LambdaAuthMethod.PUBLIC gives true; any other method, including null, gives
				// false.
				s.publicAccess = service.authMethod == LambdaAuthMethod.PUBLIC;
				for (DSSLambdaEndpointConfig endpoint : service.endpoints) {
					EndpointHead e = new EndpointHead();
					e.id = endpoint.id;
					e.type = endpoint.type;
					s.endpoints.add(e);
				}
				res.add(s);
			}
			writeJSON(resp, res);
		}
	}

	@AuditedCall(value = { "msgType", "api-services-create", "projectKey", "${projectKey}", "serviceId", "${serviceId}" })
	@RequestMapping(value = "/{serviceId:.+}", method = RequestMethod.POST)
	public void create(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String serviceId) throws Exception {
		// authCtx is declared outside so it survives the read transaction that resolves it and can
		// open the write transaction below.
		AuthCtx authCtx;
		try (Transaction t = transactionService.beginRead()) {
			authCtx = authService.getTicketOrKey(req);
			permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
		}

		// The privilege check above has already passed or thrown, so a caller without WRITE_CONF
		// never reaches the write; if create throws, commit is skipped.
		try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
			crudService.create(projectKey, serviceId);
			t.commit("Created API service " + serviceId);
		}
	}

	@AuditedCall(value = { "msgType", "api-services-get", "projectKey", "${projectKey}", "serviceId", "${serviceId}" })
	@RequestMapping(value = "/{serviceId}/settings", method = RequestMethod.GET)
	public void getServiceSettings(HttpServletRequest req, HttpServletResponse resp,
			@PathVariable String projectKey, @PathVariable String serviceId) throws Exception {
		try (Transaction t = transactionService.beginRead()) {
			AuthCtx authCtx = authService.getTicketOrKey(req);
			permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);

			// A missing service gives null here and is turned into a NotFoundException instead of
			// an empty body.
			LambdaService config = crudService.getOrNull(projectKey, serviceId);
			if (config != null) {
				writeJSON(resp, config);
			} else {
				throw new NotFoundException("Service " + serviceId + " not found");
			}
		}
	}

	@AuditedCall(value = { "msgType", "api-services-save", "projectKey", "${projectKey}", "serviceId", "${serviceId}" })
	@RequestMapping(value = "/{serviceId}/settings", method = RequestMethod.PUT)
	public void saveServiceSettings(HttpServletRequest req, HttpServletResponse resp,
			@PathVariable String projectKey, @PathVariable String serviceId) throws Exception {
		// The body is parsed before authentication, and the ids from the URL then overwrite
		// whatever the body held, so a body with id "a" sent to /b/settings is saved as service
		// "b".
		LambdaService config = getRequestBodyAs(req, LambdaService.class);
		config.projectKey = projectKey;
		config.id = serviceId;

		AuthCtx authCtx;
		try (Transaction t = transactionService.beginRead()) {
			authCtx = authService.getTicketOrKey(req);
			permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
		}

		try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
			crudService.save(config);
			t.commit("Updated API service config (serviceId=" + serviceId + ") from API");
		}
	}

	/**
	 * Package listing entry: id is the package file name and createdOn is its last-modified time
	 * in epoch milliseconds.
	 */
	static class Package {
		String id;
		long createdOn;
	}

	@AuditedCall(value = { "msgType", "api-services-get", "projectKey", "${projectKey}", "serviceId", "${serviceId}" })
	@RequestMapping(value = "/{serviceId}/packages", method = RequestMethod.GET)
	public void getPackages(HttpServletRequest req, HttpServletResponse resp,
			@PathVariable String projectKey, @PathVariable String serviceId) throws Exception {
		try (Transaction t = transactionService.beginRead()) {
			AuthCtx authCtx = authService.getTicketOrKey(req);
			permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);

			List<File> packages = packagesService.list(projectKey, serviceId);
			List<Package> res = new ArrayList<PublicAPILambdaController.Package>(packages.size());
			for (File file : packages) {
				Package p = new Package();
				p.id = file.getName();
				// File.lastModified returns 0 when the file is missing or unreadable, so such
				// entries report createdOn as 0.
				p.createdOn = file.lastModified();
				res.add(p);
			}
			writeJSON(resp, res);
		}
	}

	@AuditedCall(value = { "msgType", "api-services-download", "projectKey", "${projectKey}", "serviceId", "${serviceId}", "packageId", "${packageId}" })
	@RequestMapping(value = "/{serviceId}/packages/{packageId}/archive", method = RequestMethod.GET)
	public void downloadPackage(HttpServletRequest req, HttpServletResponse resp,
			@PathVariable String projectKey, @PathVariable String serviceId, @PathVariable String packageId) throws Exception {
		try (Transaction t = transactionService.beginRead()) {
			AuthCtx authCtx = authService.getTicketOrKey(req);
			permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);

			// The archive is expected as package.zip inside the package directory; when it is
			// absent this throws FileNotFoundException rather than the NotFoundException used by
			// the other lookups.
			File dir = packagesService.get(projectKey, serviceId, packageId);
			File zip = new File(dir, "package.zip");
			if (!zip.exists()) {
				throw new FileNotFoundException("Package archive does not exist " + zip.getAbsolutePath());
			}

			// Length and headers are set before any body bytes are written; the download is named
			// serviceId_packageId.zip, e.g. "svc_v3.zip".
			resp.setHeader("Content-Length", zip.length() + "");
			resp.setContentType("application/zip");
			resp.setHeader("Content-Disposition", "attachment; filename=\"" + serviceId + "_" + packageId + ".zip\"");
			try (FileInputStream fis = new FileInputStream(zip)) {
				// copyLarge streams through a buffer, so archives over 2 GB are copied whole; only
				// the file stream is closed here, not the response stream.
				IOUtils.copyLarge(fis, resp.getOutputStream());
			}
		}
	}

	@AuditedCall(value = { "msgType", "api-services-package", "projectKey", "${projectKey}", "serviceId", "${serviceId}", "packageId", "${packageId}" })
	@RequestMapping(value = "/{serviceId}/packages/{packageId:.+}", method = RequestMethod.POST)
	public void createPackage(HttpServletRequest req, HttpServletResponse resp,
			@PathVariable String projectKey, @PathVariable String serviceId, @PathVariable String packageId) throws Exception {
		// The _NT variant is called outside any transaction; the privilege check then runs inside
		// the write transaction.
		AuthCtx authCtx = authService.getTicketOrKey_NT(req);

		FutureResponse<InfoMessage.InfoMessages> fr;
		try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
			permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);

			// The package directory is created before the service config is looked up, and the
			// generator writes into it.
			File pdir = this.packagesService.mkdir(projectKey, serviceId, packageId);
			LambdaService service = crudService.getOrNull(projectKey, serviceId);
			fr = packagesMgmtService.startGeneratingPackage(pdir, projectKey, service, t.getUser(), false);
		}

		// When generation did not finish synchronously, this blocks on the job id after the write
		// transaction has closed, so the reply is sent only once generation is done.
		if (!fr.hasResult) {
			fr = futureService.waitForFinalResponse(fr.jobId);
		}

		writeMessage(resp, "Created package %s", packageId);
	}

	@AuditedCall(value = { "msgType", "api-services-package-delete", "projectKey", "${projectKey}", "serviceId", "${serviceId}", "packageId", "${packageId}" })
	@RequestMapping(value = "/{serviceId}/packages/{packageId:.+}", method = RequestMethod.DELETE)
	public void deletePackage(HttpServletRequest req, HttpServletResponse resp,
			@PathVariable String projectKey, @PathVariable String serviceId, @PathVariable String packageId) throws Exception {
		AuthCtx authCtx = authService.getTicketOrKey_NT(req);

		// No commit is made here; a FileNotFoundException from the check or the delete becomes a
		// NotFoundException naming the package.
		try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
			permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);

			packagesService.delete(projectKey, serviceId, packageId);
		} catch (FileNotFoundException fne) {
			throw new NotFoundException("Package does not exist: " + packageId);
		}

		writeMessage(resp, "Deleted package %s", packageId);
	}

	@AuditedCall(value = { "msgType", "api-services-publish", "projectKey", "${projectKey}", "serviceId", "${serviceId}", "packageId", "${packageId}" })
	@RequestMapping(value = "/{serviceId}/packages/{packageId}/publish", method = RequestMethod.POST)
	public void publishVersionToDeployer(HttpServletRequest req, HttpServletResponse resp,
			@PathVariable String projectKey, @PathVariable String serviceId, @PathVariable String packageId,
			@RequestParam(required = false) String publishedServiceId) throws Exception {
		// Auth is resolved outside any transaction, the READ_CONF check runs in a short read
		// transaction, and publishing happens after that transaction is closed.
		AuthCtx authCtx = authService.getTicketOrKey_NT(req);
		try (Transaction t = transactionService.beginRead()) {
			permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
		}

		// publishedServiceId is an optional query parameter and is passed on as null when absent.
		packagesService.publish_NT(authCtx, projectKey, serviceId, packageId, publishedServiceId);
	}

	static DKULogger logger = DKULogger.getLogger("dip.api.lambda");
}
