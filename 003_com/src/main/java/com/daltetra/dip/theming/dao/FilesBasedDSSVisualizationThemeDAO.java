/*
 * Stores visualization themes as JSON files under theming/dss-visualization, one "<id>.json" file
 * per theme, read and written through the current transaction. A lookup falls back to the built-in
 * themes registry when no file exists, so a stored file overrides the built-in theme with the same
 * id. list() merges both sources: built-ins sorted by id without the default theme, then each
 * stored theme, which replaces any built-in with its id.
 */
package com.daltetra.dip.theming.dao;

import com.daltetra.dip.dao.AbstractGlobalDAO;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.theming.model.DSSBuiltinThemesRegistry;
import com.daltetra.dip.theming.model.DSSVisualizationTheme;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.transactions.ifaces.TransactionRef;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class FilesBasedDSSVisualizationThemeDAO extends AbstractGlobalDAO<DSSVisualizationTheme> implements DSSVisualizationThemeDAO {
    public static final RelFile root = new RelFile("theming", "dss-visualization");
    private final DSSBuiltinThemesRegistry dssBuiltinThemesRegistry;


    public FilesBasedDSSVisualizationThemeDAO(DSSBuiltinThemesRegistry dssBuiltinThemesRegistry) {
        this.dssBuiltinThemesRegistry = dssBuiltinThemesRegistry;
    }

    @Override
    protected String getType() {
        return "DSS Visualization theme";
    }

    /**
     * Removes only the stored file; a built-in theme with the same id stays visible through
     * getOrNull afterwards.
     */
    @Override
    public void delete(String id) throws IOException {
        RelFile daoFile = getDAOFile(id);
        RWTransactionRef tr = TransactionContext.retrieveWrite();
        tr.deleteFile(daoFile);
    }

    @Override
    public int approximateCount() throws IOException {
        TransactionRef t = TransactionContext.retrieveRead();
        if (!t.isDirectory(root)) {
            return 0;
        }
        return t.listFiles(root).size();
    }

    @Override
    protected DSSVisualizationTheme getMandatory(String id, boolean unsafe) throws IOException {
        DSSVisualizationTheme obj = getOrNull(id, unsafe);
        if (obj == null) {
            throw new NotFoundException(getType() + " does not exist: " + id);
        }
        return obj;
    }

    @Override
    protected DSSVisualizationTheme getOrNull(String id, boolean unsafe) throws IOException {
        RelFile file = getDAOFile(id);
        TransactionRef t = TransactionContext.retrieveRead();
        // With no file, the built-in theme is returned, or null when the id is not built in
        // either.
        if (!t.isFile(file)) {
            return dssBuiltinThemesRegistry.get(id);
        }

        DSSVisualizationTheme theme = unsafe
                ? t.readObjectUnsafe(file, DSSVisualizationTheme.class)
                : t.readObject(file, DSSVisualizationTheme.class);

        // The id comes from the file name and overrides any id stored inside the JSON.
        theme.setId(id);

        return theme;
    }

    protected List<DSSVisualizationTheme> list(boolean unsafe) throws IOException {
        TransactionRef t = TransactionContext.retrieveRead();

        // Collected into a mutable ArrayList because the loop below removes and appends entries.
        ArrayList<DSSVisualizationTheme> dssVisualizationThemes = dssBuiltinThemesRegistry.getAll().entrySet().stream()
                // Filter out the default theme
                .filter(e -> !Objects.equals(e.getKey(), DSSVisualizationTheme.DEFAULT_DSS_VISUALIZATION_THEME_ID))
                .sorted(Map.Entry.comparingByKey())
                .map(Map.Entry::getValue)
                .collect(Collectors.toCollection(ArrayList::new));

        if (t.isDirectory(root)) {
            for (RelFile file : t.listFiles(root)) {
                String id = StringUtils.removeEnd(file.getLeafName(), ".json");
                // A stored file replaces the built-in theme with the same id; for example
                // "__dku_pastel1__.json" removes the built-in Pastel entry and appends the stored
                // one, so stored themes follow the remaining built-ins. The default theme is
                // filtered only from built-ins, so a stored file with its id is still listed.
                dssVisualizationThemes.removeIf(existing -> Objects.equals(existing.getId(), id));
                dssVisualizationThemes.add(getMandatory(id, unsafe));
            }
        }

        return dssVisualizationThemes;
    }


    protected RelFile getDAOFile(String id) {
        return new RelFile(root, id + ".json");
    }

    @Override
    public void save(DSSVisualizationTheme theme) throws IOException {
        RWTransactionRef tr = TransactionContext.retrieveWrite();
        // The file name is derived from the theme id, so saving a theme with a built-in id creates
        // an override file.
        RelFile file = getDAOFile(theme.getId());
        tr.writeObject(file, theme);
    }
}
