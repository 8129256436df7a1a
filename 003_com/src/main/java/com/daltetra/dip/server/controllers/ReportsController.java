/*
 * Serves the HTTP API for reports: listing templates and reports, reading report details,
 * creating, saving and copying reports, building them, and viewing or downloading their output.
 * Most handlers follow one shape: open a read or write transaction, resolve the caller from the
 * request, check a project-level privilege, then load or change data through ReportsService.
 * Slower follow-up work, such as interest enrichment, timelines, builds and file reads, runs after
 * the transaction has closed. Write handlers commit with a message and emit an audit event inside
 * the transaction; the other handlers are annotated with AuditedCall or AuditNotNeeded instead.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.reports.RMarkdownReportRunner.ReportBuildResponse;
import com.daltetra.dip.reports.Report;
import com.daltetra.dip.reports.Report.ReportListItem;
import com.daltetra.dip.reports.Report.ReportOutputFormat;
import com.daltetra.dip.reports.Report.ReportSummary;
import com.daltetra.dip.reports.ReportTemplateDesc;
import com.daltetra.dip.reports.ReportsService;
import com.daltetra.dip.reports.ReportsService.ReportWithScript;
import com.daltetra.dip.reports.ReportsTemplateService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.TagFilterUtils;
import com.daltetra.dip.server.TagFilterUtils.TagFilter;
import com.daltetra.dip.server.services.InterestsService;
import com.daltetra.dip.server.services.NavigatorService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TaggableObjectsService.FilteredTaggableItems;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.timelines.TimelinesService;
import com.daltetra.dip.transactions.ifaces.MinimalRWTransaction.TransactionGitCommitPolicy;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.EncodedContent;
import com.daltetra.dip.util.Id;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class ReportsController extends DIPInternalControllerBase {

	@Autowired private ReportsService reportsService;
	@Autowired private ReportsTemplateService templatesService;
	@Autowired private TransactionService transactionService;
	@Autowired private UIAuthService authService;
	@Autowired private ProjectsService projectsService;

	@Autowired private InterestsService interestsService;
	@Autowired private NavigatorService navigatorService;
	@Autowired private TimelinesService timelinesService;

	/**
	 * Used only by the AuditInline handlers, each of which emits its event inside the write
	 * transaction, after the commit call.
	 */
	@Autowired private AuditTrailService auditTrailService;

	/**
	 * The transaction is opened only to resolve the caller, and the resolved user is discarded, so
	 * the lookup acts purely as an authentication gate. No project privilege is checked because no
	 * project key is involved. The template listing runs after the transaction has closed.
	 */
	@AuditNotNeeded 
	@RequestMapping("/api/reports/list-templates")
	public void listTemplates(HttpServletRequest req, HttpServletResponse resp, @RequestParam String type) throws IOException {
		try (final Transaction t = transactionService.beginRead()) {
			authService.getMandatoryUser(req);
		}
		writeJSON(resp, templatesService.listOfType(type));
	}

	@AuditedCall({"msgType", "reports-list", "projectKey", "${projectKey}"})
	@RequestMapping("/api/reports/list")
	public void list(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey) throws Exception {
		// Requires READ_CONF on the project. Unlike most handlers here, the JSON is written while
		// the read transaction is still open.
		try (final Transaction t = transactionService.beginRead()) {
			AuthCtx user = authService.getMandatoryUser(req);
			projectsService.checkPerm(user, projectKey, ProjectLevelPrivilegeType.READ_CONF);
			writeJSON(resp, reportsService.listUnsafe(projectKey));
		}
	}

	/**
	 * List heads, filtered by tags and enriched with the user's interests
	 */
	@AuditedCall({"msgType", "reports-list", "projectKey", "${projectKey}"})
	@RequestMapping("/api/reports/list-heads") 
	public void listHeads(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam(required=false) String tagFilter) throws Exception {
		// Heads rejected by the tag filter are only counted in filteredOut and are not returned.
		// Kept heads stay in the order listHeads returned them.
		FilteredTaggableItems<ReportListItem> heads = new FilteredTaggableItems<>();
		// The optional tagFilter parameter is parsed once, before the transaction opens, and the
		// same filter is applied to every head.
		TagFilter tf = JSON.parse(tagFilter, TagFilter.class);
		// Declared outside the try block so the user is still available for interest enrichment
		// after the transaction closes.
		AuthCtx user;
		try (final Transaction t = transactionService.beginRead()) {
			user = authService.getMandatoryUser(req);
			projectsService.checkPerm(user, projectKey, ProjectLevelPrivilegeType.READ_CONF);
			for (ReportListItem head : reportsService.listHeads(projectKey)) {
				if (!TagFilterUtils.matches(tf, head.tags)) {
					heads.filteredOut++;
					continue;
				}
				heads.items.add(head);
			}
		}
		// Runs after the read transaction ends and only on the heads that passed the filter.
		interestsService.enrichHeads(user.getAssociatedDSSUser(), projectKey, heads.items);
		writeJSON(resp, heads);
	}

	@AuditedCall({"msgType", "report-get", "projectKey", "${projectKey}", "reportId", "${id}"})
	@RequestMapping("/api/reports/get-full-info")
	public void getFullInfo(HttpServletRequest req, HttpServletResponse resp, 
			@RequestParam String projectKey, @RequestParam String id) throws Exception {

		AuthCtx u;
		NavigatorService.ReportFullInfo info;
		try (final Transaction t = transactionService.beginRead()) {
			u = authService.getMandatoryUser(req);
			projectsService.checkPerm(u, projectKey, ProjectLevelPrivilegeType.READ_CONF);
			// The base info is read under the transaction. addInfo_NT then runs after the
			// transaction has closed and adds to the same object using the caller's auth context,
			// before the object is written out.
			info = navigatorService.getReportFullInfo(projectKey, id);
		}
		navigatorService.addInfo_NT(info, u);
		writeJSON(resp, info);
	}
	
	@AuditedCall({"msgType", "report-get", "projectKey", "${projectKey}", "reportId", "${id}"})
	@RequestMapping("/api/reports/get-summary")
	public void getSummary(HttpServletRequest req, HttpServletResponse resp, 
			@RequestParam String projectKey, @RequestParam String id) throws Exception {

		ReportSummary summary = new ReportSummary();
		AuthCtx authCtx;
		try (final Transaction t = transactionService.beginRead()) {
			authCtx = authService.getMandatoryUser(req);
			projectsService.checkPerm(authCtx, projectKey, ProjectLevelPrivilegeType.READ_CONF);
			// The report and its script are loaded in the same read transaction, so both come from
			// one state. A missing report makes getMandatoryUnsafe throw, so no summary is
			// written.
			summary.object = reportsService.getMandatoryUnsafe(projectKey, id);
			summary.script = reportsService.getScript(projectKey, id);
		}
		// The timeline and interest lookups run outside the transaction and fill in the summary
		// already holding the object and script.
		summary.timeline = timelinesService.getObjectTimeline_NT(summary.object, 0, 100);
		summary.interest = interestsService.getObjectAndUserInterest_noFail(authCtx, summary.object);
		writeJSON(resp, summary);
	}

	@AuditInline
	@RequestMapping("/api/reports/create")
	public void create(HttpServletRequest req, HttpServletResponse resp, 
			@RequestParam String projectKey, @RequestParam String name, @RequestParam String templateDesc) throws Exception {
		ReportWithScript rs;
		try (final RWTransaction t = transactionService.beginWriteForUI(req)) {
			AuthCtx authCtx = authService.getMandatoryUser(req);
			// Creating a report needs WRITE_CONF plus permission to create web content. The
			// template description arrives as a JSON string and is parsed inside the transaction.
			projectsService.checkPermAndCanCreateWebContent(authCtx, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
			ReportTemplateDesc desc = JSON.parse(templateDesc, ReportTemplateDesc.class);
			rs = reportsService.create(projectKey, name, desc);
			// commitV fills the message with the new report's name, project key and id, for
			// example "Created report Sales (PROJ.abc)".
			t.commitV("Created report %s (%s.%s)", rs.report.name, rs.report.projectKey, rs.report.id);
			auditTrailService.generic("report-create").with("projectKey", projectKey).with("reportId", rs.report.id).emit();
		}
		// Only the new report's id is returned, unlike copy, which returns the whole report.
		writeJSON(resp, new Id(rs.report.id));
	}

	@AuditInline
	@RequestMapping("/api/reports/save")
	public void save(HttpServletRequest req, HttpServletResponse resp, 
			@RequestParam String reportData,
			@RequestParam(required=false) String script,
			@RequestParam(required=false) String commitMessage) throws Exception {
		Report savedReport;

		try (final RWTransaction t = transactionService.beginWriteForUI(req)) {
			Report report = JSON.parse(reportData, Report.class);
			AuthCtx authCtx = authService.getMandatoryUser(req);
			// The project key comes from the submitted report JSON, so the permission check
			// applies to whatever project the body names. The script parameter is optional and may
			// be null.
			projectsService.checkPermAndCanCreateWebContent(authCtx, report.projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
			/* Check existence, will throw if not */
			reportsService.getMandatoryUnsafe(report.projectKey, report.id);
			savedReport = reportsService.save(report, script, false);
			// A non-blank commitMessage replaces the default message. A blank or whitespace-only
			// message falls back to "Saved report <name> (<project>.<id>)". Both branches pass 0
			// and the IF_AUTO git policy.
			if(StringUtils.isNotBlank(commitMessage)){
				t.commit(commitMessage, 0, TransactionGitCommitPolicy.IF_AUTO);
			} else{
				t.commit(String.format("Saved report %s (%s.%s)", report.name, report.projectKey, report.id), 0, TransactionGitCommitPolicy.IF_AUTO);
			}
			auditTrailService.generic("report-save").with("projectKey", report.projectKey).with("reportId", report.id).emit();
		}

		writeJSON(resp, new Id(savedReport.id));
	}

	@AuditInline
	@RequestMapping("/api/reports/save-metadata")
	public void saveMetadata(HttpServletRequest req, HttpServletResponse resp, 
							 @RequestParam String reportData) throws Exception {
		Report savedReport;

		try (final RWTransaction t = transactionService.beginWriteForUI(req)) {
			Report report = JSON.parse(reportData, Report.class);
			AuthCtx user = authService.getMandatoryUser(req);
			projectsService.checkPermAndCanCreateWebContent(user, report.projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
			/* Check existence, will throw if not */
			reportsService.getMandatoryUnsafe(report.projectKey, report.id);
			// Same flow as save, except that it always passes null for the script and never
			// accepts a custom commit message.
			savedReport = reportsService.save(report, null, false);
			t.commit(String.format("Saved report %s (%s.%s)", report.name, report.projectKey, report.id), 0, TransactionGitCommitPolicy.IF_AUTO);
			auditTrailService.generic("report-save").with("projectKey", report.projectKey).with("reportId", report.id).emit();
		}

		writeJSON(resp, new Id(savedReport.id));
	}

	@AuditInline
	@RequestMapping("/api/reports/copy")
	public void copy(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String id, @RequestParam String newName) throws Exception {
		Report report;
		try (final RWTransaction t = transactionService.beginWriteForUI(req)) {
			AuthCtx user = authService.getMandatoryUser(req);
			projectsService.checkPermAndCanCreateWebContent(user, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
			// The copy stays within the same project, so the source and target keys in the commit
			// message and the audit event are both projectKey.
			report = reportsService.copy(projectKey, id, newName);
			t.commitV("Copied report %s into %s (%s.%s into %s.%s)", report.name, newName, projectKey, id, projectKey, report.id);
			// The audit event reuses the report-create type and adds the source project and report
			// id.
			auditTrailService.generic("report-create")
				.with("projectKey", projectKey).with("reportId", report.id)
				.with("fromProjectKey", projectKey).with("fromReportId", id).emit();
		}
		writeJSON(resp, report);
	}

	@AuditedCall({"msgType", "report-build", "projectKey", "${projectKey}", "reportId", "${id}"})
	@RequestMapping("/api/reports/build") 
	public void buildReport(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String id) throws Exception {
		AuthCtx authCtx;
		Report report;
		String script;
		try (final Transaction t = transactionService.beginRead()) {
			authCtx = authService.getMandatoryUser(req);
			// Building needs WRITE_CONF and web-content permission, not just read access. The
			// report and its script are read under the transaction.
			projectsService.checkPermAndCanCreateWebContent(authCtx, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
			report = reportsService.getMandatoryUnsafe(projectKey, id);
			script = reportsService.getScript(projectKey, id);
		}
		// The build starts after the transaction has closed. The response is the FutureResponse
		// itself, serialized as JSON, rather than the built output.
		FutureResponse<ReportBuildResponse> ret = reportsService.build_NT(report, script, authCtx);
		writeJSON(resp, ret);
	}

	/**
	 * Get the raw content of the latest built view of the report, therefore not requiring to do a full download
	 */
	@AuditedCall({"msgType", "report-view", "projectKey", "${projectKey}", "reportId", "${id}"})
	@RequestMapping("/api/reports/view")
	public void view(HttpServletRequest req, HttpServletResponse resp,
			@RequestParam String projectKey,
			@RequestParam String id, @RequestParam boolean inEditMode) throws Exception {
		Report report;
		
		try (final Transaction t = transactionService.beginRead()) {
			// Checked through the checkPerm overload that takes the request, against
			// READ_DASHBOARDS rather than READ_CONF, so viewing needs a different privilege from
			// editing.
			projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.READ_DASHBOARDS);
			report = reportsService.getMandatoryUnsafe(projectKey, id);
		}
		
		// The content type comes from the report's configured viewFormat, not from the file
		// itself.
		ReportOutputFormat format = report.params.viewFormat;
		
		File viewFile = reportsService.getReportViewFile(report);

		byte[] content;
		String contentType;
		
		// When no built file exists, a message with content type text/html is returned instead of
		// an error. Its wording depends on inEditMode: with true, the body ends "Save or click
		// 'Force build' to build it"; with false, it ends "Go to 'Edit' to build it".
		if (viewFile.exists()) {
			try (FileInputStream input = new FileInputStream(viewFile)) {
				// The whole file is read into memory before it is wrapped, so large view files are
				// held entirely in a byte array.
				ByteArrayOutputStream bos =  new ByteArrayOutputStream();
				IOUtils.copy(input, bos);
				content = bos.toByteArray();
				
				contentType = format.getContentType();
				
			}
		} else {
			logger.info("Report view file not found: " + viewFile.getAbsolutePath());
			
			String message = "The report has not been built yet.";
			if (inEditMode) {
				message += " Save or click 'Force build' to build it";
			} else {
				message += " Go to 'Edit' to build it";
			}
			
			// getBytes without an argument encodes with the platform default charset.
			content = message.getBytes();
			contentType = "text/html";
		}
		
		// Both the file contents and the fallback message are returned wrapped in EncodedContent
		// as JSON, never as a raw body.
		writeJSON(resp, new EncodedContent(content, contentType));
	}
	
	@AuditedCall({"msgType", "report-prepare-download", "projectKey", "${projectKey}", "reportId", "${id}"})
	@RequestMapping("/api/reports/prepare-download") 
	public void prepareDownload(HttpServletRequest req, HttpServletResponse resp, 
			@RequestParam String projectKey, @RequestParam String id, @RequestParam String format) throws Exception {
		ReportOutputFormat f;
		try {
			// valueOf is case-sensitive and must match an enum constant name exactly. An unknown
			// name is rethrown with a message naming the bad format, before any transaction or
			// permission check runs.
			f = ReportOutputFormat.valueOf(format);
		} catch(IllegalArgumentException e) {
			throw new IllegalArgumentException("Unknown export format: " + format, e);
		}
		AuthCtx u;
		Report report;
		String script;
		try (final Transaction t = transactionService.beginRead()) {
			u = authService.getMandatoryUser(req);
			projectsService.checkPerm(u, projectKey, ProjectLevelPrivilegeType.READ_CONF);
			report = reportsService.getMandatoryUnsafe(projectKey, id);
			script = reportsService.getScript(projectKey, id);
		}
		// Download preparation starts after the transaction has closed, using the caller, report,
		// script and parsed format.
		writeJSON(resp, reportsService.startDownload_NT(u, report, script, f, false, null));
	}

	@AuditedCall({"msgType", "report-download", "projectKey", "${projectKey}", "reportId", "${id}"})
	@RequestMapping("/api/reports/download") 
	public void download(HttpServletRequest req, HttpServletResponse resp, 
			@RequestParam String projectKey, @RequestParam String id, @RequestParam String format) throws Exception {
		ReportOutputFormat downloadFormat;
		try {
			// Validated the same way as in prepareDownload, before any transaction opens.
			downloadFormat = ReportOutputFormat.valueOf(format);
		} catch(IllegalArgumentException e) {
			throw new IllegalArgumentException("Unknown export format: " + format, e);
		}
		Report report;
		try (final Transaction t = transactionService.beginRead()) {
			// This is the only handler that resolves the caller with the NoXSRF variant of the
			// user lookup.
			AuthCtx u = authService.getMandatoryUserNoXSRF(req);
			projectsService.checkPerm(u, projectKey, ProjectLevelPrivilegeType.READ_CONF);
			report = reportsService.getMandatoryUnsafe(projectKey, id);
		}
		// The file is looked up for the requested format after the transaction has closed. The
		// download name is the report name, a dot, and the format's extension; for a report
		// "Sales" and an extension "pdf", that gives "Sales.pdf".
		File file = reportsService.getSingleReportDownloadFile(report, downloadFormat);
		writeFileForDownload(resp, file, downloadFormat.getContentType(), report.name + "." + downloadFormat.getExtension());
	}

	/**
	 * Used only by view, to log the path of a missing view file.
	 */
	static Logger logger = Logger.getLogger("dku.reports.controller");
}
