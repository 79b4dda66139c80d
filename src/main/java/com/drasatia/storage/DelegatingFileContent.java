/*
 * Wraps a commons-vfs2 FileContent and forwards each interface method unchanged to the wrapped
 * instance, returning its result and letting its FileSystemException pass through. Subclasses
 * override selected methods and reach the wrapped object through getDecoratedFileContent, which is
 * final so subclasses cannot swap the target. The wrapper keeps no state beyond that reference, so
 * size, attributes, open state and closing all reflect the wrapped content.
 */
package com.drasatia.storage;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.Certificate;
import java.util.Map;

import org.apache.commons.vfs2.FileContent;
import org.apache.commons.vfs2.FileContentInfo;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.RandomAccessContent;
import org.apache.commons.vfs2.util.RandomAccessMode;

/**
 * Decorates a <code>FileContent</code>, passing every call on to the
 * decorated instance. Subclasses can override single methods.
 * 
 * @see org.apache.commons.vfs2.FileContent
 */
public abstract class DelegatingFileContent implements FileContent
{

    /** Handle to the decorated delegate instance. */
    private final FileContent mDecoratedFileContent;

    /**
     * Instantiate a delegate, given an 'inner' file content
     */
    public DelegatingFileContent(final FileContent pFileContent)
    {
        // No null check here; a null argument makes every forwarded call throw
        // NullPointerException.
        mDecoratedFileContent = pFileContent;
    }

    /**
     * Access the decorated file content instance.
     */
    final protected FileContent getDecoratedFileContent()
    {
        // Lets an overriding method call through to the original behaviour after changing
        // arguments or results.
        return mDecoratedFileContent;
    }

    @Override
    public FileObject getFile()
    {
        return mDecoratedFileContent.getFile();
    }

    @Override
    public long getSize() throws FileSystemException
    {
        return mDecoratedFileContent.getSize();
    }

    @Override
    public long getLastModifiedTime() throws FileSystemException
    {
        return mDecoratedFileContent.getLastModifiedTime();
    }

    @Override
    public void setLastModifiedTime(final long pLastModifiedTime) throws FileSystemException
    {
        mDecoratedFileContent.setLastModifiedTime(pLastModifiedTime);
    }

    @Override
    public boolean hasAttribute(final String pAttributeName) throws FileSystemException
    {
        return mDecoratedFileContent.hasAttribute(pAttributeName);
    }

    @Override
    public Map<String, Object> getAttributes() throws FileSystemException
    {
        // The delegate's map is returned as is, with no copy made here.
        return mDecoratedFileContent.getAttributes();
    }

    @Override
    public String[] getAttributeNames() throws FileSystemException
    {
        return mDecoratedFileContent.getAttributeNames();
    }

    @Override
    public Object getAttribute(final String pAttributeName) throws FileSystemException
    {
        return mDecoratedFileContent.getAttribute(pAttributeName);
    }

    @Override
    public void setAttribute(final String pAttributeName, final Object pValue)
        throws FileSystemException
    {
        mDecoratedFileContent.setAttribute(pAttributeName, pValue);
    }

    @Override
    public void removeAttribute(final String pAttributeName) throws FileSystemException
    {
        mDecoratedFileContent.removeAttribute(pAttributeName);
    }

    @Override
    public Certificate[] getCertificates() throws FileSystemException
    {
        return mDecoratedFileContent.getCertificates();
    }

    /**
     * Overriding only this method does not affect getRandomAccessContent, which still reads the
     * delegate directly.
     */
    @Override
    public InputStream getInputStream() throws FileSystemException
    {
        return mDecoratedFileContent.getInputStream();
    }

    /**
     * This and getOutputStream(boolean) forward separately, so a subclass changing writes must
     * override both.
     */
    @Override
    public OutputStream getOutputStream() throws FileSystemException
    {
        return mDecoratedFileContent.getOutputStream();
    }

    @Override
    public RandomAccessContent getRandomAccessContent(final RandomAccessMode pRandomAccessModes)
        throws FileSystemException
    {
        return mDecoratedFileContent.getRandomAccessContent(pRandomAccessModes);
    }

    @Override
    public OutputStream getOutputStream(final boolean pAppend) throws FileSystemException
    {
        return mDecoratedFileContent.getOutputStream(pAppend);
    }

    /**
     * Closing the wrapper closes the wrapped content; isOpen then reports the wrapped state.
     */
    @Override
    public void close() throws FileSystemException
    {
        mDecoratedFileContent.close();
    }

    @Override
    public FileContentInfo getContentInfo() throws FileSystemException
    {
        return mDecoratedFileContent.getContentInfo();
    }

    @Override
    public boolean isOpen()
    {
        return mDecoratedFileContent.isOpen();
    }

}
