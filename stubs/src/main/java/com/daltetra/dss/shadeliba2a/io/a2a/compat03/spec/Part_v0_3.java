// Stand-in for the A2A SDK's 0.3 compatibility packages (io.a2a.compat03, which no registry serves), written from its callers: a part of a 0.3 message or artifact: kind "text" holds text, "data" data, "file" file.
package com.daltetra.dss.shadeliba2a.io.a2a.compat03.spec;

import java.util.Map;

public record Part_v0_3(String kind, String text, Object data, FileContent_v0_3 file, Map<String, Object> metadata) {
}
