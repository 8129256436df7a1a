/*
 * Models a code report that belongs to a project and can be tagged, with its id and project key
 * held in memory but kept out of its persisted file. The rendering settings live in the nested
 * params object: the viewing format, which formats to snapshot, whether to build on save, and
 * which R code environment to use. The nested enum maps each output format to its render name,
 * file extension and content type. The list-item and summary classes give the tagging layer
 * lighter views of a report.
 */
package com.daltetra.dip.reports;

import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.code.CodeEnvSelection;
import com.daltetra.dip.recipes.MetaWithSelectableCodeEnv;
import com.daltetra.dip.recipes.ParamsWithSelectableCodeEnv;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Report extends TaggableObjectsService.TaggableObject implements MetaWithSelectableCodeEnv {

    /**
     * Filled in through setProjectKey after loading, since the field is not read back from the
     * file.
     */
    @JSON.FileTransient
    public String projectKey;
    @JSON.FileTransient
    public String id; // Don't persist the id to file: it's already in the file name.

    /**
     * Holds every rendering setting; it is persisted, unlike the key and id above.
     */
    public ReportParams params;
    public String name;

    /**
     * Content types shared by the enum constants, so several formats can report the same type.
     */
    private static final String HTML = "text/html";
    private static final String PDF = "application/pdf";
    private static final String PLAIN = "text/plain";
    private static final String DOCX = "application/docx";
    private static final String ODT = "application/odt";
    private static final String RTF = "application/rtf";

    @Override
    public ITaggingService.TaggableType getTaggableType() {
        return ITaggingService.TaggableType.REPORT;
    }

    @Override public String getProjectKey() {
        return projectKey;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getDisplayName() {
        return name;
    }

    @Override
    public void setProjectKey(String projectKey) {
        this.projectKey = projectKey;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    /**
     * Always R, whatever the params' environment selection holds.
     */
    @Override
    public CodeEnvModel.EnvLang getEnvLang() {
        return CodeEnvModel.EnvLang.R;
    }

    public static class ReportListItem extends TaggableObjectsService.TaggableListItem {
        @Override
        public ITaggingService.TaggableType getTaggableType() {
            return ITaggingService.TaggableType.REPORT;
        }
        public ReportListItem(Report report) {
            super(report);
        }
    }

    public static class ReportSummary extends TaggableObjectsService.TaggableObjectSummary {
        public String script;
    }

    public static class ReportParams implements ParamsWithSelectableCodeEnv {
        /**
         * New params start viewing as HTML_DOCUMENT unless the loaded data replaces this.
         */
        public ReportOutputFormat viewFormat = ReportOutputFormat.getDefaultFormat();
        /**
         * Keys are enum constant names such as "HTML_DOCUMENT", not render names or extensions;
         * the defaults turn on HTML and PDF snapshots.
         */
        public Map<String, Boolean> snapshotFormats = ReportOutputFormat.getDefaultSnapshotFormats();
        public boolean buildOnSave;
        public CodeEnvSelection envSelection = new CodeEnvSelection();

        @Override
        public CodeEnvSelection getCodeEnvSelection() {
            return envSelection;
        }

        @Override
        public void setCodeEnvSelection(CodeEnvSelection envSelection) {
            this.envSelection = envSelection;
        }

        @Override
        public List<CodeEnvModel.CodeEnvUsage> collectCodeEnvUsage(TaggableObjectsService.TaggableObject object) {
            List<CodeEnvModel.CodeEnvUsage> usages = Lists.newArrayList();
            // Only an explicitly chosen environment counts as a usage; any other mode gives an
            // empty list, so it is not recorded against a named environment.
            if (envSelection.envMode == CodeEnvSelection.EnvMode.EXPLICIT_ENV) {
                usages.add(new CodeEnvModel.CodeEnvUsage(CodeEnvModel.EnvLang.R, envSelection.envName, CodeEnvModel.EnvUsage.REPORT, object.getProjectKey(), object.getId()));
            }
            return usages;
        }
    }

    // RMarkdown output formats: render format name, file extension and content type
    public enum ReportOutputFormat {
        HTML_DOCUMENT("html_document", "html", HTML),
        PDF_DOCUMENT("pdf_document", "pdf", PDF),
        HTML_NOTEBOOK("html_notebook", "nb.html", HTML),
        WORD_DOCUMENT("word_document", "docx", DOCX),
        ODT_DOCUMENT("odt_document", "odt", ODT),
        RTF_DOCUMENT("rtf_document", "rtf", RTF),
        IOSLIDES_PRESENTATION("ioslides_presentation", "ioslides.html", HTML),
        REVEALJS_PRESENTATION("revealjs::revealjs_presentation", "revealjs.html", HTML),
        SLIDY_PRESENTATION("slidy_presentation", "slidy.html", HTML),
        BEAMER_PRESENTATION("beamer_presentation", "beamer.pdf", PDF),
        FLEX_DASHBOARD("flexdashboard::flex_dashboard", "flex.html", HTML),
        TUFTE_HANDOUT("tufte::tufte_handout", "tufte.pdf", PDF),
        TUFTE_HTML("tufte::tufte_html", "tufte.html", HTML),
        TUFTE_BOOK("tufte::tufte_book", "tufte.pdf", PDF),
        HTML_VIGNETTE("html_vignette", "vignette.html", HTML);

        /**
         * Render format name passed to the renderer, such as "revealjs::revealjs_presentation"; it
         * is separate from the enum's own name() and toString().
         */
        String name;
        private String extension;
        private String contentType;

        ReportOutputFormat(String name, String extension, String contentType) {
            this.name = name;
            this.extension = extension;
            this.contentType = contentType;
        }

        public String getContentType() {
            return contentType;
        }

        public String getExtension() {
            return extension;
        }

        public static ReportOutputFormat getDefaultFormat() {
            return ReportOutputFormat.HTML_DOCUMENT;
        }

        public static Map<String, Boolean> getDefaultSnapshotFormats() {
            Map<String, Boolean> map = new HashMap<>();
            // toString on these constants gives the constant name, so these keys match the names
            // the snapshot map is checked against.
            map.put(ReportOutputFormat.HTML_DOCUMENT.toString(), true);
            map.put(ReportOutputFormat.PDF_DOCUMENT.toString(), true);
            return map;
        }

        /**
         * Returns the first constant, in declaration order, whose extension matches exactly, or
         * null if none does or ext is null.
         */
        public static ReportOutputFormat getByExtension(String ext) {
            for (ReportOutputFormat format: values()) {
                // TUFTE_HANDOUT and TUFTE_BOOK both use "tufte.pdf", so that extension always
                // resolves to TUFTE_HANDOUT.
                if (format.extension.equals(ext)) {
                    return format;
                }
            }
            return null;
        }
    }
}
