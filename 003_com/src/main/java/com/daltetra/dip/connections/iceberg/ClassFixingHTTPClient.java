/*
 * Wraps another BaseHTTPClient and reaches its protected buildRequest and execute through
 * reflection. Table-load responses are rebuilt so that config values naming unprefixed Iceberg
 * FileIO classes point to the relocated classes bundled with this program. All other results pass
 * through unchanged. withAuthSession wraps the delegate's new client again, so the rewrite holds
 * across auth sessions. Runtime exceptions thrown inside the delegate come out unwrapped; anything
 * else is wrapped in a RuntimeException.
 */
package com.daltetra.dip.connections.iceberg;

import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.org.apache.iceberg.hadoop.HadoopFileIO;
import com.daltetra.dss.shadelib.org.apache.iceberg.io.ResolvingFileIO;
import com.daltetra.dss.shadelib.org.apache.iceberg.rest.BaseHTTPClient;
import com.daltetra.dss.shadelib.org.apache.iceberg.rest.HTTPRequest;
import com.daltetra.dss.shadelib.org.apache.iceberg.rest.RESTClient;
import com.daltetra.dss.shadelib.org.apache.iceberg.rest.RESTResponse;
import com.daltetra.dss.shadelib.org.apache.iceberg.rest.auth.AuthSession;
import com.daltetra.dss.shadelib.org.apache.iceberg.rest.responses.ErrorResponse;
import com.daltetra.dss.shadelib.org.apache.iceberg.rest.responses.LoadTableResponse;
import com.daltetra.dss.shadelibawssk2.org.apache.iceberg.aws.s3.S3FileIO;
import com.daltetra.dss.shadelibazure.org.apache.iceberg.azure.adlsv2.ADLSFileIO;
import com.daltetra.dss.shadelibgcp.org.apache.iceberg.gcp.gcs.GCSFileIO;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.function.Consumer;

public class ClassFixingHTTPClient extends BaseHTTPClient {
    private final BaseHTTPClient delegate;
    private final Method buildRequestMethod;
    private final Method executeMethod;

    public ClassFixingHTTPClient(BaseHTTPClient delegate) {
        this.delegate = delegate;
        try {
            // getDeclaredMethod searches only the delegate's own class, not its superclasses. A
            // delegate that inherits these methods without declaring them makes construction fail.
            this.buildRequestMethod = delegate.getClass().getDeclaredMethod("buildRequest", HTTPRequest.HTTPMethod.class, String.class, Map.class, Map.class, Object.class);
            // Needed because both methods are protected and called from outside the delegate's
            // class.
            buildRequestMethod.setAccessible(true);

            this.executeMethod = delegate.getClass().getDeclaredMethod("execute", HTTPRequest.class, Class.class, Consumer.class, Consumer.class);
            executeMethod.setAccessible(true);
        } catch (NoSuchMethodException e) {
            throw new RuntimeException("Unable to access internal methods of http client", e);
        }
    }

    @Override
    public RESTClient withAuthSession(AuthSession authSession) {
        // Wraps the client returned for the new session so its responses get the same rewrite. A
        // non-BaseHTTPClient result fails the cast.
        return new ClassFixingHTTPClient((BaseHTTPClient) delegate.withAuthSession(authSession));
    }

    @Override
    protected HTTPRequest buildRequest(HTTPRequest.HTTPMethod httpMethod, String path, Map<String, String> headers, Map<String, String> queryParams, Object body) {
        try {
            return (HTTPRequest) buildRequestMethod.invoke(delegate, httpMethod, path, headers, queryParams, body);
        } catch (IllegalAccessException e) {
            throw new RuntimeException("Unable to build request", e);
        } catch (InvocationTargetException e) {
            // Rethrows the delegate's own runtime exception, so callers see the same errors as
            // when calling the delegate directly. Checked causes are wrapped instead.
            if (e.getCause() instanceof RuntimeException realException) {
                throw realException;
            }
            throw new RuntimeException("Unable to build request", e);
        }
    }

    @Override
    protected <T extends RESTResponse> T execute(HTTPRequest httpRequest, Class<T> responseType, Consumer<ErrorResponse> errorHandler, Consumer<Map<String, String>> responseHeadersHandler) {
        try {
            T result = (T) executeMethod.invoke(delegate, httpRequest, responseType, errorHandler, responseHeadersHandler);
            // A null result also fails instanceof and is returned as is.
            if (!(result instanceof LoadTableResponse)) {
                return result;
            }
            final LoadTableResponse table = (LoadTableResponse) result;

            // Copies metadata and credentials as they are. The config map is rebuilt entry by
            // entry below.
            final LoadTableResponse.Builder tableBuilder = LoadTableResponse.builder().withTableMetadata(table.tableMetadata()).addAllCredentials(table.credentials());

            // Remap unshaded FileIO class names to their shaded equivalents
            for (Map.Entry<String, String> prop : table.config().entrySet()) {
                // Values are matched regardless of key. For example, a value of
                // "org.apache.iceberg.aws.s3.S3FileIO" becomes the canonical name of the bundled
                // relocated S3FileIO class.
                if ("org.apache.iceberg.aws.s3.S3FileIO".equals(prop.getValue())) {
                    tableBuilder.addConfig(prop.getKey(), S3FileIO.class.getCanonicalName());
                } else if ("org.apache.iceberg.azure.adlsv2.ADLSFileIO".equals(prop.getValue())) {
                    tableBuilder.addConfig(prop.getKey(), ADLSFileIO.class.getCanonicalName());
                } else if ("org.apache.iceberg.gcp.gcs.GCSFileIO".equals(prop.getValue())) {
                    tableBuilder.addConfig(prop.getKey(), GCSFileIO.class.getCanonicalName());
                } else if ("org.apache.iceberg.io.ResolvingFileIO".equals(prop.getValue())) {
                    tableBuilder.addConfig(prop.getKey(), ResolvingFileIO.class.getCanonicalName());
                } else if ("org.apache.iceberg.hadoop.HadoopFileIO".equals(prop.getValue())) {
                    tableBuilder.addConfig(prop.getKey(), HadoopFileIO.class.getCanonicalName());
                }  else if ("io-impl".equals(prop.getKey())) {
                    DKULogger.getLogger("dip.iceberg.rest").info("Skip io-impl property");
                } else {
                    // All other entries are copied unchanged.
                    tableBuilder.addConfig(prop.getKey(), prop.getValue());
                }
            }
            return (T) tableBuilder.build();
        } catch (IllegalAccessException e) {
            throw new RuntimeException("Unable to execute request", e);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException realException) {
                throw realException;
            }
            throw new RuntimeException("Unable to execute request", e);
        }
    }

    @Override
    public void close() throws IOException {
        // The wrapper holds no other resource, so closing it closes only the delegate.
        delegate.close();
    }
}
