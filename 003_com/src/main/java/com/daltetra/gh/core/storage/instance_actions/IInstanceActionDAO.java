package com.daltetra.gh.core.storage.instance_actions;

import com.daltetra.gh.core.models.actions.InstanceAction;
import com.daltetra.gh.core.storage.IItemBasedDAO;

/**
 * Instance actions keyed by their id; the same type is stored and returned.
 */
public interface IInstanceActionDAO extends IItemBasedDAO<String, InstanceAction, InstanceAction> {
}
