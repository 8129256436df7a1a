/*
 * Maps each registered web app type to its descriptor. Types with no descriptor are left out, and
 * so are custom descriptors whose chart field is set.
 */
package com.daltetra.dip.server.staticdata;

import com.daltetra.dip.webapps.WebAppMeta;
import com.daltetra.dip.webapps.WebAppRegistry;
import com.daltetra.dip.webapps.plugins.CustomWebAppDesc;
import com.daltetra.dip.webapps.plugins.WebAppDesc;

import java.util.HashMap;
import java.util.Map;

public class WebAppTypes implements AbstractStaticData {

    @Override
    public String getKey() {
        return "webAppTypes";
    }

    @Override
    public Object getData() {
        return getWebAppTypes();
    }

    private static Map<String,WebAppDesc> getWebAppTypes() {
        Map<String, WebAppDesc> descriptors = new HashMap<>();
        for (WebAppMeta meta : WebAppRegistry.getAllMeta()) {
            WebAppDesc desc = meta.getWebAppDesc();
            if (desc == null) continue;
            // Custom descriptors with a chart are excluded; custom descriptors without a chart,
            // and all non-custom descriptors, are kept.
            if (desc instanceof CustomWebAppDesc && ((CustomWebAppDesc) desc).chart != null) {
                continue;
            }
            // If two metas report the same type, the later one replaces the earlier, and the key
            // order of the HashMap is unspecified.
            descriptors.put(meta.getType(), desc);
        }
        return descriptors;
    }

}
