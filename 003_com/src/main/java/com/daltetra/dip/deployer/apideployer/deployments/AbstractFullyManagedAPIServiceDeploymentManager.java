/*
 * Base for fully managed API deployments, built on the Docker deployment manager. The constructor
 * autowires the instance, and subclasses supply the config manager, status reporter, full check
 * and resource deletion. getVariablesContext adds deployment ids to the global variables, and
 * getPackageInfo_NT resolves the published package for the active generation. Diagnosis runs in
 * two phases. startDiagnosis launches a future that creates a timestamped directory under
 * tmp/api_deployer_diag/<deployment id>, logs into it and delegates to diagnosisInternal.
 * getDiagnosis later streams a named directory as a zip.
 */
package com.daltetra.dip.deployer.apideployer.deployments;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.deployer.apideployer.datamodel.actual.AbstractFullyManagedStatusReporter;
import com.daltetra.dip.deployer.apideployer.datamodel.actual.DeploymentStatusReport;
import com.daltetra.dip.deployer.apideployer.datamodel.actual.PublishedApiServicePackageInfo;
import com.daltetra.dip.deployer.apideployer.datamodel.config.AbstractFullyManagedAPIDeployment;
import com.daltetra.dip.deployer.apideployer.datamodel.config.AbstractFullyManagedAPIDeploymentInfra;
import com.daltetra.dip.deployer.common.deploymentinfo.DeploymentInfoCRUDService;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.export.ZipUnzipDir;
import com.daltetra.dip.futures.AutoSmartLogTailRedirect;
import com.daltetra.dip.futures.ExtraLogFileAppender;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureThreadBase;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKUDateUtils;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.SmartLogTail;
import com.daltetra.dip.variables.HierarchicalVariablesContext;
import com.daltetra.dip.variables.VariablesContext;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.sql.SQLException;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NonNull;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractFullyManagedAPIServiceDeploymentManager extends AbstractAPIServiceDockerDeploymentManager {

	//=================================================================================================================
	// Protected static fields
	//=================================================================================================================
	protected static final String DIAGNOSIS_DEPLOYMENT_INFO_FILENAME = "deployment-info.json";
	/**
	 * Shared names for the JSON files of a diagnosis directory, so subclasses write under the same
	 * names.
	 */
	protected static final String DIAGNOSIS_DEPLOYMENT_FILENAME = "deployment.json";
	protected static final String DIAGNOSIS_INFRA_FILENAME = "infra.json";
	protected static final String DIAGNOSIS_LOCAL_SUMMARY_FILENAME = "local-summary.json";
	protected static final String DIAGNOSIS_REMOTE_SUMMARY_FILENAME = "remote-summary.json";
	protected static final String DIAGNOSIS_STATUS_REPORT_FILENAME = "status-report.json";
	protected static final String DIAGNOSIS_VERSIONS_FILENAME = "versions.json";

	//=================================================================================================================
	// AutoWired fields
	//=================================================================================================================
	@Autowired protected DeploymentInfoCRUDService deploymentInfoCRUDService;


	//=================================================================================================================
	// constructors
	//=================================================================================================================
	AbstractFullyManagedAPIServiceDeploymentManager(AuthCtx authCtx, int connectTimeout, int socketTimeout) {
		super(authCtx, connectTimeout, socketTimeout);
		// Runs after the super constructor and injects this object's @Autowired fields, including
		// those declared in AbstractAPIServiceDockerDeploymentManager such as variablesService.
		SpringUtils.getInstance().autowire(this);
	}

    //=================================================================================================================
    // Accessors & mutators
    //=================================================================================================================
	@Override
	protected abstract AbstractFullyManagedAPIDeployment getDeployment();

    @Override
	protected abstract AbstractFullyManagedAPIDeploymentInfra getInfra();

	protected abstract FullyManagedAPIServiceDeploymentConfigManager getConfigManager();

	protected abstract AbstractFullyManagedStatusReporter getDeploymentStatusReporter();

	//=================================================================================================================
	// Abstract interface
	//=================================================================================================================
	public abstract DeploymentStatusReport getFullCheckReport_NT() throws Exception;
	public abstract void deleteResources_NT() throws CodedException, IOException, SQLException, InterruptedException;

	/**
	 * When the global context is hierarchical, a level is added with four ids: deployment id,
	 * infra id, published service id and deployed service id. Any other context is returned
	 * without them.
	 */
	protected VariablesContext getVariablesContext() {
		VariablesContext variablesContext = variablesService.getForGlobal();
		if (variablesContext instanceof HierarchicalVariablesContext) {
			JsonObject variables = new JsonObject();
			variables.addProperty("apiDeploymentId", getDeployment().id);
			variables.addProperty("infraId", getInfra().id);
			variables.addProperty("publishedServiceId", getDeployment().publishedServiceId);
			// Falls back to the published id when the deployed id is blank. For example,
			// deployedServiceId "" and publishedServiceId "svc" give "svc".
			String deployedServiceId = StringUtils.defaultIfBlank(getDeployment().deployedServiceId, getDeployment().publishedServiceId);
			variables.addProperty("deployedServiceId", deployedServiceId);
			((HierarchicalVariablesContext)variablesContext).addLevel(variables);
		}

		return variablesContext;
	}

	//=================================================================================================================
	// Long running (non transactional) operations
	//=================================================================================================================
	protected @NonNull PublishedApiServicePackageInfo getPackageInfo_NT() throws UnauthorizedException, IOException {
		String publishedServiceId = getDeployment().publishedServiceId;
		String generation = getDeployment().getActiveGeneration();
		PublishedApiServicePackageInfo packageInfo = publishedAPIServicesService.getPublishedPackageOrNull_Check_NT(publishedServiceId, generation, authCtx);
		// A missing package for the active generation is reported as an
		// UnsupportedOperationException naming both the generation and the service.
		if (packageInfo == null) {
			throw new UnsupportedOperationException(String.format("Generation %s not found in service %s.", generation, publishedServiceId));
		}
		return packageInfo;
	}

	@Override
	FutureResponse<String> startDiagnosis() throws Exception {
		SmartLogTail logTail = new SmartLogTail();
		// compute and getLog share the same logTail. diagnosis fills it through a redirect, and
		// getLog returns snapshots of it while the future runs.
		SimpleFutureThread<String> ft = new SimpleFutureThread<String>(authCtx) {
			@Override
			protected String compute() throws Exception {
				// Opens a progress state of 4 units for the whole diagnosis and closes it when
				// compute returns or throws.
				try (FutureProgress.AutocloseableFutureProgressState fps = FutureProgress.pushAutoCloseableState("Diagnosing Fully Managed deployment", 4, FutureProgressState.StateUnit.NONE)) {
					return AbstractFullyManagedAPIServiceDeploymentManager.this.diagnosis(logTail, this);
				}
			}

			@Override
			public FuturePayload getPayload() {
				return FuturePayload.newSimple("diag_fully_managed_api_deployment", "Get diagnostic of Fully Managed deployment: " + AbstractFullyManagedAPIServiceDeploymentManager.this.getDeployment().id);
			}

			@Override
			public SmartLogTail getLog() {
				return logTail.snapshot();
			}
		};

		// The caller gets the future's response; the String result is whatever diagnosisInternal
		// returns.
		return futureService.runFuture(ft, 0, new TypeToken<FutureResponse<String>>() {});
	}

	private String diagnosis(SmartLogTail logTail, FutureThreadBase<?> future) throws Exception {
		// The same timestamp names the directory and is passed to diagnosisInternal. getDiagnosis
		// resolves the same parent directory, so the name "dss-api-diag-<timestamp>" addresses
		// this run.
		String fileFriendlyLocalNow= DKUDateUtils.isoFormatFileFriendlyLocalNow();
		File tmpDir = DKUApp.getFile("tmp", "api_deployer_diag", getDeployment().id, "dss-api-diag-" + fileFriendlyLocalNow);
		DKUFileUtils.mkdirs(tmpDir);

		ExtraLogFileAppender.setupIfNeeded();
		// diag.log is written inside the diagnosis directory, so it is included in the zip that
		// getDiagnosis streams.
		ExtraLogFileAppender.startLoggingToExtraFile(new File(tmpDir, "diag.log"));

		// While diagnosisInternal runs, log output is also redirected into logTail. The finally
		// block stops the extra file logging even when diagnosisInternal throws.
		try (AutoSmartLogTailRedirect asltr = new AutoSmartLogTailRedirect(logTail)) {
			return diagnosisInternal(tmpDir, fileFriendlyLocalNow, future);
		} finally {
			ExtraLogFileAppender.stopLoggingToExtraFile();
		}
	}

	@Override
	void getDiagnosis(HttpServletResponse resp, String diagnosticName) throws Exception {
		// The name is joined to the path before it is checked, but the directory is used only when
		// the name passes the check below.
		File runDir = DKUApp.getFile("tmp", "api_deployer_diag", getDeployment().id, diagnosticName);
		// The diagnostic name must be a plain directory name, never a path
		boolean validName = diagnosticName != null && !diagnosticName.contains("/") && !diagnosticName.contains("\\")
				&& !diagnosticName.contains("..") && !diagnosticName.contains("\"");
		// Any name with a slash, a backslash, "..", a double quote or a null value gets 404, just
		// like a directory that does not exist.
		if (validName && runDir.exists()) {
			resp.setContentType("application/zip");
			// The name sits inside quotes in this header; the check above rejects names containing
			// a double quote.
			resp.setHeader("Content-Disposition", "attachment; filename=\"" + diagnosticName + ".zip\"");
			resp.setStatus(HttpServletResponse.SC_OK);
			// The zip is written straight to the response, and closing the buffered stream closes
			// the response output stream.
			try (BufferedOutputStream bos = new BufferedOutputStream(resp.getOutputStream())) {
				ZipUnzipDir.zipDirectoryToStream(runDir, bos);
			}
		} else {
			resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
			resp.getWriter().write("Diagnostic dir not found");
		}
	}

	/**
	 * Implementations write their diagnostic files into tmpDir and return the future's String
	 * result; the fileFriendlyLocalNow timestamp matches the directory name.
	 */
	protected abstract String diagnosisInternal(File tmpDir, String fileFriendlyLocalNow, FutureThreadBase<?> future) throws Exception;
}
