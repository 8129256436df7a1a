/*
 * Spills per-location collections of doubles or strings to numbered temporary files, so
 * aggregations over many distinct values need not keep them all in memory. Subclasses call
 * needFlush for each handled value and, when it returns true, pass their TreeMap from location to
 * values to flushDoubleToDisk or flushStringToDisk; each flush merges the previous file with the
 * map into the next file and deletes the previous one. A record is a location int, a value count
 * int and that many doubles or modified-UTF strings, in ascending location order. After the last
 * flush, readValues streams the final file to the visitor and can record offsets so that
 * readValues(loc, visitor) later seeks to a single location.
 */
package com.daltetra.dip.pivot.backend.dss.aggregators;

import com.daltetra.dip.DSSTempUtils;
import com.daltetra.dip.io.ColumnBlock;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.input.CountingInputStream;

import gnu.trove.TDoubleCollection;
import gnu.trove.iterator.TDoubleIterator;
import gnu.trove.map.TIntLongMap;
import gnu.trove.map.hash.TIntLongHashMap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

import java.io.RandomAccessFile;

public abstract class FlushableAggregator implements AutoCloseable {
    private final int passNumber;
    private AutoDelete tempFolder;
    private String linoFileName;
    private int numberOfHandleBeforeFlush;
    private int tensorLength; 

    /**
     * Receives the values of one location: beginRead with the location and value count, then one
     * handle call per value, then endRead.
     */
    public interface Visitor{
        void handleString(String value) throws IOException;
        void handleDouble(double value) throws IOException;
        void beginRead(int location,int length);
        void endRead(int location);
    }

    /**
     * Forwards each callback to every wrapped visitor in the iterable's order, so several
     * consumers can share one pass over the file.
     */
    public static class VisitorManager implements Visitor{
        private final Iterable<Visitor> visitors;

        public VisitorManager(Iterable<Visitor> visitors) {
            this.visitors = visitors;
        }

        @Override
        public void handleString(String value) throws IOException {
            for(Visitor visitor : visitors){
                visitor.handleString(value);
            }
        }

        @Override
        public void handleDouble(double value) throws IOException {
            for(Visitor visitor : visitors){
                visitor.handleDouble(value);
            }
        }

        @Override
        public void beginRead(int location,int length) {
            for(Visitor visitor : visitors){
                visitor.beginRead(location,length);
            }
        }

        @Override
        public void endRead(int location) {
            for(Visitor visitor : visitors){
                visitor.endRead(location);
            }
        }
    }



    /**
     * Number of completed flushes; the newest file carries the suffix timesFlushed - 1, so zero
     * means everything is still in memory.
     */
    private int timesFlushed = 0;
    private RandomAccessFile raf;
    /**
     * Maps a location to the byte offset of its record header in the newest file; absent keys
     * return -1.
     */
    private TIntLongMap locMapping;
    protected Visitor visitor;
    protected ColumnBlock.MemoryType memType;

    /**
     * tensorLength bounds the locations read back; the countdown starts at passNumber, so the
     * first flush comes on the passNumber + 1st needFlush call.
     */
    public FlushableAggregator(String column, int passNumber,int tensorLength) {
        this.passNumber = passNumber;
        numberOfHandleBeforeFlush = passNumber;
        this.tensorLength = tensorLength;

        // If the temp folder cannot be obtained, the error is only logged and construction still
        // completes.
        try {
            tempFolder = DSSTempUtils.getTempFolder("aggregators");
            linoFileName = "aggregations_" + column.replace('/', '_');
        } catch (IOException e) {
            logger.error("Cannot create tempFile distinct aggregation will not work");
        }
    }

    protected void flushDoubleToDisk(TreeMap<Integer, ?> values) throws IOException {
        flushToDisk(values, true);
    }

    protected void flushStringToDisk(TreeMap<Integer, ?> values) throws IOException {
        flushToDisk(values, false);
    }

    /**
     * Resets the countdown and increments timesFlushed after writing, so the next flush reads the
     * file just written as its previous file.
     */
    private void flushToDisk(TreeMap<Integer, ?> values,boolean isDoubles) throws IOException{
        writeValues(values,isDoubles);
        numberOfHandleBeforeFlush = passNumber;
        timesFlushed++;
    }

    // Merges the previous flush file with the in-memory values (both ordered by location) into a new file
    private void writeValues(final TreeMap<Integer, ?> values,boolean isDoubles) throws IOException{
        File previousFile = new File(tempFolder, linoFileName + (timesFlushed -1) + ".agg");
        try(DataInputStream inputStream = retrieveInputStream(previousFile);
                DataOutputStream outputStream = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(new File(tempFolder, linoFileName + timesFlushed + ".agg").toPath())))){
            // Integer.MAX_VALUE marks an exhausted source, both for the file here and, through key
            // below, for the map.
            int locInFile = inputStream == null ? Integer.MAX_VALUE : inputStream.readInt();

            while (locInFile != Integer.MAX_VALUE || !values.isEmpty()) {

                // pollFirstEntry removes the entry, so the in-memory map is empty once the flush
                // is done.
                Map.Entry<Integer, ?> entry = values.pollFirstEntry();
                int key = entry != null ? entry.getKey() : Integer.MAX_VALUE;
                boolean writeMetadata = true;
                // Copies every file record whose location is not past the current key. Example:
                // the file holds location 3 with 2 values and location 7 with 1, and the map holds
                // 3 with 1 value and 5 with 2. Location 3 is written with count 2 + 1 = 3 and its
                // 2 old values, then the map value is appended without a header. Location 5 gets
                // its own header. With the map empty the key becomes MAX_VALUE, and location 7 is
                // copied.
                while (inputStream != null && locInFile <= key) {
                    outputStream.writeInt(locInFile);

                    final int length = inputStream.readInt();
                    outputStream.writeInt(length + (key == locInFile && entry != null? getSize(entry) : 0));

                    writeExistingValues(outputStream,inputStream, length, !isDoubles);
                    // When the file had this same location, the header already holds the combined
                    // count, so writeCurrentEntry must append values only.
                    writeMetadata = (locInFile != key);
                    try{
                        // End of file becomes the MAX_VALUE sentinel and leaves the copy loop.
                        locInFile = inputStream.readInt();
                    }catch(EOFException e){
                        locInFile = Integer.MAX_VALUE;
                        break;
                    }
                }
                if(entry != null){
                    writeCurrentEntry(outputStream, entry, writeMetadata, !isDoubles);
                }
            }
        }finally{
            // The previous file is deleted even when the merge throws; a failed delete is only
            // logged.
            try{
                DKUFileUtils.delete(previousFile);
            }catch(IOException e){
                logger.error("Cannot delete previous file for values");
            }
        }
    }

    /**
     * The file's records must appear in the same order as the ascending walk from 0 to
     * tensorLength - 1, with empty locations skipped; a mismatch throws IllegalArgumentException.
     */
    protected void readValues(final boolean readAsString,boolean storeLocation) throws IOException {
        if(storeLocation){
            // Sized to half the tensor length with load factor 0.5; -1 is the no-entry value for
            // both keys and values.
            locMapping = new TIntLongHashMap((tensorLength/2),0.5f,-1,-1); 
        }
        CountingInputStream countingInputStream = new CountingInputStream(new BufferedInputStream(Files.newInputStream(
                new File(tempFolder, linoFileName + (timesFlushed - 1) + ".agg").toPath())));

        try(DataInputStream dataInputStream = new DataInputStream(countingInputStream)){
            for (int i = 0; i < tensorLength; i++) {
                // The subclass decides which locations have no record, and it must agree with what
                // was written, because no record is read for them.
                if (!isLocationEmpty(i)) {
                    final int loc = dataInputStream.readInt();
                    // Offset of the location header, i.e. before the int just read
                    if(storeLocation)locMapping.put(loc,countingInputStream.getByteCount() - 4);
                    if(loc!=i){
                        throw new IllegalArgumentException(String.format("Expecting to read data for location '%d' but found '%d'",i,loc));
                    }
                    final int length = dataInputStream.readInt();

                    readValuesForLoc(dataInputStream,length, readAsString, i, visitor);
                }
            }
        }
    }

    /**
     * Random access to one location. It does nothing if nothing was ever flushed or the location
     * was not recorded, and it relies on an earlier readValues with storeLocation set to fill
     * locMapping.
     */
    public void readValues(int loc,Visitor visitor) throws IOException {
        if (hasBeenFlushed()){
            // Opened once and reused on later calls; close releases it.
            if(raf == null){
                raf = new RandomAccessFile(new File(tempFolder, linoFileName + (timesFlushed - 1) + ".agg"), "r");
            }
            final long position = locMapping.get(loc);
            if(position != locMapping.getNoEntryValue()){
                raf.seek(position);
                int fileLoc = raf.readInt();
                if(fileLoc!=loc){
                    throw new IllegalArgumentException(String.format("Expecting to read data for location '%d' but found '%d'",loc,fileLoc));
                }
                final int length = raf.readInt();
                // The value kind comes from memType rather than from an argument, so memType must
                // be set before this is called.
                readValuesForLoc(raf,length, memType == ColumnBlock.MemoryType.STRING, loc, visitor);
            }
        }
    }

    /**
     * Serves both the streaming input and the RandomAccessFile, since both implement DataInput;
     * length counts values, not bytes.
     */
    private void readValuesForLoc(DataInput dataInputStream, int length, boolean readAsString, int location, Visitor visitor) throws IOException {
        visitor.beginRead(location,length);
        while (length-- > 0) {
            if (readAsString) {
                visitor.handleString(dataInputStream.readUTF());
            } else {
                visitor.handleDouble(dataInputStream.readDouble());
            }
        }
        visitor.endRead(location);
    }

    protected abstract boolean isLocationEmpty(int loc);

    /**
     * Post-decrement: with passNumber 2 the calls see 2, 1 and 0, so the third call returns true,
     * and flushToDisk then resets the counter.
     */
    protected boolean needFlush(){
        return (numberOfHandleBeforeFlush--) == 0;
    }



    /**
     * The cast follows isDoubles: a string flush must hold Collection<String> values and a double
     * flush TDoubleCollection values.
     */
    private void writeCurrentEntry(DataOutputStream outputStream, Map.Entry<Integer, ?> entry, boolean writeMetadata, boolean writeAsStrings) throws IOException {
        if(writeAsStrings){
            Collection<String> stringValues = (Collection<String>) entry.getValue();
            if(writeMetadata){
                outputStream.writeInt(entry.getKey());
                outputStream.writeInt(stringValues.size());
            }
            for(String s : stringValues){
                outputStream.writeUTF(s);
            }
        }else{
            TDoubleCollection doubleValues = (TDoubleCollection) entry.getValue();
            if(writeMetadata){
                outputStream.writeInt(entry.getKey());
                outputStream.writeInt(doubleValues.size());
            }
            TDoubleIterator valueIterator = doubleValues.iterator();
            while (valueIterator.hasNext()) {
                outputStream.writeDouble(valueIterator.next());
            }
        }
    }

    private void writeExistingValues(DataOutputStream outputStream,DataInputStream inputStream,int length,boolean writeAsStrings) throws IOException{
        while (length-- > 0) {
            if (writeAsStrings) {
                outputStream.writeUTF(inputStream.readUTF());
            } else {
                outputStream.writeDouble(inputStream.readDouble());
            }
        }
    }

    /**
     * A missing file yields null, which writeValues treats as an empty previous file, as on the
     * first flush.
     */
    private DataInputStream retrieveInputStream(File file) throws IOException{
        if (file.exists()) {
            return new DataInputStream(new BufferedInputStream(Files.newInputStream(file.toPath())));
        }
        return null;
    }

    /**
     * Gives the value count added to an existing header during a merge; any value that is not a
     * TDoubleCollection is treated as a Collection.
     */
    private int getSize(Map.Entry<Integer, ?> entry) {
        Object value = entry.getValue();
        if(value instanceof TDoubleCollection){
            return ((TDoubleCollection)value).size();
        }else{
            return ((Collection<?>)value).size();
        }
    }

    @Override
    public void close() throws Exception {
        IOUtils.closeQuietly(raf);
        tempFolder.close();
    }

    public boolean hasBeenFlushed(){
        return timesFlushed > 0;
    }    

    /**
     * Changes how many locations readValues walks and how large locMapping is made.
     */
    protected void setTensorLength(int length){
        this.tensorLength = length;
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.shaker.pivot");
}
