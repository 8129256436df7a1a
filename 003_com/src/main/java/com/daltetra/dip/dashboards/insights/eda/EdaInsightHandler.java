/*
 * Serves EDA insights whose payload is a card result cached on disk. savePayload writes the result
 * together with an MD5 fingerprint of the params. getPayload returns the stored result only while
 * the current params still hash to that fingerprint; otherwise it returns an OUTDATED unavailable
 * result. Saving needs the project's WRITE_DASHBOARDS privilege, and beforeDelete removes the
 * cached files and the insight's samples.
 */
package com.daltetra.dip.dashboards.insights.eda;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.dashboards.insights.InsightHandler;
import com.daltetra.dip.dashboards.insights.InsightsDAO;
import com.daltetra.dip.dashboards.model.Insight;
import com.daltetra.dip.eda.compute.sampling.SamplesService;
import com.daltetra.dip.eda.worksheets.cards.CardResult;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class EdaInsightHandler extends InsightHandler {

    @Autowired
    private IPermissionsService permissionsService;

    @Autowired
    private SamplesService samplesService;

    private final Insight insight;
    private final EdaInsightParams params;

    /* package */ EdaInsightHandler(Insight insight) {
        this.insight = insight;
        this.params = (EdaInsightParams) insight.params;
        // Autowiring fills permissionsService and samplesService, which checkSavePermissions and
        // beforeDelete use, so it must run before either is called.
        SpringUtils.getInstance().autowire(this);
    }

    @VisibleForTesting
    static byte[] getParamsDigest(EdaInsightParams params) {
        // Returns a 16-byte MD5 of the params' stableJsonForHash JSON, which getPayload compares
        // against the stored fingerprint.
        return DigestUtils.md5(JSON.stableJsonForHash(params));
    }

    /** Read access to the source dataset, if any */
    @Override
    public List<RequiredPermission> getRequiredPermissions() {
        // With no params, or a blank input dataset name, no permission is needed and an empty list
        // is returned.
        String datasetSmartName = params == null ? null : params.dataSpec.inputDatasetSmartName;
        if (params == null || StringUtils.isBlank(datasetSmartName))
            return new ArrayList<>();
        return Lists.newArrayList(
                RequiredPermission.read(ITaggingService.TaggableType.DATASET, datasetSmartName)
        );
    }

    @Override
    public void checkSavePermissions(AuthCtx authCtx, Insight previous) throws UnauthorizedException {
        try {
            // The previous insight is not consulted; only the privilege on the current project
            // matters.
            permissionsService.checkProjectPrivileges(authCtx, insight.projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_DASHBOARDS);
        } catch (DKUSecurityException e) {
            // Security failures reach the caller as UnauthorizedException with the code
            // check-failed, and the cause is kept.
            throw new UnauthorizedException("Failed to save insight", "check-failed", e);
        }
    }

    @Override
    public void savePayload(String payload, InsightsDAO dao) throws IOException {
        // A null or empty payload leaves both stored files unchanged.
        if (payload == null || payload.isEmpty()) {
            return;
        }
        // The fingerprint records which params produced this result, so getPayload can later
        // detect that the params have changed.
        FileUtils.writeByteArrayToFile(getFingerprintFile(), getParamsDigest(params));
        FileUtils.writeStringToFile(getCardResultFile(), payload);
    }

    private File getCardResultDirectory() {
        return ApplicationConfigurator.getFile("insights-data", insight.projectKey, "eda", insight.id);
    }

    private File getCardResultFile() {
        return DKUFileUtils.getWithin(getCardResultDirectory(), "eda-card-result.json");
    }

    private File getFingerprintFile() {
        // This file sits in the same directory as the card result file, so deleting that directory
        // removes it too.
        return ApplicationConfigurator.getFile("insights-data", insight.projectKey, "eda", insight.id, "eda-card-result.fingerprint");
    }

    @Override
    public String getPayload() throws IOException {
        byte[] currentHash = getParamsDigest(params);
        byte[] hashStored;
        // A missing or unreadable fingerprint becomes an empty array, which never equals a 16-byte
        // digest, so the result counts as outdated.
        try {
            hashStored = FileUtils.readFileToByteArray(getFingerprintFile());
        } catch (Exception e) {
            hashStored = new byte[]{};
        }
        // Stored result was computed with different params
        if (!Arrays.equals(currentHash, hashStored)) {
            return JSON.json(new CardResult.UnavailableCardResult(CardResult.UnavailabilityReason.OUTDATED, null, null));
        }

        // When the fingerprint matches, the stored JSON is returned as is; a read failure here
        // throws IOException.
        String payload = FileUtils.readFileToString(getCardResultFile());
        return payload;
    }

    @Override
    public void beforeDelete() throws IOException {
        // Deletes both cached files, then drops the samples kept under this insight's reference.
        DKUFileUtils.deleteDirectory(getCardResultDirectory());
        samplesService.removeByRef(new TaggableObjectsService.TaggableObjectRef(insight));
    }
}
