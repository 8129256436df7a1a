/*
 * Checks two parts of the download recipe. The first part is the connection remapping, fed by the
 * names that the recipe reports as used. The second part is the kernel service's private HTTP URL
 * splitting, which the test reaches through reflection.
 */
package com.daltetra.dip.recipes.download;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.server.recipes.KernelsDownloadRecipeService;
import com.daltetra.dip.utils.Pair;
import com.google.gson.JsonObject;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** A download recipe's connections remapped, as a project import does, from the names the recipe reports as used */
class DownloadRecipeMetaTest {
    /**
     * Builds a source whose params hold only a connection entry; the assertions read it back
     * through getConnection.
     */
    static DownloadRecipeSource source(String connection) {
        DownloadRecipeSource s = new DownloadRecipeSource();
        s.params = new JsonObject();
        s.params.addProperty("connection", connection);
        return s;
    }

    @Test
    void aSourceWithoutConnectionStaysWhileTheOthersAreRemapped() {
        DownloadRecipeParams params = new DownloadRecipeParams();
        params.sources.add(source(""));
        params.sources.add(source("ftp_old"));
        SerializedRecipe recipe = new SerializedRecipe();
        recipe.name = "download_files";
        recipe.params = params;
        Map<String, String> replacements = new HashMap<>();
        // Each reported name is mapped to ftp_new, so the first assertion holds only if remapping
        // leaves the empty-connection source untouched, whether or not that name was reported.
        for (String used : DownloadRecipeMeta.META.underlyingConnectionNames(recipe, null)) {
            replacements.put(used, "ftp_new");
        }
        DownloadRecipeMeta.META.remapConnections(recipe, null, replacements);
        assertEquals("", params.sources.get(0).getConnection());
        assertEquals("ftp_new", params.sources.get(1).getConnection());
    }

    @Test
    void anHttpSourceUrlIsSplitWithItsEncodingKept() throws Exception {
        // splitHttpUrl is private and static, so the test looks it up by reflection, makes it
        // accessible and invokes it with a null receiver.
        Method split = KernelsDownloadRecipeService.class.getDeclaredMethod("splitHttpUrl", URI.class);
        split.setAccessible(true);
        // The split falls before the last path segment: scheme, host and directory go first, and
        // /orders.csv with its query goes second, with %20, %2B and %26 still escaped.
        Pair<?, ?> parts = (Pair<?, ?>) split.invoke(null, new URI("http://files.example.com/my%20data/orders.csv?sig=a%2Bb%26c"));
        assertEquals("http://files.example.com/my%20data", parts.first);
        assertEquals("/orders.csv?sig=a%2Bb%26c", parts.second);
    }
}
