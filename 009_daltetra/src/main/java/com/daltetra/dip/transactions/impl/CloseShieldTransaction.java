/*
 * Wraps a transaction so that closing the wrapper only detaches it from the thread's
 * TransactionContext and never ends the underlying transaction. Every read, listing, attribute and
 * resolve call is forwarded unchanged to the wrapped transaction, so the wrapper sees the same
 * files and the same aliveness. close expects exactly one attached transaction before detaching
 * and none afterwards, and it fails through the TransactionContext assertions otherwise. Both
 * constructors store the target and a detachOnClose flag; the single-argument constructor sets the
 * flag to true.
 */
package com.daltetra.dip.transactions.impl;

import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.fs.FileContent;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.ifaces.RelFileAttribute;
import com.daltetra.dip.transactions.fs.utils.RelFileFilter;
import com.daltetra.dip.transactions.ifaces.Transaction;

import java.io.File;
import java.io.IOException;
import java.util.List;
import com.daltetra.dip.transactions.ifaces.TransactionRef;

public class CloseShieldTransaction implements Transaction {
	/**
	 * The transaction receiving every delegated call; it is never closed through this wrapper.
	 */
	private final Transaction t;

	public CloseShieldTransaction(Transaction t){
		this.t = t;
		this.detachOnClose = true;
	}

	/**
	 * Deliberately does not call close on the wrapped transaction, so its lock and state outlive
	 * this wrapper.
	 */
	@Override
	public void close() {
		// Only detach transaction
		TransactionContext.assertAttachedTransaction();
		TransactionContext.detach(this);
		// After detach the thread must be left with no attached transaction.
		TransactionContext.assertNoAttachedTransaction();
	}

	// Everything else is delegated to the wrapped transaction

	@Override
	public boolean isAlive() {
		// Aliveness mirrors the wrapped transaction, so it stays true after this wrapper is closed
		// as long as the wrapped one is open.
		return this.t.isAlive();
	}
	@Override
	public File resolve(RelFile file) {
		// Resolution is done entirely by the wrapped transaction.
		return this.t.resolve(file);
	}
	@Override
	public List<RelFile> listFilesUnordered(RelFile file) throws IOException {
		return this.t.listFilesUnordered(file);
	}
	@Override
	public RelFileAttribute getAttributes(RelFile file) throws IOException {
		return this.t.getAttributes(file);
	}
	@Override
	public FileContent readContentUnsafe(RelFile file) throws IOException {
		// The unsafe read variants are passed straight through without any extra checks here.
		return this.t.readContentUnsafe(file);
	}
	@Override
	public boolean isFile(RelFile file) throws IOException {
		return this.t.isFile(file);
	}
	@Override
	public boolean isDirectory(RelFile file) throws IOException {
		return this.t.isDirectory(file);
	}
	@Override
	public long getLastModified(RelFile file) throws IOException {
		return this.t.getLastModified(file);
	}
	@Override
	public long getLength(RelFile file) throws IOException {
		return this.t.getLength(file);
	}
	@Override
	public List<RelFile> listFiles(String path) throws IOException {
		return this.t.listFiles(path);
	}
	@Override
	public <T> T readObject(RelFile file, Class<T> clazz) throws IOException {
		// Explicit type witnesses keep the generic return type tied to clazz in each readObject
		// variant.
		return this.t.<T>readObject(file, clazz);
	}
	@Override
	public <T> T readObject(String path, Class<T> clazz) throws IOException {
		return this.t.<T>readObject(path, clazz);
	}
	@Override
	public String readStringUTF8(String path) throws IOException {
		return this.t.readStringUTF8(path);
	}
	@Override
	public boolean isFile(String path) throws IOException {
		return this.t.isFile(path);
	}
	@Override
	public boolean isDirectory(String path) throws IOException {
		return this.t.isDirectory(path);
	}
	@Override
	public <T> T readObjectUnsafe(String path, Class<T> clazz) throws IOException {
		return this.t.<T>readObjectUnsafe(path, clazz);
	}
	@Override
	public String dumpTree() throws IOException {
		return this.t.dumpTree();
	}
	@Override
	public List<RelFile> listRecursive(RelFile file) throws IOException {
		return this.t.listRecursive(file);
	}
	@Override
	public List<RelFile> listRecursive(String path) throws IOException {
		return this.t.listRecursive(path);
	}
	@Override
	public boolean exists(RelFile file) throws IOException {
		return this.t.exists(file);
	}
	@Override
	public boolean exists(String path) throws IOException {
		return this.t.exists(path);
	}
	@Override
	public List<RelFile> listFiles(RelFile file) throws IOException {
		return this.t.listFiles(file);
	}
	@Override
	public List<RelFile> listFiles(RelFile file, RelFileFilter filter) throws IOException {
		return this.t.listFiles(file, filter);
	}
	@Override
	public List<RelFile> listFiles(String path, RelFileFilter filter) throws IOException {
		return this.t.listFiles(path, filter);
	}
	@Override
	public long getLastModified(String path) throws IOException {
		return this.t.getLastModified(path);
	}
	@Override
	public long getLength(String path) throws IOException {
		return this.t.getLength(path);
	}
	@Override
	public <T> T readObjectDefault(String path, Class<T> clazz) throws IOException {
		// Default-value reads keep the wrapped transaction's handling of absent files.
		return this.t.<T>readObjectDefault(path, clazz);
	}
	@Override
	public <T> T readObjectDefault(RelFile file, Class<T> clazz) throws IOException {
		return this.t.<T>readObjectDefault(file, clazz);
	}
	@Override
	public byte[] readBytes(RelFile file) throws IOException {
		return this.t.readBytes(file);
	}
	@Override
	public byte[] readBytes(String path) throws IOException {
		return this.t.readBytes(path);
	}
	@Override
	public <T> T readObjectUnsafe(RelFile file, Class<T> clazz) throws IOException {
		return this.t.<T>readObjectUnsafe(file, clazz);
	}
	@Override
	public byte[] readBytesUnsafe(RelFile file) throws IOException {
		return this.t.readBytesUnsafe(file);
	}
	@Override
	public String readStringUTF8(RelFile file) throws IOException {
		return this.t.readStringUTF8(file);
	}
	@Override
	public <T> T readObjectDefaultUnsafe(String path, Class<T> clazz) throws IOException {
		return this.t.<T>readObjectDefaultUnsafe(path, clazz);
	}
	@Override
	public <T> T readObjectDefaultUnsafe(RelFile file, Class<T> clazz) throws IOException {
		return this.t.<T>readObjectDefaultUnsafe(file, clazz);
	}
	@Override
	public boolean getCanWrite(RelFile file) throws IOException {
		return this.t.getCanWrite(file);
	}

	/**
	 * Accepts a TransactionRef and an explicit detachOnClose flag instead of defaulting it to
	 * true.
	 */
	public CloseShieldTransaction(TransactionRef t, boolean detachOnClose) {
		this.t = t;
		this.detachOnClose = detachOnClose;
	}
	/**
	 * Set by both constructors.
	 */
	private final boolean detachOnClose;
}
