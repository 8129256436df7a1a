/*
 * Serves three read-only JSON endpoints that list the dataset types, format types and common
 * charsets the UI can offer. Each handler first opens a read transaction just long enough to fetch
 * the mandatory user from the request, then closes it before building its answer. The dataset and
 * format handlers collect metadata into a map keyed by type name and write it out with writeJSON.
 * Dataset types can be narrowed by the allowedDatasetTypes parameter, and custom format types are
 * kept only when they can act as a dataset format.
 */
package com.daltetra.dip.server.datasets;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.formats.FormatFactory;
import com.daltetra.dip.formats.FormatMeta;
import com.daltetra.dip.formats.custom.CustomJavaFormatMeta;
import com.daltetra.dip.formats.custom.CustomPythonFormatMeta;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.controllers.AuditNotNeeded;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
public class DatasetsStaticDataController extends DIPInternalControllerBase {
    private static DKULogger logger = DKULogger.getLogger("dip.datasets.controller");

    @Autowired TransactionService transactionService;
    @Autowired UIAuthService authService;

    @AuditNotNeeded
    @RequestMapping("/api/datasets/get-types")
    public void getDatasetTypes(HttpServletRequest req, HttpServletResponse resp, String name) throws IOException {
        // The returned user is discarded, so the call is made only for its effect. The transaction
        // closes before the listing is built, so the listing itself runs outside it.
        try (Transaction t = transactionService.beginRead()) {
            authService.getMandatoryUser(req);
        }

        Map<String, DatasetInspector.SerializedDatasetType> types = new HashMap<String, DatasetInspector.SerializedDatasetType>();
        // Null means no filter, so every registered type is listed. Once the parameter is present,
        // only named types pass: "a,b" keeps just types a and b.
        Set<String> allowed = null;
        if(ApplicationConfigurator.getParams().hasParam("allowedDatasetTypes")) {
            allowed = Sets.newHashSet(ApplicationConfigurator.getParams().getCSVParamAsList("allowedDatasetTypes", ""));
        }
        for (DatasetHandler.DatasetMeta<?, ?> type : DatasetHandlerFactory.getAllMeta()) {
            if (allowed != null && !allowed.contains(type.getType())) {
                continue;
            }
            // Types are keyed by name in a HashMap, so a later meta with the same type replaces an
            // earlier one, and the JSON key order is not fixed.
            types.put(type.getType(), new DatasetInspector.SerializedDatasetType(type));
        }
        writeJSON(resp, types);
    }

    @AuditNotNeeded
    @RequestMapping("/api/datasets/get-format-types")
    public void getFormatTypes(HttpServletRequest req, HttpServletResponse resp, String name) throws IOException {
        try (Transaction t = transactionService.beginRead()) {
            authService.getMandatoryUser(req);
        }

        Map<String, FormatFactory.SerializedFormatType> types = new HashMap<String, FormatFactory.SerializedFormatType>();
        for (FormatMeta<?, ?> type : FormatFactory.getAllMeta()) {
            // Both custom kinds go through the same canBeDatasetFormat check, each after its own
            // cast. Every other format is listed without a check.
            if (type instanceof CustomPythonFormatMeta) {
                CustomPythonFormatMeta customType = (CustomPythonFormatMeta) type;
                if (customType.canBeDatasetFormat()) {
                    types.put(type.getType(), new FormatFactory.SerializedFormatType(type));
                }
            } else if (type instanceof CustomJavaFormatMeta) {
                CustomJavaFormatMeta customType = (CustomJavaFormatMeta) type;
                if (customType.canBeDatasetFormat()) {
                    types.put(type.getType(), new FormatFactory.SerializedFormatType(type));
                }
            } else {
                types.put(type.getType(), new FormatFactory.SerializedFormatType(type));
            }
        }
        writeJSON(resp, types);
    }

    @AuditNotNeeded
    @RequestMapping("/api/datasets/get-common-charsets")
    public void getCommonCharsets(HttpServletRequest req, HttpServletResponse resp, String name) throws IOException {
        try (Transaction t = transactionService.beginRead()) {
            authService.getMandatoryUser(req);
        }

        // The charsets are written as returned, so the ranking order is kept.
        writeJSON(resp, FormatFactory.getCommonCharsetsInRankingOrder());
    }
}
