/*
 * Describes how a dashboard is laid out in page sections: a zoom mode, whether separators between
 * pages are shown, and an optional page format with pixel size, dpi, orientation and aspect ratio.
 * A format comes from the constructor, from an ExportFormat through createFromExportFormat, or
 * from the A4 preset in defaultSettings. All fields are final and are read through getters.
 */
package com.daltetra.dip.dashboards.model;

import com.daltetra.dip.graphicsexport.model.ExportFormat;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;

@UIModel
public class DashboardPageSectionSettings {
    public enum PageSectionFormatName {
        A3,
        A4,
        LEDGER,
        US_LETTER,
        SCREEN_16_9,
        CUSTOM
    }

    public enum PageSectionFormatOrientation {
        LANDSCAPE,
        PORTRAIT
    }

    public static class PageSectionFormat {
        private final PageSectionFormatName formatName;
        private final int xInPx;
        private final int yInPx;
        private final int dpi;
        private final PageSectionFormatOrientation orientation;
        private final Double ratio;

        public PageSectionFormat(PageSectionFormatName formatName, int xInPx, int yInPx, int dpi, PageSectionFormatOrientation orientation, Double ratio) {
            this.formatName = formatName;
            this.xInPx = xInPx;
            this.yInPx = yInPx;
            this.dpi = dpi;
            this.orientation = orientation;
            this.ratio = ratio;
        }

        /**
         * Both enum conversions match by constant name with valueOf, which throws
         * IllegalArgumentException when the export value has no constant of the same name here. An
         * explicit export orientation wins; otherwise width <= height gives PORTRAIT, so 800 by
         * 800 is portrait and 1200 by 800 is landscape. The ratio is taken from the paper size
         * rather than computed from width and height, and dpi comes from the caller.
         */
        public static PageSectionFormat createFromExportFormat(ExportFormat exportFormat, int dpi) {
            PageSectionFormatOrientation orientation;

            if (exportFormat.orientation != null) {
                orientation = PageSectionFormatOrientation.valueOf(exportFormat.orientation.name());
            } else if (exportFormat.width <= exportFormat.height) {
                orientation = PageSectionFormatOrientation.PORTRAIT;
            } else {
                orientation = PageSectionFormatOrientation.LANDSCAPE;
            }

            return new PageSectionFormat(
                PageSectionFormatName.valueOf(exportFormat.paperSize.name()),
                exportFormat.width,
                exportFormat.height,
                dpi,
                orientation,
                exportFormat.paperSize.ratio
            );
        }

        public PageSectionFormatName getFormatName() {
            return this.formatName;
        }

        public int getxInPx() {
            return this.xInPx;
        }

        public int getyInPx() {
            return this.yInPx;
        }

        public int getDpi() {
            return this.dpi;
        }

        public PageSectionFormatOrientation getOrientation() {
            return this.orientation;
        }

        public Double getRatio() {
            return this.ratio;
        }
    }

    public enum ZoomMode {
        FIT_TO_PAGE,
        FIT_TO_WIDTH
    }

    private final ZoomMode zoomMode;
    private final boolean shouldDisplayPageSeparators;
    /**
     * May be null, as the UINullable marker and the unchecked constructor argument allow.
     */
    @UINullable private final PageSectionFormat pageSectionFormat;

    public DashboardPageSectionSettings(ZoomMode zoomMode, PageSectionFormat pageSectionFormat, boolean shouldDisplayPageSeparators) {
        this.zoomMode = zoomMode;
        this.pageSectionFormat = pageSectionFormat;
        this.shouldDisplayPageSeparators = shouldDisplayPageSeparators;
    }

    public ZoomMode getZoomMode() {
        return this.zoomMode;
    }

    public PageSectionFormat getPageSectionFormat() {
        return this.pageSectionFormat;
    }

    public boolean getShouldDisplayPageSeparators() {
        return this.shouldDisplayPageSeparators;
    }

    /**
     * The ratio is computed from the pixel sizes, 1754 / 1240 ≈ 1.415, so it agrees with the width
     * exceeding the height on this landscape page. Zoom is set to fit to width and page separators
     * are off.
     */
    public static DashboardPageSectionSettings defaultSettings() {
        int xInPxA4 = 1754;
        int yInPxA4 = 1240;

        return new DashboardPageSectionSettings(
            ZoomMode.FIT_TO_WIDTH,
            new PageSectionFormat(
                PageSectionFormatName.A4,
                xInPxA4,
                yInPxA4,
                150,
                PageSectionFormatOrientation.LANDSCAPE,
                (double) xInPxA4 / yInPxA4
            ),
            false
        );
    }
}
