/*
 * Saves an agent's risk assessment after checking it against the risk taxonomy, gives new evidence
 * fresh ids and audit fields, writes uploaded evidence documents to per-evidence files, and
 * removes document files the saved assessment no longer references. saveRiskAssessment runs
 * prepareRiskAssessmentSave, persists the agent and, if persisting fails, deletes the files
 * written during preparation. The returned AgentRiskMutation lets the caller roll back the new
 * files or, once the save holds, delete the documents dropped from the assessment. Sign-off
 * changes save the agent and queue a history entry after commit, using a deep copy taken before
 * the change. The remaining public methods serve a stored document after a read permission check
 * and wrap data into public responses, two of them with a SHA-256 revision.
 */
package com.daltetra.dip.mira;

import com.daltetra.common.stereotype.PartOfPublicAPI;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.files.MimeTypeUtils;
import com.daltetra.dip.files.MimeTypeUtils.MimeType;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.datamodel.KnownAgent.AgentRiskAssessment;
import com.daltetra.dip.mira.datamodel.KnownAgent.AgentRiskAssociation;
import com.daltetra.dip.mira.datamodel.KnownAgent.AgentRiskControlAssessment;
import com.daltetra.dip.mira.datamodel.KnownAgent.AgentRiskEvidence;
import com.daltetra.dip.mira.datamodel.KnownAgent.AgentRiskSignOff;
import com.daltetra.dip.mira.datamodel.MiraRiskExposureOverview;
import com.daltetra.dip.mira.datamodel.MiraRiskTaxonomy;
import com.daltetra.dip.mira.datamodel.MiraRiskTaxonomy.MiraRisk;
import com.daltetra.dip.mira.datamodel.history.AgentHistoryTrigger;
import com.daltetra.dip.mira.history.AgentHistoryAppendService;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.commons.io.FilenameUtils;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

@Service
public class MiraAgentRiskService {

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

    /**
     * Outcome of a prepared save. It holds the files written for new document evidence, which are
     * deleted if persisting fails, and the folders of document evidence that existed before but is
     * absent now, which are deleted once the save holds. Its constructor is private, so only this
     * service creates it.
     */
    public static class AgentRiskMutation {

        final AbstractMiraInfra infra;
        final KnownAgent agent;

        private final List<File> newDocumentFiles;
        private final List<File> removedDocumentFolders;
        /**
         * Ids of the document evidence the saved assessment keeps. When non-null,
         * deleteRemovedRiskEvidenceDocuments also sweeps any other entry in the agent's evidence
         * directory. prepareRiskAssessmentSave always passes a non-null set.
         */
        private final Set<String> savedDocumentEvidenceIds;

        private AgentRiskMutation(AbstractMiraInfra infra, KnownAgent agent,
                List<File> newDocumentFiles, List<File> removedDocumentFolders, @Nullable Set<String> savedDocumentEvidenceIds) {
            this.infra = infra;
            this.agent = agent;
            this.newDocumentFiles = newDocumentFiles;
            this.removedDocumentFolders = removedDocumentFolders;
            this.savedDocumentEvidenceIds = savedDocumentEvidenceIds;
        }
    }

    /**
     * Records which risk and control a persisted evidence belongs to, so normalizeRiskEvidences
     * can refuse an edit that moves it.
     */
    private static class RiskEvidenceLocation {

        private final String riskId;
        private final String controlId;
        private final AgentRiskEvidence evidence;

        private RiskEvidenceLocation(String riskId, String controlId, AgentRiskEvidence evidence) {
            this.riskId = riskId;
            this.controlId = controlId;
            this.evidence = evidence;
        }
    }

    /**
     * Download result: the stored file plus the file name and mime type stamped when the document
     * was uploaded.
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

    public AgentRiskMutation saveRiskAssessment(AuthCtx authCtx,
            AbstractMiraInfra infra,
            KnownAgent agent,
            AgentRiskAssessment parsedRiskAssessment,
            Map<String, MultipartFile> documentsByEvidenceId) throws Exception {
        // The copy is taken first because prepareRiskAssessmentSave replaces agent.riskAssessment,
        // and the history entry needs the state from before that change.
        KnownAgent previousAgent = JSON.deepCopy(agent);
        // The agent's current assessment is passed as the baseline before it gets replaced, so
        // existing evidence can be matched by id.
        AgentRiskMutation mutation = prepareRiskAssessmentSave(authCtx, infra, agent, agent.riskAssessment, parsedRiskAssessment, documentsByEvidenceId);
        try {
            agentsDAO.save(agent);
        } catch (Exception e) {
            // Only files written by this call are removed here. Folders of documents dropped from
            // the assessment are left alone, because the stored agent still references them.
            deleteNewRiskEvidenceDocuments(mutation);
            throw e;
        }
        // Removed documents are not deleted here. The caller gets the mutation so it can call
        // deleteRemovedRiskEvidenceDocuments once the change holds.
        agentHistoryAppendService.appendAfterCommit(AgentHistoryTrigger.EXPLICIT_REQUEST, authCtx, previousAgent, agent);
        return mutation;
    }

    public AgentRiskMutation prepareRiskAssessmentSave(AuthCtx authCtx,
            AbstractMiraInfra infra,
            KnownAgent agentToSave,
            AgentRiskAssessment currentRiskAssessment,
            AgentRiskAssessment parsedRiskAssessment,
            Map<String, MultipartFile> documentsByEvidenceId) throws Exception {
        // A null parse result becomes an empty assessment, which must still pass
        // validateRiskAssessment.
        AgentRiskAssessment savedRiskAssessment = parsedRiskAssessment == null ? new AgentRiskAssessment() : parsedRiskAssessment;
        // The sign-off is always copied from the current assessment, so a save can neither set nor
        // clear it. Only signOffRiskAssessment and removeRiskSignOff change it.
        savedRiskAssessment.signOff = currentRiskAssessment == null ? null : currentRiskAssessment.signOff;
        validateRiskAssessment(savedRiskAssessment, riskTaxonomyDAO.get());
        // Evidence under controls marked not implemented is dropped. Removing the ids of that
        // evidence from the upload map stops such an upload from being reported as unmatched in
        // normalizeRiskEvidences.
        var discardedEvidenceIds = clearUnimplementedControlEvidences(savedRiskAssessment);
        // A copy is used so the caller's map is not modified.
        Map<String, MultipartFile> relevantDocumentsByEvidenceId = new LinkedHashMap<>(documentsByEvidenceId);
        discardedEvidenceIds.forEach(relevantDocumentsByEvidenceId::remove);
        // This is taken from the baseline assessment, so it holds the document ids that already
        // have files on disk.
        Set<String> existingDocumentEvidenceIds = getDocumentEvidenceIds(currentRiskAssessment);
        // New evidence gets fresh UUIDs here. The returned map re-keys each upload from its
        // temporary id to the new UUID under which its file is written.
        Map<String, MultipartFile> documentsBySavedEvidenceId = normalizeRiskEvidences(currentRiskAssessment, savedRiskAssessment, authCtx,
                relevantDocumentsByEvidenceId);
        Set<String> savedDocumentEvidenceIds = getDocumentEvidenceIds(savedRiskAssessment);
        // Checks that the uploads cover exactly the new document evidence and never target a
        // document that already exists.
        validateNewRiskEvidenceDocuments(existingDocumentEvidenceIds, savedDocumentEvidenceIds, documentsBySavedEvidenceId);

        List<File> newDocumentFiles = new ArrayList<>();
        try {
            for (var document : documentsBySavedEvidenceId.entrySet()) {
                // The id becomes part of a file path, so it must be a canonical UUID.
                validatePersistedEvidenceId(document.getKey());
                File target = MiraFilesAndDirectories.getAgentRiskEvidenceFile(agentToSave.infrastructureName, agentToSave.id,  document.getKey());
                writeRiskEvidenceDocument(document.getValue(), target);
                newDocumentFiles.add(target);
            }
            // The assessment is replaced only after every document is written. If any write fails,
            // the agent keeps its old assessment and the files written so far are deleted.
            agentToSave.riskAssessment = savedRiskAssessment;
        } catch (Exception e) {
            deleteNewRiskEvidenceDocumentFiles(newDocumentFiles);
            throw e;
        }

        // What is left is the documents that existed before but are no longer referenced. For
        // example, existing {A, B} and saved {B, C} leaves {A}, so A's folder is scheduled for
        // deletion while a file was written for the new C.
        existingDocumentEvidenceIds.removeAll(savedDocumentEvidenceIds);
        return new AgentRiskMutation(infra, agentToSave, newDocumentFiles, getRiskEvidenceDocumentFolders(agentToSave.infrastructureName, agentToSave.id, existingDocumentEvidenceIds),
                savedDocumentEvidenceIds);
    }

    /**
     * Creates an empty assessment if there is none, then stamps the current time and the mandatory
     * associated user. Any earlier sign-off is replaced.
     */
    public void signOffRiskAssessment(AuthCtx authCtx, KnownAgent agent) throws Exception {
        KnownAgent previousAgent = JSON.deepCopy(agent);
        if (agent.riskAssessment == null) {
            agent.riskAssessment = new AgentRiskAssessment();
        }
        agent.riskAssessment.signOff = new AgentRiskSignOff();
        agent.riskAssessment.signOff.signedOffAt = System.currentTimeMillis();
        agent.riskAssessment.signOff.signedOffBy = authCtx.getAssociatedDSSUserMand();
        agentsDAO.save(agent);
        agentHistoryAppendService.appendAfterCommit(AgentHistoryTrigger.EXPLICIT_REQUEST, authCtx, previousAgent, agent);
    }

    public void removeRiskSignOff(AuthCtx authCtx, KnownAgent agent) throws Exception {
        // With no assessment this does nothing: no save and no history entry.
        if (agent.riskAssessment != null) {
            KnownAgent previousAgent = JSON.deepCopy(agent);
            agent.riskAssessment.signOff = null;
            agentsDAO.save(agent);
            agentHistoryAppendService.appendAfterCommit(AgentHistoryTrigger.EXPLICIT_REQUEST, authCtx, previousAgent, agent);
        }
    }

    public RiskEvidenceDocument getRiskEvidenceDocument(AuthCtx authCtx, String infraName, String agentId, String evidenceId) throws Exception {
        var infra = infrasDAO.getMandatoryUnsafe(infraName);
        var agent = agentsDAO.getMandatoryUnsafe(infraName, agentId);
        // The permission check runs before any lookup of the evidence or the file.
        miraPermissionsService.checkAgentRead(authCtx, infra, agent);
        // The evidence is looked up in the stored agent, not in client input, so the file name and
        // mime type come from upload-time metadata.
        AgentRiskEvidence evidence = findRiskEvidence(agent, evidenceId);
        Preconditions.checkArgument(evidence.type == AgentRiskEvidence.Type.DOCUMENT, "Evidence is not a document");
        validatePersistedEvidenceId(evidence.id);
        File document = MiraFilesAndDirectories.getAgentRiskEvidenceFile(infraName, agentId, evidence.id);
        // The evidence record can exist while its file is missing from disk. That case is reported
        // as an argument error.
        Preconditions.checkArgument(document.isFile(), "Evidence document was not found");
        return new RiskEvidenceDocument(document, evidence.documentFileName, evidence.documentMimeType);
    }

    public void deleteNewRiskEvidenceDocuments(AgentRiskMutation mutation) {
        deleteNewRiskEvidenceDocumentFiles(mutation.newDocumentFiles);
    }

    public void deleteRemovedRiskEvidenceDocuments(AgentRiskMutation mutation) {
        deleteRiskEvidenceFolders(mutation.removedDocumentFolders);
        // A null set skips the directory sweep, so only the folders collected at preparation time
        // are deleted.
        if (mutation.savedDocumentEvidenceIds != null) {
            deleteUnreferencedRiskEvidenceDocuments(mutation.infra.name, mutation.agent.id, mutation.savedDocumentEvidenceIds);
        }
    }

    /**
     * Deletes every entry in the agent's evidence directory whose name is not a document evidence
     * id of the given assessment.
     */
    public void deleteUnreferencedRiskEvidenceDocuments(String infraName, String agentId, AgentRiskAssessment riskAssessment) {
        deleteUnreferencedRiskEvidenceDocuments(infraName, agentId, getDocumentEvidenceIds(riskAssessment));
    }

    public AgentRiskAssessment parseRiskAssessment(String riskAssessment) {
        return JSON.parse(riskAssessment, AgentRiskAssessment.class);
    }

    public RiskTaxonomyResponse toPublicRiskTaxonomy(MiraRiskTaxonomy taxonomy) {
        RiskTaxonomyResponse response = new RiskTaxonomyResponse();
        response.taxonomy = taxonomy;
        // The revision is a SHA-256 hex digest of the JSON form of the taxonomy, so any change to
        // a serialized field gives a new revision.
        response.revision = DigestUtils.sha256Hex(JSON.json(response.taxonomy));
        return response;
    }

    public RiskExposureResponse toPublicRiskExposure(MiraRiskExposureOverview exposure) {
        RiskExposureResponse response = new RiskExposureResponse();
        response.exposure = exposure;
        return response;
    }

    public RiskAssessmentResponse toPublicRiskAssessment(AgentRiskAssessment assessment) {
        RiskAssessmentResponse response = new RiskAssessmentResponse();
        // A missing assessment is reported as an empty one, so its revision is the hash of the
        // empty assessment's JSON.
        AgentRiskAssessment normalized = assessment == null ? new AgentRiskAssessment() : assessment;
        response.assessment = normalized;
        response.revision = DigestUtils.sha256Hex(JSON.json(response.assessment));
        return response;
    }

    private static void validateRiskAssessment(AgentRiskAssessment assessment, MiraRiskTaxonomy taxonomy) {
        // Builds an id-to-risk index over every category. If two categories share a risk id, the
        // later one wins.
        Preconditions.checkArgument(assessment.associatedRisks != null, "Risk associations are required");
        Map<String, MiraRisk> risksById = new HashMap<>();
        for (var category : taxonomy.agentCategories) {
            for (var risk : category.risks) {
                risksById.put(risk.id, risk);
            }
        }

        Set<String> associatedRiskIds = new HashSet<>();
        for (var association : assessment.associatedRisks) {
            Preconditions.checkArgument(association != null && StringUtils.isNotBlank(association.riskId), "Risk id is required");
            MiraRisk risk = risksById.get(association.riskId);
            Preconditions.checkArgument(risk != null, "Risk does not exist in the taxonomy: %s", association.riskId);
            // Set.add returns false for a repeat, so a second association with the same risk id is
            // rejected.
            Preconditions.checkArgument(associatedRiskIds.add(association.riskId), "Risk can only be associated once: %s", association.riskId);

            Preconditions.checkArgument(isValidRiskRating(association.likelihood), "Risk likelihood must be between 0 and 5");
            Preconditions.checkArgument(isValidRiskRating(association.impact), "Risk impact must be between 0 and 5");
            Preconditions.checkArgument(association.controls != null, "Risk controls are required");

            // Control keys are checked against the controls of this risk only. A control that
            // belongs to another risk is rejected.
            Set<String> riskControlIds = new HashSet<>();
            for (var control : risk.controls) {
                riskControlIds.add(control.id);
            }

            for (var control : association.controls.entrySet()) {
                String controlId = control.getKey();
                Preconditions.checkArgument(control.getValue() != null, "Risk control assessment is required: %s", controlId);
                Preconditions.checkArgument(riskControlIds.contains(controlId), "Control does not belong to risk %s: %s", association.riskId, controlId);
                // Null evidence lists are allowed here. clearUnimplementedControlEvidences later
                // replaces them with empty lists.
                if (control.getValue().evidences != null) {
                    Preconditions.checkArgument(control.getValue().evidences.stream().noneMatch(Objects::isNull), "Risk evidence must not be null");
                    control.getValue().evidences.forEach(MiraAgentRiskService::validateRiskEvidence);
                }
            }
        }
    }

    @PartOfPublicAPI
    public static class RiskTaxonomyResponse {

        public String revision;
        public MiraRiskTaxonomy taxonomy = new MiraRiskTaxonomy();
    }

    @PartOfPublicAPI
    public static class RiskExposureResponse {

        public MiraRiskExposureOverview exposure = new MiraRiskExposureOverview();
    }

    @PartOfPublicAPI
    public static class RiskAssessmentResponse {

        public String revision;
        public AgentRiskAssessment assessment = new AgentRiskAssessment();
    }

    /**
     * DOCUMENT evidence gets no content check here. Whether its upload is present is checked in
     * normalizeRiskEvidences.
     */
    private static void validateRiskEvidence(AgentRiskEvidence evidence) {
        Preconditions.checkArgument(evidence.type != null, "Risk evidence type is required");
        Preconditions.checkArgument(StringUtils.isNotBlank(evidence.title), "Risk evidence title is required");
        if (evidence.type == AgentRiskEvidence.Type.LINK) {
            Preconditions.checkArgument(StringUtils.isNotBlank(evidence.url), "Risk evidence link is required");
        } else if (evidence.type == AgentRiskEvidence.Type.COMMENT) {
            Preconditions.checkArgument(StringUtils.isNotBlank(evidence.comment), "Risk evidence comment is required");
        }
    }

    /**
     * The bounds are inclusive: 0 and 5 pass, -1 and 6 fail.
     */
    private static boolean isValidRiskRating(int rating) {
        return rating >= 0 && rating <= 5;
    }

    /**
     * Runs after validation, so associatedRisks and every controls map are non-null. Each null
     * evidence list becomes an empty list, which later steps iterate without null checks.
     */
    private static Set<String> clearUnimplementedControlEvidences(AgentRiskAssessment assessment) {
        Set<String> discardedEvidenceIds = new HashSet<>();
        for (AgentRiskAssociation association : assessment.associatedRisks) {
            for (AgentRiskControlAssessment control : association.controls.values()) {
                if (control.evidences == null) {
                    control.evidences = new ArrayList<>();
                }
                if (control.implemented) {
                    continue;
                }
                // Only non-blank ids are collected. Evidence submitted without an id has no upload
                // key to discard.
                control.evidences.stream()
                    .map(evidence -> evidence.id)
                    .filter(StringUtils::isNotBlank)
                    .forEach(discardedEvidenceIds::add);
                // For example, a control with implemented false and evidences with ids x and blank
                // ends with an empty list, and x is returned as discarded.
                control.evidences = new ArrayList<>();
            }
        }
        return discardedEvidenceIds;
    }

    /**
     * For each submitted evidence, an id that matches persisted evidence means it is kept
     * unchanged. Any other id, blank or not, means it is new and the id is replaced with a fresh
     * UUID. For new document evidence, the submitted id is the temporary key of its upload.
     */
    private static Map<String, MultipartFile> normalizeRiskEvidences(
            @Nullable AgentRiskAssessment existingAssessment,
            AgentRiskAssessment savedAssessment,
            AuthCtx authCtx,
            Map<String, MultipartFile> documentsByTemporaryEvidenceId) throws DKUSecurityException {
        Map<String, RiskEvidenceLocation> existingEvidences = indexRiskEvidences(existingAssessment);
        Map<String, MultipartFile> remainingDocuments = new LinkedHashMap<>(documentsByTemporaryEvidenceId);
        Map<String, MultipartFile> documentsBySavedEvidenceId = new LinkedHashMap<>();
        Set<String> submittedEvidenceIds = new HashSet<>();
        for (AgentRiskAssociation association : savedAssessment.associatedRisks) {
            for (var controlEntry : association.controls.entrySet()) {
                for (var evidence : controlEntry.getValue().evidences) {
                    String submittedEvidenceId = evidence.id;
                    if (StringUtils.isNotBlank(submittedEvidenceId)) {
                        // Uniqueness applies to non-blank submitted ids across the whole
                        // assessment. Several blank ids are allowed because each becomes a new
                        // UUID.
                        Preconditions.checkArgument(submittedEvidenceIds.add(submittedEvidenceId), "Risk evidence ids must be unique");
                    }
                    RiskEvidenceLocation existingLocation = existingEvidences.get(submittedEvidenceId);
                    if (existingLocation != null) {
                        validateExistingEvidenceIsUnchanged(existingLocation, association.riskId, controlEntry.getKey(), evidence);
                        // Kept evidence always takes its creation audit fields from the stored
                        // copy, whatever the client sent.
                        evidence.createdAt = existingLocation.evidence.createdAt;
                        evidence.createdBy = existingLocation.evidence.createdBy;
                    } else {
                        evidence.id = UUID.randomUUID().toString();
                        evidence.createdAt = System.currentTimeMillis();
                        evidence.createdBy = authCtx.getAssociatedDSSUserMand();
                        if (evidence.type == AgentRiskEvidence.Type.DOCUMENT) {
                            // For example, new DOCUMENT evidence submitted with id tmp1 takes the
                            // upload keyed tmp1 and gets id u. The returned map then holds u
                            // mapped to that upload.
                            Preconditions.checkArgument(StringUtils.isNotBlank(submittedEvidenceId), "Document evidence temporary id is required");
                            // Removing the upload means a second evidence cannot claim it, and it
                            // will not count as leftover at the end.
                            MultipartFile document = remainingDocuments.remove(submittedEvidenceId);
                            Preconditions.checkArgument(document != null && !document.isEmpty(), "A document is required");
                            // For new documents, url and comment are cleared and the file name and
                            // mime type come from the upload, not from the client.
                            evidence.url = null;
                            evidence.comment = null;
                            stampDocumentMetadata(evidence, document);
                            documentsBySavedEvidenceId.put(evidence.id, document);
                        } else {
                            // Non-document evidence keeps only the field of its own type. LINK
                            // keeps url and COMMENT keeps comment. Both document fields are
                            // cleared.
                            if (evidence.type == AgentRiskEvidence.Type.LINK) {
                                evidence.comment = null;
                            } else {
                                evidence.url = null;
                            }
                            evidence.documentFileName = null;
                            evidence.documentMimeType = null;
                        }
                    }
                }
            }
        }
        // Any upload not taken by a new document evidence fails the whole save.
        Preconditions.checkArgument(remainingDocuments.isEmpty(), "Document upload does not match a new document evidence");
        return documentsBySavedEvidenceId;
    }

    /**
     * Null assessments, associations, control maps, controls and evidence lists are skipped.
     * Stored evidence must still have canonical UUID ids that are unique across the assessment, or
     * this throws.
     */
    private static Map<String, RiskEvidenceLocation> indexRiskEvidences(@Nullable AgentRiskAssessment assessment) {
        Map<String, RiskEvidenceLocation> indexedEvidences = new HashMap<>();
        if (assessment == null || assessment.associatedRisks == null) {
            return indexedEvidences;
        }
        for (var association : assessment.associatedRisks) {
            if (association == null || association.controls == null) {
                continue;
            }
            for (var controlEntry : association.controls.entrySet()) {
                AgentRiskControlAssessment control = controlEntry.getValue();
                if (control == null || control.evidences == null) {
                    continue;
                }
                for (AgentRiskEvidence evidence : control.evidences) {
                    validatePersistedEvidenceId(evidence.id);
                    Preconditions.checkArgument(indexedEvidences.put(evidence.id,
                            new RiskEvidenceLocation(association.riskId, controlEntry.getKey(), evidence)) == null,
                            "Persisted risk evidence ids must be unique");
                }
            }
        }
        return indexedEvidences;
    }

    private static void validateExistingEvidenceIsUnchanged(RiskEvidenceLocation existingLocation,
            String riskId,
            String controlId,
            AgentRiskEvidence savedEvidence) {
        AgentRiskEvidence existingEvidence = existingLocation.evidence;
        // Kept evidence must stay under the same risk and control. For example, moving evidence
        // from control c1 to c2 of the same risk is refused.
        Preconditions.checkArgument(StringUtils.equals(existingLocation.riskId, riskId)
                && StringUtils.equals(existingLocation.controlId, controlId), "Existing risk evidence cannot be moved");
        // Only these content fields are compared. The audit fields are overwritten from the stored
        // copy afterwards anyway.
        Preconditions.checkArgument(existingEvidence.type == savedEvidence.type
                && Objects.equals(existingEvidence.title, savedEvidence.title)
                && Objects.equals(existingEvidence.url, savedEvidence.url)
                && Objects.equals(existingEvidence.comment, savedEvidence.comment)
                && Objects.equals(existingEvidence.documentFileName, savedEvidence.documentFileName)
                && Objects.equals(existingEvidence.documentMimeType, savedEvidence.documentMimeType),
                "Existing risk evidence cannot be modified");
    }

    private static AgentRiskEvidence findRiskEvidence(KnownAgent agent, String evidenceId) {
        // A missing assessment and an unknown id give the same message.
        Preconditions.checkArgument(agent.riskAssessment != null, "Evidence was not found");
        return findRiskEvidence(agent.riskAssessment, evidenceId);
    }

    /**
     * Returns the first evidence with this id across all associations and controls, treating a
     * null evidence list as empty.
     */
    private static AgentRiskEvidence findRiskEvidence(AgentRiskAssessment assessment, String evidenceId) {
        return assessment.associatedRisks.stream()
            .flatMap(association -> association.controls.values().stream())
            .flatMap(control -> (control.evidences == null ? List.<AgentRiskEvidence>of() : control.evidences).stream())
            .filter(evidence -> StringUtils.equals(evidence.id, evidenceId))
            .findFirst()
            .orElseThrow(() -> new IllegalArgumentException("Evidence was not found"));
    }

    private static void validateNewRiskEvidenceDocuments(Set<String> existingDocumentEvidenceIds,
                                                         Set<String> savedDocumentEvidenceIds,
                                                         Map<String, MultipartFile> documentsByEvidenceId) {
        // Each upload key must be a document evidence id of the saved assessment, must not name a
        // document that already has a file, and must carry a non-empty file.
        for (Entry<String, MultipartFile> document : documentsByEvidenceId.entrySet()) {
            Preconditions.checkArgument(savedDocumentEvidenceIds.contains(document.getKey()), "Document upload does not match a document evidence");
            Preconditions.checkArgument(!existingDocumentEvidenceIds.contains(document.getKey()), "Existing evidence documents cannot be replaced");
            Preconditions.checkArgument(document.getValue() != null && !document.getValue().isEmpty(), "A document is required");
        }
        // For example, existing {A, B} and saved {B, C} give new {C}, so the upload keys must be
        // exactly {C}. No missing upload and no extra one is allowed.
        Set<String> newDocumentEvidenceIds = new HashSet<>(savedDocumentEvidenceIds);
        newDocumentEvidenceIds.removeAll(existingDocumentEvidenceIds);
        Preconditions.checkArgument(documentsByEvidenceId.keySet().equals(newDocumentEvidenceIds), "Each new document evidence must include its document");
    }

    private static void stampDocumentMetadata(AgentRiskEvidence evidence, MultipartFile document) {
        // getName keeps only the last path segment of the client-supplied name, dropping any
        // directory part. A null or blank name becomes "evidence".
        String fileName = FilenameUtils.getName(StringUtils.defaultString(document.getOriginalFilename()));
        evidence.documentFileName = StringUtils.defaultIfBlank(fileName, "evidence");
        MimeType mimeType = MimeTypeUtils.fromExtension(FilenameUtils.getExtension(evidence.documentFileName));
        // The mime type is derived from the file extension. When no type is known for it, the
        // generic binary type is stored.
        evidence.documentMimeType = mimeType == null ? "application/octet-stream" : mimeType.mimeType;
    }

    /**
     * Collects the ids of DOCUMENT evidence only. Null control maps and evidence lists are
     * skipped, and document evidence without an id is rejected.
     */
    private static Set<String> getDocumentEvidenceIds(@Nullable AgentRiskAssessment assessment) {
        Set<String> documentEvidenceIds = new HashSet<>();
        if (assessment == null || assessment.associatedRisks == null) {
            return documentEvidenceIds;
        }
        for (var association : assessment.associatedRisks) {
            if (association.controls == null) {
                continue;
            }
            for (AgentRiskControlAssessment control : association.controls.values()) {
                if (control.evidences == null) {
                    continue;
                }
                for (AgentRiskEvidence evidence : control.evidences) {
                    if (evidence.type == AgentRiskEvidence.Type.DOCUMENT) {
                        Preconditions.checkArgument(StringUtils.isNotBlank(evidence.id), "Document evidence id is required");
                        documentEvidenceIds.add(evidence.id);
                    }
                }
            }
        }
        return documentEvidenceIds;
    }

    private static List<File> getRiskEvidenceDocumentFolders(String infraName,
            String agentId,
            Collection<String> evidenceIds) {
        List<File> folders = new ArrayList<>();
        for (String evidenceId : evidenceIds) {
            // Each id is checked as a canonical UUID before it is used to build a directory path.
            validatePersistedEvidenceId(evidenceId);
            folders.add(MiraFilesAndDirectories.getAgentRiskEvidenceDirectory(infraName, agentId, evidenceId));
        }
        return folders;
    }

    private static void writeRiskEvidenceDocument(MultipartFile document, File target) throws Exception {
        File targetFolder = target.getParentFile();
        // mkdirs returns false when the folder already exists, so isDirectory tells that case
        // apart from a real failure.
        if (!targetFolder.mkdirs() && !targetFolder.isDirectory()) {
            throw new IllegalStateException("Could not create MIRA risk evidence directory " + targetFolder);
        }
        // createNewFile fails if the file is already there, so an existing evidence file is never
        // overwritten.
        Preconditions.checkArgument(target.createNewFile(), "Evidence document already exists");
        try (InputStream input = document.getInputStream();
             FileOutputStream output = new FileOutputStream(target)) {
            input.transferTo(output);
        } catch (Exception e) {
            // On a failed copy, the partial file is removed, and its folder too if that leaves the
            // folder empty.
            deleteNewRiskEvidenceDocumentFiles(List.of(target));
            throw e;
        }
    }

    private static void deleteNewRiskEvidenceDocumentFiles(Collection<File> files) {
        for (File file : files) {
            // A symbolic link is deleted as the link itself. Afterwards the parent folder is
            // removed if it is now empty.
            if ((file.isFile() || Files.isSymbolicLink(file.toPath())) && !file.delete()) {
                throw new IllegalStateException("Could not delete MIRA risk evidence file " + file);
            }
            File parent = file.getParentFile();
            File[] children = parent.listFiles();
            // The first failure throws, and files later in the list are left in place.
            if (children != null && children.length == 0 && !parent.delete()) {
                throw new IllegalStateException("Could not delete empty MIRA risk evidence directory " + parent);
            }
        }
    }

    private static void deleteRiskEvidenceFolders(Collection<File> folders) {
        for (File folder : folders) {
            deleteRiskEvidenceFolder(folder);
        }
    }

    /**
     * A missing evidence directory means there is nothing to sweep. Each entry is matched by name
     * against the kept ids, so an entry named other than a kept id, including a non-UUID name, is
     * deleted.
     */
    private static void deleteUnreferencedRiskEvidenceDocuments(String infraName, String agentId, Set<String> savedDocumentEvidenceIds) {
        File evidenceFolder = MiraFilesAndDirectories.getAgentRiskEvidencesDirectory(infraName, agentId);
        if (!evidenceFolder.isDirectory()) {
            return;
        }
        File[] files = evidenceFolder.listFiles();
        if (files == null) {
            throw new IllegalStateException("Could not list MIRA risk evidence directory " + evidenceFolder);
        }
        for (File file : files) {
            if (!savedDocumentEvidenceIds.contains(file.getName())) {
                deleteRiskEvidenceFolder(file);
            }
        }
    }

    private static void deleteRiskEvidenceFolder(File file) {
        // Deletes depth-first: children go before their directory. A symbolic link to a directory
        // is not descended into, and only the link is deleted.
        if (file.isDirectory() && !Files.isSymbolicLink(file.toPath())) {
            File[] children = file.listFiles();
            if (children == null) {
                throw new IllegalStateException("Could not list MIRA risk evidence directory " + file);
            }
            for (File child : children) {
                deleteRiskEvidenceFolder(child);
            }
        }
        if (file.exists() && !file.delete()) {
            throw new IllegalStateException("Could not delete MIRA risk evidence file " + file);
        }
    }

    private static void validatePersistedEvidenceId(String evidenceId) {
        Preconditions.checkArgument(StringUtils.isNotBlank(evidenceId), "Invalid evidence id");
        try {
            // The round trip rejects forms that UUID.fromString accepts but does not print back
            // the same way. For example, uppercase hex or 1-1-1-1-1, which prints as
            // 00000001-0001-0001-0001-000000000001, fails the check.
            Preconditions.checkArgument(UUID.fromString(evidenceId).toString().equals(evidenceId), "Invalid evidence id");
        } catch (IllegalArgumentException e) {
            // A parse failure is rethrown with the same message, so every invalid id reports the
            // same error.
            throw new IllegalArgumentException("Invalid evidence id", e);
        }
    }
}
