/*
 * Declares the persistence contract for model comparisons, adding a save operation to the standard
 * DAO.
 */
package com.daltetra.dip.dao;

import com.daltetra.dip.mec.ModelComparison;

import java.io.IOException;

public interface ModelEvaluationComparatorsDAO extends IStandardDAO<ModelComparison> {	
	public void save(ModelComparison obj) throws IOException;
}
