package com.daltetra.dip.pivot.frontend.excel;

import com.daltetra.dip.BuiltinsLoader;
import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.pivot.ChartCodes;
import com.daltetra.dip.pivot.backend.PivotTablesService;
import com.daltetra.dip.pivot.backend.model.PivotTableTensorResponse;
import com.daltetra.dip.pivot.frontend.model.ChartDef;
import com.daltetra.dip.pivot.frontend.model.FontFormatting;
import com.daltetra.dip.util.PoiUtils;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.util.ServletUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.common.base.Preconditions;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ExcelChartService {
    @Autowired
    PivotTablesService pivotTablesService;

    /**
     * A generated file stays available for at most one minute after creation, and it also expires
     * after a minute without access. The download must therefore follow the create call within a
     * minute.
     */
    private Cache<String, ExcelFile> cache = CacheBuilder.newBuilder().
            expireAfterAccess(1, TimeUnit.MINUTES).
            expireAfterWrite(1, TimeUnit.MINUTES).build();

    /**
     * Construction fails only when POI is available but not initialized. When POI is unavailable,
     * the service still starts and createExcelChart refuses each request instead.
     */
    public ExcelChartService() {
        // Checking that POI is initialized
        Preconditions.checkState(!BuiltinsLoader.apachePoiAvailable() || PoiUtils.isInitialized(), "POI not initialized");
    }

    /**
     * Exports the chart definition and its results to Excel format
     * @param chartDef the chart definition
     * @param response the response from the backend
     * @param animationFrameIdx the current animation frame
     * @param colorMap a list for dynamic coloring
     * @return the ID to use when retrieving the Excel file
     * @throws IOException
     */
    public String createExcelChart(ChartDef chartDef, PivotTableTensorResponse response, int animationFrameIdx, @Nullable List<FontFormatting> colorMap) throws IOException {
        if (!BuiltinsLoader.apachePoiAvailable()) {
            throw new CodedRuntimeException(ChartCodes.ERR_EXCEL_EXPORT_NOT_SUPPORTED_WITH_JAVA7, "Excel export is not available.");
        }

        try {
            // This random ID is the only handle for the later download.
            String id = SecretKeyGenerator.generateSmall();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The file is written fully into memory, and its bytes are what the cache keeps.
            ExcelChartExporter.export(chartDef, response, animationFrameIdx, colorMap, baos);

            ExcelFile file = new ExcelFile();

            file.name = chartDef.name + ".xlsx";
            file.content = baos.toByteArray();

            cache.put(id, file);

            return id;
        } catch (Exception e) {
            logger.error("Error while exporting a chart to Excel. Chart def is:\n" + JSON.prettyLog(chartDef), e);
            throw e;
        }
    }

    /**
     * Returns the response to a download request
     * @param id the ID of the Excel file (provided by createExcelChart)
     * @param resp the HTTP response object
     * @throws IOException
     */
    public void handleDownloadRequest(String id, HttpServletResponse resp) throws IOException {
        // 1. get the file from cache
        ExcelFile file = cache.getIfPresent(id);

        // if it is there
        if (file != null) {
            resp.setStatus(HttpServletResponse.SC_OK);
            resp.setContentType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"); // setting the actual content type
            ServletUtils.setContentDispositionHeader(resp, ServletUtils.ContentDispositionType.ATTACHMENT, file.name);
            // All headers, including the exact length, are set before the body is written.
            resp.setContentLength(file.content.length);

            ServletOutputStream os = resp.getOutputStream();
            os.write(file.content);
        } else {
            // Unknown and expired IDs both end up here.
            resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
            resp.getWriter().write("No Excel file for ID: " + id);
        }
    }

    public static class ExcelFile {
        String name;
        byte[] content;
    }

    private static DKULogger logger = DKULogger.getLogger(ExcelChartService.class);
}
