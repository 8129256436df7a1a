package com.ralvilix.yxdb;

/**
 * Stand-in for the YXDB library class Spatial, which is not served by the registries of this
 * build. YXDB files are not supported by this build (see YxdbReader), so converting their
 * spatial blobs is refused with an UnsupportedOperationException.
 */
public final class Spatial {
    private Spatial() {
    }

    public static String ToGeoJson(byte[] blob) {
        throw new UnsupportedOperationException(YxdbReader.NOT_SUPPORTED);
    }
}
