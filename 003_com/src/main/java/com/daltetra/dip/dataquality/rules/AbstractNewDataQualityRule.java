/*
 * Serves as the common base for the newer rule classes. It registers, through @PolyJSON, which
 * type name stands for each concrete rule class, and gives those rules a display-name hook that
 * does nothing by default.
 */
package com.daltetra.dip.dataquality.rules;

import com.daltetra.dip.dataquality.DataQualityRule;
import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;

/**
 * Each mapping pairs a concrete rule class with its type name. Most names are literals equal to
 * the simple class name, but four entries use the class's own TYPE constant, so changing one of
 * those constants also changes the name registered here. The literals must be kept in step by
 * hand. A new rule class only takes part once it has an entry in this list.
 */
@PolyJSON({
        // Type names must be distinct across entries, or one name would map to two classes and the
        // lookup could not tell which to use.
        @Mapping(value = RecordCountInRangeRule.class, type = "RecordCountInRangeRule"),
        @Mapping(value = ColumnMinInRangeRule.class, type = "ColumnMinInRangeRule"),
        @Mapping(value = ColumnMaxInRangeRule.class, type = ColumnMaxInRangeRule.TYPE),
        @Mapping(value = ColumnAvgInRangeRule.class, type = ColumnAvgInRangeRule.TYPE),
        @Mapping(value = ColumnSumInRangeRule.class, type = "ColumnSumInRangeRule"),
        @Mapping(value = ColumnStdDevInRangeRule.class, type = "ColumnStdDevInRangeRule"),
        @Mapping(value = ColumnUniqueValuesRule.class, type = "ColumnUniqueValuesRule"),
        @Mapping(value = ColumnCountInRangeRule.class, type = ColumnCountInRangeRule.TYPE),
        @Mapping(value = ColumnMedianInRangeRule.class, type = "ColumnMedianInRangeRule"),
        @Mapping(value = TopValuesInSetRule.class, type = "TopValuesInSetRule"),
        @Mapping(value = ModeValueInSetRule.class, type = "ModeValueInSetRule"),
        @Mapping(value = FileSizeInRangeRule.class, type = "FileSizeInRangeRule"),
        @Mapping(value = ColumnMeaningValidityRule.class, type = "ColumnMeaningValidityRule"),
        @Mapping(value = ColumnEmptyRule.class, type = ColumnEmptyRule.TYPE),
        @Mapping(value = ColumnNotEmptyRule.class, type = "ColumnNotEmptyRule"),
        @Mapping(value = ValuesInSetRule.class, type = "ValuesInSetRule"),
        @Mapping(value = ValuesInRangeRule.class, type = "ValuesInRangeRule"),
        @Mapping(value = CompareMetricsRule.class, type = "CompareMetricsRule"),
        @Mapping(value = DriftColumnMinRule.class, type = "DriftColumnMinRule"),
        @Mapping(value = DriftColumnAvgRule.class, type = "DriftColumnAvgRule"),
        @Mapping(value = DriftColumnMaxRule.class, type = "DriftColumnMaxRule"),
        @Mapping(value = DriftColumnSumRule.class, type = "DriftColumnSumRule"),
        @Mapping(value = DriftColumnMedianRule.class, type = "DriftColumnMedianRule"),
        @Mapping(value = DriftColumnStdDevRule.class, type = "DriftColumnStdDevRule"),
        @Mapping(value = DriftColumnEmptyValueCountRule.class, type = "DriftColumnEmptyValueCountRule"),
        @Mapping(value = DriftColumnUniqueValueCountRule.class, type = "DriftColumnUniqueValueCountRule"),
        @Mapping(value = DriftRecordCountRule.class, type = "DriftRecordCountRule"),
        @Mapping(value = DriftColumnCountRule.class, type = "DriftColumnCountRule"),
        @Mapping(value = DriftMetricRule.class, type = "DriftMetricRule"),
        @Mapping(value = DatasetSchemaEqualsRule.class, type = "DatasetSchemaEqualsRule"),
        @Mapping(value = DatasetSchemaContainsRule.class, type = "DatasetSchemaContainsRule"),
})

public abstract class AbstractNewDataQualityRule extends DataQualityRule {
    // Left empty so that rules whose display name does not depend on their other properties need
    // not override it. Rules whose name should follow their configuration replace this method.
    @Override
    public void updateDisplayName() {
        // override if display name should be changed depending on other rule properties
    }
}
