package com.daltetra.dip.server.notifications.emails;

import com.daltetra.dip.integrations.mail.Mail;
import com.daltetra.dip.security.AuthCtx;

import java.util.List;

import org.springframework.web.multipart.MultipartFile;

/**
 * Sends a Mail through the channel identified by channelId. Only the to-recipients are split when
 * sendAsSingleMessage is false.
 */
public interface IEmailService {

    /**
     * Sends email using the email service represented by the channel
     * @param channelId the id of a MailChannelConfiguration
     * @param mail The mail to send
     * @param sendAsSingleMessage Whether to send the mail in a single message (true) or in multiple ones (false) if they
     *                            are more than one recipient
     */
    public void send(AuthCtx authCtx, String channelId, Mail mail, List<MultipartFile> attachments, boolean sendAsSingleMessage) throws Exception;
}
