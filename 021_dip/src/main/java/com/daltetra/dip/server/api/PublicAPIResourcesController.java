/*
 * Serves the scoring library as a jar download: after a licence check, a ScoringExporter built on
 * a JarScoring writes the export straight to the HTTP response.
 */
package com.daltetra.dip.server.api;

import com.daltetra.dip.scoring.exports.JarScoring;
import com.daltetra.dip.scoring.exports.ScoringExporter;
import com.daltetra.dip.server.controllers.AuditNotNeeded;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("/publicapi/resources")
public class PublicAPIResourcesController extends PublicAPIControllerBase {

    @AuditNotNeeded
    @RequestMapping("/scoring-lib-jar")
    public void getLibJar(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // Its result is unused, so it can stop the export only by throwing before anything is
        // written.
        JarScoring.checkExportLicenced();
        ScoringExporter exporter = new ScoringExporter(new JarScoring());
        exporter.exportTo(resp);
    }
}
