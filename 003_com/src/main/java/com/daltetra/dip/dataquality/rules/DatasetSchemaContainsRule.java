/*
 * Schema rule that fails only on missing columns; the three flags tell the parent to skip the
 * extra-column and column-order checks.
 */
package com.daltetra.dip.dataquality.rules;

public class DatasetSchemaContainsRule extends AbstractDatasetSchemaRule {

    public static final String TYPE = "DatasetSchemaContainsRule";

    @Override
    protected boolean shouldCheckExtraColumns() {
        return false;
    }

    @Override
    protected boolean shouldCheckColumnOrder() {
        return false;
    }

    @Override
    protected boolean shouldFailOnMissingColumns() {
        return true;
    }
}
