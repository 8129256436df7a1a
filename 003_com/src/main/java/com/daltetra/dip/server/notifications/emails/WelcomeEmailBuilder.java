/*
 * Prepares welcome emails for new users. The constructor reads the general settings once and
 * builds a VariableLookup holding global variables, the current year, the external URL, the
 * profile link and the product name, with a StringSubstitutor over that lookup.
 * createWelcomeEmailParams decides the subject and the HTML flag, and createWelcomeEmailBody
 * returns either the default template text or the admin's custom message. makeEmailContent wraps
 * the body in a one-part MIME message: it either renders the body through Freemarker with the same
 * lookup, or uses it as raw HTML. getRecipient picks the address to send to.
 */
package com.daltetra.dip.server.notifications.emails;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.server.notifications.VariableLookup;
import com.daltetra.dip.server.services.UserSettingsService;
import com.daltetra.dip.variables.VariablesService;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;

import freemarker.template.TemplateException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Year;

import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.text.StringSubstitutor;

public class WelcomeEmailBuilder {

    private final VariableLookup lookup;
    private final StringSubstitutor substitutor;

    public WelcomeEmailBuilder(VariablesService variablesService) {
        // Settings are read once here, so the lookup values stay fixed for the life of this
        // instance.
        GeneralSettingsDAO.GeneralSettings generalSettings = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
        // Without white labeling the product name is "Daltetra". A blank white-label name becomes a
        // null variable below.
        String productLongName = generalSettings.whiteLabeling != null ?
                generalSettings.whiteLabeling.productLongName :
                "Daltetra";
        String studioExternalUrl = generalSettings.studioExternalUrl;

        lookup = new VariableLookup();
        // Global variables are set as the lookup's context, so templates can use them next to the
        // variables added below.
        lookup.setVariablesContext(variablesService.getForGlobal());
        lookup.addVariable("currentYear", String.valueOf(Year.now().getValue()));
        lookup.addVariable("studioExternalUrl", StringUtils.isBlank(studioExternalUrl) ? null : studioExternalUrl);
        lookup.addVariable("emailPreferencesLink", StringUtils.isBlank(studioExternalUrl) ? null : studioExternalUrl + "/profile/");
        // As with the URL, a blank product name becomes a null variable instead of an empty
        // string.
        lookup.addVariable("productLongName", StringUtils.isBlank(productLongName) ? null : productLongName);

        // The substitutor resolves placeholders from the same lookup, and it is used only for
        // custom subjects.
        substitutor = new StringSubstitutor(lookup);
    }

    /**
     * The product name for the subject is taken from the settings passed in, not from the snapshot
     * taken by the constructor.
     */
    public UserSettingsService.EmailNotificationsSettings createWelcomeEmailParams(GeneralSettingsDAO.GeneralSettings generalSettings) {
        GeneralSettingsDAO.WelcomeEmailSettings welcomeEmailSettings = generalSettings.welcomeEmailSettings;

        UserSettingsService.EmailNotificationsSettings params = new UserSettingsService.EmailNotificationsSettings();
        params.enabled = true;
        // Parameters built here always take the templated path in makeEmailContent.
        params.isTemplatedContent = true;

        String productLongName = generalSettings.whiteLabeling != null ?
                generalSettings.whiteLabeling.productLongName :
                "Daltetra";

        params.subject = makeSubject(welcomeEmailSettings, productLongName);
        // With the default template the email is always HTML; only a custom template uses the
        // admin's HTML choice.
        params.sendAsHTML = true;
        // These settings are used only when not using the default template
        // Otherwise defaults are used
        if (!welcomeEmailSettings.useDefaultTemplate) {
            params.sendAsHTML = welcomeEmailSettings.sendAsHTML;
        }

        return params;
    }

    public Multipart makeEmailContent(UserSettingsService.EmailNotificationsSettings params, String body) throws MessagingException, TemplateException, IOException {
        if (params.isTemplatedContent) {
            return makeTemplatedEmailContent(params, body);
        } else {
            return makeStandardEmailContent(body);
        }
    }

    public String createWelcomeEmailBody(GeneralSettingsDAO.WelcomeEmailSettings welcomeEmailSettings) throws IOException {
        if (welcomeEmailSettings.useDefaultTemplate) {
            String body;
            // The default template is read as raw text; its placeholders are expanded later, in
            // makeTemplatedEmailContent.
            File defaultEmailTemplate = DKUApp.getResourceFile("notifications", "default-welcome-email.ftl");
            body = FileUtils.readFileToString(defaultEmailTemplate, StandardCharsets.UTF_8);

            return body;
        } else {
            return welcomeEmailSettings.message;
        }
    }

    public String getRecipient(String userLogin, String userEmail) {
        if (!StringUtils.isBlank(userEmail)) {
            return userEmail;
        } else if (userLogin.contains("@")) {
            return userLogin;
        } else {
            throw new IllegalArgumentException("Invalid or missing email address");
        }
    }

    private String makeSubject(GeneralSettingsDAO.WelcomeEmailSettings welcomeEmailSettings, String productLongName) {
        // Example: with product name "Daltetra" the default subject is "Welcome to Daltetra!".
        String subject = String.format("Welcome to %s!", productLongName);
        // If a non-empty subject is set resolve variables and use the resulting string
        // Otherwise keep the default subject
        if (!welcomeEmailSettings.useDefaultTemplate && StringUtils.isNotBlank(welcomeEmailSettings.subject)) {
            // Example: the custom subject "Hello ${productLongName}" with product name "Daltetra"
            // becomes "Hello Daltetra".
            subject = substitutor.replace(welcomeEmailSettings.subject);
        }

        return subject;
    }

    private Multipart makeTemplatedEmailContent(UserSettingsService.EmailNotificationsSettings params, String body) throws MessagingException, TemplateException, IOException {
        Multipart multipart = new MimeMultipart();
        MimeBodyPart messageBodyPart = new MimeBodyPart();
        // Initiate the templated content and set the custom message as the message it should contain
        TemplatedContent templatedContent = new TemplatedContent();
        templatedContent.message = body;

        // Use Freemarker template to render the actual message
        String messageBody = new MessageContentBuilder(lookup).buildWithFreemarker(templatedContent);

        // The MIME subtype follows sendAsHTML: "html" or "plain".
        messageBodyPart.setText(messageBody, "utf-8", params.sendAsHTML ? "html" : "plain");
        multipart.addBodyPart(messageBodyPart);

        return multipart;
    }

    private Multipart makeStandardEmailContent(String body) throws MessagingException {
        Multipart multipart = new MimeMultipart();
        MimeBodyPart messageBodyPart = new MimeBodyPart();

        // The non-templated path does no variable expansion and always sends the body as HTML.
        messageBodyPart.setText(body, "utf-8", "html");
        multipart.addBodyPart(messageBodyPart);

        return multipart;
    }
}
