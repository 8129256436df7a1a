/*
 * Manages an agent's risk assessment. It checks a submitted assessment against the risk taxonomy
 * and reconciles its evidences with the stored ones. It writes uploaded evidence documents into
 * one folder per evidence id under the agent, and removes files that are no longer referenced.
 * saveRiskAssessment runs prepareRiskAssessmentSave, which returns an AgentRiskMutation listing
 * the files it wrote and the folders now orphaned; callers delete the former on failure and the
 * latter once the change is kept. Sign-off changes, history appends and unreferenced-file sweeps
 * go through the DAO and TransactionContext post-commit callbacks. Revisions sent to clients are
 * SHA-256 hashes of the JSON form.
 */
package com.daltetra.dip.mira;

import com.daltetra.common.stereotype.PartOfPublicAPI;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.files.MimeTypeUtils;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.datamodel.MiraRiskExposureOverview;
import com.daltetra.dip.mira.datamodel.MiraRiskTaxonomy;
import com.daltetra.dip.mira.datamodel.history.AgentHistoryTrigger;
import com.daltetra.dip.mira.history.AgentHistoryAppendService;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.commons.io.FilenameUtils;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

/**
 * Holds only injected collaborators and keeps no per-request state; methods mutate the agent and
 * assessment objects passed in before handing them to the DAO.
 */
@Service
public class MiraAgentRiskService {
    /**
     * Used only for the warning logged when an alert-link update cleared a fresh sign-off.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.mira.risk");
    @Autowired
    private MiraInfrasDAO infrasDAO;
    @Autowired
    private MiraAgentsDAO agentsDAO;
    @Autowired
    private MiraPermissionsService miraPermissionsService;
    @Autowired
    private MiraRiskTaxonomyDAO riskTaxonomyDAO;
    @Autowired
    private AgentHistoryAppendService agentHistoryAppendService;
    @Autowired
    private MiraRiskAlertAssociationService riskAlertAssociationService;

    /**
     * Result of a prepared save: the files written by this call, for rollback, and the document
     * folders the new assessment no longer references, for cleanup after success. The private
     * constructor means only this service builds one.
     */
    public static class AgentRiskMutation {
        final AbstractMiraInfra infra;
        final KnownAgent agent;
        private final List<File> newDocumentFiles;
        private final List<File> removedDocumentFolders;
        /**
         * May be null; deleteRemovedRiskEvidenceDocuments then skips the sweep of unreferenced
         * folders and deletes only removedDocumentFolders.
         */
        private final Set<String> savedDocumentEvidenceIds;

        private AgentRiskMutation(AbstractMiraInfra infra, KnownAgent agent, List<File> newDocumentFiles, List<File> removedDocumentFolders,
                                  @Nullable Set<String> savedDocumentEvidenceIds) {
            this.infra = infra;
            this.agent = agent;
            this.newDocumentFiles = newDocumentFiles;
            this.removedDocumentFolders = removedDocumentFolders;
            this.savedDocumentEvidenceIds = savedDocumentEvidenceIds;
        }
    }

    /**
     * Where a stored evidence sits, by risk id and control id, so a resubmitted evidence can be
     * rejected if it was moved to another risk or control.
     */
    private static class RiskEvidenceLocation {
        private final String riskId;
        private final String controlId;
        private final KnownAgent.AgentRiskEvidence evidence;

        private RiskEvidenceLocation(String riskId, String controlId, KnownAgent.AgentRiskEvidence evidence) {
            this.riskId = riskId;
            this.controlId = controlId;
            this.evidence = evidence;
        }
    }

    /**
     * A stored document evidence ready for download: its file on disk plus the file name and MIME
     * type stamped at upload.
     */
    public static class RiskEvidenceDocument {
        public final File file;
        public final String fileName;
        public final String mimeType;

        private RiskEvidenceDocument(File file, String fileName, String mimeType) {
            this.file = file;
            this.fileName = fileName;
            this.mimeType = mimeType;
        }
    }

    /**
     * Persists a submitted assessment with its uploads and records a history entry. If the DAO
     * save fails, only the files written by this call are deleted; orphaned folders are left for
     * the caller to remove through the returned mutation.
     */
    public AgentRiskMutation saveRiskAssessment(AuthCtx authCtx, AbstractMiraInfra infra, KnownAgent agent,
                                                KnownAgent.AgentRiskAssessment parsedRiskAssessment,
                                                Map<String, MultipartFile> documentsByEvidenceId) throws Exception {
        // Loaded before prepareRiskAssessmentSave mutates the agent, so the history entry pairs
        // the stored state with the new one.
        var previousAgent = agentsDAO.getMandatoryUnsafe(agent.infrastructureName, agent.id);
        var mutation = prepareRiskAssessmentSave(authCtx, infra, agent, agent.riskAssessment,
                parsedRiskAssessment, documentsByEvidenceId);
        // A failed save would otherwise leave uploaded files on disk that no stored evidence
        // points to.
        try {
            agentsDAO.save(agent);
        } catch (Exception e) {
            deleteNewRiskEvidenceDocuments(mutation);
            throw e;
        }
        // The actor is the auth identifier, or null when no auth context is given.
        var historyBatch = new AgentHistoryAppendService.Batch(AgentHistoryTrigger.EXPLICIT_REQUEST,
                authCtx == null ? null : authCtx.getIdentifier(), null);
        historyBatch.add(previousAgent, agent);
        // Appending after commit keeps rolled-back changes out of the history.
        TransactionContext.retrieveWrite().onPostCommit(() -> agentHistoryAppendService.append(historyBatch));
        return mutation;
    }

    /**
     * Builds the assessment to save and writes new documents, but does not persist the agent. The
     * order matters: validation guarantees the non-null lists that later steps iterate without
     * checks, evidences of unimplemented controls are dropped before ids are assigned, and saved
     * document ids are computed only after normalization gives new evidences their final UUIDs.
     * agentToSave.riskAssessment is replaced only after every file is written.
     */
    public AgentRiskMutation prepareRiskAssessmentSave(AuthCtx authCtx, AbstractMiraInfra infra,
                                                       KnownAgent agentToSave,
                                                       KnownAgent.AgentRiskAssessment currentRiskAssessment,
                                                       KnownAgent.AgentRiskAssessment parsedRiskAssessment,
                                                       Map<String, MultipartFile> documentsByEvidenceId) throws Exception {
        var savedRiskAssessment = parsedRiskAssessment == null ? new KnownAgent.AgentRiskAssessment() : parsedRiskAssessment;
        // The sign-off always comes from the current assessment, so a submission can neither set
        // nor clear it.
        savedRiskAssessment.signOff = currentRiskAssessment == null ? null : currentRiskAssessment.signOff;
        validateRiskAssessment(savedRiskAssessment, riskTaxonomyDAO.getUnsafe());
        // Alert links see the submitted assessment before evidences of unimplemented controls are
        // cleared.
        riskAlertAssociationService.updateLinks(agentToSave, infra, currentRiskAssessment, savedRiskAssessment);
        var discardedEvidenceIds = clearUnimplementedControlEvidences(savedRiskAssessment);
        // A copy, so the caller's upload map is not changed; uploads keyed by discarded evidence
        // ids are dropped so they do not fail the leftover-upload check in normalizeRiskEvidences.
        var relevantDocumentsByEvidenceId = new LinkedHashMap<>(documentsByEvidenceId);
        discardedEvidenceIds.forEach(relevantDocumentsByEvidenceId::remove);
        var existingDocumentEvidenceIds = getDocumentEvidenceIds(currentRiskAssessment);
        var documentsBySavedEvidenceId = normalizeRiskEvidences(currentRiskAssessment, savedRiskAssessment,
                authCtx, relevantDocumentsByEvidenceId);
        // Holds kept existing document ids plus the fresh UUIDs of new documents; for example
        // existing {a, b} with b kept and one upload gives {b, n1}.
        var savedDocumentEvidenceIds = getDocumentEvidenceIds(savedRiskAssessment);
        validateNewRiskEvidenceDocuments(existingDocumentEvidenceIds, savedDocumentEvidenceIds, documentsBySavedEvidenceId);
        var newDocumentFiles = new ArrayList<File>();
        try {
            // Each key is a UUID created during normalization; it is checked again because it
            // becomes a path segment.
            for (var document : documentsBySavedEvidenceId.entrySet()) {
                validatePersistedEvidenceId(document.getKey());
                var target = MiraFilesAndDirectories.getAgentRiskEvidenceFile(agentToSave.infrastructureName,
                        agentToSave.id, document.getKey());
                writeRiskEvidenceDocument(document.getValue(), target);
                newDocumentFiles.add(target);
            }
            agentToSave.riskAssessment = savedRiskAssessment;
        } catch (Exception e) {
            // Any write failure removes the files already written by this loop, and the agent
            // keeps its old assessment.
            deleteNewRiskEvidenceDocumentFiles(newDocumentFiles);
            throw e;
        }

        // Existing minus saved gives the dropped document evidences; with existing {a, b} and
        // saved {b, n1} only a's folder is scheduled for removal.
        existingDocumentEvidenceIds.removeAll(savedDocumentEvidenceIds);
        return new AgentRiskMutation(infra, agentToSave, newDocumentFiles, getRiskEvidenceDocumentFolders(agentToSave.infrastructureName, agentToSave.id, existingDocumentEvidenceIds),
                savedDocumentEvidenceIds);
    }

    /**
     * Records who signed off and when, re-applies alert links, saves, and defers both history and
     * the removal of unreferenced evidence folders until after commit.
     */
    public void signOffRiskAssessment(AuthCtx authCtx, KnownAgent agent) throws Exception {
        var previousAgent = agentsDAO.getMandatoryUnsafe(agent.infrastructureName, agent.id);
        // An agent with no assessment gets an empty one so the sign-off has somewhere to live.
        if (agent.riskAssessment == null) {
            agent.riskAssessment = new KnownAgent.AgentRiskAssessment();
        }

        var signOff = new KnownAgent.AgentRiskSignOff();
        signOff.signedOffAt = System.currentTimeMillis();
        signOff.signedOffBy = authCtx.getAssociatedDSSUserMand();
        agent.riskAssessment.signOff = signOff;

        riskAlertAssociationService.updateLinks(agent, infrasDAO.getMandatory(agent.infrastructureName),
                previousAgent.riskAssessment, agent.riskAssessment);
        // Updating the alert links may clear the sign-off; keep it and warn once committed
        if (agent.riskAssessment.signOff == null) {
            // The same sign-off object is put back so its time and user match what was just
            // stamped.
            agent.riskAssessment.signOff = signOff;
            TransactionContext.retrieveWrite().onPostCommit(() -> logger.warnV(
                    "Validating risk assessment for %s/%s removed alert evidence links that are no longer applicable; the validation was retained",
                    agent.infrastructureName, agent.id));
        }
        agentsDAO.save(agent);
        // The lambda reads agent.riskAssessment when it runs, so it sees the assessment as saved.
        TransactionContext.retrieveWrite().onPostCommit(() -> deleteUnreferencedRiskEvidenceDocuments(
                agent.infrastructureName, agent.id, agent.riskAssessment));
        var historyBatch = new AgentHistoryAppendService.Batch(AgentHistoryTrigger.EXPLICIT_REQUEST,
                authCtx == null ? null : authCtx.getIdentifier(), null);
        historyBatch.add(previousAgent, agent);
        TransactionContext.retrieveWrite().onPostCommit(() -> agentHistoryAppendService.append(historyBatch));
    }

    /**
     * Clears the sign-off and saves. An agent without an assessment is left unchanged: no save and
     * no history entry.
     */
    public void removeRiskSignOff(AuthCtx authCtx, KnownAgent agent) throws Exception {
        if (agent.riskAssessment == null) {
            return;
        }

        // Loaded before the sign-off is cleared so the history entry shows the change.
        var previousAgent = agentsDAO.getMandatoryUnsafe(agent.infrastructureName, agent.id);
        agent.riskAssessment.signOff = null;
        riskAlertAssociationService.updateLinks(agent, infrasDAO.getMandatory(agent.infrastructureName),
                previousAgent.riskAssessment, agent.riskAssessment);
        agentsDAO.save(agent);
        TransactionContext.retrieveWrite().onPostCommit(() -> deleteUnreferencedRiskEvidenceDocuments(
                agent.infrastructureName, agent.id, agent.riskAssessment));
        var historyBatch = new AgentHistoryAppendService.Batch(AgentHistoryTrigger.EXPLICIT_REQUEST,
                authCtx == null ? null : authCtx.getIdentifier(), null);
        historyBatch.add(previousAgent, agent);
        TransactionContext.retrieveWrite().onPostCommit(() -> agentHistoryAppendService.append(historyBatch));
    }

    /**
     * Read permission is checked before the evidence is looked up. Only DOCUMENT evidences
     * qualify, the id must be a canonical UUID before it is turned into a path, and the file must
     * exist.
     */
    public RiskEvidenceDocument getRiskEvidenceDocument(AuthCtx authCtx, String infraName, String agentId, String evidenceId) throws Exception {
        var infra = infrasDAO.getMandatoryUnsafe(infraName);
        var agent = agentsDAO.getMandatoryUnsafe(infraName, agentId);
        miraPermissionsService.checkAgentRead(authCtx, infra, agent);
        var evidence = findRiskEvidence(agent, evidenceId);
        Preconditions.checkArgument(evidence.type == KnownAgent.AgentRiskEvidence.Type.DOCUMENT,
                "Evidence is not a document");
        validatePersistedEvidenceId(evidence.id);
        var document = MiraFilesAndDirectories.getAgentRiskEvidenceFile(infraName, agentId, evidence.id);
        Preconditions.checkArgument(document.isFile(), "Evidence document was not found");
        return new RiskEvidenceDocument(document, evidence.documentFileName, evidence.documentMimeType);
    }

    public void deleteNewRiskEvidenceDocuments(AgentRiskMutation mutation) {
        deleteNewRiskEvidenceDocumentFiles(mutation.newDocumentFiles);
    }

    /**
     * Deletes the tracked orphaned folders first, then sweeps any remaining folder whose name is
     * not a saved document id.
     */
    public void deleteRemovedRiskEvidenceDocuments(AgentRiskMutation mutation) {
        deleteRiskEvidenceFolders(mutation.removedDocumentFolders);
        if (mutation.savedDocumentEvidenceIds != null) {
            deleteUnreferencedRiskEvidenceDocuments(mutation.infra.name, mutation.agent.id, mutation.savedDocumentEvidenceIds);
        }
    }

    /**
     * A null assessment yields an empty id set, so every entry under the agent's evidence
     * directory is deleted.
     */
    public void deleteUnreferencedRiskEvidenceDocuments(String infraName, String agentId, KnownAgent.AgentRiskAssessment riskAssessment) {
        deleteUnreferencedRiskEvidenceDocuments(infraName, agentId, getDocumentEvidenceIds(riskAssessment));
    }

    public KnownAgent.AgentRiskAssessment parseRiskAssessment(String riskAssessment) {
        return JSON.parse(riskAssessment, KnownAgent.AgentRiskAssessment.class);
    }

    /**
     * The same taxonomy JSON always yields the same revision, so clients can compare revisions to
     * detect changes.
     */
    public RiskTaxonomyResponse toPublicRiskTaxonomy(MiraRiskTaxonomy taxonomy) {
        var response = new RiskTaxonomyResponse();
        response.taxonomy = taxonomy;
        response.fetchedRevision = DigestUtils.sha256Hex(JSON.json(response.taxonomy));
        return response;
    }

    public RiskAssessmentResponse toPublicRiskAssessment(KnownAgent.AgentRiskAssessment assessment) {
        var response = new RiskAssessmentResponse();
        // A null assessment is replaced by an empty one, so the revision is the hash of the empty
        // assessment's JSON.
        var normalized = assessment == null ? new KnownAgent.AgentRiskAssessment() : assessment;
        response.assessment = normalized;
        response.fetchedRevision = DigestUtils.sha256Hex(JSON.json(response.assessment));
        return response;
    }

    /**
     * Rejects an assessment that does not fit the taxonomy with IllegalArgumentException. Risks
     * from all agent categories are indexed by id; a later risk with the same id replaces an
     * earlier one. Each association needs a known risk id used once, likelihood and impact in
     * 0..5, a non-null control map keyed by that risk's own control ids, and evidences that are
     * non-null, well formed and include at most one ALERT.
     */
    private static void validateRiskAssessment(KnownAgent.AgentRiskAssessment assessment, MiraRiskTaxonomy taxonomy) {
        Preconditions.checkArgument(assessment.associatedRisks != null, "Risk associations are required");
        var risksById = new HashMap<String, MiraRiskTaxonomy.MiraRisk>();
        for (var category : taxonomy.agentCategories) {
            for (var risk : category.risks) {
                risksById.put(risk.id, risk);
            }
        }

        // add returns false on a repeat, which catches a risk listed twice.
        var associatedRiskIds = new HashSet<String>();
        for (var association : assessment.associatedRisks) {
            Preconditions.checkArgument(association != null && StringUtils.isNotBlank(association.riskId),
                    "Risk id is required");
            var risk = risksById.get(association.riskId);
            Preconditions.checkArgument(risk != null, "Risk does not exist in the taxonomy: %s", association.riskId);
            Preconditions.checkArgument(associatedRiskIds.add(association.riskId),
                    "Risk can only be associated once: %s", association.riskId);
            Preconditions.checkArgument(isValidRiskRating(association.likelihood),
                    "Risk likelihood must be between 0 and 5");
            Preconditions.checkArgument(isValidRiskRating(association.impact),
                    "Risk impact must be between 0 and 5");
            Preconditions.checkArgument(association.controls != null, "Risk controls are required");
            // Control ids are checked per risk, so a control id from another risk is refused even
            // if it exists in the taxonomy.
            var riskControlIds = new HashSet<String>();
            for (var control : risk.controls) {
                riskControlIds.add(control.id);
            }
            for (var control : association.controls.entrySet()) {
                var controlId = control.getKey();
                Preconditions.checkArgument(control.getValue() != null, "Risk control assessment is required: %s", controlId);
                Preconditions.checkArgument(riskControlIds.contains(controlId),
                        "Control does not belong to risk %s: %s", association.riskId, controlId);
                // A null evidence list is allowed here; clearUnimplementedControlEvidences later
                // turns it into an empty list.
                if (control.getValue().evidences != null) {
                    // Null entries are rejected before validateRiskEvidence dereferences them.
                    Preconditions.checkArgument(control.getValue().evidences.stream().noneMatch(evidence -> evidence == null),
                            "Risk evidence must not be null");
                    control.getValue().evidences.forEach(MiraAgentRiskService::validateRiskEvidence);
                    Preconditions.checkArgument(control.getValue().evidences.stream()
                            .filter(evidence -> evidence.type == KnownAgent.AgentRiskEvidence.Type.ALERT)
                            .count() <= 1L, "A mitigation can have only one alert evidence");
                }
            }
        }
    }

    @PartOfPublicAPI
    public static class RiskTaxonomyResponse {
        /**
         * SHA-256 hex of the taxonomy JSON, set by toPublicRiskTaxonomy.
         */
        public String fetchedRevision;
        public MiraRiskTaxonomy taxonomy = new MiraRiskTaxonomy();
    }

    @PartOfPublicAPI
    public static class RiskExposureResponse {
        public MiraRiskExposureOverview exposure = new MiraRiskExposureOverview();
    }

    @PartOfPublicAPI
    public static class RiskAssessmentResponse {
        /**
         * SHA-256 hex of the assessment JSON, set by toPublicRiskAssessment.
         */
        public String fetchedRevision;
        public KnownAgent.AgentRiskAssessment assessment = new KnownAgent.AgentRiskAssessment();
    }

    /**
     * Type and title are always required; LINK, COMMENT and ALERT each also need their own field.
     * DOCUMENT needs only the title here, because its upload is checked in normalizeRiskEvidences.
     */
    private static void validateRiskEvidence(KnownAgent.AgentRiskEvidence evidence) {
        Preconditions.checkArgument(evidence.type != null, "Risk evidence type is required");
        Preconditions.checkArgument(StringUtils.isNotBlank(evidence.title), "Risk evidence title is required");
        if (evidence.type == KnownAgent.AgentRiskEvidence.Type.LINK) {
            Preconditions.checkArgument(StringUtils.isNotBlank(evidence.url), "Risk evidence link is required");
        } else if (evidence.type == KnownAgent.AgentRiskEvidence.Type.COMMENT) {
            Preconditions.checkArgument(StringUtils.isNotBlank(evidence.comment), "Risk evidence comment is required");
        } else if (evidence.type == KnownAgent.AgentRiskEvidence.Type.ALERT) {
            Preconditions.checkArgument(StringUtils.isNotBlank(evidence.alertConfigurationId),
                    "Risk evidence alert is required");
        }
    }

    /**
     * Inclusive bounds: 0 and 5 pass, -1 and 6 fail.
     */
    private static boolean isValidRiskRating(int rating) {
        return rating >= 0 && rating <= 5;
    }

    /**
     * Replaces null evidence lists with empty ones so later loops can iterate safely, and empties
     * the lists of controls not marked implemented. It returns the non-blank ids dropped that way;
     * blank ids are skipped because they cannot key an upload.
     */
    private static Set<String> clearUnimplementedControlEvidences(KnownAgent.AgentRiskAssessment assessment) {
        var discardedEvidenceIds = new HashSet<String>();
        for (var association : assessment.associatedRisks) {
            for (var control : association.controls.values()) {
                if (control.evidences == null) {
                    control.evidences = new ArrayList<>();
                }
                if (control.implemented) {
                    continue;
                }
                control.evidences.stream().map(evidence -> evidence.id)
                        .filter(StringUtils::isNotBlank).forEach(discardedEvidenceIds::add);
                control.evidences = new ArrayList<>();
            }
        }
        return discardedEvidenceIds;
    }

    /**
     * Splits submitted evidences into kept and new. An id matching a stored evidence must be
     * unchanged and in the same place, and it keeps the stored creation stamp. Any other evidence
     * gets a fresh UUID, time and user. For a new document, the submitted id is only a temporary
     * key into the upload map; the upload is consumed and re-keyed under the new UUID. Fields that
     * do not apply to the type are cleared. Any upload left unused is rejected.
     */
    private static Map<String, MultipartFile> normalizeRiskEvidences(@Nullable KnownAgent.AgentRiskAssessment existingAssessment,
                                                                     KnownAgent.AgentRiskAssessment savedAssessment, AuthCtx authCtx,
                                                                     Map<String, MultipartFile> documentsByTemporaryEvidenceId) throws DKUSecurityException {
        var existingEvidences = indexRiskEvidences(existingAssessment);
        var remainingDocuments = new LinkedHashMap<>(documentsByTemporaryEvidenceId);
        var documentsBySavedEvidenceId = new LinkedHashMap<String, MultipartFile>();
        var submittedEvidenceIds = new HashSet<String>();
        for (var association : savedAssessment.associatedRisks) {
            for (var controlEntry : association.controls.entrySet()) {
                for (var evidence : controlEntry.getValue().evidences) {
                    var submittedEvidenceId = evidence.id;
                    // Blank ids are exempt from the uniqueness check because they can never match
                    // a stored evidence.
                    if (StringUtils.isNotBlank(submittedEvidenceId)) {
                        Preconditions.checkArgument(submittedEvidenceIds.add(submittedEvidenceId),
                                "Risk evidence ids must be unique");
                    }
                    // The index holds only canonical UUIDs, so blank or unknown ids miss and fall
                    // through to the new-evidence path.
                    var existingLocation = existingEvidences.get(submittedEvidenceId);
                    if (existingLocation != null) {
                        validateExistingEvidenceIsUnchanged(existingLocation, association.riskId, controlEntry.getKey(), evidence);
                        // Creation time and author come from storage, so a client cannot rewrite
                        // them on a kept evidence.
                        evidence.createdAt = existingLocation.evidence.createdAt;
                        evidence.createdBy = existingLocation.evidence.createdBy;
                        continue;
                    }

                    // The client's id is replaced even when present, so an unknown id acts only as
                    // a temporary key.
                    evidence.id = UUID.randomUUID().toString();
                    evidence.createdAt = System.currentTimeMillis();
                    evidence.createdBy = authCtx.getAssociatedDSSUserMand();
                    if (evidence.type == KnownAgent.AgentRiskEvidence.Type.DOCUMENT) {
                        Preconditions.checkArgument(StringUtils.isNotBlank(submittedEvidenceId),
                                "Document evidence temporary id is required");
                        // remove rather than get, so an upload serves one evidence and whatever
                        // remains can be checked at the end.
                        var document = remainingDocuments.remove(submittedEvidenceId);
                        Preconditions.checkArgument(document != null && !document.isEmpty(), "A document is required");
                        evidence.url = null;
                        evidence.comment = null;
                        evidence.alertConfigurationId = null;
                        stampDocumentMetadata(evidence, document);
                        documentsBySavedEvidenceId.put(evidence.id, document);
                        continue;
                    }
                    if (evidence.type == KnownAgent.AgentRiskEvidence.Type.LINK) {
                        evidence.comment = null;
                        evidence.alertConfigurationId = null;
                    } else if (evidence.type == KnownAgent.AgentRiskEvidence.Type.ALERT) {
                        evidence.url = null;
                        evidence.comment = null;
                    } else {
                        evidence.url = null;
                        evidence.alertConfigurationId = null;
                    }
                    // Non-document evidences never carry document metadata.
                    evidence.documentFileName = null;
                    evidence.documentMimeType = null;
                }
            }
        }
        Preconditions.checkArgument(remainingDocuments.isEmpty(), "Document upload does not match a new document evidence");
        return documentsBySavedEvidenceId;
    }

    /**
     * Maps each stored evidence id to its location, skipping null associations, control maps,
     * controls and lists. Every stored id must be a canonical UUID and unique; put returning a
     * previous value signals a duplicate.
     */
    private static Map<String, RiskEvidenceLocation> indexRiskEvidences(
            @Nullable KnownAgent.AgentRiskAssessment assessment) {
        var indexedEvidences = new HashMap<String, RiskEvidenceLocation>();
        if (assessment == null || assessment.associatedRisks == null) {
            return indexedEvidences;
        }
        for (var association : assessment.associatedRisks) {
            if (association == null || association.controls == null) {
                continue;
            }
            for (var controlEntry : association.controls.entrySet()) {
                var control = controlEntry.getValue();
                if (control == null || control.evidences == null) {
                    continue;
                }
                for (var evidence : control.evidences) {
                    validatePersistedEvidenceId(evidence.id);
                    Preconditions.checkArgument(indexedEvidences.put(evidence.id,
                                    new RiskEvidenceLocation(association.riskId, controlEntry.getKey(), evidence)) == null,
                            "Persisted risk evidence ids must be unique");
                }
            }
        }
        return indexedEvidences;
    }

    /**
     * Compares location and every content field; id and creation stamp are left out. Changing, for
     * example, the title of a stored link fails here; the only way through is to submit it without
     * the stored id, which creates a new evidence and drops the old one.
     */
    private static void validateExistingEvidenceIsUnchanged(RiskEvidenceLocation existingLocation, String riskId,
                                                            String controlId, KnownAgent.AgentRiskEvidence savedEvidence) {
        var existingEvidence = existingLocation.evidence;
        Preconditions.checkArgument(StringUtils.equals(existingLocation.riskId, riskId)
                        && StringUtils.equals(existingLocation.controlId, controlId),
                "Existing risk evidence cannot be moved");
        Preconditions.checkArgument(existingEvidence.type == savedEvidence.type
                        && Objects.equals(existingEvidence.title, savedEvidence.title)
                        && Objects.equals(existingEvidence.url, savedEvidence.url)
                        && Objects.equals(existingEvidence.comment, savedEvidence.comment)
                        && Objects.equals(existingEvidence.alertConfigurationId, savedEvidence.alertConfigurationId)
                        && Objects.equals(existingEvidence.documentFileName, savedEvidence.documentFileName)
                        && Objects.equals(existingEvidence.documentMimeType, savedEvidence.documentMimeType),
                "Existing risk evidence cannot be modified");
    }

    private static KnownAgent.AgentRiskEvidence findRiskEvidence(KnownAgent agent, String evidenceId) {
        Preconditions.checkArgument(agent.riskAssessment != null, "Evidence was not found");
        return findRiskEvidence(agent.riskAssessment, evidenceId);
    }

    /**
     * Returns the first evidence with the given id across all controls, treating a null evidence
     * list as empty; if none matches it throws IllegalArgumentException.
     */
    private static KnownAgent.AgentRiskEvidence findRiskEvidence(KnownAgent.AgentRiskAssessment assessment, String evidenceId) {
        return assessment.associatedRisks.stream()
                .flatMap(association -> association.controls.values().stream())
                .flatMap(control -> (control.evidences == null ? List.<KnownAgent.AgentRiskEvidence>of() : control.evidences).stream())
                .filter(evidence -> StringUtils.equals(evidence.id, evidenceId))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Evidence was not found"));
    }

    /**
     * Every upload key must be a saved document id that was not stored before, with a non-empty
     * file. The key set must then equal saved minus existing. For example, with existing {a} and
     * saved {a, n1}, uploads must be exactly {n1}.
     */
    private static void validateNewRiskEvidenceDocuments(Set<String> existingDocumentEvidenceIds,
                                                         Set<String> savedDocumentEvidenceIds,
                                                         Map<String, MultipartFile> documentsByEvidenceId) {
        for (var document : documentsByEvidenceId.entrySet()) {
            Preconditions.checkArgument(savedDocumentEvidenceIds.contains(document.getKey()),
                    "Document upload does not match a document evidence");
            Preconditions.checkArgument(!existingDocumentEvidenceIds.contains(document.getKey()),
                    "Existing evidence documents cannot be replaced");
            Preconditions.checkArgument(document.getValue() != null && !document.getValue().isEmpty(),
                    "A document is required");
        }

        var newDocumentEvidenceIds = new HashSet<>(savedDocumentEvidenceIds);
        newDocumentEvidenceIds.removeAll(existingDocumentEvidenceIds);
        Preconditions.checkArgument(documentsByEvidenceId.keySet().equals(newDocumentEvidenceIds),
                "Each new document evidence must include its document");
    }

    /**
     * getName strips any directory part of the client's file name, so "dir/report.pdf" becomes
     * "report.pdf". A null or blank result falls back to "evidence", and the MIME type comes from
     * the extension, defaulting to application/octet-stream.
     */
    private static void stampDocumentMetadata(KnownAgent.AgentRiskEvidence evidence, MultipartFile document) {
        var fileName = FilenameUtils.getName(StringUtils.defaultString(document.getOriginalFilename()));
        evidence.documentFileName = StringUtils.defaultIfBlank(fileName, "evidence");
        var mimeType = MimeTypeUtils.fromExtension(FilenameUtils.getExtension(evidence.documentFileName));
        evidence.documentMimeType = mimeType == null ? "application/octet-stream" : mimeType.mimeType;
    }

    /**
     * Collects the ids of DOCUMENT evidences, skipping null control maps and evidence lists; a
     * document without an id is rejected.
     */
    private static Set<String> getDocumentEvidenceIds(@Nullable KnownAgent.AgentRiskAssessment assessment) {
        var documentEvidenceIds = new HashSet<String>();
        if (assessment == null || assessment.associatedRisks == null) {
            return documentEvidenceIds;
        }
        for (var association : assessment.associatedRisks) {
            if (association.controls == null) {
                continue;
            }
            for (var control : association.controls.values()) {
                if (control.evidences == null) {
                    continue;
                }
                for (var evidence : control.evidences) {
                    if (evidence.type == KnownAgent.AgentRiskEvidence.Type.DOCUMENT) {
                        Preconditions.checkArgument(StringUtils.isNotBlank(evidence.id), "Document evidence id is required");
                        documentEvidenceIds.add(evidence.id);
                    }
                }
            }
        }
        return documentEvidenceIds;
    }

    /**
     * Each id is validated first so the folders are built only from canonical UUIDs.
     */
    private static List<File> getRiskEvidenceDocumentFolders(String infraName, String agentId, Collection<String> evidenceIds) {
        var folders = new ArrayList<File>();
        for (var evidenceId : evidenceIds) {
            validatePersistedEvidenceId(evidenceId);
            folders.add(MiraFilesAndDirectories.getAgentRiskEvidenceDirectory(infraName, agentId, evidenceId));
        }
        return folders;
    }

    /**
     * mkdirs returns false both on failure and when the folder already exists; isDirectory
     * separates the two. createNewFile fails if the file is already there, so an existing document
     * is never overwritten. A failed copy removes the partial file, and its folder if that folder
     * is then empty.
     */
    private static void writeRiskEvidenceDocument(MultipartFile document, File target) throws Exception {
        var targetFolder = target.getParentFile();
        if (!targetFolder.mkdirs() && !targetFolder.isDirectory()) {
            throw new IllegalStateException("Could not create MIRA risk evidence directory " + targetFolder);
        }
        Preconditions.checkArgument(target.createNewFile(), "Evidence document already exists");
        try (var input = document.getInputStream(); var output = new FileOutputStream(target)) {
            input.transferTo(output);
        } catch (Exception e) {
            deleteNewRiskEvidenceDocumentFiles(List.of(target));
            throw e;
        }
    }

    /**
     * Deletes each file, or the symbolic link itself even when it is dangling, then removes the
     * parent folder only if it is now empty. The first failure throws and leaves the rest
     * untouched.
     */
    private static void deleteNewRiskEvidenceDocumentFiles(Collection<File> files) {
        for (var file : files) {
            if ((file.isFile() || Files.isSymbolicLink(file.toPath())) && !file.delete()) {
                throw new IllegalStateException("Could not delete MIRA risk evidence file " + file);
            }
            var parent = file.getParentFile();
            var children = parent.listFiles();
            if (children != null && children.length == 0 && !parent.delete()) {
                throw new IllegalStateException("Could not delete empty MIRA risk evidence directory " + parent);
            }
        }
    }

    private static void deleteRiskEvidenceFolders(Collection<File> folders) {
        for (var folder : folders) {
            deleteRiskEvidenceFolder(folder);
        }
    }

    /**
     * Treats each entry under the agent's evidence directory as one evidence folder named by its
     * id, and deletes every entry whose name is not in the kept set. A missing directory means
     * there is nothing to do.
     */
    private static void deleteUnreferencedRiskEvidenceDocuments(String infraName, String agentId,
                                                                Set<String> savedDocumentEvidenceIds) {
        var evidenceFolder = MiraFilesAndDirectories.getAgentRiskEvidencesDirectory(infraName, agentId);
        if (!evidenceFolder.isDirectory()) {
            return;
        }
        var files = evidenceFolder.listFiles();
        if (files == null) {
            throw new IllegalStateException("Could not list MIRA risk evidence directory " + evidenceFolder);
        }
        for (var file : files) {
            if (!savedDocumentEvidenceIds.contains(file.getName())) {
                deleteRiskEvidenceFolder(file);
            }
        }
    }

    /**
     * Deletes depth first, so a directory is emptied before it is removed. Symbolic links are not
     * descended; only the link itself is deleted, never its target.
     */
    private static void deleteRiskEvidenceFolder(File file) {
        if (file.isDirectory() && !Files.isSymbolicLink(file.toPath())) {
            var children = file.listFiles();
            if (children == null) {
                throw new IllegalStateException("Could not list MIRA risk evidence directory " + file);
            }
            for (var child : children) {
                deleteRiskEvidenceFolder(child);
            }
        }
        if (file.exists() && !file.delete()) {
            throw new IllegalStateException("Could not delete MIRA risk evidence file " + file);
        }
    }

    /**
     * Accepts only the canonical lowercase UUID text: parsing and printing must give back the
     * input. "1-2-3-4-5" parses but prints as "00000001-0002-0003-0004-000000000005", and
     * upper-case hex prints lower-case, so both fail. Parse errors are rethrown with the same
     * message.
     */
    private static void validatePersistedEvidenceId(String evidenceId) {
        Preconditions.checkArgument(StringUtils.isNotBlank(evidenceId), "Invalid evidence id");
        try {
            Preconditions.checkArgument(UUID.fromString(evidenceId).toString().equals(evidenceId),
                    "Invalid evidence id");
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Invalid evidence id", e);
        }
    }
}
