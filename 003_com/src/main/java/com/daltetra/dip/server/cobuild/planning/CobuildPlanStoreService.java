/*
 * Persists plans per conversation through the DAO, and records which plan is current as a plan id
 * in the conversation UI store. A plan becomes current only through attach or replace, which
 * assign a fresh id, save the plan and then move the pointer. Detaching clears the pointer without
 * deleting the record. All public methods are synchronized on this service, so within one instance
 * attach, replace, detach, reads and atomicUpdate's read-modify-write do not interleave.
 */
package com.daltetra.dip.server.cobuild.planning;

import com.daltetra.dip.dao.CobuildDAO;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.cobuild.CobuildConversationUIStoreService;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Optional;
import java.util.UUID;
import java.util.function.UnaryOperator;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CobuildPlanStoreService {
    @Autowired private CobuildDAO cobuildDAO;
    @Autowired private CobuildConversationUIStoreService conversationUIStoreService;

    /**
     * Skips the already-attached check; the previous plan stays stored under its id and only the
     * pointer moves to the new one.
     */
    public synchronized void replacePlan(AuthCtx authCtx, String projectKey, String conversationId, CobuildPlan newPlan) throws IOException, UnauthorizedException {
        attachPlan(authCtx, projectKey, conversationId, newPlan, true);
    }

    public synchronized void attachPlan(AuthCtx authCtx, String projectKey, String conversationId, CobuildPlan plan) throws IOException, UnauthorizedException {
        attachPlan(authCtx, projectKey, conversationId, plan, false);
    }

    private synchronized void attachPlan(AuthCtx authCtx, String projectKey, String conversationId, CobuildPlan plan, boolean isReplacement) throws IOException, UnauthorizedException {
        // Throws whenever the pointer is set, even if the record it names is missing.
        if (!isReplacement && hasCurrentPlan(authCtx, projectKey, conversationId)) {
            throw new IllegalStateException("A plan is already attached to this conversation");
        }
        String planId;
        do {
            planId = UUID.randomUUID().toString();
            // Retry until the id is not used by an already stored plan
        } while (cobuildDAO.getCobuildPlan(projectKey, conversationId, planId, true) != null);
        // Overwrites whatever id the caller's plan had, in place, so the caller's object carries
        // the new id afterwards.
        plan.id = planId;
        // The plan is saved before the pointer moves, so a successful attach never leaves the
        // conversation pointing at an unsaved id.
        cobuildDAO.saveCobuildPlan(projectKey, conversationId, planId, plan);
        conversationUIStoreService.setCurrentPlanId(authCtx, projectKey, conversationId, planId);
    }

    public synchronized void detachPlan(AuthCtx authCtx, String projectKey, String conversationId) throws IOException, UnauthorizedException {
        conversationUIStoreService.setCurrentPlanId(authCtx, projectKey, conversationId, null);
    }

    public synchronized boolean hasCurrentPlan(AuthCtx authCtx, String projectKey, String conversationId) throws IOException, UnauthorizedException {
        return getCurrentPlanId(authCtx, projectKey, conversationId) != null;
    }

    public synchronized Optional<CobuildPlan> getCurrentPlan(AuthCtx authCtx, String projectKey, String conversationId) throws IOException, UnauthorizedException {
        String planId = getCurrentPlanId(authCtx, projectKey, conversationId);
        // A pointer to a missing record yields an empty Optional rather than an error.
        return planId == null ? Optional.empty() : Optional.ofNullable(cobuildDAO.getCobuildPlan(projectKey, conversationId, planId, true));
    }

    /**
     * Loads the current plan, applies the update and saves the result under the same id; the
     * update may mutate and return the same object. If the update throws, returns null or changes
     * the id (for example by setting a new UUID), nothing is saved.
     */
    public synchronized CobuildPlan atomicUpdate(AuthCtx authCtx, String projectKey, String conversationId, UnaryOperator<CobuildPlan> update) throws IOException, UnauthorizedException {
        String planId = getCurrentPlanId(authCtx, projectKey, conversationId);
        Preconditions.checkState(planId != null, "No plan is attached to this conversation");
        CobuildPlan plan = cobuildDAO.getCobuildPlan(projectKey, conversationId, planId, false);
        Preconditions.checkState(plan != null, "The attached plan does not exist");
        CobuildPlan updatedPlan = update.apply(plan);
        Preconditions.checkArgument(updatedPlan != null, "Plan update cannot return null");
        Preconditions.checkArgument(planId.equals(updatedPlan.id), "Plan update cannot change the plan id");
        cobuildDAO.saveCobuildPlan(projectKey, conversationId, planId, updatedPlan);
        return updatedPlan;
    }

    private String getCurrentPlanId(AuthCtx authCtx, String projectKey, String conversationId) throws IOException, UnauthorizedException {
        return conversationUIStoreService.getCurrentPlanId(authCtx, projectKey, conversationId);
    }
}
