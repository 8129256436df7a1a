/*
 * Checks a plugin description and its installed wrapper. The wrapper must carry a description. The
 * description needs a human-readable id, a version accepted by PluginVersionUtils, and metadata
 * with a non-blank label, description and author.
 */
package com.daltetra.gh.core.services.validation.validators;

import static com.daltetra.gh.core.utils.ValidatorUtils.validateThat;

import com.daltetra.gh.core.models.plugins.InstalledPluginDesc;
import com.daltetra.gh.core.models.plugins.PluginDesc;
import com.daltetra.gh.core.models.plugins.install.PluginVersionUtils;
import com.daltetra.gh.core.utils.IdentifiersUtils;
import com.daltetra.gh.core.visitors.IInstalledPluginDescVisitor;

import org.apache.commons.lang3.StringUtils;

public class InstalledPluginDescValidator implements IInstalledPluginDescVisitor {
    @Override
    public void visit(InstalledPluginDesc installedPluginDesc) {
        validateThat(installedPluginDesc.desc != null, "Plugin description is required");
    }

    @Override
    public void visit(PluginDesc pluginDesc) {
        IdentifiersUtils.validateThatIsHumanReadableId(pluginDesc.id, "Plugin ID");
        // Null is checked before PluginVersionUtils.isValid is called, and the version is quoted
        // in the message.
        validateThat(pluginDesc.version != null && PluginVersionUtils.isValid(pluginDesc.version),
                "Plugin version %s is not valid", pluginDesc.version);

        // Metadata presence is checked before its fields are read; each later message names the
        // plugin id so the failing plugin can be found.
        validateThat(pluginDesc.meta != null, "Plugin metadata is required for plugin with ID: %s", pluginDesc.id);
        validateThat(StringUtils.isNotBlank(pluginDesc.meta.label), "Plugin label is required for plugin with ID: %s", pluginDesc.id);
        validateThat(StringUtils.isNotBlank(pluginDesc.meta.description), "Plugin description is required for plugin with ID: %s", pluginDesc.id);
        validateThat(StringUtils.isNotBlank(pluginDesc.meta.author), "Plugin author is required for plugin with ID: %s", pluginDesc.id);
    }
}
