/*
 * Compiles cards on fixed variables, inspects the computation plan each one produces, and feeds
 * them kernel answers written as JSON text. The answer helper parses that text as a
 * ComputationResult and hands it to buildResult. pearson and CONSTANT_FAILS build the two kinds of
 * per-pair answer. The cases are a correlation matrix with a constant column, a matrix with one
 * uncomputed pair, a PCA on two identical columns, and a PCA whose whole kernel call fails.
 */
package com.daltetra.dip.eda.worksheets.cards;

import com.daltetra.dip.eda.compute.computations.ComputationResult;
import com.daltetra.dip.eda.compute.computations.common.MultiComputation;
import com.daltetra.dip.eda.compute.computations.multivariate.PCA;
import com.daltetra.dip.eda.worksheets.cards.common.CompiledCard;
import com.daltetra.dip.eda.worksheets.models.Variable;
import com.daltetra.dip.utils.JSON;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

/**
 * A card plans its computations for the statistics kernel (the product's Python process, not in this repository) and
 * builds its result from the kernel's answer, read from JSON as EDAKernelProtocol reads it.
 */
class CardResultRulesTest {
    static final Variable X = new Variable("x", Variable.Type.CONTINUOUS);
    static final Variable X_COPY = new Variable("x_copy", Variable.Type.CONTINUOUS);
    static final Variable CONSTANT = new Variable("k", Variable.Type.CONTINUOUS);

    static CardResult answer(CompiledCard card, String kernelJson) {
        return card.buildResult(JSON.parse(kernelJson, ComputationResult.class));
    }

    static String pearson(double r) {
        return "{\"type\":\"pearson\",\"correlation\":" + r + ",\"pvalue\":0.0}";
    }

    /**
     * A failure answer carries a code and a message; the card results below keep only the message.
     */
    static final String CONSTANT_FAILS = "{\"type\":\"failed\",\"code\":\"ERR_EDA_COMPUTE\",\"message\":\"k is constant\"}";

    @Test
    void identicalColumnsCorrelateFullyAndAConstantColumnLeavesItsPairsEmpty() {
        CompiledCard card = new CorrelationMatrixCard(List.of(X, X_COPY, CONSTANT), CorrelationMatrixCard.CorrelationMetric.PEARSON, null).compile();
        // The upper triangle, diagonal included: (x,x) (x,x_copy) (x,k) (x_copy,x_copy) (x_copy,k) (k,k)
        assertEquals(6, ((MultiComputation) card.getComputationPlan()).size());

        // The six answers follow the plan's pair order. Every pair containing k fails, and the
        // other three correlate at exactly 1.
        CardResult result = answer(card, "{\"type\":\"multi\",\"results\":[" + String.join(",", pearson(1), pearson(1), CONSTANT_FAILS,
                pearson(1), CONSTANT_FAILS, CONSTANT_FAILS) + "]}");
        CorrelationMatrixCard.CorrelationMatrixCardResult matrix = assertInstanceOf(CorrelationMatrixCard.CorrelationMatrixCardResult.class, result);
        // scores uses the same pair order, with null where the kernel failed. partialErrors holds
        // one copy of the message for each of the three failed pairs.
        assertArrayEquals(new Double[]{1.0, 1.0, null, 1.0, null, null}, matrix.scores);
        assertEquals(List.of("k is constant", "k is constant", "k is constant"), matrix.partialErrors);

        // A pair that was not computed makes the whole matrix unavailable.
        CardResult partial = answer(card, "{\"type\":\"multi\",\"results\":[" + String.join(",", pearson(1), pearson(1), "{\"type\":\"not_computed\"}",
                pearson(1), pearson(1), pearson(1)) + "]}");
        // Unlike a failed pair, a not_computed pair gives no partial matrix: the whole card
        // becomes unavailable with the reason NOT_COMPUTED.
        assertEquals(CardResult.UnavailabilityReason.NOT_COMPUTED, assertInstanceOf(CardResult.UnavailableCardResult.class, partial).reason);
    }

    @Test
    void pcaOnTwoColumnsProjectsTheRowsOnTwoComponents() {
        CompiledCard card = new PCACard(List.of(X, X_COPY), null).compile();
        PCA plan = (PCA) card.getComputationPlan();
        assertEquals(List.of("x", "x_copy"), plan.columns);
        // With two columns, the projection dimension equals the column count, 2.
        assertEquals(2, plan.projectionDimension);

        // Two identical columns: all the variance is on the first component.
        CardResult result = answer(card, "{\"type\":\"pca\",\"eigenvalues\":[2.0,0.0],\"eigenvectors\":[[0.7071,0.7071],[-0.7071,0.7071]],"
                + "\"projectionComputationResult\":{\"type\":\"grouped\",\"groups\":{\"type\":\"subset\",\"filter\":{\"type\":\"all\"}},"
                + "\"results\":[{\"type\":\"fetch_values\",\"series\":[[-1.41,0.0,1.41],[0.0,0.0,0.0]]}]}}");
        PCACard.PCACardResult pca = assertInstanceOf(PCACard.PCACardResult.class, result);
        // Each ratio is an eigenvalue over the eigenvalue sum: 2/(2+0) = 1 and 0/2 = 0.
        assertArrayEquals(new double[]{1.0, 0.0}, pca.explainedVarianceRatio);
        // The projection answer has one group, the subset of all rows, so projections has length
        // 1. That group's first series is the projection on the first component.
        assertEquals(1, pca.projections.length);
        assertArrayEquals(new double[]{-1.41, 0.0, 1.41}, pca.projections[0][0]);

        // Constant columns have no variance at all: every ratio is 0, not NaN.
        assertArrayEquals(new double[]{0.0, 0.0}, PCACard.explainedVarianceRatio(new double[]{0.0, 0.0}));
    }

    @Test
    void aFailureOfTheKernelMakesTheCardUnavailableWithItsMessage() {
        // When the failure answers the whole PCA and not one part of it, it replaces the card
        // result entirely.
        CardResult result = answer(new PCACard(List.of(X, CONSTANT), null).compile(), CONSTANT_FAILS);
        CardResult.UnavailableCardResult unavailable = assertInstanceOf(CardResult.UnavailableCardResult.class, result);
        assertEquals(CardResult.UnavailabilityReason.FAILURE, unavailable.reason);
        assertEquals("k is constant", unavailable.message);
    }
}
