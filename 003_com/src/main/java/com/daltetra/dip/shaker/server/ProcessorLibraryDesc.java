/*
 * Builds the processor library shown for one language: translated labels for every tag and every
 * category, plus a description of each given processor meta. Each description goes into a flat
 * list and into its category's list. Admin parameters keyed by processor name can hide a processor
 * from the library display or mark it disabled, but it still stays listed. Only the
 * explicit-conditions filter processor, and any meta whose describe returns null, are left out
 * entirely.
 */
package com.daltetra.dip.shaker.server;

import com.daltetra.dip.i18n.TranslationService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.shaker.processors.Category;
import com.daltetra.dip.shaker.processors.ProcessorMeta;
import com.daltetra.dip.shaker.processors.ProcessorTag;
import com.daltetra.dip.shaker.processors.filtering.FilterAndFlagOnExplicitConditions;
import com.daltetra.dip.utils.Params;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;

public class ProcessorLibraryDesc {
	public static class TagDesc {
		public String id;
		public String label;
		public TagDesc(String id, String label) {
			this.id = id;
			this.label = label;
		}
	}
	
	public static class CategoryDesc {
		public String id;
		public String enName;

		public CategoryDesc(String id, String label) {
			this.id = id;
			this.enName = label;
		}
		public List<ProcessorDesc> processors  = new ArrayList<>();
	}
	
	public List<ProcessorDesc> processors  = new ArrayList<>();
	public List<TagDesc> tags = new ArrayList<>(); 
	public List<CategoryDesc> categories = new ArrayList<>();
	
	/**
	 * A processor counts as enabled unless the parameter dku.prepare.processors.<name>.enabled is
	 * explicitly false.
	 */
	public static boolean disabledByAdmin(Params p, ProcessorMeta<?,?> meta) {
		return !p.getBoolParam("dku.prepare.processors." + meta.getName() + ".enabled", true);
	}
	
	/**
	 * The default passed in comes from the processor's own description, so the parameter overrides
	 * it only when it is set.
	 */
	private static boolean displayedInLibrary(Params p, ProcessorMeta<?,?> meta, boolean defaultValue) {
		return p.getBoolParam("dku.prepare.processors." + meta.getName() + ".displayInLibrary", defaultValue);
	}
	
	public ProcessorLibraryDesc(Params p, String language, Collection<ProcessorMeta<?, ?>> processorMetas) {
		// Matched with List.contains, so equals on the meta decides which entries are skipped.
		List<ProcessorMeta<?, ?>> ignoredProcessors = List.of(FilterAndFlagOnExplicitConditions.META_FILTER);
		TranslationService sts = SpringUtils.getBean(TranslationService.class);
		for (ProcessorTag tag : ProcessorTag.values()) {
			tags.add(createTagDesc(language, sts, tag));
		}
		for (Category category : Category.values()) {
			categories.add(createCategoryDesc(language, sts, category));
		}
		
		for (ProcessorMeta<?,?> processorMeta: processorMetas) {
			if (ignoredProcessors.contains(processorMeta)) continue;
			
			ProcessorDesc processorDesc = buildProcessorDesc(p, processorMeta, language);
			if (processorDesc != null) {
				processors.add(processorDesc); // add to global list
				findOrCreateCategory(language, sts, processorMeta.getCategory()).processors.add(processorDesc); // add to corresponding category
			}
		}
	}

	/**
	 * The constructor adds every Category value first, so the lookup normally finds the entry.
	 * orElse still builds and translates a fallback on each call, and that fallback is never added
	 * to categories.
	 */
	private CategoryDesc findOrCreateCategory(String language, TranslationService sts, Category category) {
		return categories.stream().filter(c -> c.id.equals(category.name())).findFirst().orElse(createCategoryDesc(language, sts, category)); 
	}

	private static TagDesc createTagDesc(String language, TranslationService sts, ProcessorTag tag) {
		String tagLabel = sts.translateNoContext(language, tag.getLabelTranslationId(), tag.getLabel());
		return new TagDesc(tag.name(), tagLabel);
	}

	private static CategoryDesc createCategoryDesc(String language, TranslationService sts, Category category) {
		String categoryLabel = sts.translateNoContext(language, category.getLabelTranslationId(), category.getLabel());
		return new CategoryDesc(category.name(), categoryLabel);
	}
	
	/**
	 * Returns null only when describe fails. If the default params cannot be instantiated, the
	 * processor is kept, defaultParams is left as describe set it, and the failure is only logged.
	 * Help falls back to the tooltip when the meta has none.
	 */
	private static ProcessorDesc buildProcessorDesc(Params p, ProcessorMeta<?,?> meta, String language) {
		ProcessorDesc pdesc = meta.describe(language);
		if (pdesc == null) {
			logger.warn(String.format("Unable to describe processor %s. Ignoring it.", meta.getName()));
			return null;
		} else {
			pdesc.plugin = meta.plugin;
			try {
				pdesc.defaultParams = meta.stepParamClass().newInstance();
			} catch (Exception e) {
				logger.info(String.format("Unable to create new parameter class of processor %s. Ignoring the default parameters", pdesc.type), e);
			}
		}
		pdesc.tags = Lists.newArrayList(meta.getTags());
		pdesc.help = meta.getHelp(language);
		if (pdesc.help == null) {
			pdesc.help = pdesc.tooltip;
		}
		pdesc.docPage = meta.getDocPage();
		pdesc.displayInLibrary = displayedInLibrary(p, meta, pdesc.displayInLibrary);
		pdesc.disabledByAdmin = disabledByAdmin(p, meta);
		return pdesc;
	}
	
	private final static Logger logger = Logger.getLogger("dku.shaker.processors.library");
}
