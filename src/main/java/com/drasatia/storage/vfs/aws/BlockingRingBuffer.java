/*
 * Couples a producer writing through getOutputStream with a consumer reading through
 * getInputStream, through one shared byte array of PART_SIZE (5 MiB) used as a ring. All state is
 * guarded by the mBuffer monitor: the two positions are offsets into the array, and mWrapped
 * counts how many laps the writer is ahead of the reader. The consumer reads in parts, and a part
 * starts once a full PART_SIZE is available or the writer has closed. Closing the output stream
 * marks EOF and then blocks until done() is called. fail() records an error that makes waiting
 * calls throw IOException.
 */
package com.drasatia.storage.vfs.aws;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BlockingRingBuffer {
    
    /**
     * Not final: each instance sizes its array from the value current at construction, while the
     * part logic reads it on every call.
     */
    static int PART_SIZE = 5 * 1024 * 1024;
    
    private final byte[] mBuffer = new byte[PART_SIZE];

    private int mReadPosition = 0;

    private int mWritePosition = 0;

    private boolean mEOF = false;
    
    /**
     * Writer wraps minus reader wraps: 0 means both are on the same lap, and 1 means the writer is
     * one lap ahead of the reader.
     */
    private int mWrapped = 0;
    
    private boolean mDone = false;
    
    private final S3PipedOutputStream mOutputStream;
    
    private final S3PipedInputStream mInputStream;
    
    private Throwable mError = null;
    
    public BlockingRingBuffer() {
        mOutputStream = new S3PipedOutputStream();
        mInputStream = new S3PipedInputStream();
    }
    
    public OutputStream getOutputStream() {
        return mOutputStream;
    }

    public InputStream getInputStream() {
        return mInputStream;
    }
    
    /**
     * Blocks until a full part is buffered, a part is being read or
     * the end of the stream has been reached. Returns the bytes still
     * buffered once EOF has been reached, otherwise PART_SIZE.
     */
    public int getInputAvailable() throws IOException {
        mInputStream.waitForBuffer();
        return mEOF ? mInputStream.available() : PART_SIZE;
    }
    
    public boolean isDone() {
        // True once the writer has closed and the reader has consumed everything, with both
        // positions equal on the same lap.
        return mEOF && mReadPosition == mWritePosition && mWrapped == 0;
    }
    
    /**
     * Sets mDone, which is what lets the producer's close() return.
     */
    public void done() {
        mInputStream.done();
    }
    
    public void fail(Throwable t) {
        // Recorded before notifyAll so that every waiter wakes up, and those that check mError
        // then throw IOException with it as the cause.
        mError = t;
        synchronized (mBuffer) {
            mBuffer.notifyAll();
        }
    }
    
    private class S3PipedInputStream extends InputStream { // Consumer
            
        /**
         * Bytes left in the current part: -1 means no part has started, and 0 means the part is
         * used up, so read returns -1 until close() resets it.
         */
        private int mBytesLeftToRead = -1;

        @Override
        public int read()
            throws IOException {
            final byte[] b = new byte[1];
            final int l = read(b, 0, 1);
            // Masking to 0..255 keeps a 0xFF byte from being mistaken for end of stream.
            return l == 1 ? b[0] & 0xFF : -1;
        }
    
        @Override
        public int read(byte[] b)
            throws IOException {
            return read(b, 0, b.length);
        }
    
        @Override
        public int read(byte[] b, int off, int len)
            throws IOException {
            if (mBytesLeftToRead == 0) {
                return -1;
            }
            
            synchronized (mBuffer) {
                // Waits only when starting a new part, until a full part is available or the
                // writer has closed.
                while (mBytesLeftToRead == -1 && available() < PART_SIZE &&
                       !mEOF) {
                    if (mError != null) {
                        throw new IOException("S3 upload failed.", mError);
                    }
                    try {
                        mBuffer.wait();
                    } catch (InterruptedException e) {
                        // An interrupt is recorded as a failure, so the next pass of the loop
                        // throws if it is still waiting.
                        fail(e);
                    }
                }
                int len2 = len;
                if (mBytesLeftToRead == -1) {
                    // The part length is fixed here; e.g. after close with 1000 bytes buffered,
                    // the part is 1000 bytes, and reads return -1 once those are consumed.
                    mBytesLeftToRead = mEOF ? available() : PART_SIZE;
                }
                if (len > mBytesLeftToRead) {
                    len2 = mBytesLeftToRead;
                }
    
                // Bytes that can be copied before reaching the end of the buffer
                int first = len2;
                // Splits the copy at the array end; e.g. with the read position 100 bytes from the
                // end and len2 of 300, 100 bytes are copied, the position wraps to 0, mWrapped
                // drops by one, and the other 200 bytes come from the start.
                if (len2 + mReadPosition > mBuffer.length) {
                    first = mBuffer.length - mReadPosition;
                }
                
        
                System.arraycopy(mBuffer, mReadPosition, b, off, first);
                mReadPosition += first;
                if(mReadPosition == mBuffer.length){
                    mReadPosition = 0;
                    mWrapped--;
                    int left = len2-first;
                    if (left > 0) {
                        System.arraycopy(mBuffer, mReadPosition, b, off+first, left);
                    }
                    mReadPosition += left;
                }
            
                mBytesLeftToRead -= len2;
                // Wakes the producer, which may be waiting for the space this read has just freed.
                mBuffer.notify();
                return len2;
            }
        }
    
        @Override
        public int available()
            throws IOException {
            int avail = 0;
            synchronized (mBuffer) {
                // Readable bytes: on the same lap, write minus read; one lap ahead, the tail after
                // read plus the head before write. E.g. with length 10, read 7, write 3 and
                // wrapped 1, that is 3 + 3 = 6.
                if (mWrapped == 0) {
                    avail = mWritePosition - mReadPosition;
                } else if (mWrapped == 1) {
                    avail = mBuffer.length - mReadPosition + mWritePosition;
                }
            }
            return avail;
        }
        
        /**
         * Same wait as at the start of read but without consuming, so getInputAvailable can size
         * the next part.
         */
        private void waitForBuffer() throws IOException {
            synchronized (mBuffer) {
                while (mBytesLeftToRead == -1 && available() < PART_SIZE &&
                        !mEOF) {
                    if (mError != null) {
                        throw new IOException("S3 upload failed.", mError);
                    }
                    try {
                        mBuffer.wait();
                    } catch (InterruptedException e) {
                        fail(e);
                    }
                }
            }
        }
    
        @Override
        public void close() {
            // Only resets the part counter, so the next read starts a new part and the stream
            // stays usable.
            mBytesLeftToRead = -1;
        }
    
        public void done() {
            mDone = true;
            synchronized (mBuffer) {
                mBuffer.notify();   
            }
        }
    }

    private class S3PipedOutputStream extends OutputStream { // Producer
    
        @Override
        public void close()
            throws IOException {
            synchronized (mBuffer) {
                mEOF = true;
                mBuffer.notify();
                // After marking EOF, close blocks until the consumer calls done() or a failure is
                // recorded.
                while (!mDone) {
                    if (mError != null) {
                        throw new IOException("S3 upload failed.", mError);
                    }
                    try {
                        mBuffer.wait();
                    } catch (InterruptedException e) {
                        fail(e);
                    }
                }
            }
        }

        @Override
        public void flush()
            throws IOException {
            // Intentionally a no-op
        }

        @Override
        public void write(int b)
            throws IOException {
            write(new byte[] {(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] b)
            throws IOException {
            write(b, 0, b.length);
        }
        
        /**
         * Free space for the writer: one lap ahead, the gap up to the read position; on the same
         * lap, the tail after write plus the head before read.
         */
        private int available() {
            int avail = 0;
            if (mWrapped > 0) {
                avail = mReadPosition - mWritePosition;
            } else {
                avail = mBuffer.length - mWritePosition + mReadPosition;
            }
            return avail;
        }
        
        @Override
        public void write(byte[] b, int off, int len)
            throws IOException {
            synchronized (mBuffer) {
                // While a lap ahead, waits until the reader has moved past the bytes this write
                // would overwrite.
                while (mWritePosition + len >= mReadPosition && mWrapped > 0) {
                    waitWrite();
                }
                int len2 = len;
                // Copies only up to the array end first; the rest goes to the start after
                // wrapping.
                if (len + mWritePosition > mBuffer.length) {
                    len2 = mBuffer.length - mWritePosition;
                }
                System.arraycopy(b, off, mBuffer, mWritePosition, len2);
                mWritePosition += len2;
                
                if (mWritePosition == mBuffer.length) {
                    mWritePosition = 0;
                    mWrapped++;
                    if (len2 < len) {
                        // Wakes the reader before waiting so it can drain enough room for the
                        // remaining len - len2 bytes.
                        mBuffer.notify();
                        while (available() < len - len2) {
                            waitWrite();
                        }
                        System.arraycopy(b, off+len2, mBuffer, mWritePosition, len-len2);
                    }
                    mWritePosition += len-len2;
                }
                mBuffer.notify();
            }
        }
        
        /**
         * A single wait on the monitor that throws first if a failure was recorded; callers loop
         * around it and recheck their own condition.
         */
        private void waitWrite() throws IOException {
            synchronized (mBuffer) {
                if (mError != null) {
                    throw new IOException("S3 upload failed.", mError);
                }
                try {
                    mBuffer.wait();
                } catch (InterruptedException e) {
                    fail(e);
                }
            }
        }
        
    }
}
