/*
 * Holds a custom HTTP reply: status code defaulting to 200, headers as string lists, body, and a
 * base64 flag.
 */
package com.daltetra.lambda.model.api;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.NonNull;

@SuppressWarnings({"CanBeFinal"})
public class DKUCustomHTTPResponse {
    public int code = 200;
    public @NonNull List<List<String>> headers = new ArrayList<>();
    public String body;

    public boolean isBase64;

}
