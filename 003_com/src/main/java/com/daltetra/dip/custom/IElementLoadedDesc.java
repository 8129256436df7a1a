/*
 * A loaded plugin element exposes its type, its parameter descriptions and a settable folder name,
 * beyond what setupable components need.
 */
package com.daltetra.dip.custom;

import com.daltetra.dip.autoconfig.ParamDesc;
import com.daltetra.dip.plugins.PluginsSetupService;

import java.util.List;

public interface IElementLoadedDesc extends PluginsSetupService.SetupableComponentLoadedDesc {
	public String getType();
	public void setFolderName(String folder);
	public String getFolderName();
	public List<ParamDesc> getParams();
}
