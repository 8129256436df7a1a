/*
 * Lets admins start a diagnostics job, read metadata about the latest diagnosis file and download
 * it, all through DiagnosticsService. run and getLatestDiagnosis do their whole work inside one
 * read transaction. getResults checks admin rights in a transaction, then opens and streams the
 * file after that transaction has closed.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.services.DiagnosticsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.FileInputStream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
public class DiagnosticsController extends DIPInternalControllerBase {
	@Autowired private TransactionService transactionService;
	@Autowired private UIAuthService authService;
	@Autowired private DiagnosticsService service;
	
	static DKULogger logger = DKULogger.getLogger("dku.diagnostics");
	
	/**
	 * JSON wrapper so the job id from service.run is written as an object with a jobId field
	 * rather than a bare string.
	 */
	class RunResp {
		String jobId;
	}

	@AuditedCall({
		"msgType", "admin-diagnostics-run"
	})
	@RequestMapping("/api/admin/diagnostics/run")
	public void run(HttpServletRequest req, HttpServletResponse resp, String options) throws Exception {
		try (Transaction t = transactionService.beginRead()) {
			AuthCtx u = authService.getMandatoryUser(req);
			// The admin check comes before service.run, so a non-admin never starts a job.
			authService.failIfNotAdmin(u);
			RunResp ret = new RunResp();
			ret.jobId =  service.run(options, u);
			writeJSON(resp, ret);
		}
	}
	
	/**
	 * Written as JSON for the latest diagnosis: size is File.length in bytes and date is
	 * File.lastModified in milliseconds since the epoch.
	 */
	static class DiagnosisDesc {
		boolean exists;
		long size;
		long date;
	}

	@AuditNotNeeded
	@RequestMapping("/api/admin/diagnostics/get-latest-diagnosis")
	public void getLatestDiagnosis(HttpServletRequest req, HttpServletResponse resp, String name) throws Exception {
		try (Transaction t = transactionService.beginRead()) {
			authService.failIfNotAdmin(req);
			DiagnosisDesc dd = new DiagnosisDesc();

			File diagnosisFile = service.getLatestDiagnosisFile();
			// With no file, or a file that no longer exists on disk, the description keeps its
			// defaults: exists false, size 0, date 0.
			if (diagnosisFile != null && diagnosisFile.exists()) {
				dd.exists = true;
				dd.size = diagnosisFile.length();
				dd.date = diagnosisFile.lastModified();
			}
			writeJSON(resp, dd);
		}
	}
	
	@AuditedCall({
		"msgType", "admin-diagnostics-downsload"
	})
	@RequestMapping("/api/admin/diagnostics/get-results")
	public void getResults(HttpServletRequest req, HttpServletResponse resp, String name) throws Exception {
		try (Transaction t = transactionService.beginRead()) {
			// Uses the NoXSRF admin check, unlike the other two handlers, and only this check runs
			// inside the transaction.
			authService.failIfNotAdminNoXSRF(req);
		}
		
		File diagnosisFile = service.getLatestDiagnosisFile();
		if (diagnosisFile != null &&  diagnosisFile.exists()) {
			try (FileInputStream is = new FileInputStream(diagnosisFile)) {
				// The header is set before any bytes are copied so that it is still part of the
				// response, and it marks the body as an attachment named after the file.
				resp.setHeader("Content-Disposition", "attachment; filename=\""+diagnosisFile.getName()+"\"");
				IOUtils.copy(is, resp.getOutputStream());
			}
		} else {
			// A missing file gives a 404 with a plain-text message instead of an empty download.
			resp.setStatus(404);
			resp.getWriter().write("diagnosis file not found");
		}
	}
}
