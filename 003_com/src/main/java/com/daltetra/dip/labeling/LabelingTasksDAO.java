/*
 * Declares the storage contract for labeling tasks on top of the generic standard DAO.
 */
package com.daltetra.dip.labeling;

import com.daltetra.dip.dao.IStandardDAO;

import java.io.IOException;

public interface LabelingTasksDAO extends IStandardDAO<LabelingTask> {

    @Override 
    public void save(LabelingTask labelingTask) throws IOException;

}
