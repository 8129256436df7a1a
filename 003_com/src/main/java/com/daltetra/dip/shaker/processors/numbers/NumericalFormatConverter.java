/*
 * Rewrites numbers held as text from one regional notation to another, either in place or into a
 * separate output column. Each non-empty cell is first normalized by collapsing look-alike space,
 * dot, comma and apostrophe characters to plain ones. The input Format then strips its thousands
 * separator and turns its decimal mark into "." (raw form), and the output Format regroups digits
 * by three with its own separators. META describes the options and records lineage only when a
 * single column is copied to a distinct output column. init must run before rows are processed
 * because it creates that output column.
 */
package com.daltetra.dip.shaker.processors.numbers;

import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.Processor;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalineage.DatasetPairLineage;
import com.daltetra.dip.datalineage.RecipeLineage;
import com.daltetra.dip.i18n.TranslationService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.shaker.model.ProcessorScriptStep;
import com.daltetra.dip.shaker.processors.AppliesToProcessor;
import com.daltetra.dip.shaker.processors.Category;
import com.daltetra.dip.shaker.processors.ProcessorMeta;
import com.daltetra.dip.shaker.processors.ProcessorTag;
import com.daltetra.dip.shaker.server.ProcessorDesc;
import com.daltetra.dip.shaker.text.Labelled;
import com.daltetra.dip.util.ParamDesc;
import com.google.common.collect.Sets;
import com.google.gson.JsonObject;

import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

public class NumericalFormatConverter extends AppliesToProcessor implements Processor {

    public static String normalize(String number) {
        number = SPACES.matcher(number).replaceAll(" ").trim();
        number = DOTS.matcher(number).replaceAll(".");
        number = COMMAS.matcher(number).replaceAll(",");
        number = APOSTROPHES.matcher(number).replaceAll("'");
        return number;
    }

    /**
     * <ul>
     * <li>Standard spaces (whitespace, no-break space)</li>
     * <li>Spaces General Punctuation Block (code points 8194 - 8203 + 8239)</li>
     * <li>Medium Mathematical Space (code point 8287)</li>
     * <li>Ideographic Space (code point 12288) and Ideographic Half Fill Space (code point 12351)</li>
     * <li>Zero Width No-Break Space (code point 65279)</li>
     * </ul>
     */
    private static final Pattern SPACES = Pattern.compile("[\\s\\u00a0\\u2002-\\u200b\\u202f\\u205f\\u3000\\u303f\\ufeff]+");

    /**
     * <ul>
     * <li>Apostrophe</li>
     * <li>Modifier Letter Prime</li>
     * <li>Modifier Letter Apostrophe</li>
     * <li>Modifier Letter Vertical Line</li>
     * <li>Combining Acute Accent</li>
     * <li>Combining Comma Above</li>
     * <li>Combining Comma Above Right</li>
     * <li>Armenian Apostrophe</li>
     * <li>Hebrew Punctuation Geresh</li>
     * <li>NKo High Tone Apostrophe</li>
     * <li>Greek Psili</li>
     * <li>Right Single Quotation Mark</li>
     * <li>Prime</li>
     * <li>Latin Small Letter Saltillo</li>
     * <li>Fullwidth Apostrophe</li>
     * </ul>
     */
    private static final Pattern APOSTROPHES = Pattern.compile("['\\u02b9\\u02bc\\u02c8\\u0301\\u0313\\u0315\\u055a\\u05f3\\u07f4\\u1fbf\\u2019\\u2032\\ua78c\\uff07]+");

    /**
     * <ul>
     * <li>Comma</li>
     * <li>Combining Comma Below</li>
     * <li>Arabic Decimal Separator</li>
     * <li>Single Low-9 Quotation Mark</li>
     * <li>Raised Comma</li>
     * <li>Small Comma</li>
     * <li>Fullwidth Comma</li>
     * </ul>
     */
    private static final Pattern COMMAS = Pattern.compile("[,\\u0326\\u066b\\u201a\\u2e34\\ufe50\\uff0c]+");

    /**
     * <ul>
     * <li>Dots</li>
     * <li>Middle Dot</li>
     * <li>Combining Dot Below</li>
     * </ul>
     */
    private static final Pattern DOTS = Pattern.compile("[\\.\\u00b7\\u0323]+");

    /**
     * Each format pairs a decimal mark with a thousands separator; RAW has no thousands separator
     * and is the pivot that every conversion passes through.
     */
    public enum Format implements Labelled {

        RAW("Raw (1234567890.123)", ".", null),

        FR("French (1 234 567 890,123)", ",", " "), // Canadian, Danish, Finnish, Swedish

        EN("English (1,234,567,890.123)", ".", ","), // Thai

        IT("Italian (1.234.567.890,123)", ",", "."), // Norwegian, Spanish

        CH("Swiss (1'234'567'890.123)", ".", "'");

        public final String labelEn;
        public final CharSequence decimal;
        public final CharSequence thousands;

        Format(String labelEn, CharSequence decimal, CharSequence thousands) {
            this.labelEn = labelEn;
            this.decimal = decimal;
            this.thousands = thousands;
        }

        @Override
        public String getLabel() {
            return labelEn;
        }

        @Override
        public String getLabel(String language) {
            // Looks up a translated label through the application context and falls back to the
            // English label.
            TranslationService sts = SpringUtils.getBean(TranslationService.class);
            return sts.translateNoContext(language, "SHAKER.PROCESSOR.NumericalFormatConverter.Format." + this.name(), labelEn);
        }

        /**
         * Example for IT: "1.234.567,5" loses every "." to give "1234567,5", then "," becomes "."
         * for "1234567.5". RAW returns early, so its null separator is never used.
         */
        public String toRaw(String formatted) {
            if (this == RAW) {
                return formatted;
            }

            String raw = formatted.replace(thousands, "");
            if (!decimal.equals(".")) {
                raw = raw.replace(decimal, ".");
            }
            return raw;
        }

        /**
         * Splits raw text at the first lowercase 'e' into significand and exponent, then at '.'
         * into integer and decimal digits. Only the integer digits are regrouped.
         */
        public String format(String raw) {
            if (this == RAW) {
                return raw;
            }

            StringBuilder sb = new StringBuilder();
            final int exp = raw.indexOf('e');
            String significandPart = exp >= 0 ? raw.substring(0, exp) : raw;
            String expPart = exp >= 0 ? raw.substring(exp) : "";
            final int dec = significandPart.indexOf('.');
            String intPart = dec >= 0 ? significandPart.substring(0, dec) : significandPart;
            String decPart = dec >= 0 ? significandPart.substring(dec + 1) : "";

            // The sign is emitted first and removed so that it does not count as a digit when
            // grouping.
            boolean isNegative = intPart.startsWith("-");
            if (isNegative) {
                intPart = intPart.substring(1);
                sb.append("-");
            }

            // The leading group takes length mod 3 digits. E.g. FR with "-1234567.89": length 7
            // gives "1", then a separator, then "234" and "567", and the result is "-1 234
            // 567,89".
            int pos = intPart.length() % 3;
            if (pos != 0) {
                sb.append(intPart.substring(0, pos));
                if (intPart.length() > 3) {
                    sb.append(thousands);
                }
                intPart = intPart.substring(pos);
            }
            while (!intPart.isEmpty()) {
                sb.append(intPart.substring(0, 3));
                if (intPart.length() > 3) {
                    sb.append(thousands);
                }
                intPart = intPart.substring(3);
            }
            // Nothing but a possible sign was written when the integer part was empty, so a zero
            // is supplied.
            if (sb.length() == (isNegative ? 1 : 0)) {
                sb.append('0'); // Edge case that can happen if there's an "e" at the start of the number
            }
            if (!decPart.isEmpty()) {
                sb.append(decimal).append(decPart);
            }
            if (exp > 0) {
                sb.append(expPart);
            }
            return sb.toString();
        }
    }

    public static class Parameter extends AppliesToProcessor.AppliesToParams {
        private static final long serialVersionUID = 1L;

        /**
         * Defaults convert English notation to raw numbers.
         */
        public Format inFormat = Format.EN;
        public Format outFormat = Format.RAW;

        /**
         * Empty means the converted value replaces the input cell; output to a separate column is
         * only honoured for a single-column selection.
         */
        public String outCol = "";
    }

    public static final ProcessorMeta<NumericalFormatConverter, Parameter> META = new ProcessorMeta<NumericalFormatConverter, Parameter>() {
        @Override
        public String getName() {
            return "NumericalFormatConverter";
        }

        @Override
        public String getDocPage() {
            return "numerical-format-convert";
        }

        @Override
        public Category getCategory() {
            return Category.CLEANSING;
        }

        @Override
        public Set<ProcessorTag> getTags() {
            return Sets.newHashSet(ProcessorTag.CLEANSING, ProcessorTag.MATH);
        }

        @Override
        public Class<Parameter> stepParamClass() {
            return Parameter.class;
        }

        @Override
        public String getHelp(String language) {
            return translate(language, "SHAKER.PROCESSOR.NumericalFormatConverter.HELP",
                    "Convert numbers from one language/country-specific format to another. \n" + "\n" + "# Options\n" + "\n" + "**Column**\n" + "\n"
                            + "Convert numbers in the following columns: \n" + "\n" + "* A single column\n" + "\n"
                            + "* An explicit list of columns\n" + "\n" + "* All columns matching a regex pattern\n" + "\n" + "* All columns \n" + "\n"
                            + "**Input format**\n" + "\n" + "Number format of input column(s). Decimal numbers are stored in the raw format. Supported formats: \n"
                            + "\n" + "* Raw: 1234567890.123 (required format for numeric columns fed to other DSS mechanisms)\n" + "\n"
                            + "* French: 1 234 567 890,123 (also: Canadian, Danish, Finnish, Swedish)\n" + "\n"
                            + "* English: 1,234,567,890.123 (also: Thai)\n" + "\n" + "* Italian: 1.234.567.890,123 (also: Norwegian, Spanish)\n" + "\n"
                            + "* Swiss: 1'234'567'890.123\n" + "\n" + "**Output format**\n" + "\n"
                            + "Number format of output column(s). See supported formats above.");
        }

        @Override
        public ProcessorDesc describe(String language) {
            return new ProcessorDesc(getName(),
                    translate(language, "SHAKER.PROCESSOR.NumericalFormatConverter.DESCRIPTION", actionVerb("Convert") + " number formats"),
                    null, false)
                            .withParam(ParamDesc
                                    .advancedSelect("inFormat",
                                            translate(language, "SHAKER.PROCESSOR.NumericalFormatConverter.INPUT_FORMAT", "Input format"), "", Format.class,
                                            language)
                                    .withDefaultValue(Format.EN))
                            .withParam(ParamDesc
                                    .advancedSelect("outFormat",
                                            translate(language, "SHAKER.PROCESSOR.NumericalFormatConverter.OUTPUT_FORMAT", "Output format"), "", Format.class,
                                            language)
                                    .withDefaultValue(Format.RAW))
                            .withParam("outCol", "string", false, true,
                                    translate(language, "SHAKER.PROCESSORS.DESCRIPTION.OUTPUT_COLUMN_EMPTY_FOR_INPLACE", "Output column (empty for in-place)"));
        }

        @Override
        public Object selfReport(Parameter parameter) {
            JsonObject obj = AppliesToProcessor.selfReport(parameter);
            // The output column name is left out of the report, in the same way as the combinator
            // drops its prefix.
            obj.remove("outCol");
            return obj;
        }

        @Override
        public NumericalFormatConverter build(Parameter parameter) {
            return new NumericalFormatConverter(parameter);
        }

        @Override
        public RecipeLineage getUpdatedRecipeLineage(ProcessorScriptStep pss, RecipeLineage previousRecipeLineage) {
            if (!(pss.params instanceof Parameter)) {
                throw new IllegalArgumentException("Unsupported param type:" + pss.params.getClass().getSimpleName());
            }
            Parameter converterParams = (Parameter) pss.params;
            RecipeLineage updatedRecipeLineage = new RecipeLineage();
            previousRecipeLineage.getDatasetPairLineages().forEach((datasetPair, previousDatasetPairLineage) -> {
                DatasetPairLineage updatedDatasetPairLineage = new DatasetPairLineage(previousDatasetPairLineage);
                String singleColumn = converterParams.columns.isEmpty() ? null : converterParams.columns.get(0);
                // Only a single column copied into a differently named output column creates a new
                // dependency. In-place conversion leaves the lineage as it was.
                if (converterParams.appliesTo == AppliesTo.SINGLE_COLUMN && converterParams.outCol != null && !converterParams.outCol.isEmpty()
                        && !Objects.equals(singleColumn, converterParams.outCol)) {
                    // Existing relations on the output column are cleared first, so it depends on
                    // the converted input column alone.
                    updatedDatasetPairLineage.removeRelationsOnColumn(converterParams.outCol);
                    updatedDatasetPairLineage.addFactorizedColumnRelations(singleColumn, converterParams.outCol);
                }
                updatedRecipeLineage.setDatasetPairLineage(datasetPair, updatedDatasetPairLineage);
            });
            return updatedRecipeLineage;
        }
    };

    /**
     * Separate output column, set by init only for a single-column selection with a non-empty
     * outCol; null means in-place conversion.
     */
    Column outCD;
    boolean modified;
    final Parameter param;

    @Override
    public void init() throws Exception {
        super.init();
        if (param.appliesTo == AppliesTo.SINGLE_COLUMN) {
            if (param.outCol != null && !param.outCol.equals("")) {
                // columnAfter places the new column right after the source column.
                this.outCD = this.getColumnFactory().columnAfter(param.columns.get(0), param.outCol, Processor.ProcessorRole.OUTPUT_COLUMN);
            }
        }
        // Precomputes whether the formats differ. When they are equal no conversion is done.
        modified = (param.inFormat != param.outFormat);
    }

    @Override
    public void processRowForColumns(Row row, Iterable<Column> columns) throws Exception {
        // Empty and null cells are passed through unchanged, since normalize cannot take null.
        for (Column cd : columns) {
            String v = row.get(cd);
            boolean modified = param.inFormat != param.outFormat;
            if (modified && v != null && !v.equals("")) {
                v = normalize(v);
                // Always goes through raw form: the input format's toRaw, then the output format's
                // format.
                v = param.outFormat.format(param.inFormat.toRaw(v));
            }
            // With an output column the value is written even when unchanged, so that column is
            // filled on every row. In place, a cell is only rewritten when the formats differ.
            if (outCD != null) {
                row.put(outCD, v);
            } else if (modified) {
                row.put(cd, v);
            }
        }
    }

    @Override
    public AppliesToProcessor.AppliesToParams getParams() {
        return param;
    }

    @Override
    public void postProcess() throws Exception {}

    public NumericalFormatConverter(Parameter param) {
        this.param = param;
    }
}
