/*
 * Serves the HTTP endpoints that create and delete upload boxes, list a dataset's files, and add
 * or remove files either in a saved dataset or in the upload box named by a dataset definition
 * that has not been saved yet. Each handler authenticates the caller and, for project-scoped
 * calls, checks project privileges inside a read transaction. It also resolves the stored dataset
 * there and, for the UploadedFiles type, builds a handler for it. The file transfer itself runs
 * after that transaction block ends. The handler is closed in a finally block, and audit events
 * are emitted once the operation returns.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.datasets.fs.BuiltinFSDatasets;
import com.daltetra.dip.datasets.fs.UploadedFilesDatasetHandler;
import com.daltetra.dip.datasets.inline.InlineDatasetConfig;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.datasets.DatasetDeletionService;
import com.daltetra.dip.server.datasets.FileUploadService;
import com.daltetra.dip.server.services.ConnectionsService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.CollectionUtils;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartResolver;

@Controller
public class FileUploadController extends DIPInternalControllerBase {
	
	@Autowired
	private UIAuthService authService;
	
	@Autowired
	private ProjectsService projectsService;
	
	@Autowired
	private DatasetsDAO dao;
	
	/**
	 * Does the upload-box and dataset file work; deleteUploadBox below is called statically on the
	 * class rather than through this field.
	 */
	@Autowired
	private FileUploadService manager;
	
	@Autowired
	private MultipartResolver resolver;
	
	@Autowired
	private TransactionService transactionService;
	
	@Autowired
	private ConnectionsService connectionsService;
	
	@Autowired
	private DatasetDeletionService datasetDeletionService;

	@Autowired
	private AuditTrailService auditTrailService;

	@AuditInline
	@RequestMapping(value = "/api/datasets/upload/create-upload-box", method = RequestMethod.POST)
	public void createUploadBox(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		try (Transaction t = transactionService.beginRead()) {
			// The returned user is not used; the call is made only for its check on the request's
			// user.
			authService.getMandatoryUser(req);
			String id = manager.newUploadBox();
			logger.info("Created upload box " + id);
			writeJSON(resp, CollectionUtils.appendableSSMap()
					.put("id", id)
					.get());
			auditTrailService.generic("dataset-upload-create-uploadbox").with("uploadBoxId", id).emit();

		}
	}
	
	@AuditedCall({"msgType", "dataset-upload-delete-uploadbox", "uploadBoxId", "${uploadBoxId}"})
	@RequestMapping("/api/datasets/upload/delete-upload-box")
	public void deleteUploadBox(HttpServletRequest req, HttpServletResponse resp, @RequestParam String uploadBoxId)
			throws IOException {
		try (Transaction t = transactionService.beginRead()) {
			authService.getMandatoryUser(req);
			FileUploadService.deleteUploadBox(uploadBoxId);
		}
	}
	
	@AuditedCall({"msgType", "dataset-upload-list-files", "projectKey", "${projectKey}", "datasetName", "${datasetName}"})
	@RequestMapping("/api/datasets/upload/list-files")
	public void listFiles(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String datasetName) throws Exception {
		// Declared outside the transaction so the handler built inside it can still be used, and
		// closed, after the transaction has ended.
		UploadedFilesDatasetHandler dh = null;
		try (Transaction t = transactionService.beginRead()) {
			AuthCtx authCtx = authService.getMandatoryUser(req);
			projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
			SerializedDataset sds = dao.getMandatoryUnsafe(projectKey, datasetName);
			if ("UploadedFiles".equals(sds.type)) {
				dh = (UploadedFilesDatasetHandler) DatasetHandlerFactory.build(authCtx, Dataset.fromSerialized(sds));
			}
		}
		List<FileUploadService.UploadedFile> files = null;
		// The finally block closes the handler even when listing throws, and the exception then
		// propagates before the sort is reached.
		try {
			if (dh != null) {
				files = manager.listFilesInDataset(dh);
			} else {
				files = manager.listFilesInDataset(projectKey, datasetName);
			}
		} finally {
			if (dh != null) {
				dh.close();
			}
		}
		// Sorts ascending by path with String.compareTo, so order is case-sensitive: "B.csv" sorts
		// before "a.csv", and "a/x" before "b".
		Collections.sort(files, new Comparator<FileUploadService.UploadedFile>() {
			@Override
			public int compare(FileUploadService.UploadedFile a, FileUploadService.UploadedFile b) {
				return a.path.compareTo(b.path);
			}
		});
		writeJSON(resp, files);
	}
	
	@AuditInline
	@RequestMapping(value = "/api/datasets/upload/add-file", method = RequestMethod.POST)
	public void addFileAuto(HttpServletRequest req, HttpServletResponse resp,
			@RequestParam String projectKey,
			@RequestParam("file") MultipartFile filePart,
			@RequestParam("dataset") String datasetStr) throws Exception {
		String uploadBoxId = null;
		UploadedFilesDatasetHandler dh = null;
		// Only saved datasets set this, because their cached data may change once the file set
		// changes.
		boolean mustClearCache = false;
		AuthCtx authCtx;
		Dataset si;
		try (Transaction t = transactionService.beginRead()) {
			authCtx = authService.getMandatoryUser(req);
			projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
			// The "dataset" form field holds the dataset definition as JSON, parsed before any
			// checks that read its params.
			SerializedDataset sds = (SerializedDataset) JSON.parse(datasetStr, SerializedDataset.class);
			// Runs before the name test, so both unsaved and saved definitions need the user to be
			// allowed on any connection the posted params name.
			checkConnection(sds, authCtx);
			if (sds.name == null) { // New dataset not yet created
				// The placeholder identifier only lets a Dataset be built from a definition that
				// has no name; it is never written anywhere.
				si = Dataset.fromSerialized("fake.test-dataset", sds);
				if (!si.getType().equals("UploadedFiles") && !si.getType().equals("Inline")) {
					throw ErrorContext.iaef("Dataset type (%s) does not allow uploaded files", si.getType());
				}
				// The type string and the params class are checked separately, so a definition
				// whose declared type and params object disagree is still rejected here.
				if (si.getParams() instanceof BuiltinFSDatasets.UploadedFilesConfig) {
					uploadBoxId = si.getParamsAs(BuiltinFSDatasets.UploadedFilesConfig.class).uploadBoxId;
					
				} else if (si.getParams() instanceof InlineDatasetConfig) {
					uploadBoxId = si.getParamsAs(InlineDatasetConfig.class).uploadBoxId;
					
				} else {
					throw ErrorContext.iaef("Dataset type (%s) does not allow uploaded files", si.getType());
				}
				if (uploadBoxId == null) {
					throw ErrorContext.iae("No 'uploadBoxId' parameter in dataset");
				}
			} else { // Dataset exists
				// The client's params are discarded and the stored definition is used instead, so
				// posted JSON cannot redirect where the file goes.
				sds = dao.getMandatoryUnsafe(projectKey, sds.name); // use the stored definition
				si = Dataset.fromSerialized(sds);
				if (!si.getType().equals("UploadedFiles") && !si.getType().equals("Inline")) {
					throw ErrorContext.iaef("Dataset type (%s) does not allow uploaded files", si.getType());
				}
				if ("UploadedFiles".equals(sds.type)) {
					dh = (UploadedFilesDatasetHandler) DatasetHandlerFactory.build(authCtx, Dataset.fromSerialized(sds));
				}
				// The cache is cleared after the transaction block rather than inside it.
				mustClearCache = true;
			}
		}
		if (mustClearCache) {
			datasetDeletionService.clearCache_NT(si);
		}
		try {
			// uploadBoxId is set only for unsaved definitions and dh only for saved UploadedFiles
			// datasets, so at most one is non-null. Example: a saved Inline dataset leaves both
			// null and takes the first branch.
			if (uploadBoxId == null && dh == null) {
				logger.info("Uploading file " + filePart.getOriginalFilename() + " to dataset " + si.getName());
				writeJSON(resp, manager.addFileToDataset(projectKey, si.getName(), filePart.getInputStream(), filePart.getOriginalFilename()));
				auditTrailService.generic("dataset-upload-add-file").with("projectKey", projectKey).with("datasetName", si.getName()).with("filename", filePart.getOriginalFilename()).emit();
			} else if (uploadBoxId == null && dh != null) {
				logger.info("Uploading file " + filePart.getOriginalFilename() + " to dataset " + si.getName());
				writeJSON(resp, manager.addFileToDataset(authCtx, dh, filePart.getInputStream(), filePart.getOriginalFilename()));
				auditTrailService.generic("dataset-upload-add-file").with("projectKey", projectKey).with("datasetName", si.getName()).with("filename", filePart.getOriginalFilename()).emit();
			} else {
				logger.info("Uploading file " + filePart.getOriginalFilename() + " to upload box " + uploadBoxId);
				writeJSON(resp, manager.addFileToUploadBox(uploadBoxId, filePart.getInputStream(), filePart.getOriginalFilename()));
				auditTrailService.generic("dataset-upload-add-file-uploadbox").with("uploadBoxId", uploadBoxId).with("filename", filePart.getOriginalFilename()).emit();
			}
		} finally {
			if (dh != null) {
				dh.close();
			}
		}
	}
	
	@AuditInline
	@RequestMapping(value = "/api/datasets/upload/remove-file", method = RequestMethod.POST)
	public void removeFileAuto(HttpServletRequest req, HttpServletResponse resp,
			@RequestParam String projectKey,
			@RequestParam("dataset") String datasetStr,
			@RequestParam("fileName") String fileName) throws Exception {
		String uploadBoxId = null;
		UploadedFilesDatasetHandler dh = null;
		boolean mustClearCache = false;
		Dataset si;
		try (Transaction t = transactionService.beginRead()) {
			AuthCtx authCtx = authService.getMandatoryUser(req);
			projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
			SerializedDataset sds = (SerializedDataset) JSON.parse(datasetStr, SerializedDataset.class);
			checkConnection(sds, authCtx);
			if (sds.name == null) { // New dataset not yet created
				si = Dataset.fromSerialized("fake.test-dataset", sds);
				if (si.getType().equals("UploadedFiles")) {
					// getParamsAs is trusted to match the type here, since no instanceof test
					// precedes it.
					uploadBoxId = si.getParamsAs(BuiltinFSDatasets.UploadedFilesConfig.class).uploadBoxId;
				} else if (si.getType().equals("Inline")) {
					uploadBoxId = si.getParamsAs(InlineDatasetConfig.class).uploadBoxId;
				} else {
					throw ErrorContext.iaef("Dataset type (%s) does not allow uploaded files", si.getType());
				}
				if (uploadBoxId == null) {
					throw ErrorContext.iae("No 'uploadBoxId' parameter in dataset");
				}
			} else { // Dataset exists
				sds = dao.getMandatoryUnsafe(projectKey, sds.name); // use the stored definition
				si = Dataset.fromSerialized(sds);
				if (!si.getType().equals("UploadedFiles") && !si.getType().equals("Inline")) {
					throw ErrorContext.iaef("Dataset type (%s) does not allow uploaded files", si.getType());
				}
				if ("UploadedFiles".equals(sds.type)) {
					dh = (UploadedFilesDatasetHandler) DatasetHandlerFactory.build(authCtx, Dataset.fromSerialized(sds));
				}
				// Set for saved datasets only, so removing a file from an upload box leaves caches
				// alone.
				mustClearCache = true;
			}
		}
		if (mustClearCache) {
			datasetDeletionService.clearCache_NT(si);
		}
		try {
			// The branch choice follows the same rules as in addFileAuto: project and name for a
			// saved Inline dataset, the handler for a saved UploadedFiles dataset, the upload box
			// for an unsaved one.
			if (uploadBoxId == null && dh == null) {
				logger.info("Removing file " + fileName + " from dataset " + si.getName());
				manager.removeFileFromDataset(projectKey, si.getName(), fileName);
				auditTrailService.generic("dataset-upload-remove-file").with("projectKey", projectKey).with("datasetName", si.getName()).with("filename", fileName).emit();
			} else if (uploadBoxId == null && dh != null) {
				logger.info("Removing file " + fileName + " from dataset " + si.getName());
				manager.removeFileFromDataset(dh, fileName);
				auditTrailService.generic("dataset-upload-remove-file").with("projectKey", projectKey).with("datasetName", si.getName()).with("filename", fileName).emit();
			} else {
				logger.info("Removing file " + fileName + " from upload box " + uploadBoxId);
				manager.removeFileFromUploadBox(uploadBoxId, fileName);
				auditTrailService.generic("dataset-upload-remove-file-uploadbox").with("uploadBoxId", uploadBoxId).with("filename", fileName).emit();
			}
		} finally {
			if (dh != null) {
				dh.close();
			}
		}
	}
	
	/**
	 * Skips the check when the params name no connection. When they do, the service decides
	 * whether this user may use it and is expected to throw if not.
	 */
	private void checkConnection(SerializedDataset sds, AuthCtx authCtx) throws Exception {
		if (sds.getParams().getConnection() != null) {
			connectionsService.checkUserForConnection(authCtx, sds.getParams().getConnection());
		}
	}
	
	/**
	 * All endpoints here log under one shared category, which is separate from the base class's
	 * own logging.
	 */
	private static Logger logger = Logger.getLogger("dip.controllers.datasets.upload");
}
