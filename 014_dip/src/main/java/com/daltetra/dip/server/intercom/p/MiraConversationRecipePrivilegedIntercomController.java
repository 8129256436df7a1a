/*
 * Serves two internal endpoints that a conversation-recipe runtime calls over HTTP, and both first
 * pass a shared-secret check. The runtime-config endpoint reads the global settings inside a read
 * transaction. When it gets both an infrastructure name and an agent id, it also resolves that
 * agent's business KPIs against the global KPI definitions. The KPI-completion endpoint builds an
 * auth context for the named user and checks project access. It then turns the supplied chat
 * messages into a light-intelligence gateway request and returns the reply text and token usage.
 * The gateway call runs under the caller's resource usage context, which is put on the thread for
 * the call and then swapped back.
 */
package com.daltetra.dip.server.intercom.p;

import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.mira.MiraAgentsDAO;
import com.daltetra.dip.mira.conversationreassembler.MiraConversationRecipeProtocol;
import com.daltetra.dip.mira.datamodel.BusinessKPI;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.datamodel.MiraSettings;
import com.daltetra.dip.resourceusage.ComputeResourceUsageContext;
import com.daltetra.dip.resourceusage.CurrentComputeResourceUsageContext;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.AuthCtxCreationService;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.auth.SharedSecretAuthService;
import com.daltetra.dip.server.cobuild.models.RuntimeMessageRole;
import com.daltetra.dip.server.cobuild.runtime.CobuildGatewayResponseUtils;
import com.daltetra.dip.server.cobuild.runtime.gateway.ChatGatewayClient;
import com.daltetra.dip.server.cobuild.runtime.gateway.CobuildGatewayChatRequest;
import com.daltetra.dip.server.cobuild.runtime.gateway.CobuildGatewayChatResponse;
import com.daltetra.dip.server.controllers.AuditNotNeeded;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.services.MiraSettingsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.JSON;

import jakarta.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class MiraConversationRecipePrivilegedIntercomController extends DIPInternalControllerBase {

    @Autowired
    private SharedSecretAuthService authService;

    @Autowired
    private MiraSettingsService miraSettingsService;

    @Autowired
    private MiraAgentsDAO agentsDAO;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private AuthCtxCreationService authCtxCreationService;

    @Autowired
    private IPermissionsService permissionsService;

    @Autowired
    private ChatGatewayClient chatGatewayClient;

    @AuditNotNeeded
    @ResponseBody
    @RequestMapping(value = "/api/pintercom/mira/conversation-recipes/runtime-config", method = RequestMethod.POST)
    public MiraConversationRecipeProtocol.RuntimeConfig getRuntimeConfig(HttpServletRequest servletRequest, @RequestBody MiraConversationRecipeProtocol.RuntimeConfigRequest request) throws Exception {
        // The secret check runs before the transaction opens, so a rejected caller never reads any
        // settings.
        authService.failIfNoSharedSecret(servletRequest);
        try (Transaction ignored = transactionService.retrieveOrBeginRead()) {
            MiraConversationRecipeProtocol.RuntimeConfig runtimeConfig = new MiraConversationRecipeProtocol.RuntimeConfig();
            MiraSettings settings = miraSettingsService.getSettingsUnsafe_AutoTXN();
            runtimeConfig.conversationBusinessKPIDefaultLLMId = settings.conversationBusinessKPIDefaultLLMId;
            runtimeConfig.conversationBusinessKPIUseCustomLLM = settings.conversationBusinessKPIUseCustomLLM;
            // When both values are blank, the caller gets only the global LLM defaults, and no
            // KPIs are added.
            if (StringUtils.isBlank(request.infraName) && StringUtils.isBlank(request.agentId)) {
                return runtimeConfig;
            }
            // Exactly one blank value is an error, not a fallback: for example, infraName "a" with
            // an empty agentId throws here.
            if (StringUtils.isBlank(request.infraName) || StringUtils.isBlank(request.agentId)) {
                throw new IllegalArgumentException("Conversation recipe infrastructure and agent must be provided together");
            }
            KnownAgent agent = agentsDAO.getMandatoryUnsafe(request.infraName, request.agentId);
            if (agent.businessKPIs != null) {
                for (BusinessKPI configured : agent.businessKPIs) {
                    // Null entries in the agent's KPI list are skipped, not reported.
                    if (configured == null) {
                        continue;
                    }
                    // The agent's entry is resolved against the globally configured KPIs. An entry
                    // with no definition is dropped without an error, so the result can hold fewer
                    // KPIs than the agent lists.
                    BusinessKPI definition = configured.resolveDefinition(settings.businessKPIs);
                    if (definition == null) {
                        continue;
                    }
                    // The copy takes the id and dataset overrides below, so the definition object
                    // held by the settings is left unchanged.
                    BusinessKPI resolved = JSON.deepCopy(definition);
                    // The id and dataset come from the agent's own entry. So two entries that
                    // resolve to the same definition still produce two KPIs with their own ids and
                    // datasets.
                    resolved.id = configured.getEffectiveId();
                    resolved.datasetId = configured.datasetId;
                    runtimeConfig.businessKPIs.add(resolved);
                }
            }
            return runtimeConfig;
        }
    }

    @AuditNotNeeded
    @ResponseBody
    @RequestMapping(value = "/api/pintercom/mira/conversation-recipes/kpi-completion", method = RequestMethod.POST)
    public LLMClient.SimpleCompletionResponseOrError completeKPI(HttpServletRequest servletRequest, @RequestBody MiraConversationRecipeProtocol.KPICompletionRequest request) throws Exception {
        authService.failIfNoSharedSecret(servletRequest);
        // The input is checked before any auth context is created. A null query is rejected, but a
        // null message list inside it is not checked here.
        if (StringUtils.isBlank(request.authCtxIdentifier) || StringUtils.isBlank(request.projectKey) || request.query == null) {
            throw new IllegalArgumentException("Conversation KPI completion requires a user, project and query");
        }
        // The auth context is created in its own transaction, before the read transaction below
        // opens.
        AuthCtx authCtx = authCtxCreationService.create_autoTxn(request.authCtxIdentifier);
        try (Transaction ignored = transactionService.retrieveOrBeginRead()) {
            // Access is checked inside a short read transaction that closes before the gateway
            // call, so no transaction stays open during the remote chat.
            permissionsService.checkAnyProjectAccess(authCtx, request.projectKey);
        }

        CobuildGatewayChatRequest gatewayRequest = CobuildGatewayChatRequest.of(
            authCtx,
            CobuildGatewayChatRequest.UsagePurpose.MAIN,
            "agent-management-conversation-kpi");
        // Every KPI completion is sent at the LIGHT intelligence level, whatever the request
        // holds.
        gatewayRequest.intelligenceLevel = GeneralSettingsDAO.AIDrivenAnalyticsSettings.CobuildSettings.IntelligenceLevel.LIGHT;
        for (LLMClient.ChatMessage message : request.query.messages) {
            CobuildGatewayChatRequest.Message gatewayMessage = new CobuildGatewayChatRequest.Message();
            // valueOf needs the role string to match a RuntimeMessageRole constant name exactly,
            // including case; any other value throws IllegalArgumentException and stops the
            // request.
            gatewayMessage.role = RuntimeMessageRole.valueOf(message.role);
            // Only each message's text is forwarded, wrapped as a JSON element for the gateway
            // message content.
            gatewayMessage.content = JSON.toJsonElement(message.getText());
            gatewayRequest.messages.add(gatewayMessage);
        }

        // Run the completion under the caller's resource usage context, then restore the previous one
        ComputeResourceUsageContext previousContext = CurrentComputeResourceUsageContext.get();
        // With no cruContext in the request, the call runs under whatever context the thread
        // already has.
        if (request.cruContext != null) {
            CurrentComputeResourceUsageContext.setInCurrentThread(request.cruContext);
        }
        try {
            CobuildGatewayChatResponse response = chatGatewayClient.chat(authCtx, request.projectKey, gatewayRequest);

            LLMClient.SimpleCompletionResponseOrError result = LLMClient.SimpleCompletionResponseOrError.blank();
            // Any value returned from here is marked ok. Gateway failures come out as exceptions,
            // not as an error result.
            result.ok = true;
            result.text = CobuildGatewayResponseUtils.extractResponseText(response);
            // Token counts are copied one field at a time. If the response has no usage,
            // totalUsage stays as blank() left it.
            if (response.tokensUsage != null) {
                result.totalUsage = new LLMClient.TotalUsage();
                result.totalUsage.promptTokens = response.tokensUsage.inputTokens;
                result.totalUsage.cacheReadInputTokens = response.tokensUsage.cacheReadTokens;
                result.totalUsage.completionTokens = response.tokensUsage.outputTokens;
                result.totalUsage.reasoningTokens = response.tokensUsage.reasoningTokens;
                result.totalUsage.totalTokens = response.tokensUsage.totalTokens;
            }
            return result;
        } finally {
            // The context is cleared first, so that when the thread had no previous context, the
            // caller's context does not stay on the thread.
            CurrentComputeResourceUsageContext.clear();
            if (previousContext != null) {
                CurrentComputeResourceUsageContext.setInCurrentThread(previousContext);
            }
        }
    }
}
