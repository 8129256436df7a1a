/*
 * Returns all the UI's static reference data as one map, with each entry keyed by the key of the
 * data object that produced it. The caller must resolve to a user, which is checked in a short
 * read transaction; the data objects are then built fresh on each request, and the optional
 * language is passed to those that take it.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.i18n.TranslationService;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.staticdata.AbstractStaticData;
import com.daltetra.dip.server.staticdata.ChartsCustomExpressionSyntax;
import com.daltetra.dip.server.staticdata.ChartsCustomFormulasFunctions;
import com.daltetra.dip.server.staticdata.CmlDiagnosticsDefinition;
import com.daltetra.dip.server.staticdata.CmlGuessPolicies;
import com.daltetra.dip.server.staticdata.CustomExpressionSyntax;
import com.daltetra.dip.server.staticdata.CustomFormulasFunctions;
import com.daltetra.dip.server.staticdata.DatasetCommonCharsets;
import com.daltetra.dip.server.staticdata.DatasetFormatTypes;
import com.daltetra.dip.server.staticdata.DatasetTypes;
import com.daltetra.dip.server.staticdata.MLCommonDiagnosticsDefinition;
import com.daltetra.dip.server.staticdata.PmlDiagnosticsDefinition;
import com.daltetra.dip.server.staticdata.PmlGuessPolicies;
import com.daltetra.dip.server.staticdata.TimezonesList;
import com.daltetra.dip.server.staticdata.TimezonesShortList;
import com.daltetra.dip.server.staticdata.WebAppTypes;
import com.daltetra.dip.transactions.ifaces.Transaction;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class StaticDataController extends DIPInternalControllerBase {
    @Autowired TranslationService staticTranslationService;
    @Autowired TransactionService transactionService;
    @Autowired UIAuthService authService;

    /**
     * Marked as not needing audit, with an ETag-aware response body; lang may be null and is then
     * passed as null to the language-aware builders.
     */
    @AuditNotNeeded
    @RequestMapping("/api/static-data")
    public @ETaggedResponseBody Map<String, Object> getStaticData(
            HttpServletRequest req, HttpServletResponse resp,
            @RequestParam(required = false) String lang) throws IOException {
        // The returned user context is discarded, so this call matters only for its check on the
        // request.
        try (Transaction ignored = transactionService.beginRead()) {
            authService.getMandatoryUser(req);
        }

        // Collectors.toMap throws IllegalStateException on a duplicate key and
        // NullPointerException on a null value, so every object here must have a distinct key and
        // non-null data.
        return Stream.of(
                        new CustomFormulasFunctions(),
                        new ChartsCustomFormulasFunctions(),
                        new CustomExpressionSyntax(staticTranslationService, lang),
                        new ChartsCustomExpressionSyntax(staticTranslationService, lang),
                        new DatasetCommonCharsets(),
                        new DatasetFormatTypes(staticTranslationService, lang),
                        new DatasetTypes(),
                        new PmlGuessPolicies(),
                        new CmlGuessPolicies(),
                        new TimezonesList(),
                        new TimezonesShortList(),
                        new WebAppTypes(),
                        new PmlDiagnosticsDefinition(lang),
                        new MLCommonDiagnosticsDefinition(lang),
                        new CmlDiagnosticsDefinition(lang)
                )
                .collect(Collectors.toMap(AbstractStaticData::getKey, AbstractStaticData::getData));
    }
}
