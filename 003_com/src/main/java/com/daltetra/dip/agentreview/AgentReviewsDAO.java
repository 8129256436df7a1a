/*
 * Stores AgentReview objects through the standard DAO contract. save is redeclared here and may
 * throw IOException.
 */
package com.daltetra.dip.agentreview;

import com.daltetra.dip.dao.IStandardDAO;

import java.io.IOException;

public interface AgentReviewsDAO extends IStandardDAO<AgentReview> {

  @Override
  void save(final AgentReview agentReview) throws IOException;

}
