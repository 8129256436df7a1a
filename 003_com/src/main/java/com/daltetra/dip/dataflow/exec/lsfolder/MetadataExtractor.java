/*
 * Turns managed-folder listing items into rows and describes the matching output schema. getSchema
 * and buildRow test the same parameter flags in the same order (path, basename, extension,
 * last_modified, size, then level-mapping columns), so a row fills only columns the schema
 * declares. File names are split into basename and extension by one regex, and directory levels of
 * the item path are copied into named string columns.
 */
package com.daltetra.dip.dataflow.exec.lsfolder;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamRowFactory;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.managedfolder.ManagedFolderHandler;
import com.daltetra.dip.utils.DKUDateUtils;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MetadataExtractor {
    static final String PATH_COLUMN = "path";
    static final String BASENAME_COLUMN = "basename";
    static final String EXTENSION_COLUMN = "extension";
    static final String LAST_MODIFIED_COLUMN = "last_modified";
    static final String SIZE_COLUMN = "size";

    static final String DEFAULT_EXTENSION_REGEX = "tar\\.bz2|tar\\.gz|\\w+";
    /**
     * The lookbehind stops a leading dot from counting, so ".bashrc" has no extension. Because
     * find returns the leftmost match, listing tar.gz lets "x.tar.gz" match from its first dot and
     * yield "tar.gz", where \w+ alone would give "gz". "a.b.c" yields "c". The
     * dku.recipes.list_folder_contents.extension_regex property can replace the alternatives.
     */
    private final Pattern extensionPattern = Pattern.compile("(?<!^)\\.(?:" + DKUApp.getProperty("dku.recipes.list_folder_contents.extension_regex", DEFAULT_EXTENSION_REGEX) + ")$");

    private final ListFolderContentsRecipeParams params;

    public MetadataExtractor(ListFolderContentsRecipeParams params) {
        this.params = params;
    }

    public Schema getSchema() {
        Schema outputSchema = new Schema();
        if (params.path) {
            outputSchema.addColumn(new SchemaColumn(PATH_COLUMN, Type.STRING));
        }
        if (params.basename) {
            outputSchema.addColumn(new SchemaColumn(BASENAME_COLUMN, Type.STRING));
        }
        if (params.extension) {
            outputSchema.addColumn(new SchemaColumn(EXTENSION_COLUMN, Type.STRING));
        }
        if (params.lastModified) {
            outputSchema.addColumn(new SchemaColumn(LAST_MODIFIED_COLUMN, Type.DATE));
        }
        if (params.size) {
            outputSchema.addColumn(new SchemaColumn(SIZE_COLUMN, Type.BIGINT));
        }
        for (ListFolderContentsRecipeParams.LevelMappingDesc e : params.getLevelMapping()) {
            // A mapping whose target name is already a column, fixed or from an earlier mapping,
            // adds nothing, so the schema holds no duplicate names.
            if (!outputSchema.hasColumn(e.to)) {
                outputSchema.addColumn(new SchemaColumn(e.to, Type.STRING));
            }
        }

        return outputSchema;
    }

    public Row buildRow(StreamRowFactory rf, StreamColumnFactory cf, ManagedFolderHandler.ManagedFolderListingItem item) {
        Row row = rf.row();

        Path path = Paths.get(item.path);

        if (params.path)
            row.put(cf.column(PATH_COLUMN), getPath(path));
        if (params.basename)
            row.put(cf.column(BASENAME_COLUMN), getBasename(path));
        if (params.extension)
            row.put(cf.column(EXTENSION_COLUMN), getExtension(path));
        if (params.lastModified)
            row.put(cf.column(LAST_MODIFIED_COLUMN), getLastModified(item));
        if (params.size)
            row.put(cf.column(SIZE_COLUMN), getSize(item));

        for (ListFolderContentsRecipeParams.LevelMappingDesc m : params.getLevelMapping()) {
            // from is parsed as a signed level, so a non-numeric value throws
            // NumberFormatException, and a root is not counted by getNameCount. For "a/b/c/f.txt"
            // (4 names): 1 gives "a", 3 gives "c", -1 gives "c", -3 gives "a". 0, 4 and -4 fall
            // outside both ranges, so the file name is never reached and the column stays unset.
            int level = Integer.parseInt(m.from);
            Column column = cf.column(m.to);

            int levelCount = path.getNameCount();
            if (level > 0 && level < levelCount) {
                // Count from the beginning
                row.put(column, path.getName(level - 1).toString());
            } else if (level < 0 && -level < levelCount) {
                // Count from the end
                row.put(column, path.getName(levelCount + level - 1).toString());
            }
        }

        return row;
    }

    private String getPath(Path path) {
        return path.toString();
    }

    private String getBasename(Path path) {
        String filename = path.getFileName().toString();
        String ext = getExtension(path);
        // The extra 1 removes the dot, so "x.tar.gz" becomes "x"; a name with no matched extension
        // is kept whole.
        if (ext != null)
            filename = filename.substring(0, filename.length() - ext.length() - 1);
        return filename;
    }

    private String getExtension(Path path) {
        String filename = path.getFileName().toString();

        Matcher m = extensionPattern.matcher(filename);
        if (m.find()) {
            // substring(1) drops the leading dot that the pattern includes; null is returned when
            // nothing matches.
            return m.group().substring(1);
        } else {
            return null;
        }
    }

    private String getLastModified(ManagedFolderHandler.ManagedFolderListingItem item) {
        // The timestamp is stored as a UTC string, although getSchema types this column as DATE.
        return DKUDateUtils.isoFormatUTC(item.lastModified); // ISO8601
    }

    private long getSize(ManagedFolderHandler.ManagedFolderListingItem item) {
        return item.size;
    }
}
