/*
 * Declares generic per-project storage for objects of type T, addressed either by a project key
 * and id or by an AnyLoc. Lookups come in OrNull and Mandatory forms, each with an Unsafe variant.
 * The interface also covers listing, deletion, existence checks, approximate counting, unique id
 * generation and saving.
 */
package com.daltetra.dip.dao;

import com.daltetra.dip.util.AnyLoc;

import java.io.IOException;
import java.util.List;

import org.jspecify.annotations.Nullable;

public interface IStandardDAO<T> {

	public T getOrNull(String projectKey, String id) throws IOException;

	public T getOrNullUnsafe(String projectKey, String id) throws IOException;

	public T getMandatory(String projectKey, String id) throws IOException;

	public T getMandatoryUnsafe(String projectKey, String id) throws IOException;

	public void delete(String projectKey, String id) throws IOException;

	public T getOrNull(AnyLoc loc) throws IOException;
	public T getOrNullUnsafe(AnyLoc loc) throws IOException;
	public @Nullable T getOrNullUnsafeNoFail(AnyLoc loc);
	public T getMandatory(AnyLoc loc) throws IOException;
	public T getMandatoryUnsafe(AnyLoc loc) throws IOException;

	public List<T> list (String projectKey) throws IOException;
	public List<T> listUnsafe(String projectKey) throws IOException;

	public int approximateCount(String projectKey) throws IOException;

	public String generateUniqueId(String projectKey) throws IOException;

	public boolean exists(String projectKey, String id) throws IOException;

	/**
	 * Takes no project key or id, unlike the lookup methods.
	 */
	public void save(T obj) throws IOException;

}
