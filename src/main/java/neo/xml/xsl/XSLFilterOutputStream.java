/*
 * Filters XML written in successive chunks so that several documents come out under one root.
 * State is carried across writes in the boolean flags. The first XML declaration and the first
 * root start tag are kept, later declarations and start tags are cut, every root end tag is
 * dropped, and close writes one end tag back. Split mode turns the filter off, and each flush then
 * moves output to a new numbered file.
 */
package neo.xml.xsl;

import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import neo.util.StringUtil;


public class XSLFilterOutputStream
  extends FilterOutputStream
{
  private boolean mSplit = false;
  private boolean mXMLDecl = false;
  private boolean mRootWritten = false;
  private boolean mRootEnded = false;
  private String mRoot;
  private int mIndex = 0;
  private int mBufferLength;
  private int mBufferStartLength;
  private String mFilename = null;

  public XSLFilterOutputStream(OutputStream pOut, String pRoot)
  {
    super(pOut);
    mRoot = pRoot;
  }

  public XSLFilterOutputStream(OutputStream pOut, String pRoot, String pFilename)
  {
    this(pOut, pRoot);
    mFilename = pFilename;
  }

  public void write(byte[] b)
    throws IOException
  {
    // Writes the whole filtered array and leaves mBufferLength unchanged.
    out.write(filter(b, 0, b.length));
  }

  public void write(byte[] b, int off, int len)
    throws IOException
  {
    // filter() overwrites mBufferLength with the filtered byte count. mBufferStartLength keeps
    // the original length.
    mBufferLength = len;
    mBufferStartLength = len;
    byte[] tmp = filter(b, off, len);
    // a filtered buffer is a fresh array starting at index 0
    out.write(tmp, mSplit ? off : 0, mBufferLength);
  }

  /**
   * Single bytes skip filter entirely, so a declaration or root tag written byte by byte reaches
   * the output intact.
   */
  public void write(int b)
    throws IOException
  {
    out.write(b);
  }

  public void flush()
    throws IOException
  {
    out.flush();

    // The counter is pre-incremented, so with filename "out.xml" the first flush opens "out.xml1",
    // the next "out.xml2".
    if(mSplit && mFilename != null)
      {
        out.close();
        out = new FileOutputStream(mFilename + ++mIndex);
      }
  }

  public void close()
    throws IOException
  {
    // filter removed every root end tag, so one is written here, and only if one was seen.
    if(mRootEnded)
      {
        String end = "</" + mRoot + ">";
        out.write(end.getBytes());
      }

    out.close();
  }

  public void setSplit(boolean pSplit)
  {
    mSplit = pSplit;
  }

  private byte[] filter(byte[] pData, int pOff, int pLen)
  {
    // Returns the caller's array itself, which is why write uses the original offset in split
    // mode.
    if(mSplit)
      return(pData);
    else
      {

        // Decodes with the platform default charset, and matches only within this chunk, so a tag
        // split across two writes is not found.
        String data = new String(pData, pOff, pLen);

        int start = data.indexOf("<?xml");
        int end = -1;

        // The first declaration seen is kept, and only the first one in each later chunk is
        // removed.
        if(start >= 0 && !mXMLDecl)
          mXMLDecl = true;
        else
          {
            if(start >= 0)
              end = data.indexOf("?>", start + 6);

            if(start > -1 && end > -1)
              {
                data = data.substring(0, start) + data.substring(Math.min(end + 3, data.length()));
              }
          }

        // Once a root start tag has been seen, later ones are stripped, so following documents
        // merge into the first root.
        if(mRootWritten)
          data = StringUtil.replaceString(data, "<" + mRoot + ">", "");
        else if(data.indexOf("<" + mRoot + ">") >= 0)
          mRootWritten = true;

        // The flag is set before the end tags are stripped, so close knows to restore one.
        if(data.indexOf("</" + mRoot + ">") >= 0)
          mRootEnded = true;
        data = StringUtil.replaceString(data, "</" + mRoot + ">", "");


        pData = data.getBytes();
        mBufferLength = pData.length;

        return(pData);
      }
  }
}
