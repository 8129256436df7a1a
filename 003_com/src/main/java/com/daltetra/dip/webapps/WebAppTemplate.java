/*
 * Catalogs the client-side libraries a web app template can pull in, each mapped to a
 * root-relative script path and an optional stylesheet path.
 */
package com.daltetra.dip.webapps;

public abstract class WebAppTemplate {

    public enum JavaScriptLibrary {
        jquery("/html_app/bower_components/jquery/jquery.min.js"),
        daltetra("/static/daltetra/js/daltetra.client.js"),
        d3("/html_app/bower_components/d3/d3.min.js"),
        leaflet("/html_app/bower_components/leaflet/leaflet.js", "/html_app/bower_components/leaflet/leaflet.css"),
        bootstrap("/html_app/bower_components/bootstrap/dist/js/bootstrap.min.js",
                "/html_app/bower_components/bootstrap/dist/css/bootstrap.min.css"),
        /**
         * jsHref is null here, so this entry supplies a stylesheet and no script.
         */
        font_awesome(null, "/html_app/bower_components/font-awesome/css/font-awesome.min.css"),
        nvd3("/html_app/bower_components/nvd3/build/nv.d3.js", "/html_app/bower_components/nvd3/build/nv.d3.min.css"),
        topojson("/html_app/bower_components/topojson/topojson.js"),
        datamaps("/html_app/bower_components/datamaps/dist/datamaps.all.min.js");

        /**
         * Null only for font_awesome.
         */
        public final String jsHref;
        /**
         * Null for libraries built with the one-argument constructor, such as jquery or d3.
         */
        public final String cssHref;

        private JavaScriptLibrary(String jsHref, String cssHref) {
            this.jsHref = jsHref;
            this.cssHref = cssHref;
        }

        private JavaScriptLibrary(String jsHref) {
            this(jsHref, null);
        }
    }
}
