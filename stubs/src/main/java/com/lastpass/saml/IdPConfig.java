/*
 * Stand-in for the SAML client library class IdPConfig, which the registries of this build do not
 * serve: reads the identity provider's login URL (its SingleSignOnService location, the
 * HTTP-Redirect binding first) from the metadata XML it is given.
 */
package com.lastpass.saml;

import java.io.InputStream;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class IdPConfig {
    private static final String REDIRECT_BINDING = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect";

    private final String loginUrl;

    public IdPConfig(InputStream metadata) throws SAMLException {
        final NodeList services;
        try {
            final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            services = factory.newDocumentBuilder().parse(metadata).getElementsByTagNameNS("*", "SingleSignOnService");
        } catch (Exception e) {
            throw new SAMLException("Cannot read SAML IdP metadata", e);
        }
        String url = null;
        for (int i = 0; i < services.getLength(); i++) {
            final Element service = (Element) services.item(i);
            if (url == null || REDIRECT_BINDING.equals(service.getAttribute("Binding"))) {
                url = service.getAttribute("Location");
                if (REDIRECT_BINDING.equals(service.getAttribute("Binding"))) {
                    break;
                }
            }
        }
        if (url == null || url.isEmpty()) {
            throw new SAMLException("SAML IdP metadata has no SingleSignOnService location");
        }
        this.loginUrl = url;
    }

    public String getLoginUrl() {
        return loginUrl;
    }
}
