/*
 * Decides whether a caller may reach a managed folder or knowledge bank through a trusted saved
 * model or agent tool. The caller must be able to read the trusted object, and the queried object
 * must be available in the trusted object's project. The trusted object must also be a RAG saved
 * model or an agent tool whose knowledge bank reference matches the queried object. Every failure
 * is raised as an exception, so returning normally means all checks passed.
 */
package com.daltetra.dip.server.services;

import com.daltetra.dip.agents.tools.AgentTool;
import com.daltetra.dip.agents.tools.AgentToolsDAO;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledge;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledgeDAO;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.j2py.annotations.PyModel;
import com.google.gson.JsonElement;

import java.io.IOException;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TrustedObjectPermissionService {
    @Autowired
    private SavedModelsDAO smDao;

    @Autowired
    private AgentToolsDAO agentToolsDAO;

    @Autowired
    private RetrievableKnowledgeDAO retrievableKnowledgeDAO;

    @Autowired
    private ProjectsService projectsService;

    /**
     * smartRef is resolved against the caller's context project key by AnyLoc.resolveSmart, and
     * type selects which DAO GetValidKnowledgeBankRef loads it from.
     */
    @PyModel
    public static class TrustedObject {
        public String smartRef;
        public ITaggingService.TaggableType type;
    }

    public void CheckPermissionsWithTrustedObject(AuthCtx authCtx, AnyLoc objectRef, ITaggingService.TaggableType objectType, String contextProjectKey, TrustedObject trustedObject) throws IOException, DKUSecurityException {

        // Check the permission to read the trusted object first
        AnyLoc trustedObjectRef = AnyLoc.resolveSmart(contextProjectKey, trustedObject.smartRef);
        // Access is checked before the type test, so an unsupported trusted object type is only
        // rejected after the read check has passed.
        projectsService.failIfNoTaggableObjectReadUseAccess(authCtx, trustedObject.type, trustedObjectRef, contextProjectKey);
        // The queried object is checked against the project that owns the trusted object, not
        // against the context project.
        projectsService.failIfLocNotAvailableInProject(objectType, objectRef, trustedObjectRef.getProjectKey());

        // Check that the TrustedObject is a valid type
        if (trustedObject.type != ITaggingService.TaggableType.SAVED_MODEL && trustedObject.type != ITaggingService.TaggableType.AGENT_TOOL) {
            throw new IllegalArgumentException("Unsupported trusted object type: " + trustedObject.type);
        }

        // Extract the knowledge bank reference from the TrustedObject
        AnyLoc kbRef = GetValidKnowledgeBankRef(trustedObject, trustedObjectRef);

        // Check that the knowledge bank related to the queried object is the same as the knowledge bank referenced in the TrustedObject
        switch (objectType) {
            // The knowledge bank must name the queried managed folder.
            case MANAGED_FOLDER:
                RetrievableKnowledge rk = retrievableKnowledgeDAO.getMandatory(kbRef);
                // Plain string equality against the folder's full name; a null managedFolderId
                // always fails.
                if (rk.managedFolderId == null || !rk.managedFolderId.equals(objectRef.getFullName())) {
                    throw new IllegalArgumentException("The Knowledge Bank from the trusted object doesn't reference the managed folder");
                }
                break;
            case RETRIEVABLE_KNOWLEDGE:
                // The knowledge bank found through the trusted object must be the queried object
                // itself.
                if(!kbRef.equals(objectRef)) {
                    throw new IllegalArgumentException("The trusted object does not reference the knowledge bank");
                }
                break;
            // Other object types get no knowledge bank comparison beyond the access and
            // availability checks above.
            default:
        }
    }

    /**
     * Loads the trusted object and returns the knowledge bank it points to, resolved against the
     * trusted object's own project rather than the caller's. A saved model must be of RAG type and
     * have an active inline version carrying RAG settings. An agent tool needs a non-null
     * knowledgeBankRef value in its params.
     */
    private AnyLoc GetValidKnowledgeBankRef(TrustedObject trustedObject, AnyLoc trustedObjectRef) throws IOException {
        AnyLoc kbRef;
        switch (trustedObject.type) {
            case SAVED_MODEL: {
                SavedModel sm = smDao.getMandatory(trustedObjectRef);
                if (sm.savedModelType != SavedModel.SavedModelType.RETRIEVAL_AUGMENTED_LLM) {
                    throw new IllegalArgumentException("The trusted object is not a RAG LLM saved model");
                }
                SavedModel.SavedModelInlineVersion smiv = sm.getActiveSaveModelInlineVersion();
                if (smiv == null) {
                    throw new IllegalArgumentException("Saved model has no active version");
                } else if (smiv.ragllmSettings == null) {
                    throw new IllegalArgumentException("Saved model has no settings defined");
                }
                kbRef = AnyLoc.resolveSmart(sm.projectKey, smiv.ragllmSettings.kbRef);
                break;
            }
            case AGENT_TOOL: {
                AgentTool at = agentToolsDAO.getMandatory(trustedObjectRef);
                // Absent params, an absent key and an explicit JSON null are all rejected with the
                // same error.
                JsonElement knowledgeBankRef = at.params == null ? null : at.params.get("knowledgeBankRef");
                if (knowledgeBankRef == null || knowledgeBankRef.isJsonNull()) {
                    throw new IllegalArgumentException("Vector Store Query Tool knowledge bank is missing");
                }
                kbRef = AnyLoc.resolveSmart(at.projectKey, knowledgeBankRef.getAsString());
                break;
            }
            // The caller has already rejected other types before calling, so this branch is
            // reached only if that earlier check changes.
            default:
                throw new IllegalArgumentException("Unsupported trusted object type: " + trustedObject.type);
        }
        return kbRef;
    }
}
