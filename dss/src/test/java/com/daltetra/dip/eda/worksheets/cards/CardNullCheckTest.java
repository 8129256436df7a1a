/*
 * Runs the null check on a correlation matrix card over two continuous columns. With a metric and
 * heatmap settings the check passes. With a null metric it throws an error whose message names the
 * metric field.
 */
package com.daltetra.dip.eda.worksheets.cards;

import com.daltetra.dip.eda.worksheets.cards.common.HeatmapParams;
import com.daltetra.dip.eda.worksheets.models.Variable;
import com.daltetra.dip.utils.NullChecker;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** A card is checked for null settings before it is computed: only the fields marked nullable may be null */
class CardNullCheckTest {
    static final List<Variable> COLUMNS = List.of(new Variable("age", Variable.Type.CONTINUOUS), new Variable("score", Variable.Type.CONTINUOUS));

    @Test
    void aCardWithoutFilterOrSplitPasses() {
        // No filter or split is given to the card at all, so passing means those unset settings
        // are accepted as null.
        NullChecker.checkObject(new CorrelationMatrixCard(COLUMNS, CorrelationMatrixCard.CorrelationMetric.PEARSON, new HeatmapParams()));
    }

    @Test
    void aMissingSettingIsNamed() {
        NullChecker.UnexpectedNullValue e = assertThrows(NullChecker.UnexpectedNullValue.class,
                () -> NullChecker.checkObject(new CorrelationMatrixCard(COLUMNS, null, new HeatmapParams())));
        // Only the field name is matched, not the full wording of the message.
        assertTrue(e.getMessage().contains("metric"), e.getMessage());
    }
}
