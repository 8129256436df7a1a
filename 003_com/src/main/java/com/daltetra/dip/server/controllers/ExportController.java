/*
 * Serves the HTTP endpoints for data exports: listing, clearing, removing, creating and
 * downloading export jobs, and advertising the export formats a client can choose. Each handler
 * opens a read transaction to resolve the caller and check licensing or ownership. Several
 * handlers then leave the transaction before calling ExportService to list, remove or stream.
 * Ownership is checked by comparing the caller's identifier with the export's recorded userId, and
 * admins pass regardless. Export options are rebuilt on every request: builtin formats first, then
 * custom formats, then custom exporters taken from the plugin services.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.BuiltinsLoader;
import com.daltetra.dip.dataflow.JobState;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.export.CustomJavaExportersService;
import com.daltetra.dip.export.CustomPythonExportersService;
import com.daltetra.dip.export.ExportParams;
import com.daltetra.dip.export.ExportService;
import com.daltetra.dip.export.ExportStatus;
import com.daltetra.dip.export.SerializedExportOption;
import com.daltetra.dip.export.input.BindableExportInput;
import com.daltetra.dip.export.input.ExportInput;
import com.daltetra.dip.export.input.ExportUIDataInput;
import com.daltetra.dip.formats.avro.AvroFormatConfig;
import com.daltetra.dip.formats.avro.AvroFormatMeta;
import com.daltetra.dip.formats.custom.CustomJavaFormatsService;
import com.daltetra.dip.formats.custom.CustomPythonFormatsService;
import com.daltetra.dip.formats.excel.ExcelFormatExtractor;
import com.daltetra.dip.formats.geo.GeoJSONFormatExtractor;
import com.daltetra.dip.formats.geo.ShapefileFormatExtractor;
import com.daltetra.dip.input.formats.csv.CSVFormatConfig;
import com.daltetra.dip.input.formats.csv.CSVFormatExtractor;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LicenseEnforcementService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Lists;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Stream;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jspecify.annotations.NonNull;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class ExportController extends DIPInternalControllerBase {
    @Autowired
    private UIAuthService authService;
    @Autowired
    private ExportService exportService;
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private CustomPythonFormatsService customPythonFormatsService;
    @Autowired
    private CustomJavaFormatsService customJavaFormatsService;
    @Autowired
    private CustomPythonExportersService customPythonExportersService;
    @Autowired
    private CustomJavaExportersService customJavaExportersService;
    @Autowired
    private LicenseEnforcementService licenseEnforcementService;
    @Autowired
    private AuditTrailService auditTrailService;

    @SuppressWarnings("unused")
    private static final Logger logger = Logger.getLogger("dssplugin.qvx.output");

    /**
     * Lists only the caller's exports. The identifier is resolved inside the read transaction and
     * used as the filter after the transaction has closed.
     */
    @AuditedCall({"msgType", "exports-list"})
    @RequestMapping("/api/exports/list")
    public void list(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        String userFilter;
        try (Transaction t = transactionService.beginRead()) {
            userFilter = authService.getMandatoryUser(req).getIdentifier();
        }
        writeJSON(resp, exportService.listExports(userFilter));
    }

    /**
     * The user parameter selects whose finished exports are purged. CURRENT_USER, the default,
     * keeps the caller's own identifier as the filter; the other values are handled below.
     */
    @AuditedCall({"msgType", "exports-clear"})
    @RequestMapping("/api/exports/clear")
    public void clear(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam(defaultValue="CURRENT_USER", required=false) String user) throws Exception {
        String userFilter = null;
        try (Transaction t = transactionService.beginRead()) {
            licenseEnforcementService.checkReadProjectContentAllowed(authService.getMandatoryUser(req));
            userFilter = authService.getMandatoryUser(req).getIdentifier();
            // ALL_USERS requires admin and sets the filter to null, which listExports receives as
            // "no user filter". Any other value is taken as a user identifier.
            if (!"CURRENT_USER".equals(user)) {
                if ("ALL_USERS".equals(user)) {
                    authService.failIfNotAdmin(req);
                    userFilter = null;
                } else {
                    // Naming yourself needs no admin. For example, user=alice sent by alice
                    // passes, while the same request sent by bob goes through failIfNotAdmin.
                    if (!StringUtils.equals(userFilter, user)) {
                        authService.failIfNotAdmin(req);
                    }
                    userFilter = user;
                }
            }
        }
        // Only FAILED, DONE and ABORTED exports are removed, so exports in any other state, such
        // as one still running, stay listed.
        for (ExportStatus s : exportService.listExports(userFilter)) {
           if (s.state == JobState.FAILED || s.state == JobState.DONE || s.state == JobState.ABORTED) {
               exportService.removeExport(s.exportId);
            }
        }
    }

    /**
     * Only the export's owner (status.userId) or an admin may remove it. The check runs under the
     * read transaction; the removal itself happens after the transaction closes.
     */
    @AuditedCall({"msgType", "export-remove", "exportId", "${exportId}"})
    @RequestMapping("/api/exports/remove")
    public void remove(HttpServletRequest req, HttpServletResponse resp, @RequestParam String exportId) throws IOException, DKUSecurityException {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx user = authService.getMandatoryUser(req);
            licenseEnforcementService.checkReadProjectContentAllowed(user);
            ExportStatus status = exportService.getExport(exportId);
            if (!StringUtils.equals(user.getIdentifier(), status.userId) && !user.isAdmin()) {
                throw ErrorContext.iae("You're not allowed to remove this export, sorry");
            }
        }
        exportService.removeExport(exportId);
    }

    /**
     * Parses the params JSON into ExportParams and builds a BindableExportInput for the named
     * input. It hands both to ExportService together with the caller, writes the returned
     * ExportStatus as JSON, then audits the input's name, project key and the new export id.
     */
    @AuditInline
    @RequestMapping("/api/exports/create")
    public void create(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam(defaultValue="Unbound")  String name,
            @RequestParam String params) throws Exception {
        try {
            try (Transaction t = transactionService.beginRead()) {
                licenseEnforcementService.checkReadProjectContentAllowed(authService.getMandatoryUser(req));
                ExportParams p = JSON.parse(params, ExportParams.class);
                BindableExportInput input = new BindableExportInput(name, 30000L);
                ExportStatus ret = exportService.handleExportRequest(authService.getUser(req), input, p);
                writeJSON(resp, ret);
                auditTrailService.generic("export-create")
                    .with("inputName", input.describe().name)
                    .with("inputProjectKey", input.describe().projectKey)
                    .with("exportId", ret.exportId)
                    .emit();
            }
        } catch(Exception e) {
            // Every failure, including JSON parse, license and export errors, is audited with the
            // requested input name and then rethrown, so the client still receives the original
            // error.
            auditTrailService.failure("export-create", e)
                .with("name", name)
                .emit();
            throw e;
        }
    }

    /**
     * Resolves the caller with getMandatoryUserNoXSRF instead of getMandatoryUser, then applies
     * the same owner-or-admin rule as remove before streaming the file.
     */
    @AuditInline
    @RequestMapping("/api/exports/download")
    public void download(HttpServletRequest req, HttpServletResponse resp, @RequestParam String exportId) throws Exception {
        try {
            try (Transaction t = transactionService.beginRead()) {
                AuthCtx user = authService.getMandatoryUserNoXSRF(req);
                ExportStatus status = exportService.getExport(exportId);
                if (!StringUtils.equals(user.getIdentifier(), status.userId) && !user.isAdmin()) {
                    throw ErrorContext.iae("You're not allowed to download this export, sorry");
                }
                // The transaction is closed before handleDownloadRequest writes the export into
                // the response. The size that call returns is what the export-download audit event
                // records.
                t.close();
                long downloadSize = exportService.handleDownloadRequest(exportId, resp, user);
                auditTrailService.generic("export-download")
                    .with("exportId", exportId)
                    .with("downloadSize", downloadSize)
                    .emit();
            }
        } catch(Exception e) {
            auditTrailService.failure("export-download", e)
                .with("exportId", exportId)
                .emit();
            throw e;
        }
    }

    /**
     * Wraps the list so the JSON response is an object holding an options array rather than a bare
     * array.
     */
    public static class SerializedExportOptions {
        List<SerializedExportOption> options = Lists.newArrayList();
    }

    /**
     * Any logged-in user may call this; the transaction is used only to resolve the caller.
     * Options come out in a fixed order: builtins, then custom formats, then custom exporters.
     */
    @AuditNotNeeded
    @RequestMapping("/api/exports/get-export-options")
    public void getExportOptions(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            authService.getMandatoryUser(req);
        }
        SerializedExportOptions ret = new SerializedExportOptions();
        ret.options.addAll(getBuiltinFormatExportOptions());
        // A custom format contributes only if it declares export options and can write. Each
        // option's id is the format id, a dash and the MD5 hex of the option's JSON, so two
        // options of one format get different ids, and an unchanged option keeps the same id on
        // every call.
        getStream(customPythonFormatsService.list(), customJavaFormatsService.list())
            .filter(format -> format.desc.exportOptions != null)
            .filter(format -> format.desc.canWrite)
            .flatMap(format -> format.desc.exportOptions
                .stream()
                .map(exportOption -> new SerializedExportOption.FromFormat(
                    format.id + "-"  + DigestUtils.md5Hex(JSON.json(exportOption)),
                    exportOption.label,
                    SerializedExportOption.ExportOptionType.CUSTOM_FORMAT,
                    format.getType(),
                    exportOption.canStream,
                    exportOption.predefinedConfig,
                    format.getOwnerPluginId())))
            .forEach(ret.options::add);
        // Unlike formats, exporters are not filtered on a write flag. Their exportBehavior picks
        // the option type instead.
        getStream(customPythonExportersService.list(), customJavaExportersService.list())
            .filter(exporter -> exporter.desc.exportOptions != null)
            .flatMap(exporter -> exporter.desc.exportOptions
                .stream()
                .map(exportOption -> {
                    // A switch expression over an enum must be exhaustive, so a new exportBehavior
                    // constant will not compile here until a case is added for it.
                    SerializedExportOption.ExportOptionType exportOptionType = switch(exporter.desc.exportBehavior) {
                        case MANAGES_OUTPUT -> SerializedExportOption.ExportOptionType.CUSTOM_MANAGED;
                        case OUTPUT_TO_FILE -> SerializedExportOption.ExportOptionType.CUSTOM_TO_FILE;
                    };
                    return new SerializedExportOption.FromExporter(
                        exporter.id + "-" + DigestUtils.md5Hex(JSON.json(exportOption)),
                        exportOption.label,
                        exportOptionType,
                        exporter.getType(),
                        exportOption.canStream,
                        exportOption.predefinedConfig,
                        exporter.getOwnerPluginId()
                    );
                })
            ).forEach(ret.options::add);
        writeJSON(resp, ret);
    }

    /**
     * Exports data that the client sends in the request, rather than a stored input. The data JSON
     * becomes an ExportUIDataInput, and its name replaces any filenameBase given in params.
     */
    @AuditNotNeeded
    @RequestMapping("/api/exports/export-ui-data")
    public void exportUIData(HttpServletRequest req, HttpServletResponse resp, @RequestParam String data, @RequestParam String params) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            ExportUIDataInput.ExportableUIData euid = JSON.parse(data, ExportUIDataInput.ExportableUIData.class);
            ExportInput input = new ExportUIDataInput(euid);
            ExportParams p = JSON.parse(params, ExportParams.class);
            p.filenameBase = euid.name;
            ExportStatus ret = exportService.handleExportRequest(authService.getUser(req), input, p);
            writeJSON(resp, ret);
        }
    }

    @SafeVarargs
    private <T> @NonNull Stream<T> getStream(Collection<? extends T> ... collections) {
        return Arrays.stream(collections).flatMap(Collection::stream);
    }

    /**
     * The fifth constructor argument, which custom options fill from canStream, is false here only
     * for Excel and Shapefile. Excel is offered only when BuiltinsLoader reports Apache POI as
     * available.
     */
    private List<SerializedExportOption> getBuiltinFormatExportOptions() {
        List<SerializedExportOption> builtinExportOptions = new ArrayList<>();
        // Starts from the tab-separated Excel preset, then turns on header parsing and sets the
        // separator to a comma, so the "tsv-excel-header" option writes comma-separated CSV with a
        // header row.
        CSVFormatConfig csvFormatConfig = CSVFormatConfig.getStandardTabExcelFormat();
        csvFormatConfig.parseHeaderRow = true;
        csvFormatConfig.setSeparatorStr(",");
        builtinExportOptions.add(new SerializedExportOption.FromFormat(
            "tsv-excel-header",
            "CSV (*.csv)",
            SerializedExportOption.ExportOptionType.BUILTIN_FORMAT,
            CSVFormatExtractor.META.getType(),
            true,
            csvFormatConfig));

        if (BuiltinsLoader.apachePoiAvailable()) {
            builtinExportOptions.add(new SerializedExportOption.FromFormat(
                "excel",
                "Excel (*.xlsx)",
                SerializedExportOption.ExportOptionType.BUILTIN_FORMAT,
                ExcelFormatExtractor.META.getType(),
                false,
                new ExcelFormatExtractor.Config()));
        }

        // A separate config object is needed because compress is set to "gz" here; reusing the
        // first object would make the plain CSV option compressed too.
        CSVFormatConfig csvFormatConfigGzip = CSVFormatConfig.getStandardTabExcelFormat();
        csvFormatConfigGzip.parseHeaderRow = true;
        csvFormatConfigGzip.setSeparatorStr(",");
        csvFormatConfigGzip.compress = "gz";
        builtinExportOptions.add(new SerializedExportOption.FromFormat(
            "tsv-excel-header-gz",
            "Compressed CSV (*.csv.gz)",
            SerializedExportOption.ExportOptionType.BUILTIN_FORMAT,
            CSVFormatExtractor.META.getType(),
            true,
            csvFormatConfigGzip));

        builtinExportOptions.add(new SerializedExportOption.FromFormat(
            "avro",
            "AVRO (*.avro)",
            SerializedExportOption.ExportOptionType.BUILTIN_FORMAT,
            AvroFormatMeta.META.getType(),
            true,
            new AvroFormatConfig()));

        builtinExportOptions.add(new SerializedExportOption.FromFormat(
            "geojson",
            "GeoJSON (*.geojson)",
            SerializedExportOption.ExportOptionType.BUILTIN_FORMAT,
            GeoJSONFormatExtractor.META.getType(),
            true,
            new GeoJSONFormatExtractor.Config()));

        builtinExportOptions.add(new SerializedExportOption.FromFormat(
            "shapefile",
            "Shapefile (*.shp)",
            SerializedExportOption.ExportOptionType.BUILTIN_FORMAT,
            ShapefileFormatExtractor.META.getType(),
            false,
            new ShapefileFormatExtractor.Config()));
        return builtinExportOptions;
    }
}
