package com.daltetra.dip.aigenerations;

import com.daltetra.common.rpc.InternalAPIClient;
import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.license.LicenseStatusService;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.util.AIFeaturesUtil;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

/**
 * Sends a recorded file and the licence id to the AI server's speech-to-text route and answers its text.
 */
@Service
public class AISpeechToTextGenerationService {

    private static final DKULogger logger = DKULogger.getLogger(AISpeechToTextGenerationService.class);

    @Autowired
    private LicenseStatusService licenseStatusService;

    public static class AISpeechToTextBackendResponse {
        boolean ok;
        String error;
        String text;
        String request_id;
    }

    public static class AISpeechToTextFrontendResponse {
        boolean ok;
        String reason;
        String text;
        String requestId;
    }

    public AISpeechToTextFrontendResponse startSpeechToText(DSSAuthCtx authCtx, MultipartFile file) throws Exception {
        GeneralSettingsDAO.GeneralSettings generalSettings = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
        if (!generalSettings.aiDrivenAnalyticsSettings.isAssistantEnabled(GeneralSettingsDAO.AiAssistant.STORIES_ASSISTANT)
                || !generalSettings.daltetraStoriesSettings.enabled) {
            throw new IllegalStateException("Stories AI speech to text is not enabled");
        }
        LicenseStatusService.LicensingStatus ls = licenseStatusService.getLicensingStatus();
        if (ls.community) {
            throw new IllegalArgumentException("AI services are not available with Daltetra Free Edition");
        }
        String licenseId = ls.licenseContent == null ? null : ls.licenseContent.licenseId;

        AISpeechToTextFrontendResponse finalResp = new AISpeechToTextFrontendResponse();
        try (InternalAPIClient apiClient = AIFeaturesUtil.getAiServerAPIClient(
                authCtx, generalSettings, AIFeaturesUtil.CONNECTION_TIMEOUT, AIFeaturesUtil.SOCKET_TIMEOUT)) {
            AISpeechToTextBackendResponse resp = apiClient.postFormAndFileToJSON("/speech2text", AISpeechToTextBackendResponse.class,
                    file.getBytes(), file.getOriginalFilename(), "licenseId", licenseId);
            finalResp.requestId = resp.request_id;
            if (!resp.ok) {
                logger.warn("AI was not able to transcribe that speech");
                finalResp.reason = "AI was not able to transcribe that speech";
                if (resp.error != null) {
                    finalResp.reason += ": " + resp.error;
                }
            } else {
                finalResp.ok = true;
                finalResp.text = resp.text;
            }
        } catch (IOException e) {
            logger.error("IO exception while getting AI speech to text", e);
            finalResp.reason = "Could not get response from AI service: " + ExceptionUtils.getMessageWithCauses(e);
        }
        return finalResp;
    }
}
