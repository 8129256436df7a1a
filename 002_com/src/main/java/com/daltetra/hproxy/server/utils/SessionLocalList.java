/*
 * A List whose contents belong to a session. Each call fetches, through SessionLocalObject, the
 * ArrayList for the session id attached to the current thread, creating an empty one on first use,
 * and delegates to it. Threads in different sessions therefore see separate lists through one
 * shared instance, while threads that never entered a session share the default one. Each method
 * is synchronized on this wrapper only while the delegated call runs.
 */
package com.daltetra.hproxy.server.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.Callable;

public class SessionLocalList<T> implements List<T> {

	private SessionLocalObject<List<T>> slo;

	public SessionLocalList(String name) {
		slo = new SessionLocalObject<>(new Callable<List<T>>() {

			@Override
			public List<T> call() throws Exception {
				return new ArrayList<T>();
			}
		}, name);
	}

	private synchronized List<T> getList() {
		return slo.get();
	}

	/**
	 * Drops the current session's list, so the next access creates a fresh empty one.
	 */
	public synchronized void removeFromSession() {
		slo.removeFromSession();
	}

	@Override
	public synchronized boolean add(T element) {
		return getList().add(element);
	}

	@Override
	public synchronized void add(int index, T element) {
		getList().add(index, element);
	}

	@Override
	public synchronized boolean addAll(Collection<? extends T> c) {
		return getList().addAll(c);
	}

	@Override
	public synchronized boolean addAll(int index, Collection<? extends T> c) {
		return getList().addAll(index, c);
	}

	@Override
	public synchronized void clear() {
		getList().clear();
	}

	@Override
	public synchronized boolean contains(Object o) {
		return getList().contains(o);
	}

	@Override
	public synchronized boolean containsAll(Collection<?> c) {
		return getList().containsAll(c);
	}

	@Override
	public synchronized T get(int index) {
		return getList().get(index);
	}

	@Override
	public synchronized int indexOf(Object o) {
		return getList().indexOf(o);
	}

	@Override
	public synchronized boolean isEmpty() {
		return getList().isEmpty();
	}

	/**
	 * The returned iterator, like listIterator and subList, is a live view of the session's
	 * ArrayList. Any later use of it happens outside this method's lock.
	 */
	@Override
	public synchronized Iterator<T> iterator() {
		return getList().iterator();
	}

	@Override
	public synchronized int lastIndexOf(Object o) {
		return getList().lastIndexOf(o);
	}

	@Override
	public synchronized ListIterator<T> listIterator() {
		return getList().listIterator();
	}

	@Override
	public synchronized ListIterator<T> listIterator(int index) {
		return getList().listIterator(index);
	}

	@Override
	public synchronized boolean remove(Object o) {
		return getList().remove(o);
	}

	@Override
	public synchronized T remove(int index) {
		return getList().remove(index);
	}

	@Override
	public synchronized boolean removeAll(Collection<?> c) {
		return getList().removeAll(c);
	}

	@Override
	public synchronized boolean retainAll(Collection<?> c) {
		return getList().retainAll(c);
	}

	@Override
	public synchronized T set(int index, T element) {
		return getList().set(index, element);
	}

	@Override
	public synchronized int size() {
		return getList().size();
	}

	@Override
	public synchronized List<T> subList(int fromIndex, int toIndex) {
		return getList().subList(fromIndex, toIndex);
	}

	@Override
	public synchronized Object[] toArray() {
		return getList().toArray();
	}

	/**
	 * The method's own T shadows the list's T, which matches the generic array conversion declared
	 * by List.
	 */
	@Override
	public synchronized <T> T[] toArray(T[] a) {
		return getList().toArray(a);
	}
}
