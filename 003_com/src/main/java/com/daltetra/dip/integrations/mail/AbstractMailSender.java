package com.daltetra.dip.integrations.mail;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.security.AuthCtx;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;

import org.apache.commons.lang.StringUtils;

/**
 * Sends mails through one mail channel. A caller gets a session from the sender, builds its
 * message in it, then sends the message through the same sender.
 */
public abstract class AbstractMailSender {
    public abstract MailChannelConfiguration getConfiguration();

    public abstract Session newSession();

    public abstract void send(Session session, Message mail, InfoMessage.InfoMessages messages) throws Exception;

    /**
     * Sends on behalf of a user. The channel itself does the sending, as in the plain send.
     */
    public void send(AuthCtx authCtx, Session session, Message mail, InfoMessage.InfoMessages messages) throws Exception {
        send(session, mail, messages);
    }

    public abstract Future<String> startSending(Session session, Message mail) throws Exception;

    /**
     * Sends on behalf of a user in a thread of its own. The future gives the messages of the
     * sending, such as the recipients that the channel's domain filter left out.
     */
    public Future<InfoMessage.InfoMessages> startSending(AuthCtx authCtx, Session session, Message mail) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Future<InfoMessage.InfoMessages> task = executor.submit(() -> {
            InfoMessage.InfoMessages messages = new InfoMessage.InfoMessages();
            send(authCtx, session, mail, messages);
            return messages;
        });
        executor.shutdown();
        return task;
    }

    /**
     * When the channel restricts recipients to some domains (a comma-separated list), removes
     * from the mail every To, Cc and Bcc address outside them, with a warning for each. Fails when
     * no recipient is left.
     */
    protected void filterMailRecipients(String authorizedDomain, Message mail, InfoMessage.InfoMessages messages) throws MessagingException {
        if (StringUtils.isBlank(authorizedDomain)) {
            return;
        }
        List<String> domains = new ArrayList<>();
        for (String domain : authorizedDomain.split(",")) {
            if (StringUtils.isNotBlank(domain)) {
                domains.add(StringUtils.removeStart(domain.trim(), "@").toLowerCase(Locale.ROOT));
            }
        }
        int kept = 0;
        for (Message.RecipientType type : new Message.RecipientType[] { Message.RecipientType.TO, Message.RecipientType.CC, Message.RecipientType.BCC }) {
            Address[] addresses = mail.getRecipients(type);
            if (addresses == null) continue;
            List<Address> allowed = new ArrayList<>();
            for (Address address : addresses) {
                String email = address instanceof InternetAddress ? ((InternetAddress) address).getAddress() : address.toString();
                String domain = StringUtils.substringAfterLast(email, "@").toLowerCase(Locale.ROOT);
                if (domains.contains(domain)) {
                    allowed.add(address);
                } else {
                    messages.addMessage(InfoMessage.warning("Recipient not allowed", "Mail not sent to " + email + ": its domain is not authorized on this channel"));
                }
            }
            mail.setRecipients(type, allowed.isEmpty() ? null : allowed.toArray(new Address[0]));
            kept += allowed.size();
        }
        if (kept == 0) {
            throw new IllegalArgumentException("No recipient left in an authorized domain (" + authorizedDomain + ")");
        }
    }
}
