/*
 * Report data access that combines the standard and payload contracts.
 */
package com.daltetra.dip.reports;

import com.daltetra.dip.dao.IStandardDAO;
import com.daltetra.dip.dao.StandardDAOWithPayload;

public interface ReportsDAO extends IStandardDAO<Report>, StandardDAOWithPayload<Report> {

}
