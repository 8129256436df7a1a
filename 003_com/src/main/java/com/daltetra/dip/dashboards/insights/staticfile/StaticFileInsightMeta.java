/*
 * Defines the "static_file" insight type, whose content is an uploaded file kept on disk for each
 * insight. StaticFileInsightHandler maps the insight's params to a file location, decodes base64
 * payloads into that file on save and re-encodes the file on read. META registers the type and
 * builds handlers. Saving and reading both go through getContentFile, so its name check and
 * default naming apply on both paths.
 */
package com.daltetra.dip.dashboards.insights.staticfile;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.dashboards.insights.InsightHandler;
import com.daltetra.dip.dashboards.insights.InsightMeta;
import com.daltetra.dip.dashboards.insights.InsightsDAO;
import com.daltetra.dip.dashboards.model.Insight;
import com.daltetra.dip.dashboards.model.InsightParams;
import com.daltetra.dip.dashboards.model.Tile;
import com.daltetra.dip.dashboards.model.TileParams;
import com.daltetra.dip.dashboards.model.tiles.InsightTile;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class StaticFileInsightMeta {

    private static Logger logger = Logger.getLogger("dku.insights.static");

    private StaticFileInsightMeta() {
    }

    public static final String TYPE = "static_file";

    /**
     * contentType drives the default file extension and getGenericType; a non-blank filename
     * replaces the generated name.
     */
    public static class StaticFileInsightParams implements InsightParams {
        public String contentType;
        public String filename;
        public String filetype;
    }

    public static final class StaticFileInsightTileParams implements TileParams {
    }

    /**
     * Handles one static-file insight; the insight and its params are captured once at
     * construction and reused for every file lookup.
     */
    public static class StaticFileInsightHandler extends InsightHandler {

        final StaticFileInsightParams params;
        final Insight insight;

        public StaticFileInsightHandler(Insight insight) {
            // The type check runs first, so a wrong insight fails with a message carrying its full
            // id; the cast below still throws ClassCastException if params is of another class.
            if (!"static_file".equals(insight.type)) {
                throw ErrorContext.iaef("Insight is not static: %s", insight.getFullId());
            }
            this.insight = insight;
            this.params = (StaticFileInsightParams) insight.params;
        }

        @Override
        public List<RequiredPermission> getRequiredPermissions() {
            // A fresh empty list on each call.
            return new ArrayList<>();
        }

        @Override
        public void checkSavePermissions(AuthCtx authCtx, Insight previous) {
        }

        @Override
        public void savePayload(String payload, InsightsDAO dao) throws IOException {
            // A null payload writes nothing and leaves any existing file unchanged.
            if (payload != null) {
                File contentFile = getContentFile();
                logger.info("Write static file payload to: " + contentFile.getAbsolutePath());
                int contentStartIndex = 0;
                String encodingPrefix = "base64,";
                // Accepts both raw base64 and data-URL form: everything up to and including the
                // first "base64," is dropped. For "data:image/png;base64,AAAA" the prefix is at
                // 15, so decoding starts at 22 and only "AAAA" is decoded.
                int base64start = payload.indexOf(encodingPrefix);
                if (base64start >= 0) {
                    contentStartIndex = payload.indexOf(encodingPrefix) + encodingPrefix.length();
                }
                byte[] data = Base64.decodeBase64(payload.substring(contentStartIndex));
                FileUtils.writeByteArrayToFile(contentFile, data);
            }
        }

        @Override
        public String getPayload() throws IOException {
            // Returns plain base64 with no data-URL prefix, so any prefix given to savePayload is
            // not returned here. A missing file makes the read throw IOException.
            File contentFile = getContentFile();
            logger.info("Read static file payload to: " + contentFile.getAbsolutePath());
            byte[] data = FileUtils.readFileToByteArray(contentFile);
            return Base64.encodeBase64String(data);
        }

        public File getContentFile() {
            String filename;
            // A blank or null name becomes "data." plus an extension taken from contentType. For
            // example, "IMAGE/PNG" gives "data.png" and a null contentType gives "data.dat". A
            // given name must pass isPlainFileName, so it is a single entry with no directory
            // part.
            if (StringUtils.isBlank(params.filename)) {
                filename = "data." + getFileExtension();
            } else {
                filename = params.filename;
                if (!isPlainFileName(filename)) {
                    throw ErrorContext.iaef("Invalid static file name: %s", filename);
                }
            }
            // Passes the "insights-data" root, project key, type, insight id and file name as path
            // segments to ApplicationConfigurator.getFile.
            return ApplicationConfigurator.getFile("insights-data", insight.projectKey, TYPE, insight.id, filename);
        }

        /**
         * True only for a name that is not "." or "..", contains no forward or back slash, and is
         * left unchanged by File.getName.
         */
        private static boolean isPlainFileName(String filename) {
            return !filename.equals(".") && !filename.equals("..")
                    && filename.indexOf('/') < 0 && filename.indexOf('\\') < 0
                    && new File(filename).getName().equals(filename);
        }

        private String getFileExtension() {
            // Matching ignores case, and a null contentType counts as empty; any value not listed
            // maps to "dat".
            switch (StringUtils.defaultString(params.contentType).toLowerCase()) {
                case "image/png": return "png";
                case "image/jpg": return "jpg";
                case "image/gif": return "gif";
                case "application/pdf": return "pdf";
                case "text/html": return "html";
                default: return "dat";
            }
        }

        public String getGenericType() {
            // Exact "text/html" gives "html", any "image/" prefix gives "image", and a "pdf"
            // ending such as "application/pdf" gives "pdf". Null or anything else gives null, and
            // unlike getFileExtension these tests are case-sensitive.
            if (params.contentType != null) {
                if ("text/html".equals(params.contentType)) {
                    return "html";
                } else if (params.contentType.startsWith("image/")) {
                    return "image";
                } else if (params.contentType.endsWith("pdf")) {
                    return "pdf";
                }
            }
            return null;
        }
    }

    public static final InsightMeta META = new InsightMeta() {
        @Override
        public String getType() {
            return TYPE;
        }

        @Override
        public Class<? extends InsightParams> paramsClass() {
            return StaticFileInsightParams.class;
        }

        @Override
        public Class<? extends TileParams> tileParamsClass() {
            return StaticFileInsightTileParams.class;
        }

        @Override
        public InsightTile.InsightTileBuilder createTileBuilder() {
            // New tiles are 15 by 9 and carry Tile.EmptyTileParams.
            return new InsightTile.InsightTileBuilder(TYPE)
                    .commonPropertiesBuilder(new Tile.CommonTileProperties.Builder()
                            .boxBuilder(new Tile.Box.Builder().width(15).height(9)))
                    .params(new Tile.EmptyTileParams());
        }

        @Override
        public InsightHandler buildHandler(Insight insight) {
            return new StaticFileInsightHandler(insight);
        }
    };
}
