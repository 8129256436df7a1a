/*
 * Returns the classpath resource zones-list.json unchanged, with a JSON content type, for OSM
 * dataset requests.
 */
package com.daltetra.dip.server.controllers.osm;

import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * Controller handling OpenStreetMaps datasets
 */
@Controller
public class OSMDatasetController extends DIPInternalControllerBase {
    /**
     * No HTTP method is set in the mapping, so requests of any method reach this handler.
     */
    @RequestMapping(value = "/api/datasets/osm/get-data-files")
    public void getDataFiles(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        try (InputStream is = this.getClass().getClassLoader().getResourceAsStream("zones-list.json")) {
            // A missing resource raises an Error rather than an Exception, so it escapes the
            // declared IOException.
            if (is == null) {
                throw new Error("Data file not found");
            }
            // The whole file is buffered in memory before the header is set and the bytes written;
            // try-with-resources closes the stream afterwards.
            byte[] data = IOUtils.toByteArray(is);
            resp.setHeader("Content-Type", "application/json");
            resp.getOutputStream().write(data);
        }
    }
}
