/*
 * Stored settings for webhook reporters: the base class carries only the proxy flag, and
 * WebhookIntegrationParams adds the target URL, method, payload, MIME type, optional timeout and
 * key-value lists for headers, parameters and form entries.
 */
package com.daltetra.dip.integrations.webhook;

import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.integrations.IntegrationParams;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;
import com.google.common.collect.Lists;

import java.util.List;

import org.jspecify.annotations.Nullable;

@UIModel
public class AbstractWebhookIntegrationParams implements IntegrationParams {
    public boolean useProxy = true;

    public static class WebhookIntegrationParams extends AbstractWebhookIntegrationParams {
        public boolean trustAnySSLCertificate;
        public String url;
        public String method;
        public String payload;
        public String mime;
        /**
         * Null means no timeout was set; the two annotations mark the field nullable for Java and
         * for the generated UI model.
         */
        @Nullable
        @UINullable
        public Integer timeoutSeconds;
        /**
         * The three lists start empty rather than null.
         */
        public List<SimpleKeyValue> headers = Lists.newArrayList();
        public List<SimpleKeyValue> parameters = Lists.newArrayList();
        public List<SimpleKeyValue> form = Lists.newArrayList();
    }
}
