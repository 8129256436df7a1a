/*
 * Lists the visualization themes a dashboard can use, as id, name and type items. listThemes first
 * adds every built-in theme from the registry, tagged "builtin", then the custom themes read from
 * the DAO inside a read transaction, tagged "custom". mapTheme shapes both sources the same way,
 * and execute reports the list together with its size.
 */
package com.daltetra.dip.server.cobuild.tools.dashboards;

import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.NoInput;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.theming.dao.DSSVisualizationThemeDAO;
import com.daltetra.dip.theming.model.DSSBuiltinThemesRegistry;
import com.daltetra.dip.theming.model.DSSVisualizationTheme;
import com.daltetra.dip.transactions.ifaces.Transaction;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.springframework.beans.factory.annotation.Autowired;

public class CobuildListDashboardThemesTool extends CobuildTool<NoInput, CobuildListDashboardThemesTool.Result> {

    public static final String TOOL_NAME = "list_dashboard_themes";

    /**
     * A plain projection of a theme: id and name come from the theme, and type is either "builtin"
     * or "custom".
     */
    public static final class ThemeItem {
        public String id;
        public String name;
        public String type;
    }

    /**
     * count is always themes.size(), so an empty listing gives count 0.
     */
    public record Result(List<ThemeItem> themes, int count) {}

    public static CobuildToolMeta<NoInput, Result> META = new CobuildToolMeta<>() {
        @Override public String toolName() { return TOOL_NAME; }
        @Override public String description() {
            return "List all available dashboard themes (built-in and custom). " +
                    "Use the returned id to apply a theme via patch_dashboard.";
        }
        @Override public Class<NoInput> requestClass() { return NoInput.class; }
        @Override public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
            return List.of(Privileges.ProjectLevelPrivilegeType.READ_DASHBOARDS);
        }
        @Override public List<Predicate<LimitsStatusComputer.LicensedProfile>> requiredUserProfileCapabilities() { return List.of(
                lp -> lp.mayReadProjectContent
        ); }
        @Override public CobuildTool<NoInput, Result> buildHandler() { return new CobuildListDashboardThemesTool(); }
    };

    @Autowired private TransactionService transactionService;
    @Autowired private DSSBuiltinThemesRegistry builtinThemesRegistry;
    @Autowired private DSSVisualizationThemeDAO themeDAO;
    @Autowired private IPermissionsService permissionsService;

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, NoInput request, Result result) {
        return CobuildWt1Event.NO_EVENT;
    }

    @Override
    public Result execute(ToolExecutionContext context, NoInput request) throws Exception {
        List<ThemeItem> themes = listThemes(context);
        return new Result(themes, themes.size());
    }

    private List<ThemeItem> listThemes(ToolExecutionContext context) throws Exception {
        List<ThemeItem> themes = new ArrayList<>();

        // Built-in themes are read outside the transaction and appear first, in the order the
        // registry map's values iterate.
        builtinThemesRegistry.getAll().values().forEach(theme -> themes.add(mapTheme(theme, "builtin")));

        List<DSSVisualizationTheme> customThemes;
        try (Transaction ignored = transactionService.beginRead()) {
            // READ_DASHBOARDS is checked again against the caller's auth context before listUnsafe
            // runs. If the check throws, try-with-resources closes the transaction and no list is
            // returned.
            permissionsService.checkProjectPrivileges(context.authCtx(), context.projectKey(),
                new Privileges.ProjectLevelPrivilegeType[]{Privileges.ProjectLevelPrivilegeType.READ_DASHBOARDS});
            customThemes = themeDAO.listUnsafe();
        }

        // Custom themes are appended after the built-in ones. Neither list is filtered, and no
        // duplicate id is removed.
        customThemes.forEach(theme -> themes.add(mapTheme(theme, "custom")));

        return themes;
    }

    private ThemeItem mapTheme(DSSVisualizationTheme theme, String type) {
        ThemeItem item = new ThemeItem();
        item.id = theme.getId();
        item.name = theme.getName();
        item.type = type;
        return item;
    }
}
