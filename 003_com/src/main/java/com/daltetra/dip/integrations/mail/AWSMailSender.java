/*
 * Mail channel that sends through Amazon SES. AWSChannelConfiguration holds the credentials, a
 * region name or endpoint URL and the authorized domain, and CHANNEL_META ties the type
 * "aws-ses-mail" to that class for mail scenarios. send decrypts the secret key, builds an SES
 * client, filters recipients, serializes the whole MIME message and sends it raw; startSending
 * runs send on its own thread. The Session from newSession has no properties, and send does not
 * use the session it receives.
 */
package com.daltetra.dip.integrations.mail;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.integrations.IntegrationChannelMeta;
import com.daltetra.dip.integrations.IntegrationChannelParams;
import com.daltetra.dip.secretmanager.DKUSecretAccessCtx;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.com.amazonaws.auth.BasicAWSCredentials;
import com.daltetra.dss.shadelib.com.amazonaws.regions.Region;
import com.daltetra.dss.shadelib.com.amazonaws.regions.RegionUtils;
import com.daltetra.dss.shadelib.com.amazonaws.services.simpleemail.AmazonSimpleEmailServiceClient;
import com.daltetra.dss.shadelib.com.amazonaws.services.simpleemail.model.RawMessage;
import com.daltetra.dss.shadelib.com.amazonaws.services.simpleemail.model.SendRawEmailRequest;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.mail.Message;
import javax.mail.Session;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class AWSMailSender extends AbstractMailSender {
    public static class AWSChannelConfiguration extends MailChannelConfiguration {
        public String accessKey;
        public String secretKey;
        public String regionOrEndpoint;
        public String authorizedDomain;

        @Override
        public void encryptFields(AuthCtx authCtx, PasswordEncryptionService symetricCryptoService) {
            // Only secretKey is passed through the encryption service; the access key is stored as
            // given.
            this.secretKey = symetricCryptoService.ensureEncryptedWithConfigKey(this.secretKey);
        }

    }

    public static final IntegrationChannelMeta CHANNEL_META = new IntegrationChannelMeta() {
        @Override
        public String getType() {
            return "aws-ses-mail";
        }

        @Override
        public Class<? extends IntegrationChannelParams> paramsClass() {
            return AWSChannelConfiguration.class;
        }

        @Override
        public String getAssociatedIntegrationType() {
            return "mail-scenario";
        }
    };

    private final AWSChannelConfiguration channelParams;

    @Autowired
    private PasswordEncryptionService symetricCryptoService;

    public AWSMailSender(AWSChannelConfiguration channelParams) {
        this.channelParams = channelParams;
        // Instances are created with new, so this call injects symetricCryptoService, which send
        // needs.
        SpringUtils.getInstance().autowire(this);
    }

    @Override
    public MailChannelConfiguration getConfiguration() {
        return channelParams;
    }

    @Override
    public Session newSession() {
        Properties props = new Properties();
        Session session = Session.getInstance(props);
        return session;
    }

    @Override
    public void send(Session session, Message mail, InfoMessage.InfoMessages messages) throws Exception {
        // The secret is decrypted at send time, under an access context naming this field, so the
        // configuration object keeps its stored form.
        final String secretKey = symetricCryptoService.decryptIfEncrypted(DKUSecretAccessCtx.forDecryption(DKUSecretAccessCtx.SecretVisibility.HIDDEN).internalAdminAuthCtx()
                .category(DKUSecretAccessCtx.Category.DSS_CORE).field("integrationChannel.aws-ses-mail.secretKey").build(), channelParams.secretKey);
        BasicAWSCredentials credentials = new BasicAWSCredentials(channelParams.accessKey, secretKey);
        try {
            logger.info("Attempting to send an email through Amazon SES by using the AWS SDK for Java...");

            AmazonSimpleEmailServiceClient client = new AmazonSimpleEmailServiceClient(credentials);
            
            String regionOrEndpoint = channelParams.regionOrEndpoint;
            // A blank value leaves the client's default. A value containing "://" is taken as an
            // endpoint URL. Anything else must be a region name known to RegionUtils, such as
            // eu-west-1, or an IllegalArgumentException is thrown before anything is sent.
            if (!StringUtils.isBlank(regionOrEndpoint)) {
                if (regionOrEndpoint.contains("://")) {
                    try {
                        client.setEndpoint(regionOrEndpoint);
                    } catch (Exception e) {
                        throw new IllegalArgumentException("Invalid S3 account configuration: error setting endpoint: " + regionOrEndpoint, e);
                    }
                } else {
                    Region r = RegionUtils.getRegion(regionOrEndpoint);
                    if (r == null) {
                        throw new IllegalArgumentException("Invalid S3 account configuration: not a valid region: " + regionOrEndpoint);
                    }
                    client.setRegion(r);
                }
            }

            // Runs before writeTo, so any change it makes to mail is what gets serialized.
            filterMailRecipients(channelParams.authorizedDomain, mail, messages);

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            mail.writeTo(outputStream);
            // The raw request carries the full MIME bytes, headers and body parts included.
            RawMessage rawMessage = new RawMessage(ByteBuffer.wrap(outputStream.toByteArray()));
            SendRawEmailRequest rawEmailRequest = new SendRawEmailRequest(rawMessage);
            client.sendRawEmail(rawEmailRequest);
            logger.info("Email sent!");
        } catch (Exception ex) {
            logger.error("Email not sent: " + ex.getMessage());
            throw ex;
        }
    }

    @Override
    public Future<String> startSending(final Session session, final Message mail) throws Exception {
        // Each call creates a fresh single-thread executor; shutdown right after submit lets the
        // one task finish and the thread end. The Future yields "sent" or throws an
        // ExecutionException wrapping the error from send, and the InfoMessages that send collects
        // are dropped.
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

    private static DKULogger logger = DKULogger.getLogger("dip.sender.aws");
}
