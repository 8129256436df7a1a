/*
 * Manages search notebooks in a project: creating, copying, saving and deleting them, each time
 * running the custom policy hooks before the stored object changes. Creation and copy give the
 * notebook a short random id and a display name kept apart from the names already in the project.
 * Every change publishes a taggable-object change event through pubSub after the current
 * transaction, not at once. Saving also computes a metadata diff against the stored version before
 * writing, and publishes that diff too.
 */
package com.daltetra.dip.server.services;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.connections.ElasticSearchConnection;
import com.daltetra.dip.coremodel.VersionTag;
import com.daltetra.dip.cuspol.CustomFieldsService;
import com.daltetra.dip.cuspol.CustomPolicyHooksRegistry;
import com.daltetra.dip.dao.SearchNotebooksDAO;
import com.daltetra.dip.datasets.elasticsearch.ElasticSearchDialect;
import com.daltetra.dip.searchnotebooks.SearchNotebook;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.StringTransmogrifier;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SearchNotebooksService {
	@Autowired private SearchNotebooksDAO searchNotebooksDAO;
	@Autowired private PubSubService pubSub;
	@Autowired private ConnectionsService connectionsService;
	@Autowired private ITaggingService taggingService;
	@Autowired private CustomFieldsService customFieldsService;
	@Autowired private TaggableObjectDiffService colaborativeMetadataDiffService;
	@Autowired private CustomPolicyHooksRegistry customPolicyHooksRegistry;
	@Autowired private TaggableObjectsService taggableObjectsService;

	/**
	 * Reads the notebook before deleting it so that its name can still go into the delete event
	 * once the stored object is gone.
	 */
	public void delete(AuthCtx user, String projectKey, String id) throws Exception {
		SearchNotebook nbk = getMandatoryUnsafe(projectKey, id);
		customPolicyHooksRegistry.onPreObjectDelete(user, searchNotebooksDAO.getOrNull(projectKey, id));

    	JsonObject details = new JsonObject();
		details.addProperty("objectDisplayName", nbk.name);

		searchNotebooksDAO.delete(projectKey, id);
		pubSub.publishAfterTransaction(new TaggableObjectChangedEvent(ITaggingService.TaggableType.SEARCH_NOTEBOOK, projectKey, id, user, TaggableObjectChangedEvent.ActionType.SEARCH_NOTEBOOK_DELETE).withDetails(details));
	}

	/**
	 * The caller must pass the permission check on the source notebook's connection, because the
	 * copy keeps that same connection.
	 */
	public String copy(AuthCtx liu, String projectKey, String notebookId, String newNotebookName) throws Exception {
		SearchNotebook nbk = searchNotebooksDAO.getMandatory(projectKey, notebookId);
		this.connectionsService.checkUserForConnection(liu, nbk.connection);

        String id = copyInternal(liu, nbk, newNotebookName);

        JsonObject details = new JsonObject();
		details.addProperty("objectDisplayName", newNotebookName);
		TaggableObjectChangedEvent taggableObjectChangedEvent = new TaggableObjectChangedEvent(ITaggingService.TaggableType.SEARCH_NOTEBOOK, projectKey, id, liu, TaggableObjectChangedEvent.ActionType.SEARCH_NOTEBOOK_CREATE);
		pubSub.publishAfterTransaction(taggableObjectChangedEvent.withDetails(details));

		return id;
	}

	/**
	 * Gives a new random id and fresh creation and version tags for the acting user to a second
	 * load of the source notebook. The source object is handed to the pre-save hook as the
	 * previous state and to the DAO copy as the origin.
	 */
	private String copyInternal(AuthCtx user, SearchNotebook nbk, String newNotebookName) throws Exception {
        // The transmogrifier is seeded with every notebook name already in the project, so that
        // transmogrify derives the new name against all of them.
        StringTransmogrifier stm = new StringTransmogrifier(" ");
        for (SearchNotebook head : searchNotebooksDAO.listUnsafe(nbk.projectKey)) {
            stm.addAlreadyTransmogrifiedAcceptDupes(head.name);
        }

        String id = SecretKeyGenerator.generateSmall();
        final SearchNotebook newNbk = searchNotebooksDAO.getMandatory(nbk.projectKey, nbk.id);
        newNbk.id = id;
        newNbk.creationTag = new VersionTag(user.getIdentifier());
        newNbk.versionTag = new VersionTag(user.getIdentifier());
        // A null, empty or whitespace-only name falls back to the default title, which then goes
        // through the same uniqueness step.
        if (StringUtils.isBlank(newNotebookName)) {
        	newNotebookName = "Untitled search notebook";
        }

		newNbk.name = stm.transmogrify(newNotebookName);

		customPolicyHooksRegistry.onPreObjectSave(user, nbk, newNbk);

		searchNotebooksDAO.copy(nbk, newNbk);
        return id;
	}

    /**
     * Returns true only when the connection's dialect is exactly ES_7.
     */
    public boolean isDialectCompatible(ElasticSearchConnection connection) {
		return connection.params.dialect == ElasticSearchDialect.ES_7;
	}

	/**
	 * Checks access to the connection and its dialect before anything is built, so a rejected
	 * request saves nothing and publishes no event.
	 */
	public String create(AuthCtx u, String projectKey, String connection, String name) throws Exception {
		this.connectionsService.checkUserForConnection(u, connection);
		ElasticSearchConnection esConn = (ElasticSearchConnection)this.connectionsService.listUnsafe().get(connection);
		if (!isDialectCompatible(esConn)) {
			throw new IllegalArgumentException("Search notebooks only support dialect 7 and above. Got: " + esConn.params.dialect);
		}

		StringTransmogrifier stm = new StringTransmogrifier(" ");
		for (SearchNotebook head : list(projectKey)) {
			stm.addAlreadyTransmogrifiedAcceptDupes(head.name);
		}

		String id = SecretKeyGenerator.generateSmall();
		SearchNotebook nbk = new SearchNotebook();
		nbk.projectKey = projectKey;
		nbk.id = id;
		nbk.connection = connection;
		nbk.creationTag = new VersionTag(u.getIdentifier());
		nbk.versionTag = new VersionTag(u.getIdentifier());
        if (StringUtils.isBlank(name)) {
        	name = "Untitled search notebook";
        }
		nbk.name = stm.transmogrify(name);

        // Notebooks created on an automation node are flagged as local to that node.
        if (ApplicationConfigurator.getNodeType() == ApplicationConfigurator.DSSNodeType.AUTOMATION) {
        	nbk.automationLocal = true;
        }

		// Default custom fields are added before the pre-save hook runs, so the hook sees them;
		// null is passed as the previous state because the notebook is new.
		customFieldsService.enrichWithDefaultCustomFieldsForTaggableObject(nbk);
		customPolicyHooksRegistry.onPreObjectSave(u, null, nbk);
		searchNotebooksDAO.save(nbk);
    	JsonObject details = new JsonObject();
		// The event carries the requested or default name, not the name produced by the uniqueness
		// step.
		details.addProperty("objectDisplayName", name);
		pubSub.publishAfterTransaction(new TaggableObjectChangedEvent(ITaggingService.TaggableType.SEARCH_NOTEBOOK, projectKey, id, u, TaggableObjectChangedEvent.ActionType.SEARCH_NOTEBOOK_CREATE).withDetails(details));
		return id;
	}

    public List<SearchNotebook> list(String projectKey) throws IOException {
    	return searchNotebooksDAO.list(projectKey);
    }

	/**
	 * Must run inside a write transaction, because the acting user is taken from the transaction
	 * attached to the current context.
	 */
	public SearchNotebook save(SearchNotebook nbk, boolean summaryOnly) throws Exception {
		RWTransactionRef t = TransactionContext.retrieveWrite();
		SearchNotebook preExisting = getMandatoryUnsafe(nbk.projectKey, nbk.id);

		// The diff is taken before the save, so it compares the stored version with the incoming
		// one.
		TaggableObjectDiffService.TaggableObjectsDiff diff = colaborativeMetadataDiffService.diff(preExisting, nbk, t.getUser().getIdentifier());//just save the diff for now, will publish event later within TX

		taggableObjectsService.handleUpdate(nbk, preExisting);

		customPolicyHooksRegistry.onPreObjectSave(t.getUser(), searchNotebooksDAO.getOrNull(nbk.projectKey, nbk.id), nbk);
		searchNotebooksDAO.save(nbk);

    	JsonObject details = new JsonObject();
		details.addProperty("objectDisplayName", nbk.name);

		if (diff.metadataChanged()) {
			colaborativeMetadataDiffService.publishAfterTransaction(diff);
		}

		// Summary-only saves skip the edit event, but a metadata diff is still published when one
		// exists.
		if (!summaryOnly) {
			TaggableObjectChangedEvent event = new TaggableObjectChangedEvent(ITaggingService.TaggableType.SEARCH_NOTEBOOK, nbk.projectKey, nbk.id, t.getUser(), TaggableObjectChangedEvent.ActionType.SEARCH_NOTEBOOK_EDIT);
			pubSub.publishAfterTransaction(event.withDetails(details));
		}

		// Reports the notebook's tags to the tagging service after every save, summary-only or
		// not.
		this.taggingService.onObjectSaved(nbk.projectKey, nbk.tags);

		return nbk;
	}

    public SearchNotebook getMandatoryUnsafe(String projectKey, String id) throws IOException {
    	return searchNotebooksDAO.getMandatoryUnsafe(projectKey, id);
    }
}
