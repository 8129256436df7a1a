package com.daltetra.dip.transactions.fs.ifaces;

import com.daltetra.dip.transactions.fs.FileContent;
import com.daltetra.dip.transactions.fs.RelFile;

import java.io.IOException;

/**
 * Writable counterpart of ReadOnlyFS. As on the read side, most operations take either a RelFile
 * or a String path. Each pair is meant to act alike.
 */
public interface ReadWriteFS extends ReadOnlyFS {
    /**
     * The boolean results of delete and makeDirectory report whether the call did anything.
     */
    public boolean deleteFile(RelFile path) throws IOException;
    public boolean deleteDirectory(RelFile path) throws IOException;
    public boolean makeDirectory(RelFile path) throws IOException;
    /**
     * Takes the same FileContent type that readContentUnsafe returns, so read content can be
     * written back unchanged.
     */
    public void writeContentUnsafeNoMkdir(RelFile path, FileContent content) throws IOException;
    public <T> void writeObjectNoMkdir(String path, T o) throws IOException;

    public boolean deleteFile(String path) throws IOException;
    public boolean deleteDirectory(String path) throws IOException;
    public boolean makeDirectory(String path) throws IOException;
    public void writeStringUTF8NoMkdir(String path, String content) throws IOException;
    public <T> void writeObjectUnsafeNoMkdir(String path, T o) throws IOException;
    public <T> void writeObjectNoMkdir(RelFile path, T o) throws IOException;

    public <T> void writeObject(RelFile path, T o) throws IOException;
    public <T> void writeObjectUnsafe(RelFile path, T o) throws IOException;
    public <T> void writeObject(String path, T o) throws IOException;
    public <T> void writeObjectUnsafe(String path, T o) throws IOException;

    public void writeStringUTF8(String path, String content) throws IOException;
    public void writeStringUTF8(RelFile folder, String content) throws IOException;
    public void copyFile(RelFile sourceFile, RelFile targetFile) throws IOException;
    public void moveFile(RelFile sourceFile, RelFile targetFile) throws IOException;
    public void copyRelFile(RelFile sourceRelFile, RelFile destinationRelFile) throws IOException;
    public void writeBytes(RelFile path, byte[] bytes) throws IOException;
    public void writeBytes(String path, byte[] bytes) throws IOException;

    public void writeStringUTF8NoMkdir(RelFile path, String s) throws IOException;
    public <T> void writeObjectUnsafeNoMkdir(RelFile path, T o) throws IOException;
    public void writeBytesUnsafeNoMkdir(RelFile path, byte[] bytes) throws IOException;
    public void setWritable(RelFile file, boolean canWrite) throws IOException;

}
