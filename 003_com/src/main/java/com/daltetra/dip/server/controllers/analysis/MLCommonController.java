/*
 * Serves HTTP endpoints that act on trained models of any kind: saving user metadata, deleting
 * models, and exporting training/test data, predicted data or timeseries residuals through
 * ExportService. Each endpoint checks permission inside a short read transaction. Only deletion
 * also does its work inside that transaction. All three export endpoints share one pattern: parse
 * the id, resolve the mandatory user, check read access, build an ExportInput and hand it to
 * handleExportRequest. Each then audits success, or audits the failure and rethrows.
 */
package com.daltetra.dip.server.controllers.analysis;

import com.daltetra.dip.analysis.coreservices.MLBaseService;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.model.core.ModelUserMeta;
import com.daltetra.dip.export.ExportParams;
import com.daltetra.dip.export.ExportService;
import com.daltetra.dip.export.ExportStatus;
import com.daltetra.dip.export.input.ExportInput;
import com.daltetra.dip.export.input.ExportPredictedDataInput;
import com.daltetra.dip.export.input.ExportTimeseriesResiduals;
import com.daltetra.dip.export.input.ExportTrainTestDataInput;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.notifications.backend.ModelVersionChangedEvent;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.JSON;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class MLCommonController extends DIPInternalControllerBase {
	@Autowired private TransactionService transactionService;
	@Autowired private MLBaseService mlBaseService;
	@Autowired private ProjectsService projectsService;
	@Autowired private AuditTrailService auditTrailService;
	@Autowired private PubSubService pubSubService;
    @Autowired private UIAuthService authService;
    @Autowired private ExportService exportService;

	@AuditedCall({"msgType", "ml-model-save-meta", "modelId", "${fullModelId}"})
    @RequestMapping("/api/ml/save-model-user-meta")
    public void setModelMeta(HttpServletRequest req, HttpServletResponse resp,
    		@RequestParam String fullModelId,
    		@RequestParam ModelUserMeta data) throws Exception {
        // Needs WRITE_CONF. The metadata is saved after the transaction closes.
        FullModelId fmi = FullModelId.parse(fullModelId);
        try (Transaction t = transactionService.beginRead()) {
        	projectsService.checkPerm(req, fmi.getProjectKey(), ProjectLevelPrivilegeType.WRITE_CONF);
        }
        mlBaseService.saveModelUserMeta(fmi, data);
        // Published after the save, so listeners reacting to the event see the new metadata. The
        // event carries the id string exactly as received.
        pubSubService.publish(new ModelVersionChangedEvent(fullModelId));
    }

	@AuditInline
    @RequestMapping("/api/ml/delete-models")
    public void deleteModels(HttpServletRequest req, HttpServletResponse resp,
    		@RequestParam String list) throws Exception {

        // The request parameter is a JSON array of full model id strings.
        List<String> fullModelIds = JSON.parse(list, List.class);
        try (Transaction t = transactionService.beginRead()) {
        	// Each id is parsed, checked for WRITE_CONF and audited in turn. If the third id fails
        	// its check, the first two already have delete audit entries but nothing is deleted.
        	for (String fmiStr : fullModelIds) {
		        FullModelId fmi = FullModelId.parse(fmiStr);
		        projectsService.checkPerm(req, fmi.getProjectKey(), ProjectLevelPrivilegeType.WRITE_CONF);
				auditTrailService.generic("ml-model-delete").with("modelId", fmiStr).emit();
        	}
            // Reached only after every id has passed its check. All ids are deleted in one call.
            mlBaseService.deleteModels(fullModelIds);
        }
    }

	@AuditInline
    @RequestMapping("/api/ml/export-model-dataset")
    @ResponseBody
    public ExportStatus exportModelDataset(HttpServletRequest req, HttpServletResponse resp,
    		@RequestParam String fullModelId,
    		@RequestParam ExportParams exportParams) throws Exception {
		// The try covers parsing, authorization and the export, so a failure in any of them
		// produces a failure audit entry before being rethrown.
		try {
			FullModelId parsedFullModelId = FullModelId.parse(fullModelId);
		    AuthCtx authCtx;
		    try (Transaction t = transactionService.beginRead()) {
			    authCtx = authService.getMandatoryUser(req);
			    // project.getUnderlyingStore() implement a different authorization logic so we check both
	        	projectsService.failIfNoReadAccess(authCtx, parsedFullModelId.getUnderlyingStore(), parsedFullModelId.getProjectKey());
		    }
		    // Exports the model's train/test data.
		    ExportInput input = new ExportTrainTestDataInput(parsedFullModelId);
        	// Export parameters such as destination dataset and overwrite flag come from the
        	// request. The same values are copied into the audit entry.
        	ExportStatus ret = exportService.handleExportRequest(authCtx, input, exportParams);

	        auditTrailService.generic("ml-model-export-dataset")
				.with("modelId", fullModelId)
				.with("destinationDatasetName", exportParams.destinationDatasetName)
				.with("destinationDatasetConnection", exportParams.destinationDatasetConnection)
				.with("overwriteDestinationDataset", exportParams.overwriteDestinationDataset)
			.emit();

        	return ret;
		} catch (Exception e) {
	        // Logs the failure with the same fields as the success entry, then rethrows the
	        // original exception unchanged.
	        auditTrailService.failure("ml-model-export-dataset", e)
				.with("modelId", fullModelId)
				.with("destinationDatasetName", exportParams.destinationDatasetName)
				.with("destinationDatasetConnection", exportParams.destinationDatasetConnection)
				.with("overwriteDestinationDataset", exportParams.overwriteDestinationDataset)
	        .emit();
	        throw e;
		}
    }

	@AuditInline
    @RequestMapping("/api/ml/export-model-predicted-data")
    @ResponseBody
    public ExportStatus exportModelPredictedData(HttpServletRequest req, HttpServletResponse resp,
    		@RequestParam String fullModelId,
    		@RequestParam ExportParams exportParams) throws Exception {
		try {
			FullModelId parsedFullModelId = FullModelId.parse(fullModelId);
		    AuthCtx authCtx;
		    try (Transaction t = transactionService.beginRead()) {
			    authCtx = authService.getMandatoryUser(req);
			    // project.getUnderlyingStore() implement a different authorization logic so we check both
	        	projectsService.failIfNoReadAccess(authCtx, parsedFullModelId.getUnderlyingStore(), parsedFullModelId.getProjectKey());
		    }
		    // Unlike the train/test input, the predicted-data input also receives the caller's
		    // AuthCtx.
		    ExportInput input = new ExportPredictedDataInput(parsedFullModelId, authCtx);
        	ExportStatus ret = exportService.handleExportRequest(authCtx, input, exportParams);

	        auditTrailService.generic("ml-model-export-predicted-data")
			.with("modelId", fullModelId)
			.with("destinationDatasetName", exportParams.destinationDatasetName)
			.with("destinationDatasetConnection", exportParams.destinationDatasetConnection)
			.with("overwriteDestinationDataset", exportParams.overwriteDestinationDataset)
			.emit();

        	return ret;
		} catch (Exception e) {
	        auditTrailService.failure("ml-model-export-predicted-data", e)
				.with("modelId", fullModelId)
				.with("destinationDatasetName", exportParams.destinationDatasetName)
				.with("destinationDatasetConnection", exportParams.destinationDatasetConnection)
				.with("overwriteDestinationDataset", exportParams.overwriteDestinationDataset)
	        .emit();
	        throw e;
		}
    }

	@AuditInline
    @RequestMapping("/api/ml/export-timeseries-residuals")
    @ResponseBody
    public ExportStatus exportTimeseriesResiduals(HttpServletRequest req, HttpServletResponse resp,
    		@RequestParam String fullModelId,
    		@RequestParam ExportParams exportParams) throws Exception {
		try {
			FullModelId parsedFullModelId = FullModelId.parse(fullModelId);
		    AuthCtx authCtx;
		    try (Transaction t = transactionService.beginRead()) {
			    authCtx = authService.getMandatoryUser(req);
			    // project.getUnderlyingStore() implement a different authorization logic so we check both
	        	projectsService.failIfNoReadAccess(authCtx, parsedFullModelId.getUnderlyingStore(), parsedFullModelId.getProjectKey());
		    }
		    // Exports the residuals of a timeseries model.
		    ExportInput input = new ExportTimeseriesResiduals(parsedFullModelId);
		    // Overrides any filename base sent by the client. For example, id "P.a.b" gives
		    // "residuals_P.a.b".
		    exportParams.filenameBase = "residuals_"+fullModelId;
        	ExportStatus ret = exportService.handleExportRequest(authCtx, input, exportParams);

	        auditTrailService.generic("ml-model-export-timeseries-residuals")
				.with("modelId", fullModelId)
				.with("destinationDatasetName", exportParams.destinationDatasetName)
				.with("destinationDatasetConnection", exportParams.destinationDatasetConnection)
				.with("overwriteDestinationDataset", exportParams.overwriteDestinationDataset)
			.emit();

        	return ret;
		} catch (Exception e) {
	        auditTrailService.failure("ml-model-export-timeseries-residuals", e)
				.with("modelId", fullModelId)
				.with("destinationDatasetName", exportParams.destinationDatasetName)
				.with("destinationDatasetConnection", exportParams.destinationDatasetConnection)
				.with("overwriteDestinationDataset", exportParams.overwriteDestinationDataset)
	        .emit();
	        // Unlike the two other export endpoints, this one wraps the failure, so callers
	        // receive a RuntimeException whose cause is the original exception.
	        throw new RuntimeException(e);
		}
        
    }



}
