/*
 * Serves the public REST endpoints for messaging channels: listing the configured integration
 * channels, reading one, and sending a mail through one. Each handler opens a short read
 * transaction and authenticates the request inside it before touching the DAO. Channels are turned
 * into lightweight heads, and any filtering is done after the transaction has closed. The list
 * endpoint checks its optional family and type parameters before any transaction starts. The send
 * endpoint also needs WRITE_CONF on the given project and at least one 'to' recipient, and then
 * hands the message and attachments to the email service.
 */
package com.daltetra.dip.server.api.integrations;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.integrations.IntegrationChannel;
import com.daltetra.dip.integrations.IntegrationChannelHead;
import com.daltetra.dip.integrations.IntegrationChannelsRegistry;
import com.daltetra.dip.integrations.mail.Mail;
import com.daltetra.dip.integrations.mail.MailChannelConfiguration;
import com.daltetra.dip.scheduler.IntegrationChannelsDAO;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.dip.server.notifications.emails.IEmailService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import jakarta.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;

@Controller
@RequestMapping(value = "/publicapi/messaging-channels")
public class PublicAPIIntegrationChannelsController extends PublicAPIControllerBase {
    @Autowired
    private IntegrationChannelsDAO integrationChannelsDAO;
    @Autowired
    private MetaAuthService authService;
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private IEmailService emailService;
    @Autowired
    private IPermissionsService permissionsService;

    @ResponseBody
    @RequestMapping(value = "/", method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
    public List<IntegrationChannelHead> list(HttpServletRequest req,
                                             @RequestParam(required = false) String channelFamily,
                                             @RequestParam(required = false) String channelType) throws Exception {
        // Rejecting a bad type here keeps the filter below from running the same registry lookup
        // on an unknown type and failing in the middle of the stream.
        Preconditions.checkArgument(checkChannelType(channelType),
                "Unknown messaging channel type: %s", channelType);
        // The only family the code recognises is "mail", which matches the family that
        // createIntegrationChannelHead assigns.
        Preconditions.checkArgument(checkChannelFamily(channelFamily),
                "Unknown messaging channel family: %s", channelFamily);
        List<IntegrationChannel> channels;
        try (Transaction t = transactionService.beginRead()) {
            // The returned auth context is not kept, because listing needs only an authenticated
            // caller and checks no privilege.
            authService.getTicketOrKey(req);
            channels = integrationChannelsDAO.list();
        }
        // Heads are built before filtering so that the family filter can test the head's family,
        // which is set only for mail configurations. With channelFamily "mail", any channel whose
        // head family stays null is dropped. The type filter maps the requested type through the
        // registry meta before comparing it with each head's type.
        return channels.stream()
                .map(PublicAPIIntegrationChannelsController::createIntegrationChannelHead)
                .filter(channel -> StringUtils.isBlank(channelFamily) || channelFamily.equals(channel.family))
                .filter(channel -> StringUtils.isBlank(channelType) || IntegrationChannelsRegistry.getMeta(channelType).getType().equals(channel.type))
                .collect(Collectors.toList());
    }

    @ResponseBody
    @RequestMapping(value = "/{id}", method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
    public IntegrationChannelHead get(HttpServletRequest req,
                                      @PathVariable("id") String channelId) throws IOException, DKUSecurityException {
        IntegrationChannel channel;
        try (Transaction t = transactionService.beginRead()) {
            // As in list, the request is authenticated and no further privilege check is made
            // before the channel is returned.
            authService.getTicketOrKey(req);
            channel = integrationChannelsDAO.getMandatory(channelId);
        }
        return createIntegrationChannelHead(channel);
    }

    @RequestMapping(value = "/{id}/actions/send", method = RequestMethod.POST, consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
    public void send(MultipartHttpServletRequest req,
                    @PathVariable("id") String channelId,
                    @RequestParam String projectKey,
                    @RequestPart Mail message,
                    @RequestPart(required = false) List<MultipartFile> attachments) throws Exception {
        AuthCtx user;
        // The auth context is kept outside the transaction because the email service needs it
        // after the transaction has closed.
        try (Transaction t = transactionService.beginRead()) {
            user = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(user, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
        }
        // A null or empty recipient list is rejected only after authentication, so unauthenticated
        // callers get the auth failure first.
        if (message.to == null || message.to.size() == 0) {
            throw new IllegalArgumentException("At least one recipient in 'to' must be specified");
        }
        // The attachments argument may be null, since that multipart part is optional.
        emailService.send(user, channelId, message, attachments, true);
    }

    /**
     * A blank type counts as valid because it means "no filter". Otherwise the registry lookup
     * must succeed, and only a thrown Error is turned into false. Any Exception still propagates
     * to the caller.
     */
    private static boolean checkChannelType(String channelType) {
        if (StringUtils.isBlank(channelType)) {
            return true;
        }
        try {
            IntegrationChannelsRegistry.getMeta(channelType);
            return true;
        } catch (Error e) {
            return false;
        }
    }

    private static boolean checkChannelFamily(String channelTypeFamily) {
        return StringUtils.isBlank(channelTypeFamily) || channelTypeFamily.equals("mail");
    }

    /**
     * The id and type are always copied. The sender and the "mail" family are filled only for
     * MailChannelConfiguration, so every other configuration yields a head whose sender and family
     * are null.
     */
    private static IntegrationChannelHead createIntegrationChannelHead(IntegrationChannel channel) {
        IntegrationChannelHead channelHead = new IntegrationChannelHead();
        channelHead.id = channel.id;
        channelHead.type = channel.type;
        if (channel.getConfiguration() instanceof MailChannelConfiguration) {
            channelHead.sender = ((MailChannelConfiguration) channel.getConfiguration()).sender;
            channelHead.family = "mail";
        }
        return channelHead;
    }
}
