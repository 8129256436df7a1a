/*
 * Exposes the admin REST API for API services. It creates, lists and deletes services, and imports
 * generations from an archive path, a directory path or an uploaded stream. It also preloads and
 * deletes generations, enables or disables a service, chooses which generations serve traffic,
 * toggles a service's alive flag, and edits per-endpoint settings files under config/services.
 * Every handler calls checkAdmin before any other work, then delegates to ServicesService or to
 * the ServiceManager it returns. Auditing is either declared with @AuditedCall, whose placeholders
 * name path variables and request parameters, or, for @AuditInline methods, emitted by hand after
 * the operation and the response succeed.
 */
package com.daltetra.lambda.admin;

import com.daltetra.dip.exceptions.APIIllegalArgumentException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.utils.CollectionUtils;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.lambda.LambdaAPICodes;
import com.daltetra.lambda.LambdaContext;
import com.daltetra.lambda.auth.AuthVerificationService;
import com.daltetra.lambda.model.serverconfig.EndpointServerSideConfig;
import com.daltetra.lambda.model.serverconfig.GenerationsMapping;
import com.daltetra.lambda.model.serverconfig.LambdaServiceGenTag;
import com.daltetra.lambda.server.LambdaAPIControllerBase;
import com.daltetra.lambda.services.ServiceManager;
import com.daltetra.lambda.services.ServicesService;

import java.io.File;
import java.util.List;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.multipart.MultipartFile;

@Controller
public class ServicesAdminController extends LambdaAPIControllerBase {
	@Autowired private AuthVerificationService authService;
	@Autowired private ServicesService servicesService;
	
	@Autowired private AuditTrailService auditTrailService;
	
	@AuditedCall({"msgType", "api-services-list"})
	@RequestMapping(value="/admin/api/services", method=RequestMethod.GET)
	public void listServices(HttpServletRequest req, HttpServletResponse resp) throws Exception {
		authService.checkAdmin(req);
		writeJSON(resp, servicesService.listServices());
	}
	
	@RequestMapping(value="/admin/api/services", method=RequestMethod.POST)
	public void createService(HttpServletRequest req, HttpServletResponse resp, @RequestParam(required=false, defaultValue="false") boolean ignoreIfExists) throws Exception {
		authService.checkAdmin(req);
		// The body is read as JSON into ProtoService, and only its serviceId is used.
		ProtoService pservice = JSON.parse(req.getInputStream(), ProtoService.class);
		
		// A null parse result and a blank id such as "  " are both rejected with the bad-creation
		// error code before anything is created.
		if (pservice == null || StringUtils.isBlank(pservice.serviceId)) {
			throw new APIIllegalArgumentException(LambdaAPICodes.ERR_APINODE_BAD_SERVICE_CREATION_CALL, "No service id");
		}
		
		// With ignoreIfExists set and a manager already registered for the id, the call answers OK
		// without creating or auditing anything. Otherwise creation proceeds, and createService
		// alone decides what happens for an existing id.
		if (ignoreIfExists && servicesService.getServiceManager(pservice.serviceId) != null) {
			writeSimpleOK(resp);
			return;
		}
		
		servicesService.createService(pservice.serviceId);
		writeSimpleOK(resp);
		
		// Emitted only on the creating path, after the OK has been written.
		auditTrailService.generic("api-service-create").with("serviceId", pservice.serviceId).emit();
	}
	
	@AuditedCall({"msgType", "api-service-delete", "serviceId", "${serviceId}"})
	@RequestMapping(value="/admin/api/services/{serviceId:.+}", method=RequestMethod.DELETE)
	public void deleteService(HttpServletRequest req, HttpServletResponse resp,
			@PathVariable String serviceId
			) throws Exception {
		authService.checkAdmin(req);
		
		logger.info("Disabling the service");
		// The service is disabled first and destroyed second; writeSimpleOK is reached only if
		// destroyService returns without throwing.
		servicesService.disableServiceNoFail(serviceId);
		logger.info("Destroying the service");
		servicesService.destroyService(serviceId);

		writeSimpleOK(resp);
	}

	@AuditedCall({"msgType", "api-service-list-generations", "serviceId", "${serviceId}"})
	@RequestMapping(value="/admin/api/services/{serviceId}/generations", method=RequestMethod.GET)
	public void listAvailableGenerations(HttpServletRequest req, HttpServletResponse resp,
			@PathVariable String serviceId
			) throws Exception {
		authService.checkAdmin(req);
		List<LambdaServiceGenTag.WithStatus> generations = servicesService.getGenerations(serviceId);
		// The JSON is assembled by hand, wrapping the serialized list as {"generations": [...]};
		// an empty list gives {"generations":[]}.
		writeJSONString(resp, "{\"generations\":" + JSON.json(generations) + "}");
	}

	@AuditedCall({"msgType", "api-service-import", "serviceId", "${serviceId}", "source", "file", "filePath", "${filePath}"})
	@RequestMapping(value="/admin/api/services/{serviceId}/generations/actions/importFromArchive", method=RequestMethod.POST)
	public void importGenerationFromArchive(HttpServletRequest req, HttpServletResponse resp,
			@PathVariable String serviceId, @RequestParam String filePath
			) throws Exception {
		authService.checkAdmin(req);
		// filePath names a file on this node's own file system rather than an upload, and the File
		// built from it is passed to the import as is.
		servicesService.importGenerationFromArchive(serviceId, new File(filePath));
		writeSimpleOK(resp);
	}
	
	@AuditedCall({"msgType", "api-service-import", "serviceId", "${serviceId}", "source", "dir", "dirPath", "${dirPath}"})
	@RequestMapping(value="/admin/api/services/{serviceId}/generations/actions/importFromDirectory", method=RequestMethod.POST)
	public void importGenerationFromDirectory(HttpServletRequest req, HttpServletResponse resp,
			@PathVariable String serviceId, @RequestParam String dirPath
			) throws Exception {
		authService.checkAdmin(req);
		// As with the archive import, dirPath is a path on this node, handed over as a File
		// without further checks here.
		servicesService.importGenerationFromDir(serviceId, new File(dirPath));
		writeSimpleOK(resp);
	}
	
	@AuditedCall({"msgType", "api-service-import", "serviceId", "${serviceId}", "source", "stream"})
	@RequestMapping(value="/admin/api/services/{serviceId}/generations/actions/importFromStream", method=RequestMethod.POST)
	public void importGenerationFromStream(HttpServletRequest req, HttpServletResponse resp,
			@PathVariable String serviceId, @RequestParam("file") MultipartFile filePart
			) throws Exception {
		authService.checkAdmin(req);
		// The uploaded part's stream is handed to the import directly; the original filename only
		// appears in the log.
		logger.info("Importing generation from upload stream: " + filePart.getOriginalFilename());
		servicesService.importGenerationFromStream(serviceId, filePart.getInputStream());
		writeSimpleOK(resp);
	}
	
	@AuditedCall({"msgType", "api-service-preload", "serviceId", "${serviceId}"})
	@RequestMapping(value="/admin/api/services/{serviceId}/generations/{generationId}/preload", method=RequestMethod.POST)
	public void preloadGeneration(HttpServletRequest req, HttpServletResponse resp,
			@PathVariable String serviceId, @PathVariable String generationId,
			@RequestParam(required=false) boolean forceRebuildCodeEnvs) throws Exception {
		authService.checkAdmin(req);
		// forceRebuildCodeEnvs is optional, and Spring binds a missing primitive boolean as false,
		// so a plain preload call does not force a rebuild.
		servicesService.preloadGeneration(serviceId, generationId, forceRebuildCodeEnvs);
		writeSimpleOK(resp);
	}
	
	@AuditedCall({"msgType", "api-service-disable", "serviceId", "${serviceId}"})
	@RequestMapping(value="/admin/api/services/{serviceId}/actions/disable", method=RequestMethod.POST)
	public void disableService(HttpServletRequest req, HttpServletResponse resp,
			@PathVariable String serviceId) throws Exception {
		authService.checkAdmin(req);
		servicesService.disableService(serviceId);
		writeSimpleOK(resp);
	}
	
	@AuditedCall({"msgType", "api-service-enable", "serviceId", "${serviceId}"})
	@RequestMapping(value="/admin/api/services/{serviceId}/actions/enable", method=RequestMethod.POST)
	public void enableService(HttpServletRequest req, HttpServletResponse resp,
			@PathVariable String serviceId) throws Exception {
		authService.checkAdmin(req);
		servicesService.enableService(serviceId);
		writeSimpleOK(resp);
	}

	@AuditInline
	@RequestMapping(value="/admin/api/services/{serviceId}/actions/setMapping", method=RequestMethod.POST)
	public void setMapping(HttpServletRequest req, HttpServletResponse resp,
			@PathVariable String serviceId) throws Exception {
		authService.checkAdmin(req);
		GenerationsMapping mapping = JSON.parse(req.getInputStream(), GenerationsMapping.class);
		// Validate.notNull throws IllegalArgumentException when the body deserializes to null, so
		// in that case no mapping is applied and nothing is audited.
		Validate.notNull(mapping);
		
		servicesService.setMapping(serviceId, mapping);
		writeSimpleOK(resp);
		
		// The audit record carries the mapping serialized again as JSON, so it shows the mapping
		// as parsed rather than the raw request text.
		auditTrailService.generic("api-service-set-mapping").with("serviceId", serviceId)
			.with("used-mapping", JSON.json(mapping))
			.emit();
	}

	@AuditInline
	@RequestMapping(value="/admin/api/services/{serviceId}/actions/switchToNewest", method=RequestMethod.POST)
	public void switchToNewest(HttpServletRequest req, HttpServletResponse resp,
			@PathVariable String serviceId) throws Exception {
		authService.checkAdmin(req);
		// The generation chosen by switchToNewestGeneration is returned to the caller as
		// {"switchedToGeneration": "<id>"} and also recorded in the audit event.
		String usedGeneration = servicesService.switchToNewestGeneration(serviceId);
		writeJSON(resp, CollectionUtils.appendableSSMap().put("switchedToGeneration", usedGeneration).get());
		
		auditTrailService.generic("api-service-switch-to-newest").with("serviceId", serviceId)
			.with("used-switchedToGeneration", usedGeneration)
			.emit();
	}

	/**
	 * The .+ pattern on generationId lets generation ids contain dots.
	 */
	@AuditInline
	@RequestMapping(value="/admin/api/services/{serviceId}/actions/switchTo/{generationId:.+}", method=RequestMethod.POST)
	public void switchToGeneration(HttpServletRequest req, HttpServletResponse resp,
			@PathVariable String serviceId, @PathVariable String generationId) throws Exception {
		authService.checkAdmin(req);
		servicesService.switchToSingleGeneration(serviceId, generationId);
		writeSimpleOK(resp);
		
		auditTrailService.generic("api-service-switch-to-generation").with("serviceId", serviceId)
			.with("used-switchedToGeneration", generationId)
			.emit();
	}

	@AuditedCall({"msgType", "api-service-delete-generation", "serviceId", "${serviceId}", "generationId", "${generationId}"})
	@RequestMapping(value="/admin/api/services/{serviceId}/generations/{generationId:.+}", method=RequestMethod.DELETE)
	public void deleteGeneration(HttpServletRequest req, HttpServletResponse resp,
			@PathVariable String serviceId, @PathVariable String generationId) throws Exception {
		authService.checkAdmin(req);
		servicesService.destroyGeneration(serviceId, generationId);
		writeSimpleOK(resp);
	}

	@AuditedCall({"msgType", "api-service-list-generations", "serviceId", "${serviceId}"})
	@RequestMapping(value="/admin/api/services/{serviceId}/mapping", method=RequestMethod.GET)
	public void getCurrentMapping(HttpServletRequest req, HttpServletResponse resp,
			@PathVariable String serviceId) throws Exception {
		authService.checkAdmin(req);
		// Uses getServiceManagerCheck, whereas createService calls getServiceManager and reads a
		// null result as "no such service".
		writeJSON(resp, servicesService.getServiceManagerCheck(serviceId).getCurrentGenerationsMapping());
	}

	@AuditedCall({"msgType", "api-service-set-not-alive", "serviceId", "${serviceId}"})
	@RequestMapping(value="/admin/api/services/{serviceId}/actions/setNotAlive", method=RequestMethod.POST)
	public void setNotAlive(HttpServletRequest req, HttpServletResponse resp, @PathVariable String serviceId) throws Exception {
		authService.checkAdmin(req);
		// This toggles the alive flag on this one service's manager, which is separate from the
		// AliveService switch in MonitoringController.
		ServiceManager sm = servicesService.getServiceManagerCheck(serviceId);
		sm.setNotAlive();
		writeSimpleOK(resp);
	}

	@AuditedCall({"msgType", "api-service-set-alive", "serviceId", "${serviceId}"})
	@RequestMapping(value="/admin/api/services/{serviceId}/actions/setAlive", method=RequestMethod.POST)
	public void setAlive(HttpServletRequest req, HttpServletResponse resp, @PathVariable String serviceId) throws Exception {
		authService.checkAdmin(req);
		ServiceManager sm = servicesService.getServiceManagerCheck(serviceId);
		sm.setAlive();
		writeSimpleOK(resp);
	}
	
	/**
	 * Used only by the two endpoint-settings handlers below, to resolve files under
	 * config/services.
	 */
	@Autowired private LambdaContext lambdaContext;
	@AuditedCall({"msgType", "api-service-reset-endpoint-settings", "serviceId", "${serviceId}"})
	@RequestMapping(value="/admin/api/services/{serviceId}/actions/reset-endpoints-settings", method=RequestMethod.POST)
	public void resetEndpointsSettings(HttpServletRequest req, HttpServletResponse resp, @PathVariable String serviceId) throws Exception {
		authService.checkAdmin(req);
		
		File serviceFolder = lambdaContext.getFile("config/services", serviceId);
		// The service's settings folder must pass the isWithin check against the config/services
		// root before anything is deleted; a failing check throws DKUSecurityException.
		if (!DKUFileUtils.isWithin(lambdaContext.getFile("config/services"), serviceFolder)) {
			throw new DKUSecurityException("Invalid file");
		}
		// A missing folder is not an error: the call still answers OK, so resetting twice gives
		// the same result.
		if (serviceFolder.exists()) {
			DKUFileUtils.deleteDirectory(serviceFolder);
		}

		writeSimpleOK(resp);
	}

	@AuditedCall({"msgType", "api-service-set-endpoint-settings", "serviceId", "${serviceId}"})
	@RequestMapping(value="/admin/api/services/{serviceId}/endpoints/{endpointId}/settings", method=RequestMethod.POST)
	public void setEndpointSettings(HttpServletRequest req, HttpServletResponse resp, @PathVariable String serviceId, @PathVariable String endpointId) throws Exception {
		authService.checkAdmin(req);
		
		// The file is built from the segments config/services, serviceId and endpointId + ".json";
		// an endpoint named predict contributes "predict.json".
		File epServerConfig = lambdaContext.getFile("config/services", serviceId, endpointId + ".json");
		if (!DKUFileUtils.isWithin(lambdaContext.getFile("config/services"), epServerConfig)) {
			throw new DKUSecurityException("Invalid file");
		}
		// The containment check runs before the body is read, so a rejected path never parses the
		// body. An accepted body is written to the file as indented JSON.
		EndpointServerSideConfig essc = getRequestBodyAs(req, EndpointServerSideConfig.class);
		JSON.prettyToFile(essc, epServerConfig);
		
		writeSimpleOK(resp);
	}

	/**
	 * Request body shape for createService, of which only serviceId is read.
	 */
	static class ProtoService {
		String serviceId;
	}

	/**
	 * Logger for the delete progress messages and the stream-import filename.
	 */
	private static DKULogger logger = DKULogger.getLogger("dku.lambda.admin.api");
}
