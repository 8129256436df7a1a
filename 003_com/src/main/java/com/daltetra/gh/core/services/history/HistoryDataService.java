/*
 * Builds history revisions inside an open write transaction and searches recorded history actions.
 * Each revision is tied to one history action per action context: the first revision in a context
 * draws an action id and stores the action, and later revisions reuse that id. Both the action and
 * the revision carry the current user's identifier, if there is one.
 */
package com.daltetra.gh.core.services.history;

import com.daltetra.common.audit.AuditContextBase;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.gh.core.context.GovernActionContext;
import com.daltetra.gh.core.models.EntityType;
import com.daltetra.gh.core.models.history.EnrichedHistoryAction;
import com.daltetra.gh.core.models.history.HistoryAction;
import com.daltetra.gh.core.models.history.HistoryRevision;
import com.daltetra.gh.core.models.history.RevisionType;
import com.daltetra.gh.core.models.history.search.HistorySearchConfig;
import com.daltetra.gh.core.services.utils.GHMandatoryTransaction;
import com.daltetra.gh.core.storage.history.IHistorySearchDAO;
import com.daltetra.gh.core.storage.history.IRevisionDAO;

import java.io.IOException;
import java.util.Optional;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class HistoryDataService implements IHistoryDataService {

	@Autowired
	private IRevisionDAO revisionDAO;

	@Autowired
	private IHistorySearchDAO historySearchDAO;

	@GHMandatoryTransaction
	@Override
	public HistoryRevision createRevision(RevisionType revisionType, EntityType entityType) throws IOException {
		return createRevision(revisionType, entityType, true);
	}

	@GHMandatoryTransaction
	@Override
	public HistoryRevision createRevisionWithoutId(RevisionType revisionType, EntityType entityType) throws IOException {
		return createRevision(revisionType, entityType, false);
	}

	/**
	 * The thread's action context must already have a transaction start, or this throws
	 * IllegalStateException. The method reads the context's action id and may set it, so every
	 * call in one context shares one action.
	 */
	private HistoryRevision createRevision(RevisionType revisionType, EntityType entityType, boolean withId) throws IOException {
		GovernActionContext.ContextContainer ghContext = GovernActionContext.getContext();

		if (ghContext.transactionStart == null) {
			throw new IllegalStateException("Cannot create a revision without opening a Write transaction");
		}

		// The identifier is null when there is no auth context or its source is NONE, so such
		// actions and revisions record no user.
		String userIdentifier = Optional.ofNullable(AuditContextBase.getAuthContext())
			.map(authCtx -> authCtx.getAuthSource() == AuthCtx.AuthSource.NONE ? null : authCtx)
			.map(AuthCtx::getIdentifier)
			.orElse(null);

		if (ghContext.actionId == null) {
			ghContext.actionId = revisionDAO.newActionId();

			revisionDAO.createHistoryAction(
				HistoryAction.build(
					ghContext.actionId,
					ghContext.actionType,
					ghContext.actionStart.toInstant().toEpochMilli(),
					userIdentifier
				)
			);
		}

		// The revision time is the transaction start while the action time is the action start, so
		// revisions of one action can carry different times.
		return HistoryRevision.build(
			withId ? revisionDAO.newRevisionId() : 0,
			ghContext.actionId,
			ghContext.transactionStart.toInstant().toEpochMilli(),
			revisionType,
			entityType,
			userIdentifier
		);
	}

	@GHMandatoryTransaction
	@Override
	public Stream<EnrichedHistoryAction> searchHistoryStream(
		HistorySearchConfig searchConfig,
		@Nullable Long lastActionId)
	throws IOException {
		return historySearchDAO.searchHistoryActionsStream(
			searchConfig,
			lastActionId);
	}
}
