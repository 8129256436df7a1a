/*
 * Mail channel that sends through an SMTP server with JavaMail.
 * SMTPIntegrationChannelConfiguration holds the server, optional credentials, SSL and TLS switches
 * and extra session properties, and CHANNEL_META ties the type "smtp" to it for mail scenarios.
 * newSession turns the configuration into JavaMail properties. send then picks the port, decrypts
 * the password, filters recipients, and connects, sends and closes a transport for the protocol
 * matching those properties. startSending runs send on its own thread.
 */
package com.daltetra.dip.integrations.mail;

import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.futures.FutureAborter;
import com.daltetra.dip.integrations.IntegrationChannelMeta;
import com.daltetra.dip.integrations.IntegrationChannelParams;
import com.daltetra.dip.secretmanager.DKUSecretAccessCtx;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class SMTPSender extends AbstractMailSender {

    @UIModel
    public static class SMTPIntegrationChannelConfiguration extends MailChannelConfiguration {
        public boolean useSSL;
        public boolean useTLS;
        public String login;
        public String password;
        public String host;
        public Integer port;
        public String authorizedDomain;
        /**
         * These are applied last in newSession, so an entry overrides the value set there for the
         * same key.
         */
        public List<SimpleKeyValue> sessionProperties = Lists.newArrayList();

        @Override
        public void encryptFields(AuthCtx authCtx, PasswordEncryptionService symetricCryptoService) {
            // Only the password goes through the encryption service; the login is stored as given.
            this.password = symetricCryptoService.ensureEncryptedWithConfigKey(this.password);
        }
    }

    public static final IntegrationChannelMeta CHANNEL_META = new IntegrationChannelMeta() {
        @Override
        public String getType() {
            return "smtp";
        }

        @Override
        public Class<? extends IntegrationChannelParams> paramsClass() {
            return SMTPIntegrationChannelConfiguration.class;
        }

        @Override
        public String getAssociatedIntegrationType() {
            return "mail-scenario";
        }
    };

    private final SMTPIntegrationChannelConfiguration channelParams;

    @Autowired
    private PasswordEncryptionService symetricCryptoService;

    public SMTPSender(SMTPIntegrationChannelConfiguration channelParams) {
        this.channelParams = channelParams;
        // The host is checked before autowiring, so a blank host fails at construction rather than
        // at send.
        if (StringUtils.isBlank(this.channelParams.host)) {
            throw new CodedRuntimeException(MailCodes.ERR_MAIL_HOST_NOT_FOUND, "Should not be blank: host in channel settings");
        }
        SpringUtils.getInstance().autowire(this);
    }

    @Override
    public MailChannelConfiguration getConfiguration() {
        return channelParams;
    }

    @Override
    public Session newSession() {
        Properties props = new Properties();
        // Sets 60000 ms for connect, read and write under both prefixes, because the smtp and
        // smtps transports each read their own.
        props.put("mail.smtp.connectiontimeout", 60000);
        props.put("mail.smtp.timeout", 60000);
        props.put("mail.smtp.writetimeout", 60000);
        props.put("mail.smtps.connectiontimeout", 60000);
        props.put("mail.smtps.timeout", 60000);
        props.put("mail.smtps.writetimeout", 60000);
        // With SSL, auth is set under the smtps prefix that the smtps transport reads, and useTLS
        // is ignored. In both branches, auth is on only when a login is given.
        if (channelParams.useSSL) {
            props.put("mail.smtps.auth", StringUtils.isBlank(channelParams.login) == false ? "true" : "false" );
            props.put("mail.smtp.ssl.enable", "true");
        } else {
            props.put("mail.smtp.auth", StringUtils.isBlank(channelParams.login) == false ? "true" : "false");
            props.put("mail.smtp.starttls.enable", channelParams.useTLS ? "true" : "false");
        }
        // Example: key mail.smtp.timeout with value 5000 replaces the 60000 set above.
        for (SimpleKeyValue kv : channelParams.sessionProperties) {
            props.put(kv.key, kv.value);
        }

        // No Authenticator is given; the credentials are passed to connect in send.
        Session session = Session.getInstance(props, null /*auth*/);
        return session;
    }

    @Override
    public void send(Session session, Message mail, InfoMessage.InfoMessages messages) throws Exception {
        // A configured port wins; otherwise the port is 465 with SSL and 25 without, STARTTLS
        // included.
        int port = -1;
        if (channelParams.useSSL) {
            port = channelParams.port != null ? channelParams.port : 465;
        } else {
            port = channelParams.port != null ? channelParams.port : 25;
        }
        // The password is decrypted before the try, so a failure here skips the "Email not sent"
        // log below.
        final String password = symetricCryptoService.decryptIfEncrypted(DKUSecretAccessCtx.forDecryption(DKUSecretAccessCtx.SecretVisibility.HIDDEN).internalAdminAuthCtx()
                .category(DKUSecretAccessCtx.Category.DSS_CORE).field("integrationChannel.smtp.password").build(), channelParams.password);
        Transport transport = null;
        try {
            filterMailRecipients(channelParams.authorizedDomain, mail, messages);
            // The hook pushed here interrupts whichever thread runs it. Try-with-resources closes
            // it after the message is sent or on error, so it spans only connecting and sending.
            try (FutureAborter.AutoCloseableAbortHook connectionAbort = FutureAborter.pushAutoCloseableHook(new Runnable() {
                @Override
                public void run() {
                    logger.info("Interrupting SMTP send");
                    Thread.currentThread().interrupt();
                }
            })) {
                transport = session.getTransport(channelParams.useSSL ? "smtps" : "smtp");
    
                // connect
                if (StringUtils.isBlank(channelParams.login)) {
                    transport.connect(channelParams.host, port, null, null);
                } else {
                    transport.connect(channelParams.host, port, channelParams.login, password);
                }
    
                // Sends to the recipients the message holds at this point, after
                // filterMailRecipients has run.
                transport.sendMessage(mail, mail.getAllRecipients());
                logger.info("Email sent!");
            }
        } catch (Exception ex) {
            logger.error("Email not sent: " + ex.getMessage());
            throw ex;
        } finally {
            // The transport is closed even when sending fails. A close error is only logged, so it
            // never replaces the send's own outcome.
            if (transport != null) {
                try {
                    transport.close();
                } catch (MessagingException e) {
                    logger.error("Cannot close SMTP message transport", e);
                }
            }
        }
    }

    @Override
    public Future<String> startSending(final Session session, final Message mail) throws Exception {
        // Each call creates a throwaway single-thread executor. The Future yields "sent" or fails
        // with an ExecutionException wrapping the error from send, and the InfoMessages are
        // discarded.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Future<String> task = executor.submit(new Callable<String>() {
            @Override
            public String call() throws Exception {
                send(session, mail, new InfoMessage.InfoMessages());
                return "sent";
            }
        });
        executor.shutdown();
        return task;
    }

    private static Logger logger = Logger.getLogger("dip.scenarios.smtp");
}
