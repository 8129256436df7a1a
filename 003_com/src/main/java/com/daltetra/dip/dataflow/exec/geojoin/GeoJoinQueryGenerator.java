/*
 * Builds the SQL for a geo join by turning each matching condition into a spatial predicate on the
 * join clause. Each condition compares its column1 and column2 with the ST_ operator chosen by its
 * type. DWITHIN and BEYOND also take a distance, converted to meters from the condition's
 * threshold and unit. The query is assembled by JoinLikeQueryGenerator with the MAIN output role,
 * and no join asks for a wrapper.
 */
package com.daltetra.dip.dataflow.exec.geojoin;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.dataflow.exec.joinlike.JoinInputDescBase;
import com.daltetra.dip.dataflow.exec.joinlike.JoinLikeQueryGenerator;
import com.daltetra.dip.dataflow.exec.joinlike.JoinOutputRole;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.sql.queries.SelectQueryBuilder;

import java.util.Map;

public class GeoJoinQueryGenerator
		extends JoinLikeQueryGenerator<GeoJoinRecipePayloadParams, GeoJoinRecipePayloadParams.MatchingCondition, GeoJoinRecipePayloadParams.JoinDesc> {

	public GeoJoinQueryGenerator(GeoJoinRecipePayloadParams params, Map<String, Dataset> sources,
			Map<String, SQLUtils.SQLTable> tables, Dataset output) {
		super(params, sources, tables, output, JoinOutputRole.MAIN);
	}

	@Override
	protected boolean requiresWrapper(GeoJoinRecipePayloadParams.JoinDesc join) {
		// Returns false for every join, whatever its conditions.
		return false;
	}

	@Override
	protected void joinUsingTypeSpecificOperators(SelectQueryBuilder wrapper, SelectQueryBuilder query, GeoJoinRecipePayloadParams.JoinDesc join,
			SelectQueryBuilder.JoinClauseBuilder joinBuilder, JoinInputDescBase table1Desc, JoinInputDescBase table2Desc) {

		// Each condition adds its own on(...) predicate to the same join clause builder.
		for (GeoJoinRecipePayloadParams.MatchingCondition cond : join.getJoinConditions()) {
			ExpressionBuilder col1 = col(cond.column1);
			ExpressionBuilder col2 = col(cond.column2);
			// A condition type without a case here adds no predicate.
			switch (cond.type) {
			case EQ:
				joinBuilder.on(col1.stEquals(col2));
				break;
			case DWITHIN:
				// The threshold is converted to meters, so a threshold given in any unit reaches
				// stDwithin as a distance in meters; BEYOND does the same.
				joinBuilder.on(col1.stDwithin(col2, GeoUtils.convertToMeters(cond.threshold, cond.unit)));
				break;
			case BEYOND:
				joinBuilder.on(col1.stBeyond(col2, GeoUtils.convertToMeters(cond.threshold, cond.unit)));
				break;
			case WITHIN:
				joinBuilder.on(col1.stWithin(col2));
				break;
			case TOUCHES:
				joinBuilder.on(col1.stTouches(col2));
				break;
			case CONTAINS:
				joinBuilder.on(col1.stContains(col2));
				break;
			case DISJOINT:
				joinBuilder.on(col1.stDisjoint(col2));
				break;
			case INTERSECTS:
				joinBuilder.on(col1.stIntersects(col2));
				break;
			}
		}
	}

}
