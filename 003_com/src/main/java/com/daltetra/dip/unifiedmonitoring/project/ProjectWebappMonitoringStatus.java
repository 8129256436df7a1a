/*
 * Sorts a project's webapp backends into stopped, ready and not-ready lists by their status. It
 * can first skip backends whose autostart is off. hasWebapps records whether any backend landed in
 * one of the three lists.
 */
package com.daltetra.dip.unifiedmonitoring.project;

import com.daltetra.dip.webapps.WebAppsService;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

@UIModel
public class ProjectWebappMonitoringStatus {

    @UIModel
    public static class WebappInfo {
        public String id, name, type;
        /**
         * Private, so it is read only by the sorting in the constructor and is not exposed as a
         * field of its own.
         */
        private final WebAppsService.Status status;

        public WebappInfo(String id, String name, String type, WebAppsService.Status status) {
            this.id = id;
            this.name= name;
            this.type = type;
            this.status = status;
        }
    }

    public List<WebappInfo> stopped = new ArrayList<>();
    public List<WebappInfo> ready = new ArrayList<>();
    public List<WebappInfo> notReady = new ArrayList<>();
    public boolean hasWebapps;

    /**
     * A null list returns at once, leaving all three lists empty and hasWebapps false.
     */
    public ProjectWebappMonitoringStatus(@Nullable List<WebAppsService.BackendInfo> webappBackendInfoList, boolean considersOnlyAutoStartedWebapps) {
        if (webappBackendInfoList == null) {
            return;
        }
        for (WebAppsService.BackendInfo backendInfo : webappBackendInfoList) {
            // When only autostarted webapps count, backends with autostart off are skipped
            // entirely.
            if (considersOnlyAutoStartedWebapps && !backendInfo.isBackendAutostartOn) {
                continue;
            }
            WebappInfo webappInfo = new WebappInfo(backendInfo.id, backendInfo.name, backendInfo.type, backendInfo.status);
            // A status other than these three puts the webapp in no list.
            if (webappInfo.status == WebAppsService.Status.STOPPED) {
                this.stopped.add(webappInfo);
            } else if (webappInfo.status == WebAppsService.Status.BACKEND_NOT_READY) {
                this.notReady.add(webappInfo);
            } else if (webappInfo.status == WebAppsService.Status.BACKEND_READY) {
                this.ready.add(webappInfo);
            }
        }
        // Counts only webapps that were sorted into a list. For example, two backends that are
        // both skipped for autostart leave hasWebapps false.
        hasWebapps = !this.stopped.isEmpty() || !this.ready.isEmpty() || !this.notReady.isEmpty();
    }
}
