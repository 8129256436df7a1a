package com.daltetra.gh.core.storage.custom_pages;

import com.daltetra.gh.core.models.custom_pages.CustomPage;
import com.daltetra.gh.core.storage.IItemBasedDAO;

/**
 * Custom pages keyed by their id; the same type is stored and returned.
 */
public interface ICustomPageDAO extends IItemBasedDAO<String, CustomPage, CustomPage> {
}
