/*
 * Strictest schema rule setting: the three flags tell the parent to check extra columns and column
 * order and to fail on missing columns.
 */
package com.daltetra.dip.dataquality.rules;

public class DatasetSchemaEqualsRule extends AbstractDatasetSchemaRule {

    public static final String TYPE = "DatasetSchemaEqualsRule";

    @Override
    protected boolean shouldCheckExtraColumns() {
        return true;
    }

    @Override
    protected boolean shouldCheckColumnOrder() {
        return true;
    }

    @Override
    protected boolean shouldFailOnMissingColumns() {
        return true;
    }
}
