/*
 * Joins the IStandardDAO and StandardDAOWithPayload contracts for Article objects.
 */
package com.daltetra.dip.wikis;

import com.daltetra.dip.dao.IStandardDAO;
import com.daltetra.dip.dao.StandardDAOWithPayload;

public interface ArticlesDAO extends IStandardDAO<Article>, StandardDAOWithPayload<Article> {

}
