/*
 * Manages the files kept under an agent skill's folder by passing each request to the folder
 * editor service, using the folder returned by the content service as the root. Every incoming
 * path is first normalized through RelFile, and any case variant of SKILL.md at the root is mapped
 * to that exact name. The root SKILL.md is guarded: create, rename, move and delete refuse it,
 * while upload and put check its new content first. Methods ending in _T take the read or write
 * transaction bound to the current TransactionContext, so they must run inside one. Each write
 * ends by saving a copy of the skill record after handing it and the prior record to the
 * taggable-objects update handler.
 */
package com.daltetra.dip.agents.skills;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.plugins.dev.FolderEditorService;
import com.daltetra.dip.plugins.dev.FolderEditorService.FolderContent;
import com.daltetra.dip.plugins.dev.FolderEditorService.UploadFeasabilities;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.FilenameUtils;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

@Service
public class AgentSkillResourcesService {
    /**
     * Exact-case name of the root skill file; paths are compared with it after normalization.
     */
    private static final String SKILL_FILE_NAME = "SKILL.md";
    /**
     * Configuration key that can override the per-resource size limit.
     */
    private static final String MAX_RESOURCE_UPLOAD_SIZE_BYTES_PROPERTY = "dku.agentSkills.resources.maxUploadSizeBytes";
    /**
     * Default limit of 5 × 1024 × 1024 = 5,242,880 bytes.
     */
    private static final long DEFAULT_MAX_RESOURCE_UPLOAD_SIZE_BYTES = 5L * 1024L * 1024L;
    /**
     * Lower-case extensions only; getResourceExtension lowercases names before the lookup.
     */
    private static final Set<String> SUPPORTED_IMAGE_RESOURCE_EXTENSIONS = Set.of("png", "jpg", "jpeg");

    /**
     * Read once when the class is initialised, falling back to the 5 MiB default;
     * validateResourceSize compares every write and upload against this value.
     */
    public static long MAX_RESOURCE_UPLOAD_SIZE_BYTES = DKUApp.getProperty(
            MAX_RESOURCE_UPLOAD_SIZE_BYTES_PROPERTY,
            DEFAULT_MAX_RESOURCE_UPLOAD_SIZE_BYTES);

    @Autowired
    private FolderEditorService folderEditorService;

    @Autowired
    private AgentSkillContentService contentService;

    @Autowired
    private AgentSkillsDAO agentSkillsDAO;

    @Autowired
    private TaggableObjectsService taggableObjectsService;

    /**
     * Returns the skill folder's content tree; entries with a non-null children list are folders,
     * which addResourcesForSkillLoad relies on.
     */
    public List<FolderContent> list_T(String projectKey, String skillId) throws Exception {
        return folderEditorService.getFolderContent(getSkillRoot(projectKey, skillId), TransactionContext.retrieveRead());
    }

    public FolderContent getContent_T(String projectKey, String skillId, String resourcePath) throws Exception {
        return getContent_T(projectKey, skillId, resourcePath, false);
    }

    /**
     * sendAnyway is forwarded unchanged; the null encoding argument is what separates this call
     * from getBase64Content_T, which passes "base64".
     */
    public FolderContent getContent_T(String projectKey, String skillId, String resourcePath, boolean sendAnyway) throws Exception {
        String normalizedResourcePath = normalizeResourcePath(resourcePath);
        Transaction t = (Transaction) TransactionContext.retrieveRead();

        return folderEditorService.getFolderContent(getSkillRoot(projectKey, skillId), normalizedResourcePath, sendAnyway, null, t);
    }

    public FolderContent getResourceDetails_T(String projectKey, String skillId, String resourcePath) throws Exception {
        String normalizedResourcePath = normalizeResourcePath(resourcePath);
        Transaction t = (Transaction) TransactionContext.retrieveRead();
        return folderEditorService.getFileDetails(getSkillRoot(projectKey, skillId), normalizedResourcePath, t);
    }

    public void getResource_T(String projectKey, String skillId, String resourcePath, HttpServletResponse resp)
            throws Exception {
        String normalizedResourcePath = normalizeResourcePath(resourcePath);
        Transaction t = (Transaction) TransactionContext.retrieveRead();
        folderEditorService.getRawFolderContent(resp, getSkillRoot(projectKey, skillId), normalizedResourcePath, t);
    }

    public byte[] getPreview_T(String projectKey, String skillId, String resourcePath) throws Exception {
        String normalizedResourcePath = normalizeResourcePath(resourcePath);
        Transaction t = (Transaction) TransactionContext.retrieveRead();
        return folderEditorService.previewImageStream(getSkillRoot(projectKey, skillId), normalizedResourcePath, t);
    }

    /**
     * The limit applies to the UTF-8 byte count, so "é" counts as 2 bytes, and null data counts as
     * 0. The normalized path is returned so the caller sees, for example, "skill.md" become
     * "SKILL.md".
     */
    public String setContent_T(String projectKey, String skillId, String resourcePath, String data) throws Exception {
        String normalizedResourcePath = normalizeResourcePath(resourcePath);
        validateResourceSize(StringUtils.defaultString(data).getBytes(StandardCharsets.UTF_8).length);
        RWTransactionRef t = TransactionContext.retrieveWrite();
        folderEditorService.setFolderContent(getSkillRoot(projectKey, skillId), normalizedResourcePath, data, t, true);
        updateSkillVersionTag_T(projectKey, skillId);
        return normalizedResourcePath;
    }

    /**
     * Every entry is size-checked before anything is written, so one oversized value aborts the
     * whole batch. LinkedHashMap keeps the caller's order, and if two keys normalize to the same
     * path, the later value replaces the earlier one.
     */
    public void setContentMultiple_T(String projectKey, String skillId, Map<String, String> contentMap) throws Exception {
        Map<String, String> normalizedContentMap = new LinkedHashMap<>();
        for (Map.Entry<String, String> entry : contentMap.entrySet()) {
            validateResourceSize(StringUtils.defaultString(entry.getValue()).getBytes(StandardCharsets.UTF_8).length);
            normalizedContentMap.put(normalizeResourcePath(entry.getKey()), entry.getValue());
        }
        folderEditorService.setFolderContentList(getSkillRoot(projectKey, skillId), normalizedContentMap, (RWTransaction) TransactionContext.retrieveWrite(), true);
        updateSkillVersionTag_T(projectKey, skillId);
    }

    /**
     * Reports problems as a fatal message instead of throwing. If the map has an entry that
     * normalizes to SKILL.md, the first one is validated. Otherwise the stored skill is read, so
     * any exception from that read is reported. A blank key also lands in the catch, because
     * normalizeResourcePath throws inside the stream.
     */
    public InfoMessage.InfoMessages validateSkillFile_T(String projectKey, String skillId, Map<String, String> contentMap) {
        InfoMessage.InfoMessages messages = new InfoMessage.InfoMessages();
        try {
            String pendingSkillContent = contentMap.entrySet().stream()
                    .filter(entry -> SKILL_FILE_NAME.equals(normalizeResourcePath(entry.getKey())))
                    .map(Map.Entry::getValue)
                    .findFirst()
                    .orElse(null);
            if (pendingSkillContent == null) {
                contentService.read(projectKey, skillId);
            } else {
                contentService.validateSkillContent(skillId, pendingSkillContent);
            }
        } catch (Exception e) {
            messages.withFatal(AgentSkillCodes.ERR_INVALID_SKILL_FILE, e.getMessage());
        }
        return messages;
    }

    /**
     * The SKILL.md guard runs before the write transaction is taken. The false flag creates a
     * file, while createResourceFolder_T passes true for a folder.
     */
    public void createContent_T(String projectKey, String skillId, String resourcePath) throws Exception {
        String normalizedResourcePath = normalizeResourcePath(resourcePath);
        validateNotRootSkillFile(normalizedResourcePath);
        RWTransaction t = (RWTransaction) TransactionContext.retrieveWrite();
        validateNoCaseInsensitiveSibling(projectKey, skillId, normalizedResourcePath, t);
        folderEditorService.addFolderContent(getSkillRoot(projectKey, skillId), normalizedResourcePath, false, t);
        updateSkillVersionTag_T(projectKey, skillId);
    }

    public void createResourceFolder_T(String projectKey, String skillId, String resourcePath) throws Exception {
        String normalizedResourcePath = normalizeResourcePath(resourcePath);
        validateNotRootSkillFile(normalizedResourcePath);
        RWTransaction t = (RWTransaction) TransactionContext.retrieveWrite();
        validateNoCaseInsensitiveSibling(projectKey, skillId, normalizedResourcePath, t);
        folderEditorService.addFolderContent(getSkillRoot(projectKey, skillId), normalizedResourcePath, true, t);
        updateSkillVersionTag_T(projectKey, skillId);
    }

    /**
     * The target path is built from the old path's parent plus newName, so renaming "docs/a.md" to
     * "b.md" checks "docs/b.md". Both ends are guarded against SKILL.md, but newName itself
     * reaches the folder editor unnormalized.
     */
    public FolderContent renameResource_T(String projectKey, String skillId, String resourcePath, String newName) throws Exception {
        String normalizedResourcePath = normalizeResourcePath(resourcePath);
        RelFile resource = RelFile.root().appendChildPath(normalizedResourcePath);
        String normalizedNewResourcePath = normalizePathWithRelFile(resource.getParent().appendChildPath(newName).getFullPath());
        validateNotRootSkillFile(normalizedResourcePath);
        validateNotRootSkillFile(normalizedNewResourcePath);
        RWTransaction t = (RWTransaction) TransactionContext.retrieveWrite();
        validateNoCaseInsensitiveSibling(projectKey, skillId, normalizedNewResourcePath, t);
        FolderContent content = folderEditorService.renameFolderContent(getSkillRoot(projectKey, skillId), normalizedResourcePath, newName, t);
        updateSkillVersionTag_T(projectKey, skillId);
        return content;
    }

    /**
     * FilenameUtils.getName drops any directory part of the client's file name, so "dir/skill.md"
     * uploaded to the root becomes "skill.md", normalizes to SKILL.md and has its content
     * validated. Only an IOException from reading the bytes is rewrapped as a coded error;
     * exceptions from validateSkillContent propagate as thrown.
     */
    public FolderContent upload_T(String projectKey, String skillId, MultipartFile filePart, String resourcePath) throws Exception {
        String normalizedFolderPath = normalizeOptionalResourcePath(resourcePath);
        String fileName = FilenameUtils.getName(filePart.getOriginalFilename());
        String normalizedResourcePath = normalizeResourcePath(StringUtils.isBlank(normalizedFolderPath) ? fileName : normalizedFolderPath + "/" + fileName);
        validateResourceSize(filePart.getSize());
        if (SKILL_FILE_NAME.equals(normalizedResourcePath)) {
            try {
                contentService.validateSkillContent(skillId, filePart.getBytes());
            } catch (IOException e) {
                throw new CodedException(AgentSkillCodes.ERR_INVALID_SKILL_FILE, e.getMessage());
            }
        }
        return uploadResource_T(projectKey, skillId, filePart, normalizedResourcePath);
    }

    /**
     * Same as upload_T except that the caller supplies the full target path instead of a folder
     * plus the client file name.
     */
    public FolderContent putResource_T(String projectKey, String skillId, MultipartFile filePart, String resourcePath) throws Exception {
        String normalizedResourcePath = normalizeResourcePath(resourcePath);
        validateResourceSize(filePart.getSize());
        if (SKILL_FILE_NAME.equals(normalizedResourcePath)) {
            try {
                contentService.validateSkillContent(skillId, filePart.getBytes());
            } catch (IOException e) {
                throw new CodedException(AgentSkillCodes.ERR_INVALID_SKILL_FILE, e.getMessage());
            }
        }
        return uploadResource_T(projectKey, skillId, filePart, normalizedResourcePath);
    }

    /**
     * Case variants of SKILL.md are rewritten only when checking against the root; paths under a
     * subfolder are passed through as given.
     */
    public UploadFeasabilities checkUpload_T(String projectKey, String skillId, String resourcePath, List<String> filePaths) throws Exception {
        String normalizedFolderPath = normalizeOptionalResourcePath(resourcePath);
        Transaction t = (Transaction) TransactionContext.retrieveRead();
        List<String> normalizedFilePaths = StringUtils.isBlank(normalizedFolderPath)
                ? filePaths.stream().map(path -> SKILL_FILE_NAME.equalsIgnoreCase(path) ? SKILL_FILE_NAME : path).toList()
                : filePaths;
        return folderEditorService.checkUploadContent(getSkillRoot(projectKey, skillId), normalizedFolderPath, normalizedFilePaths, t);
    }

    /**
     * Splits the path into its parent folder and leaf name for the folder editor. The object
     * returned by uploadContent is invoked at once through call(), and its result is cast to
     * FolderContent.
     */
    private FolderContent uploadResource_T(String projectKey, String skillId, MultipartFile filePart, String normalizedResourcePath) throws Exception {
        RWTransaction t = (RWTransaction) TransactionContext.retrieveWrite();
        RelFile resource = RelFile.root().appendChildPath(normalizedResourcePath);
        validateNoCaseInsensitiveSibling(projectKey, skillId, normalizedResourcePath, t);
        FolderContent content = (FolderContent) folderEditorService.uploadContent(getSkillRoot(projectKey, skillId), resource.getParent().getFullPath(), filePart.getInputStream(), resource.getLeafName(), t).call();
        updateSkillVersionTag_T(projectKey, skillId);
        return content;
    }

    /**
     * Refuses the root SKILL.md in any letter case; other files and folders are removed as
     * requested.
     */
    public void delete_T(String projectKey, String skillId, String resourcePath) throws Exception {
        String normalizedResourcePath = normalizeResourcePath(resourcePath);
        validateNotRootSkillFile(normalizedResourcePath);
        RWTransaction t = (RWTransaction) TransactionContext.retrieveWrite();
        folderEditorService.removeFolderContent(getSkillRoot(projectKey, skillId), normalizedResourcePath, t);
        updateSkillVersionTag_T(projectKey, skillId);
    }

    /**
     * A blank destination means the root, so moving "docs/a.md" to "" yields "a.md". That
     * resulting path is checked against SKILL.md, which blocks moving a nested skill.md to the
     * root. The sibling check uses the combined path without RelFile normalization.
     */
    public FolderContent move_T(String projectKey, String skillId, String resourcePath, String destinationPath) throws Exception {
        String normalizedResourcePath = normalizeResourcePath(resourcePath);
        String normalizedDestinationPath = normalizeOptionalResourcePath(destinationPath);
        validateNotRootSkillFile(normalizedResourcePath);
        String resourceName = RelFile.root().appendChildPath(normalizedResourcePath).getLeafName();
        validateNotRootSkillFile(normalizePathWithRelFile(StringUtils.isBlank(normalizedDestinationPath) ? resourceName : normalizedDestinationPath + "/" + resourceName));
        RWTransaction t = (RWTransaction) TransactionContext.retrieveWrite();
        validateNoCaseInsensitiveSibling(projectKey, skillId, StringUtils.isBlank(normalizedDestinationPath) ? resourceName : normalizedDestinationPath + "/" + resourceName, t);
        FolderContent content = folderEditorService.moveFolderContent(getSkillRoot(projectKey, skillId), normalizedResourcePath, normalizedDestinationPath, t);
        updateSkillVersionTag_T(projectKey, skillId);
        return content;
    }

    /**
     * Flattens the folder tree into one summary per file, leaving out folders and SKILL.md.
     */
    public List<AgentSkillResourceSummary> listForSkillLoad_T(String projectKey, String skillId) throws Exception {
        List<FolderContent> resources = list_T(projectKey, skillId);
        List<AgentSkillResourceSummary> ret = new ArrayList<>();
        addResourcesForSkillLoad(resources, ret);
        return ret;
    }

    /**
     * Text content is used when the resource has data and a text-like MIME type. Otherwise a
     * supported image is fetched a second time as base64. For anything else, only mimeType is set
     * and both payload fields stay null.
     */
    public AgentSkillResourceContent readForSkillLoad_T(String projectKey, String skillId, String resourcePath) throws Exception {
        FolderContent resource = getContent_T(projectKey, skillId, resourcePath);
        AgentSkillResourceContent resourceData = new AgentSkillResourceContent();
        resourceData.mimeType = resource.mimeType;
        if (resource.hasData && isSupportedTextResource(resource)) {
            resourceData.content = resource.data;
        } else if (isSupportedImageResource(resource)) {
            FolderContent base64Content = getBase64Content_T(projectKey, skillId, resourcePath);
            resourceData.inlineImage = base64Content.data;
        }
        return resourceData;
    }

    private FolderContent getBase64Content_T(String projectKey, String skillId, String resourcePath) throws Exception {
        String normalizedResourcePath = normalizeResourcePath(resourcePath);
        Transaction t = (Transaction) TransactionContext.retrieveRead();
        return folderEditorService.getFolderContent(getSkillRoot(projectKey, skillId), normalizedResourcePath, true, "base64", t);
    }

    /**
     * All resource paths in this class are relative to this folder.
     */
    private RelFile getSkillRoot(String projectKey, String skillId) {
        return contentService.getSkillFolder(projectKey, skillId);
    }

    /**
     * Copies the stored record, lets the taggable-objects service compare the copy with the
     * original, then saves the copy.
     */
    private void updateSkillVersionTag_T(String projectKey, String skillId) throws IOException {
        AgentSkill existing = agentSkillsDAO.getMandatoryUnsafe(projectKey, skillId);
        AgentSkill updated = new AgentSkill(existing);
        taggableObjectsService.handleUpdate(updated, existing);
        agentSkillsDAO.save(updated);
    }

    /**
     * The comparison is strictly greater-than, so a file of exactly the limit is accepted. The
     * message renders the limit in human-readable units through byteCountToDisplaySize.
     */
    void validateResourceSize(long sizeBytes) {
        if (sizeBytes > MAX_RESOURCE_UPLOAD_SIZE_BYTES) {
            throw new IllegalArgumentException("Resource files must be " + FileUtils.byteCountToDisplaySize(MAX_RESOURCE_UPLOAD_SIZE_BYTES) + " or smaller");
        }
    }

    /**
     * Checks for blank twice: once on the raw input, and again on the result, for input that
     * RelFile normalization reduces to an empty path.
     */
    String normalizeResourcePath(String resourcePath) {
        if (StringUtils.isBlank(resourcePath)) {
            throw new IllegalArgumentException("Resource path cannot be empty");
        }
        String normalizedResourcePath = normalizePathWithRelFile(resourcePath);
        if (StringUtils.isBlank(normalizedResourcePath)) {
            throw new IllegalArgumentException("Resource path cannot be empty");
        }
        return normalizedResourcePath;
    }

    /**
     * A blank input stands for the skill root and is returned as "" instead of throwing.
     */
    private String normalizeOptionalResourcePath(String resourcePath) {
        return StringUtils.isBlank(resourcePath) ? "" : normalizePathWithRelFile(resourcePath);
    }

    /**
     * Only a whole path equal to SKILL.md ignoring case is canonicalized; "docs/skill.md" is
     * returned as RelFile produced it.
     */
    private String normalizePathWithRelFile(String resourcePath) {
        String normalizedResourcePath = RelFile.root().appendChildPath(resourcePath).getFullPath();
        return SKILL_FILE_NAME.equalsIgnoreCase(normalizedResourcePath) ? SKILL_FILE_NAME : normalizedResourcePath;
    }

    /**
     * Case-insensitive, so a path not yet canonicalized, such as "Skill.MD", is refused as well.
     */
    private void validateNotRootSkillFile(String resourcePath) {
        if (SKILL_FILE_NAME.equalsIgnoreCase(resourcePath)) {
            throw new IllegalArgumentException("The root SKILL.md file is not supported by this operation");
        }
    }

    /**
     * Allows an existing file with exactly the same name, which lets uploads overwrite it. It
     * rejects an entry whose name differs only in case, such as new "A.md" beside "a.md". It also
     * rejects an exact name match on a directory, such as a file "docs" where folder "docs"
     * exists. A parent folder that does not exist yet means no conflict.
     */
    private void validateNoCaseInsensitiveSibling(String projectKey, String skillId, String resourcePath, Transaction t)
            throws Exception {
        RelFile resource = RelFile.root().appendChildPath(resourcePath);
        RelFile parent = getSkillRoot(projectKey, skillId).appendChildPath(resource.getParent().getFullPath());
        if (!t.exists(parent)) {
            return;
        }
        for (RelFile sibling : t.listFiles(parent)) {
            if (sibling.getLeafName().equalsIgnoreCase(resource.getLeafName())
                    && (!sibling.getLeafName().equals(resource.getLeafName()) || t.isDirectory(sibling))) {
                throw new IllegalArgumentException("A file or folder named " + sibling.getLeafName() + " already exists");
            }
        }
    }

    /**
     * Recurses into folders without adding them and skips any entry whose path equals SKILL.md
     * ignoring case.
     */
    private void addResourcesForSkillLoad(List<FolderContent> contents, List<AgentSkillResourceSummary> ret) {
        for (FolderContent resource : contents) {
            if (resource.children != null) {
                addResourcesForSkillLoad(resource.children, ret);
                continue;
            }
            if (SKILL_FILE_NAME.equalsIgnoreCase(resource.path)) {
                continue;
            }
            AgentSkillResourceSummary resourceData = new AgentSkillResourceSummary();
            resourceData.path = resource.path;
            resourceData.mimeType = resource.mimeType;
            resourceData.textEditable = isSupportedTextResource(resource);
            resourceData.imageReadable = isSupportedImageResource(resource);
            ret.add(resourceData);
        }
    }

    /**
     * Text detection rests only on the MIME type reported for the resource.
     */
    private boolean isSupportedTextResource(FolderContent resource) {
        return resource != null && DKUtils.isTextLikeMimeType(resource.mimeType);
    }

    /**
     * Extension and MIME type must both match: "logo.PNG" with "image/png" qualifies, while
     * "logo.gif", or "x.png" reported as "application/octet-stream", does not.
     */
    private boolean isSupportedImageResource(FolderContent resource) {
        return resource != null
                && SUPPORTED_IMAGE_RESOURCE_EXTENSIONS.contains(getResourceExtension(resource.name))
                && resource.mimeType != null
                && resource.mimeType.toLowerCase(Locale.ROOT).startsWith("image/");
    }

    /**
     * A missing extension becomes "", which is never in the supported set.
     */
    private String getResourceExtension(String resourcePath) {
        return StringUtils.defaultString(FilenameUtils.getExtension(resourcePath)).toLowerCase(Locale.ROOT);
    }

    /**
     * Flat entry for one skill file, with flags saying whether it can be read as text or as an
     * inline image.
     */
    public static class AgentSkillResourceSummary {
        public String path;
        public String mimeType;
        public boolean textEditable;
        public boolean imageReadable;
    }

    /**
     * Holds a file's MIME type plus either its text in content or its base64 data in inlineImage,
     * never both.
     */
    public static class AgentSkillResourceContent {
        public String mimeType;
        public String content;
        public String inlineImage;
    }
}
