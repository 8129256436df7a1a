// Stand-in for the A2A SDK's 0.3 compatibility packages (io.a2a.compat03, which no registry serves), written from its callers: the file of a 0.3 file part, given by its bytes (base64) or its URI.
package com.daltetra.dss.shadeliba2a.io.a2a.compat03.spec;

public record FileContent_v0_3(String name, String mimeType, String bytes, String uri) {
}
