/*
 * Base for deployments on fully managed infrastructures, built on the Docker deployment manager.
 * Subclasses supply the deployment, infra, config manager, status reporter, full-check report and
 * resource deletion. This class adds a variables context scoped to the deployment, a lookup of the
 * active generation's published package, and the diagnosis flow. A diagnosis runs as a future: it
 * makes a timestamped directory under tmp/api_deployer_diag/<deployment id>, sends logging to
 * diag.log and to a live log tail, and hands the directory to the subclass's diagnosisInternal.
 * getDiagnosis later zips a named run directory into the HTTP response.
 */
package com.daltetra.dip.apideployer.deployments;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.apideployer.datamodel.actual.AbstractFullyManagedStatusReporter;
import com.daltetra.dip.apideployer.datamodel.actual.DeploymentStatusReport;
import com.daltetra.dip.apideployer.datamodel.actual.PublishedApiServicePackageInfo;
import com.daltetra.dip.apideployer.datamodel.config.AbstractFullyManagedAPIDeployment;
import com.daltetra.dip.apideployer.datamodel.config.AbstractFullyManagedAPIDeploymentInfra;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.export.ZipUnzipDir;
import com.daltetra.dip.externalinfras.azureml.AzureMLUtils;
import com.daltetra.dip.futures.AutoSmartLogTailRedirect;
import com.daltetra.dip.futures.ExtraLogFileAppender;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.FutureThreadBase;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKUDateUtils;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.SmartLogTail;
import com.daltetra.dip.variables.HierarchicalVariablesContext;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.variables.VariablesService;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.sql.SQLException;

import javax.annotation.Nonnull;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractFullyManagedAPIServiceDeploymentManager extends AbstractAPIServiceDockerDeploymentManager {
	/**
	 * File names offered to subclasses for the parts written into a diagnosis directory.
	 */
	protected static final String DIAGNOSIS_DEPLOYMENT_INFO_FILENAME = "deployment-info.json";
	protected static final String DIAGNOSIS_DEPLOYMENT_FILENAME = "deployment.json";
	protected static final String DIAGNOSIS_INFRA_FILENAME = "infra.json";
	protected static final String DIAGNOSIS_LOCAL_SUMMARY_FILENAME = "local-summary.json";
	protected static final String DIAGNOSIS_REMOTE_SUMMARY_FILENAME = "remote-summary.json";
	protected static final String DIAGNOSIS_STATUS_REPORT_FILENAME = "status-report.json";
	protected static final String DIAGNOSIS_VERSIONS_FILENAME = "versions.json";
	@Override
	protected abstract AbstractFullyManagedAPIDeployment getDeployment();
	@Override
	protected abstract AbstractFullyManagedAPIDeploymentInfra getInfra();
	protected abstract FullyManagedAPIServiceDeploymentConfigManager getConfigManager();
	protected abstract AbstractFullyManagedStatusReporter getDeploymentStatusReporter();

	/** Get raw data in order to perform a complete check */
	public abstract DeploymentStatusReport getFullCheckReport_NT(AuthCtx authCtx) throws IOException, DKUSecurityException, AzureMLUtils.AzureAuthenticationException, InterruptedException, URISyntaxException, SQLException;
	/** Delete the resources hosted in the Fully Managed infrastructure */
	public abstract void deleteResources_NT(AuthCtx authCtx) throws CodedException, IOException, SQLException;

	/**
	 * These fields are filled by the autowire call in the constructor, not by Spring creating the
	 * object.
	 */
	@Autowired
	protected AuditTrailService auditTrailService;
	@Autowired
	protected FutureService futureService;
	@Autowired
	protected APIServiceDeploymentsService apiServiceDeploymentsService;
	@Autowired
    private VariablesService variablesService;

	/**
	 * Package-private, so only classes in this package can extend it directly.
	 */
	AbstractFullyManagedAPIServiceDeploymentManager(int connectTimeout, int socketTimeout) {
		super(connectTimeout, socketTimeout);
		// Autowires this instance at construction time, so the services above can be used as soon
		// as the constructor returns.
		SpringUtils.getInstance().autowire(this);
	}

	/**
	 * Returns the global context. When it is hierarchical, a level holding the deployment, infra,
	 * published service and deployed service ids is added to it first; any other kind of context
	 * is returned unchanged.
	 */
	protected VariablesContext getVariablesContext() {
		VariablesContext variablesContext = variablesService.getGlobalContext();
		if (variablesContext instanceof HierarchicalVariablesContext) {
		    JsonObject variables = new JsonObject();
		    variables.addProperty("apiDeploymentId", getDeployment().id);
		    variables.addProperty("infraId", getInfra().id);
		    variables.addProperty("publishedServiceId", getDeployment().publishedServiceId);
		    // A blank deployed service id falls back to the published one, for example "" and
		    // "svc" give "svc".
		    String deployedServiceId = StringUtils.defaultIfBlank(getDeployment().deployedServiceId, getDeployment().publishedServiceId);
		    variables.addProperty("deployedServiceId", deployedServiceId);
		    ((HierarchicalVariablesContext) variablesContext).addLevel(variables);
		}
		return variablesContext;
	}

	/**
	 * Never returns null. A generation missing from the published service ends in
	 * UnsupportedOperationException rather than a null result.
	 */
	@Nonnull
	protected PublishedApiServicePackageInfo getPackageInfo_NT(AuthCtx authCtx) throws UnauthorizedException, IOException {
		String publishedServiceId = getDeployment().publishedServiceId;
		String generation = getDeployment().getActiveGeneration();
		PublishedApiServicePackageInfo packageInfo = publishedAPIServicesService.getPublishedPackageOrNull_Check_NT(publishedServiceId, generation, authCtx);
		if (packageInfo == null) {
			throw new UnsupportedOperationException(String.format("Generation %s not found in service %s.", generation, publishedServiceId));
		}
		return packageInfo;
	}

	@Override
	FutureResponse<String> startDiagnosis(AuthCtx authCtx) throws Exception {
		SmartLogTail logTail = new SmartLogTail();
		SimpleFutureThread<String> ft = new SimpleFutureThread<String>(authCtx) {
			@Override
			protected String compute() throws Exception {
				// Opens a four-step progress state for the duration of the diagnosis and closes it
				// when compute returns or throws.
				try (FutureProgress.AutocloseableFutureProgressState fps = FutureProgress.pushAutoCloseableState("Diagnosing Fully Managed deployment", 4, FutureProgressState.StateUnit.NONE)) {
					return diagnosis(authCtx, logTail, this);
				}
			}
			@Override
			public FuturePayload getPayload() {
				return FuturePayload.newSimple("diag_fully_managed_api_deployment", "Get diagnostic of Fully Managed deployment: " + getDeployment().id);
			}
			// Returns a snapshot, so callers read a fixed copy of the log while the diagnosis
			// keeps writing to logTail.
			public SmartLogTail getLog() {
				return logTail.snapshot();
			}
		};
		return futureService.runFuture(ft, 0, new TypeToken<FutureResponse<String>>() {});
	}

	/**
	 * The directory name ends with a file-friendly local timestamp, and the same timestamp is
	 * passed on to diagnosisInternal. This directory name is what getDiagnosis later receives as
	 * diagnosticName.
	 */
	private String diagnosis(AuthCtx authCtx, SmartLogTail logTail, FutureThreadBase<?> future) throws Exception {
		String fileFriendlyLocalNow = DKUDateUtils.isoFormatFileFriendlyLocalNow();
		File tmpDir = DKUApp.getFile("tmp", "api_deployer_diag", getDeployment().id, "dss-api-diag-" + fileFriendlyLocalNow);
		DKUFileUtils.mkdirs(tmpDir);

		ExtraLogFileAppender.setupIfNeeded();
		// The extra log file goes inside the run directory, so diag.log is part of the zip
		// returned by getDiagnosis.
		ExtraLogFileAppender.startLoggingToExtraFile(new File(tmpDir, "diag.log"));
		// While diagnosisInternal runs, log output is also sent to logTail, which is the log the
		// future exposes.
		try (AutoSmartLogTailRedirect asltr = new AutoSmartLogTailRedirect(logTail)) {
			return diagnosisInternal(authCtx, tmpDir, fileFriendlyLocalNow, future);
		} finally {
			// Runs even when the diagnosis throws, so logging to diag.log stops when the diagnosis
			// ends.
			ExtraLogFileAppender.stopLoggingToExtraFile();
		}
	}

	/**
	 * Subclasses write their diagnostic files into tmpDir and return the result of the future.
	 */
	abstract protected String diagnosisInternal(AuthCtx authCtx, File tmpDir, String fileFriendlyLocalNow, FutureThreadBase<?> future) throws Exception;

	@Override
	void getDiagnosis(AuthCtx authCtx, HttpServletResponse resp, String diagnosticName) throws Exception {
		File diagBaseDir = DKUApp.getFile("tmp", "api_deployer_diag", getDeployment().id);
		File runDir = DKUApp.getFile("tmp", "api_deployer_diag", getDeployment().id, diagnosticName);
		// Serves only a directory that exists and resolves strictly inside this deployment's
		// diagnosis base. A name such as "../other/x" resolves outside it and gets the 404.
		if (isInsideDir(diagBaseDir, runDir) && runDir.exists()) {
			resp.setContentType("application/zip");
			resp.setHeader("Content-Disposition", "attachment; filename=\"" + diagnosticName + ".zip\"");
			resp.setStatus(200);
			try (BufferedOutputStream bos = new BufferedOutputStream(resp.getOutputStream())) {
				// The try block closes the buffered stream, which also closes the response output
				// stream.
				ZipUnzipDir.zipDirectoryToStream(runDir, bos);
			}
		} else {
			resp.setStatus(404);
			resp.getWriter().write("Diagnostic dir not found");
		}
	}

	/**
	 * Canonical paths resolve ".." and links before comparing. The added separator means the base
	 * directory itself, or a sibling such as "d1x" next to "d1", does not count as inside.
	 */
	private static boolean isInsideDir(File baseDir, File file) throws IOException {
		String basePath = baseDir.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		return filePath.startsWith(basePath + File.separator);
	}
}
