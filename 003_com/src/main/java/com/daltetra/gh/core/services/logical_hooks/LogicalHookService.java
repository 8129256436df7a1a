/*
 * Runs the logical hooks of an artifact's blueprint version in a shared Python kernel when an
 * artifact is created, updated or deleted. The hooks for the phase run one by one in list order.
 * Before each run an admin API ticket is created for the hook, and it is expired once the kernel
 * returns. For create and update, the artifact is validated first, each hook may replace it (its
 * id and blueprint version id are kept), and it is re-validated after each hook. Any hook that
 * reports ERROR stops the run with an exception, and the ids of artifacts to update are gathered
 * from all hooks.
 */
package com.daltetra.gh.core.services.logical_hooks;

import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.gh.core.kernel.GHPythonKernel;
import com.daltetra.gh.core.models.artifacts.Artifact;
import com.daltetra.gh.core.models.blueprints.BlueprintVersion;
import com.daltetra.gh.core.models.blueprints.HookPhase;
import com.daltetra.gh.core.models.blueprints.LogicalHook;
import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.services.validation.IArtifactValidationService;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.model.GlobalScopePublicAPIKey;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class LogicalHookService implements ILogicalHookService {

	@Autowired
	private APITicketService apiTicketService;

	@Autowired
	private IArtifactValidationService artifactValidationService;

	/**
	 * All hook runs share this kernel, and startKernel replaces it when it is null or finished; it
	 * is read and written under the instance lock.
	 */
	private GHPythonKernel _kernel;

	@PostConstruct
	void init() throws Exception {
		startKernel();
	}

	/**
	 * This does nothing while the kernel is running. The kernel is given a callback that, when
	 * called, starts a new thread that calls this method again, so a finished kernel can be
	 * replaced; failures in that thread are only logged.
	 */
	private synchronized void startKernel() throws Exception {
		if (_kernel == null || _kernel.isFinished()) {
			_kernel = new GHPythonKernel("Govern-LogicalHooks-Kernel", () -> new Thread(() -> {
				try {
					startKernel();
				} catch (Exception e) {
					logger.error("Cannot start python kernel", e);
				}
			}).start());
			_kernel.start();
		}
	}

	/**
	 * The method is synchronized, so hooks from all callers run one at a time through the single
	 * kernel. The ticket secret goes into the request, and the ticket is expired both when the
	 * kernel cannot start and after execute, even if execute throws.
	 */
	private synchronized LogicalHookResponse applyHook(
		HookPhase hookPhase,
		LogicalHook hook,
		@Nullable EnrichedArtifact newEnrichedArtifact,
		@Nullable EnrichedArtifact existingEnrichedArtifact) throws IOException {

		APITicketService.Ticket ticket = createTicket(hook, newEnrichedArtifact, existingEnrichedArtifact);

		LogicalHookRequest req = new LogicalHookRequest();
		req.hookPhase = hookPhase;
		req.hook = hook;
		req.existingEnrichedArtifact = existingEnrichedArtifact;
		req.newEnrichedArtifact = newEnrichedArtifact;
		req.ticketSecret = ticket.getSecret();

		// Starting the kernel here, not only at init, replaces a kernel that has finished since
		// the last run.
		try {
			startKernel();
		} catch (Exception e) {
			apiTicketService.expireTicket(ticket);
			throw new IOException("Cannot apply hook because python kernel cannot start", e);
		}

		LogicalHookResponse resp;
		try {
			resp = _kernel.execute(req, LogicalHookResponse.class);
		} finally {
			apiTicketService.expireTicket(ticket);
		}

		return resp;
	}

	private APITicketService.Ticket createTicket(
		LogicalHook hook,
		@Nullable EnrichedArtifact newEnrichedArtifact,
		@Nullable EnrichedArtifact existingEnrichedArtifact
	) throws IOException {
		// The existing artifact is preferred and the new one is used otherwise; both may be null,
		// and then the names below carry no blueprint parts.
		Optional<EnrichedArtifact> anyEnrichedArtifact = Optional.ofNullable(Optional.ofNullable(existingEnrichedArtifact).orElse(newEnrichedArtifact));
		Optional<String> blueprintVersionName =
			anyEnrichedArtifact.map(ea -> ea.blueprint.name +
				(StringUtils.isNotBlank(ea.blueprintVersion.name) ? " (" + ea.blueprintVersion.name + ")" : ""));
		Optional<String> blueprintVersionId =
			anyEnrichedArtifact.map(ea -> ea.blueprintVersion.id.blueprintId + "-" + ea.blueprintVersion.id.versionId);

		// Example: blueprint "B", version name "v2", version id parts "b" and "1", and hook "h"
		// give the id "logical-hook__b-1__h" and the description "API Key for logical hook: B
		// (v2), h, logical-hook__b-1__h"; with no artifact the id is "logical-hook__h".
		String hookIdentifier = "logical-hook__" + blueprintVersionId.map(s -> s + "__").orElse("") + hook.name;
		String apiKeyLabel = "API Key for logical hook: " + hook.name;
		String apiKeyDesc = "API Key for logical hook: " + blueprintVersionName.map(s -> s + ", ").orElse("") + hook.name + ", " + hookIdentifier;

		GlobalScopePublicAPIKey publicAPIAdminAPIKey = new GlobalScopePublicAPIKey();
		publicAPIAdminAPIKey.id = hookIdentifier;
		publicAPIAdminAPIKey.label = apiKeyLabel;
		publicAPIAdminAPIKey.description = apiKeyDesc;
		publicAPIAdminAPIKey.createdBy = hookIdentifier;
		publicAPIAdminAPIKey.createdOn = System.currentTimeMillis();
		// The key is granted global admin permission, and the ticket is created for an auth
		// context built from this key.
		publicAPIAdminAPIKey.globalPermissions.withAdmin(true);

		DSSAuthCtx publicAPIAdminAuthCtx = DSSAuthCtx.forAPIKey(publicAPIAdminAPIKey);
		APITicketService.Ticket ticket = apiTicketService.createTicket(publicAPIAdminAuthCtx, hookIdentifier, this);
		return ticket;
	}

	/**
	 * newEnrichedArtifact is null only for DELETE, where validation and artifact replacement are
	 * skipped and the returned result holds null.
	 */
	private HooksExecutionResult applyHooks(
		HookPhase hookPhase,
		List<LogicalHook> hooksToApply,
		@Nullable EnrichedArtifact newEnrichedArtifact,
		@Nullable EnrichedArtifact existingEnrichedArtifact
	) throws IOException {
		List<String> artifactIdsToUpdate = new ArrayList<>();

		if (hookPhase != HookPhase.DELETE) {
			// When creating/updating an artifact, we initially perform this step to ensure that the Validators do not receive
			//  invalid content.
			artifactValidationService.validateArtifact(newEnrichedArtifact);
		}

		for (LogicalHook hook : hooksToApply) {
			LogicalHookResponse resp = applyHook(hookPhase, hook, newEnrichedArtifact, existingEnrichedArtifact);

			if (resp.status == LogicalHookStatus.ERROR) {
				// The hook asked to fail the operation
				throw new LogicalHookException(resp.message, hook.name, resp.fieldMessages);
			}

			if (hookPhase != HookPhase.DELETE) {
				// Only when creating/updating an artifact we use the artifact provided by the HookResponse

				if (resp.artifact == null) {
					// The logical hook has removed the artifact, we keep the current value
					logger.warn(
						"The following logical hook removed the artifact value: " +
							newEnrichedArtifact.artifact.blueprintVersionId.toString() + ", " + hook.name);
				} else {
					try {
						// Parsing into a new object means the hook's output fully replaces the
						// artifact, except for the two fields restored below.
						Artifact artifact = JSON.parse(resp.artifact, Artifact.class);

						// Avoid changes to "protected" fields

						if (!Objects.equals(artifact.id, newEnrichedArtifact.artifact.id)) {
							logger.warn(
								"The following logical hook replaced the artifact ID: " +
									newEnrichedArtifact.artifact.blueprintVersionId.toString() + ", " + hook.name);
							artifact.id = newEnrichedArtifact.artifact.id;
						}

						if (!Objects.equals(artifact.blueprintVersionId, newEnrichedArtifact.artifact.blueprintVersionId)) {
							logger.warn(
								"The following logical hook replaced the artifact blueprintVersion ID: " +
									newEnrichedArtifact.artifact.blueprintVersionId.toString() + ", " + hook.name);
							artifact.blueprintVersionId = newEnrichedArtifact.artifact.blueprintVersionId;
						}

						// We can now set the artifact

						newEnrichedArtifact.artifact = artifact;
					} catch (JsonSyntaxException e) {
						// Invalid JSON is logged and ignored, which leaves the artifact from
						// before this hook in place.
						logger.warn(
							"The following logical hook returned an invalid artifact value: " +
								newEnrichedArtifact.artifact.blueprintVersionId.toString() + ", " + hook.name + ", " + resp.artifact, e);
					}
				}

				// We now re-validate the artifact value to ensure it is still valid after any change done by the LogicalHooks
				artifactValidationService.validateArtifact(newEnrichedArtifact);
			}

			// Ids are gathered across hooks in order, and duplicates are kept.
			artifactIdsToUpdate.addAll(resp.artifactIdsToUpdate);
		}

		return HooksExecutionResult.build(newEnrichedArtifact, artifactIdsToUpdate);
	}

	@Override
	public HooksExecutionResult applyHooksForCreation(EnrichedArtifact newEnrichedArtifact) throws IOException {
		return applyHooks(
			HookPhase.CREATE,
			getHookList(newEnrichedArtifact.blueprintVersion, HookPhase.CREATE),
			newEnrichedArtifact,
			null);
	}

	@Override
	public HooksExecutionResult applyHooksForUpdate(EnrichedArtifact newEnrichedArtifact, EnrichedArtifact existingEnrichedArtifact) throws IOException {
		// Update hooks are chosen from the existing artifact's blueprint version, not the new
		// one's.
		return applyHooks(
			HookPhase.UPDATE,
			getHookList(existingEnrichedArtifact.blueprintVersion, HookPhase.UPDATE),
			newEnrichedArtifact,
			existingEnrichedArtifact);
	}

	@Override
	public HooksExecutionResult applyHooksForDeletion(EnrichedArtifact existingEnrichedArtifact) throws IOException {
		return applyHooks(
			HookPhase.DELETE,
			getHookList(existingEnrichedArtifact.blueprintVersion, HookPhase.DELETE),
			null,
			existingEnrichedArtifact);
	}

	/**
	 * The blueprint's list order is kept, and a hook listed for several phases runs in each of
	 * them.
	 */
	private List<LogicalHook> getHookList(BlueprintVersion blueprintVersion, HookPhase hookPhase) {
		return blueprintVersion.logicalHookList.stream()
			.filter(hook -> hook.phases.contains(hookPhase))
			.collect(Collectors.toList());
	}

	private static final DKULogger logger = DKULogger.getLogger("gh.services.logical-hook");
}
