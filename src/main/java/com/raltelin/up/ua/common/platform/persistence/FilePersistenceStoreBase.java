/*
 * Keeps a file-backed store of numbered byte records in memory. init reads the whole file once and
 * indexes it, readers and the id iterator work from that snapshot, a single shared writer collects
 * new records in a buffer, and close writes the result back. The file holds back-to-back records,
 * each an int id, an int length and that many content bytes. Subclasses supply the file access
 * through the abstract hooks. After delete, the iterator, reader, writer, deleteRecord and close
 * calls all throw IllegalStateException.
 */
package com.raltelin.up.ua.common.platform.persistence;

import com.raltelin.up.ua.common.util.Log;
import com.raltelin.util.StreamUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public abstract class FilePersistenceStoreBase implements PersistenceStore {
    /**
     * Set by delete; once true, the store's record operations refuse to run.
     */
    private boolean isDeleted = false;
    /**
     * Marks that a loaded record was removed, which makes writeRecords rewrite the file even when
     * no record was added.
     */
    private boolean isRecordDeleted = false;
    /**
     * Holds every completed added record as id, length and content, in the same layout as the
     * file, so writeRecords can append it as is.
     */
    private ByteArrayOutputStream addedRecordStream = new ByteArrayOutputStream(1024);

    /**
     * Raw bytes of the file as read by init; the ranges in initialRecords point into this array.
     */
    private byte[] existingContents;
    /**
     * Created on the first getRecordWriter call and reused after that; null means no record was
     * ever added, which lets writeRecords skip writing.
     */
    private RecordWriter recordWriter = null;
    /**
     * Ranges of the loaded records still present, in file order; deleteRecord removes from here
     * and writeRecords copies only what remains.
     */
    private Vector/*RecordContentRange*/ initialRecords = new Vector(10);
    private Vector/*RecordContentRange*/ addedRecords = new Vector(10);
    private String fileName;
    /**
     * Id given to the next new record; loadContents seeds it from the last loaded record's id plus
     * one.
     */
    private int nextRecordIdToAdd;

    protected FilePersistenceStoreBase() {
    }

    /**
     * Must run before any other call. With create false and no file it throws IOException; with
     * create true and no file the store starts empty. A read failure is logged and rethrown, and
     * no records are loaded.
     */
    public void init(final String theFileName, final boolean create) throws Exception {
        if (theFileName == null) {
            throw new IllegalArgumentException("No filename provided");
        }
        fileName = theFileName;
        boolean exists = getFileExists();
        String nonExistenceMsg = "";
        if (!exists) {
            nonExistenceMsg = new StringBuffer("Store at ").append(theFileName).append(" does not exist ").append(
                    (create ? "but will " : "and will not ")).append("be created.").toString();
            Log.info(nonExistenceMsg);
        }
        if ((!create) && (!exists)) {
            existingContents = new byte[0];
            throw new IOException(nonExistenceMsg);
        }

        byte[] tmpExistingContents = new byte[0];
        if (exists) {
            try {
                tmpExistingContents = readFromFile();
            }
            catch (Exception e) {
                Log.warn(new StringBuffer("Error when reading file ").append(theFileName).append(". ").append(e).toString());
                throw e;
            }
        }
        existingContents = tmpExistingContents;

        loadContents();
    }

    public PersistenceStore.Iterator getRecordIdIterator() throws Exception {
        if (isDeleted) {
            throw new IllegalStateException(new StringBuffer("The store (").append(fileName).append(") was deleted.").toString());
        }

        return new RecordIterator();
    }

    /**
     * Only records loaded from the file can be removed; an unknown id, or the id of a record added
     * in this session, leaves the store unchanged. The removal reaches the file only at close.
     */
    public void deleteRecord(final int recordId) throws Exception {
        if (isDeleted) {
            throw new IllegalStateException(new StringBuffer("The store (").append(fileName).append(") was deleted.").toString());
        }

        for (int i = 0; i < initialRecords.size(); ++i) {
            final RecordContentRange r = (RecordContentRange) initialRecords.elementAt(i);
            if (r.getId() == recordId) {
                initialRecords.removeElementAt(i);
                isRecordDeleted = true;
                break;
            }
        }
    }

    /**
     * The reader looks up only records loaded by init, so a record added in this session is not
     * found here; an unknown id throws from the reader's constructor.
     */
    public PersistenceRecordReader getRecordReader(final int recordId) throws Exception {
        if (isDeleted) {
            throw new IllegalStateException(new StringBuffer("The store (").append(fileName).append(") was deleted.").toString());
        }

        return new RecordReader(recordId);
    }

    /**
     * Every call returns the same writer object. The bytes written since the previous call are
     * sealed as one record under the old id, and the writer then takes the next id. So a caller
     * must finish one record before asking for the next, and getRecordId gives the id of the
     * record now open.
     */
    public PersistenceRecordWriter getRecordWriter() throws Exception {
        if (isDeleted) {
            throw new IllegalStateException(new StringBuffer("The store (").append(fileName).append(") was deleted.").toString());
        }

        if (recordWriter == null) {
            recordWriter = new RecordWriter();
        }
        else {
            recordWriter.completePreviousRecord();
        }
        recordWriter.setRecordId();

        return recordWriter;
    }

    /**
     * Seals any open record, then writes. Write failures are not thrown: they are logged and
     * passed to the listener as the throwable's message, while success reports null.
     */
    public void close(final PersistenceListener listener) {
        if (isDeleted) {
            throw new IllegalStateException(new StringBuffer("The store (").append(fileName).append(") was deleted.").toString());
        }

        if (recordWriter != null) {
            recordWriter.completePreviousRecord();
        }
        try {
            writeRecords();

            if (listener != null) {
                listener.operationCompleted(null);
            }
        }
        catch (final Throwable t) {
            Log.error(new StringBuffer("Error when writing records in ").append(fileName).append(". ").append(t).toString());
            if (listener != null) {
                listener.operationCompleted(t.getMessage());
            }
        }
    }

    public void close() {
        close(null);
    }

    /**
     * The file is removed first; the flag then blocks further use of this object.
     */
    public void delete() {
        deleteFile();
        setIsDeleted(true);
    }

    protected abstract void deleteFile();

    protected abstract boolean getFileExists();

    protected abstract byte[] readFromFile() throws Exception;

    public abstract void flush() throws Exception;

    protected abstract AbstractWriter getWriter() throws Exception;

    private void setIsDeleted(final boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

    /**
     * Copies src[start, end) into a new array. An end equal to start gives an empty array, and an
     * end past src's length fails with ArrayIndexOutOfBoundsException.
     */
    private static byte[] slice(final byte[] src, final int start, final int end) {
        if (start < 0 || end < start) {
            throw new IllegalArgumentException();
        }

        final byte[] result = new byte[end - start];
        for (int i = start; i < end; ++i) {
            result[i - start] = src[i];
        }

        return result;
    }

    private static void writeRecord(final AbstractWriter outStream, final byte[] records, final RecordContentRange recordSpec)
            throws IOException {
        // write the record, starting 8 bytes before to grab the id and length
        final int start = recordSpec.getStart();
        // Reaches back 8 bytes so the id and length are copied too; a range with start 8 and
        // length 5 copies bytes 0 up to 13.
        final byte[] record = slice(records, start - 8, recordSpec.getLength() + start);
        outStream.write(record);
    }

    /**
     * Rewrites the store as the surviving loaded records, in file order, followed by all added
     * records. If getWriter fails, the exception goes up to close. The writer is closed even when
     * a write fails.
     */
    private void writeRecords() throws Exception {
        // If no writer was ever requested and no record was deleted, the file is left untouched.
        if (recordWriter != null || isRecordDeleted) {
            AbstractWriter outStream;
            try {
                outStream = getWriter();
            }
            catch (final Exception e) {
                Log.error(new StringBuffer("Problem while writing to file ").append(fileName).toString());
                // Nothing is written; the caller reports the failure.
                throw e;
            }

            try {
                for (int i = 0; i < initialRecords.size(); ++i) {
                    writeRecord(outStream, existingContents, (RecordContentRange) initialRecords.elementAt(i));
                }

                final byte[] addedRecordBytes = addedRecordStream.toByteArray();
                outStream.write(addedRecordBytes);
            }
            finally {
                outStream.close();
            }
        }
    }

    /**
     * Walks the records one header at a time and skips each content by reading it into a scratch
     * buffer, keeping the record's id, the offset of its first content byte and its length. An id
     * of zero or less ends the scan, and so does end of input. Other errors are logged, and the
     * records found before them are kept.
     */
    private void loadContents() {
        final ByteArrayInputStream inStream = new ByteArrayInputStream(existingContents);
        final byte[] tmpBuf = new byte[4096];
        final int tmpBufLen = tmpBuf.length;

        try {
            int pos = 0;
            for (int nextRecordId; (nextRecordId = StreamUtil.readInt(inStream)) > 0;) {
                final int nextRecordLength = StreamUtil.readInt(inStream);
                // For example, a first record with id 3 and length 5 gives the range (3, 8, 5),
                // pos ends at 13, and the next record's content starts at 21.
                pos += 8; // record id and length
                initialRecords.addElement(new RecordContentRange(nextRecordId, pos, nextRecordLength));

                for (int len = nextRecordLength; len > 0;) {
                    final int numRead = inStream.read(tmpBuf, 0, Math.min(len, tmpBufLen));
                    if (numRead < 0) {
                        throw new EOFException();
                    }
                    len -= numRead;
                }
                pos += nextRecordLength;
            }
        }
        catch (final EOFException eofE) {
            // Normal consequence of reading end-of-file
            // Intentionally empty
        }
        catch (final Exception e) {
            Log.error(new StringBuffer("Error loading store at ").append(fileName).append(".").toString(), e);
        }
        final int initRecordsSize = initialRecords.size();
        // Uses the last record in file order, not the largest id: loaded ids 3 then 7 give 8, and
        // an empty store starts at 1.
        nextRecordIdToAdd = (initRecordsSize == 0) ? 1 : ((RecordContentRange) initialRecords.elementAt(initRecordsSize - 1)).getId() + 1;
    }

    /**
     * Locates one record's content: start is the offset of its first content byte, just after the
     * 8-byte header.
     */
    private static class RecordContentRange {
        private final int id;
        private final int start;
        private final int length;

        public RecordContentRange(final int id, final int start, final int length) {
            this.id = id;
            this.start = start;
            this.length = length;
        }

        public int getId() {
            return id;
        }

        public int getStart() {
            return start;
        }

        public int getLength() {
            return length;
        }
    }

    /**
     * Sink supplied by subclasses for rewriting the file; writeRecords closes it when done.
     */
    protected interface AbstractWriter {
        void write(byte[] bytes) throws IOException;

        void close() throws Exception;
    }

    /**
     * Enumerates the ids of loaded records still in initialRecords, in file order; records added
     * in this session are not included.
     */
    private final class RecordIterator implements PersistenceStore.Iterator {
        Enumeration initialRecordIt = initialRecords.elements();

        public RecordIterator() {
        }

        public boolean hasMoreIds() {
            return initialRecordIt.hasMoreElements();
        }

        public int getNextRecordId() {
            return ((RecordContentRange) initialRecordIt.nextElement()).getId();
        }
    }

    /**
     * Reads typed values in sequence from one loaded record. The stream is built from that
     * record's slice alone, so reads stay within its bytes.
     */
    private final class RecordReader implements PersistenceRecordReader {
        final FilePersistenceStoreBase store = FilePersistenceStoreBase.this;

        private final RecordContentRange recordSpec;
        private final ByteArrayInputStream contentStream; // for readInt, readLong, readIntArray, readBoolean, readString

        private RecordReader(final int recordId) throws Exception {
            recordSpec = findRecordContentRange(recordId);
            final int start = recordSpec.getStart();
            final byte[] content = slice(store.existingContents, start, recordSpec.getLength() + start);
            contentStream = new ByteArrayInputStream(content);
        }

        public int readInt() throws Exception {
            return StreamUtil.readInt(contentStream);
        }

        public long readLong() throws Exception {
            return StreamUtil.readLong(contentStream);
        }

        public int[] readIntArray() throws Exception {
            return StreamUtil.readIntArray(contentStream);
        }

        public boolean readBoolean() throws Exception {
            // One byte per boolean, non-zero meaning true, matching RecordWriter.writeBoolean; the
            // end of the content throws EOFException.
            int oneByte = contentStream.read();
            if (oneByte < 0) {
                throw new EOFException();
            }
            return (byte) oneByte != 0;
        }

        public String readString() throws Exception {
            return StreamUtil.readUtf8(contentStream);
        }

        public String[] readStringArray() throws Exception {
            return StreamUtil.readStringArray(contentStream);
        }

        public String readLegacyString() throws Exception {
            return StreamUtil.readUtf8(contentStream);
        }

        private RecordContentRange findRecordContentRange(final int recordId) throws Exception {
            for (int i = 0; i < store.initialRecords.size(); ++i) {
                final RecordContentRange r = (RecordContentRange) store.initialRecords.elementAt(i);
                if (r.getId() == recordId) {
                    return r;
                }
            }
            throw new Exception(new StringBuffer("No record with ID ").append(recordId).append(".").toString());
        }
    }

    /**
     * Buffers the values of the open record in outStrm; completePreviousRecord moves them into the
     * store's added stream.
     */
    private final class RecordWriter implements PersistenceRecordWriter {
        private int recordId;
        final FilePersistenceStoreBase store = FilePersistenceStoreBase.this;

        private final ByteArrayOutputStream outStrm = new ByteArrayOutputStream(1024);

        private RecordWriter() {
        }

        private void setRecordId() {
            // Post-increment: the writer takes the current id and the store's counter moves on.
            recordId = store.nextRecordIdToAdd++;
        }

        public int getRecordId() {
            return recordId;
        }

        public void writeInt(final int integer) throws Exception {
            StreamUtil.writeInt(integer, outStrm);
        }

        public void writeLong(final long value) throws Exception {
            StreamUtil.writeLong(value, outStrm);
        }

        public void writeIntArray(final int[] intArray) throws Exception {
            StreamUtil.write(outStrm, intArray);
        }

        public void writeBoolean(final boolean bool) throws Exception {
            outStrm.write((bool) ? 1 : 0);
        }

        public void writeString(final String str) throws Exception {
            StreamUtil.writeUtf8(str, outStrm);
        }

        public void write(final String[] strArray) throws Exception {
            StreamUtil.write(outStrm, strArray);
        }

        /**
         * Appends id, length and content to addedRecordStream, then resets the buffer and marks
         * the writer with -1 until setRecordId runs. When -1 is already set, the call does
         * nothing. A failed header write is logged, and the content is still appended.
         */
        private void completePreviousRecord() {
            if (recordId != -1) {
                final byte[] content = outStrm.toByteArray();
                final int length = content.length;
                try {
                    StreamUtil.writeInt(recordId, store.addedRecordStream);
                    StreamUtil.writeInt(length, store.addedRecordStream);
                }
                catch (final IOException e) {
                    Log.error("Failed to write persistent store.", e);
                }
                // The start is counted within addedRecordStream, right after the header just
                // written.
                store.addedRecords.addElement(new RecordContentRange(recordId, store.addedRecordStream.size(), length));
                store.addedRecordStream.write(content, 0, length);
                outStrm.reset();
                recordId = -1;
            }
        }
    }
}
