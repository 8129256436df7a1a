/*
 * Reads, creates, updates and deletes lambda service configs through the DAO, and can turn a
 * prompt recipe into a prompt endpoint. Writes run inside the current write transaction: create
 * and save stamp version tags with that transaction's user and call the custom policy pre-save
 * hooks before the DAO write. Each create, save and delete then hands a taggable-object change
 * event with the matching action type to the messaging service, to be published after the
 * transaction. addEndpoint combines create or lookup with save.
 */
package com.daltetra.dip.lambda.mgmt;

import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.coremodel.VersionTag;
import com.daltetra.dip.cuspol.CustomFieldsService;
import com.daltetra.dip.cuspol.CustomPolicyHooksRegistry;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.recipes.nlp.prompt.PromptRecipePayloadParams;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.lambda.model.serverconfig.LambdaEndpointConfig.EndpointType;
import com.daltetra.lambda.model.studioconfig.DSSLambdaEndpointConfig;
import com.daltetra.lambda.model.studioconfig.DSSPromptEndpointConfig;
import com.daltetra.lambda.model.studioconfig.LambdaService;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class LambdaServicesCRUDService {

	@Autowired
	private LambdaServicesDAO dao;

	@Autowired
	private PubSubService messagingService;

	@Autowired
	private CustomFieldsService customFieldsService;

	@Autowired
	private CustomPolicyHooksRegistry customPolicyHooksRegistry;

	public LambdaService getOrNull(String projectKey, String id) throws IOException {
		return dao.getOrNull(projectKey, id);
	}

	public LambdaService getMandatoryUnsafe(String projectKey, String id) throws IOException {
		return dao.getMandatoryUnsafe(projectKey, id);
	}

	public LambdaService getMandatory(String projectKey, String id) throws IOException {
		return dao.getMandatory(projectKey, id);
	}

	/**
	 * An endpoint that does what the recipe does: a prompt recipe gives a prompt endpoint on the
	 * same LLM, completion settings and prompt. Other recipe types have no endpoint form.
	 */
	public DSSLambdaEndpointConfig getEndpointConfigFromRecipe(AuthCtx authCtx, String endpointId, SerializedRecipe recipe, String recipeScript) {
		// Only recipes whose type is exactly "prompt" are accepted; any other type, including a
		// null one, fails with an illegal-argument error.
		if (!"prompt".equals(recipe.type)) {
			throw ErrorContext.iaef("Cannot create an API endpoint from a recipe of type %s", recipe.type);
		}
		// The recipe script is parsed as the prompt recipe's JSON payload, and its LLM id,
		// completion settings and prompt are assigned by reference to the new endpoint.
		PromptRecipePayloadParams params = JSON.parse(recipeScript, PromptRecipePayloadParams.class);
		DSSPromptEndpointConfig endpoint = new DSSPromptEndpointConfig();
		endpoint.id = endpointId;
		endpoint.type = EndpointType.LLM_PROMPT;
		endpoint.llmId = params.llmId;
		endpoint.completionSettings = params.completionSettings;
		endpoint.prompt = params.prompt;
		return endpoint;
	}

	public void save(LambdaService config) throws IOException, CodedException {
		// Both keys identify the stored object; a null one fails with a NullPointerException
		// before any lookup or hook runs.
		Preconditions.checkNotNull(config.projectKey);
		Preconditions.checkNotNull(config.id);

		// Needs an open write transaction; its user is both the actor given to the policy hooks
		// and the author of the new version tag.
		RWTransactionRef t = TransactionContext.retrieveWrite();
		LambdaService preExisting = dao.getOrNull(config.projectKey, config.id);
		// Hooks get the stored version and the incoming one, so they can compare the two and stop
		// the save before anything is written.
		customPolicyHooksRegistry.onPreObjectSave(t.getUser(), preExisting, config);

		// save expects the service to exist already, since the new tag is derived from the stored
		// object's tag; new services go through create.
		config.versionTag = VersionTag.increment(preExisting.versionTag, t.getUser().getIdentifier());
		dao.save(config);

		TaggableObjectChangedEvent.ActionType action = TaggableObjectChangedEvent.ActionType.LAMBDA_SERVICE_EDIT;

		// The edit event is queued for publishing after the transaction instead of being sent at
		// once.
		messagingService.publishAfterTransaction(new TaggableObjectChangedEvent(
				com.daltetra.dip.server.services.ITaggingService.TaggableType.LAMBDA_SERVICE, config.projectKey,
				config.id, t.getUser(), action));
	}

	public LambdaService addEndpoint(String projectKey, String serviceId, DSSLambdaEndpointConfig endpoint, boolean serviceCreation)
			throws IOException, CodedException {
		// Retrieve service
		logger.info("Add an endpoint of type: " + endpoint.type);
		LambdaService service;
		// With serviceCreation the service is first created and stored by create, which fails on
		// an invalid or taken id, then stored again by save with the endpoint added; otherwise the
		// service must already exist.
		if (serviceCreation) {
			service = create(projectKey, serviceId);
		} else {
			service = dao.getMandatory(projectKey, serviceId);
		}			
		
		// Add the endpoint to the service and save it
		service.endpoints.add(endpoint);
		save(service);
		return service;
	}

	public List<LambdaService> list(String projectKey) throws IOException {
		return dao.listUnsafe(projectKey);
	}

	/**
	 * Ids must be one or more ASCII letters, digits, underscores or dashes, e.g. "churn_v2" passes
	 * and "churn v2" fails; an id already used in the project is rejected before the object is
	 * built.
	 */
	public LambdaService create(String projectKey, String id) throws IOException, CodedException {
		// Check that the ID is valid
		if (!id.matches("^[A-Za-z0-9_-]+$"))
			throw ErrorContext.iaef("Service id is invalid: %s", id);
		
		if (getOrNull(projectKey, id) != null)
			throw ErrorContext.iaef("Service %s already exists", id);

		LambdaService newService = new LambdaService();
		newService.projectKey = projectKey;
		newService.id = id;
		newService.setPublicAccess(true);
		
		customFieldsService.enrichWithDefaultCustomFieldsForTaggableObject(newService);
		
		RWTransactionRef t = TransactionContext.retrieveWrite();

		// Creation and version tags start as the same tag, authored by the transaction's user;
		// later saves increment from it.
		newService.creationTag = new VersionTag(t.getUser().getIdentifier());
		newService.versionTag = newService.creationTag;

		// A null pre-existing object tells the hooks this save is a creation.
		customPolicyHooksRegistry.onPreObjectSave(t.getUser(), null, newService);
		
		dao.save(newService);

		messagingService.publishAfterTransaction(new TaggableObjectChangedEvent(
				com.daltetra.dip.server.services.ITaggingService.TaggableType.LAMBDA_SERVICE, projectKey, id,
				t.getUser(), TaggableObjectChangedEvent.ActionType.LAMBDA_SERVICE_CREATE));

		return newService;
	}

	public void delete(String projectKey, String id) throws Exception {
		// fails if the service does not exist
		getMandatoryUnsafe(projectKey, id);

		dao.delete(projectKey, id);

		// The write transaction is fetched after the DAO delete to name the acting user in the
		// delete event.
		RWTransactionRef t = TransactionContext.retrieveWrite();
		messagingService.publishAfterTransaction(
				new TaggableObjectChangedEvent(com.daltetra.dip.server.services.ITaggingService.TaggableType.LAMBDA_SERVICE,
						projectKey, id, t.getUser(), TaggableObjectChangedEvent.ActionType.LAMBDA_SERVICE_DELETE));
	}

	/**
	 * Used only by addEndpoint in this class.
	 */
	private static DKULogger logger = DKULogger.getLogger("dku.lambda.services");

}
