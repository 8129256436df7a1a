/*
 * Describes an export's output: a paper size with its aspect ratio, an orientation, a file type
 * and optional width and height, compared by value over all five fields.
 */
package com.daltetra.dip.graphicsexport.model;

import java.util.Objects;

public class ExportFormat {

    public enum PaperSize {
        /**
         * Ratios are long side over short side: A4 and A3 share sqrt(2) ≈ 1.414, letter 22/17 ≈
         * 1.294, ledger 17/11 ≈ 1.545; CUSTOM has null, so unboxing its ratio throws.
         */
        A4(Math.sqrt(2)),
        A3(Math.sqrt(2)),
        US_LETTER(22.0 / 17.0),
        LEDGER(17.0 / 11.0),
        SCREEN_16_9(16.0 / 9.0, "16:9"),
        CUSTOM(null);

        public final Double ratio;
        public final String altName;

        PaperSize(Double ratio) {
            this(ratio, null);
        }

        PaperSize(Double ratio, String altName) {
            this.ratio = ratio;
            this.altName = altName;
        }
    }

    public enum Orientation {
        LANDSCAPE,
        PORTRAIT
    }

    public enum FileType {
        PDF,
        JPEG,
        PNG
    }

    public PaperSize paperSize;
    public Orientation orientation;
    public FileType fileType;
    public Integer width;
    public Integer height;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing classes rather than using instanceof means a subclass instance never equals a
        // plain ExportFormat.
        if (o == null || getClass() != o.getClass()) return false;
        ExportFormat that = (ExportFormat) o;
        // Enums compare by identity; Objects.equals on the boxed sizes makes two nulls match and
        // compares values, not references.
        return paperSize == that.paperSize &&
                orientation == that.orientation &&
                fileType == that.fileType &&
                Objects.equals(width, that.width) &&
                Objects.equals(height, that.height);
    }

    @Override
    public int hashCode() {
        return Objects.hash(paperSize, orientation, fileType, width, height);
    }
}
