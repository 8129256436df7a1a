/*
 * Builds the SQL for one pivot element in two steps. First comes a grouping query that counts each
 * combination of key-column values, optionally cut to the most frequent N or to those seen at
 * least N times. Second come the CASE WHEN select expressions that spread value columns into one
 * pivoted column per modality. The modalities read from the first query's result are the input to
 * the second.
 */
package com.daltetra.dip.dataflow.exec.pivot;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.sql.queries.ExpressionUtils;
import com.daltetra.dip.sql.queries.QueryAst;
import com.daltetra.dip.sql.queries.SelectQueryBuilder;
import com.google.common.collect.Lists;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class PivotElementSQLGenerator {
	/**
	 * The executor matches this alias ignoring case, since some databases change its case in
	 * results.
	 */
	public static final String COUNT_COLUMN_NAME = "_DKU_value_count";
	
	private final Schema schema;
	private final PivotElement pivotElement;
	
	public PivotElementSQLGenerator(PivotElement pivotElement, Schema schema)  {
		this.pivotElement = pivotElement;
		this.schema = schema;
	}
	
	/**
	 * Groups by every key column, selecting each one under its own name plus count(*) under
	 * COUNT_COLUMN_NAME. The source is sqlTable when it is non-null, else the given builder as a
	 * subquery, both aliased __value_counts__.
	 */
	public SelectQueryBuilder generateValueCollectionQuery(SQLUtils.SQLTable sqlTable, SelectQueryBuilder query)   {
        ExpressionBuilder.ExpressionBuilderFactory ef = new ExpressionBuilder.ExpressionBuilderFactory();
        SelectQueryBuilder qb = new SelectQueryBuilder();
        
        for(String key : pivotElement.keyColumns) {
        	ExpressionBuilder col = ef.col(key);
        	qb.select(col, key);
        	qb.group(col);
        }
       	qb.select(ef.col("*").count(), COUNT_COLUMN_NAME);
       	
       	if(sqlTable != null) {
       	    qb.from(sqlTable, "__value_counts__");
	    } else {
	        qb.from(query, "__value_counts__");
	    }
       	
       	// For TOP_N, an outer query sorts by count descending and keeps topnLimit rows; with
       	// topnLimit 10, the 10 most frequent combinations remain. For AT_LEAST_N_OCC, rows with
       	// count >= minOccLimit are kept, so with 5 a combination seen 4 times is dropped. Any
       	// other limit returns the grouping query unchanged.
       	if(pivotElement.valueLimit == PivotElement.PivotValueLimit.TOP_N) {
       		SelectQueryBuilder orderQB = new SelectQueryBuilder();
       	    for(String key : pivotElement.keyColumns) {
       	        orderQB.select(ef.col(key), key);
       	    }
       	    orderQB.select(ef.col(COUNT_COLUMN_NAME), COUNT_COLUMN_NAME);
       	    orderQB.from(qb, "__ordering_subquery__");
       	    orderQB.order(ef.col(COUNT_COLUMN_NAME), QueryAst.OrderType.DESC);
       		orderQB.limit(pivotElement.topnLimit);
       		qb = orderQB;
       	} else if (pivotElement.valueLimit == PivotElement.PivotValueLimit.AT_LEAST_N_OCC) {
       	    SelectQueryBuilder filteringQB = new SelectQueryBuilder();
       	    for(String key : pivotElement.keyColumns) {
       	        filteringQB.select(ef.col(key), key);
       	    }
       	    filteringQB.select(ef.col(COUNT_COLUMN_NAME), COUNT_COLUMN_NAME);
       	    filteringQB.from(qb, "__filtering_subquery__");
       	    filteringQB.where(ef.col(COUNT_COLUMN_NAME).gte(pivotElement.minOccLimit));
       	    qb = filteringQB;
       	}
       	
       	return qb;
	}

	/**
	 * Adds columns to the caller's builder rather than returning a new one. keyValues are matched
	 * to keyColumns by position, and the schema must contain every key column so that each literal
	 * gets that column's type.
	 */
	public void generatePivotedQuery(List<PivotedModality> modalities, SelectQueryBuilder qb, SQLDialect dialect) {
        ExpressionBuilder.ExpressionBuilderFactory ef = new ExpressionBuilder.ExpressionBuilderFactory();

        for(PivotedModality modality : modalities) {
			List<ExpressionBuilder> conditions = Lists.newArrayList();
			
			for(int i=0; i<pivotElement.keyColumns.size(); i++) {
				String key = pivotElement.keyColumns.get(i);
				String value = modality.keyValues.get(i);
                ExpressionBuilder col = ef.col(key);
                Type type = schema.getColumn(key).getType();

                conditions.add(ExpressionUtils.getEqualityTest(col, value, type));
			}
			
			// All key equalities are ANDed, so a row matches a modality only when every key column
			// equals its value.
			ExpressionBuilder test = ef.and(conditions.toArray(new ExpressionBuilder[0]));

			// Each value column becomes CASE WHEN test THEN source, aliased with its pivoted name,
			// one per modality and value column.
			for(PivotedModality.PivotedColumn valueColumn : modality.valueColumns) {
				String value = valueColumn.source;
				String output = valueColumn.pivoted;

                ExpressionBuilder col = ef.col(value);

				ExpressionBuilder filtered;
                filtered = ef.caseWhen(test, col);

				qb.select(filtered, output);
			}
			
			// The optional count column holds 1 for rows matching the modality and null otherwise.
			if(StringUtils.isNotBlank(modality.globalCountColumn)) {
                ExpressionBuilder counted;
                counted = ef.caseWhen(test,
                        ef.cst(1),
                        ef.cst(null));
				qb.select(counted, modality.globalCountColumn);
			}
        }
	}
}
