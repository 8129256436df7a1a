/*
 * Base for single-row date steps that read one input column and may write one output column. Its
 * meta type computes lineage by copying the previous dataset-pair lineage and, when the output
 * differs from the input, linking the input to the output.
 */
package com.daltetra.dip.shaker.processors.time;

import com.daltetra.dip.datalayer.Processor;
import com.daltetra.dip.datalayer.SingleRowProcessor;
import com.daltetra.dip.datalineage.DatasetPairLineage;
import com.daltetra.dip.exceptions.IllegalConfigurationException;
import com.daltetra.dip.shaker.model.StepParams;
import com.daltetra.dip.shaker.processors.ProcessorMeta;

import java.util.Objects;

import org.apache.commons.lang.StringUtils;

public abstract class DateProcessor extends SingleRowProcessor implements Processor {
	public static abstract class DateParameter implements StepParams {
		private static final long serialVersionUID = -1L;
		
		/** Input column */
		public String inCol;
		
		/** Output column */
		public String outCol;

		/**
		 * Accepts any combination of columns; the lineage code below throws on a blank input
		 * column.
		 */
		@Override
		public void validate() throws IllegalArgumentException {}
	}
	
	public static abstract class DateProcessorMeta<T extends Processor, P extends DateParameter> extends ProcessorMeta<T, P> {
		/**
		 * Throws IllegalArgumentException for other parameter types and
		 * IllegalConfigurationException for a blank input column. With overrideOutput true,
		 * existing relations on the output column are removed first, e.g. inCol "a", outCol "b":
		 * relations on b are cleared, then a to b is added.
		 */
		public DatasetPairLineage getUpdatedDatasetPairLineage(
				StepParams param,
				DatasetPairLineage previousDatasetPairLineage,
				boolean overrideOutput
		) {
			if (!(param instanceof DateParameter)) {
				throw new IllegalArgumentException("Unsupported param type: " + param.getClass().getSimpleName());
			}
			DateParameter parameter = (DateParameter) param;
			if (StringUtils.isBlank(parameter.inCol)) {
				throw new IllegalConfigurationException("Missing input column information for lineage on " + getName() + " processor parameters.");
			}
			DatasetPairLineage updatedDatasetPairLineage = new DatasetPairLineage(previousDatasetPairLineage);
			// An in-place step (outCol blank or equal to inCol) adds no relation and returns an
			// unchanged copy.
			if (StringUtils.isNotBlank(parameter.outCol) && !Objects.equals(parameter.outCol, parameter.inCol)) {
				if (overrideOutput) {
					updatedDatasetPairLineage.removeRelationsOnColumn(parameter.outCol);
				}
				updatedDatasetPairLineage.addFactorizedColumnRelations(parameter.inCol, parameter.outCol);
			}
			return updatedDatasetPairLineage;
		}
	}
}
