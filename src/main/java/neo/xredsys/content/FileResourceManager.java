/*
 * Keeps each publication's resources as files under a fixed base directory, at the base path plus
 * the publication name plus the resource name. Publication-scoped reads, writes and deletes all
 * build that path through getFileForResource, which rejects names that resolve outside the
 * publication's folder. Writes validate the data, write it to a .tmp sibling, rename that over the
 * target, then call notifyChange. The transaction argument is ignored, and listing and every
 * URI-based operation throw UnsupportedOperationException.
 */
package neo.xredsys.content;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.text.MessageFormat;
import java.util.List;

import neo.dbaccess.Transaction;
import neo.util.NestedException;
import neo.util.StreamUtil;
import neo.util.stream.ValidationException;
import neo.xredsys.Publication;
import neo.xredsys.api.PersistentStoreException;

/**
 * An implementation of {@link neo.xredsys.content.ResourceManager} that
 * stores resources as files in a subdirectory of the local file system
 */

public class FileResourceManager
 extends ResourceManager
{
  /**
   * Base directory for all publications. With publication news and name publication:/a.css, the
   * file is /tmp/news/publication:/a.css.
   */
  private final String mPrefix = "/tmp/";

  /**
   * @see neo.xredsys.content.ResourceManager#getResourceNames(Publication)
   */
  @Override
  public List getResourceNames(Publication pPublication)
      throws PersistentStoreException
  {
    throw new UnsupportedOperationException("FileResourceManager.getResourceNames is not implemented.");
  }

  /**
   * @see neo.xredsys.content.ResourceManager#getResource(neo.xredsys.Publication, java.lang.String)
   */
  @Override
  public byte[] getResource(Publication pPublication,
                            String pResourceName)
  {
    if (!pResourceName.startsWith(getNamespace() + ":/"))
    {
      throw new IllegalArgumentException("Resource Names start with '" + getNamespace() + ":/'.");
    }
    byte[] result = null;

    try
    {
      // A missing file is logged at info and yields null instead of an exception.
      result = StreamUtil.readBinary(new FileInputStream(getFileForResource(pPublication, pResourceName)));
    }
    catch (FileNotFoundException e)
    {
      mLogger.info("Resource not found." + e);
    }

    return result;
  }

  /**
   * @see neo.xredsys.content.ResourceManager#setResource(neo.dbaccess.Transaction, Publication, String, byte[])
   */
  @Override
  public void setResource(Transaction t,
                          Publication pPublication,
                          String pResourceName,
                          byte[] pData)
  {
    // The transaction is not used; the write happens at once on the file system.
    setResource(pPublication, pResourceName, pData);
  }


  /**
   * @see neo.xredsys.content.ResourceManager#setResource(Publication, String, byte[])
   */
  @Override
  public void setResource(Publication pPublication,
                          String pResourceName,
                          byte[] pData)
  {

    if (mLogger.isInfoEnabled())
    {

      mLogger.info(MessageFormat.format("Storing resource for publication {0}: {1}, {2} bytes",
                                        new Object[] {
          pPublication.getPublicationName(),
          pResourceName,
          pData.length
      }));
    }
    // Throws IllegalArgumentException for a name without the namespace prefix, before any file is
    // touched.
    isValidResourceName(pResourceName);

    File destfile = getFileForResource(pPublication, pResourceName);
    // Writing to a .tmp sibling and then renaming means the destination is only replaced after the
    // whole content has been written.
    File tempfile = new File(destfile.getPath() + ".tmp");
    String errormessage = null;
    Exception exception = null;
    try
    {
      // The namespace and colon are cut off before validation, so publication:/a.css is validated
      // as /a.css.
      InputStream validatedInput =
          getValidator().validate(pResourceName.substring(getNamespace().length() + 1), StreamUtil.makeByteInputStream(pData));

      // Creates the publication folder, and any nested folders the name implies, on the first
      // write.
      if (!tempfile.getParentFile().exists())
      {
        tempfile.getParentFile().mkdirs();
      }

      OutputStream output = new FileOutputStream(tempfile);
      try
      {
        StreamUtil.writeBinary(validatedInput, output);
      }
      finally
      {
        output.close();
      }
    }
    catch (NestedException e)
    {
      errormessage = "Exception occured while storing resource";
      exception = e;
    }
    catch (IOException e)
    {
      throw new PersistentStoreException(e);
    }
    catch (ValidationException e)
    {
      throw new PersistentStoreException(e);
    }
    finally
    {
      // If a NestedException was recorded, the temp file is removed. Otherwise the temp file is
      // renamed onto the destination, and a failed rename is recorded as an IOException.
      if (exception != null)
      {
        tempfile.delete();
      }
      else
      {
        if (!tempfile.renameTo(destfile))
        {
          exception = new IOException("Could not rename " + tempfile + " to " + destfile);
        }
      }
    }
    // The recorded exception is thrown only after the finally block, so cleanup or renaming has
    // already run.
    if (exception != null)
    {
      throw new PersistentStoreException(exception);
    }
    // Uses the two-argument notifyChange, so no created flag is passed.
    notifyChange(pResourceName, pPublication);
  }

  private void isValidResourceName(String pResourceName)
  {
    if (!pResourceName.startsWith(getNamespace() + ":/"))
    {
      throw new IllegalArgumentException("Resource Names start with " + getNamespace() + ":/");
    }
  }

  /**
   * Compares canonical paths, so a name containing ../ that resolves outside /tmp/<publication>/
   * is rejected with IllegalArgumentException.
   */
  private File getFileForResource(Publication pPublication,
                                  String pResourceName)
  {

    File base = new File(mPrefix + pPublication.getPublicationName());
    File result = new File(mPrefix + pPublication.getPublicationName() + "/" + pResourceName);
    try
    {
      String basePath = base.getCanonicalPath();
      // Appending the separator stops a sibling folder such as /tmp/news2 from matching the base
      // /tmp/news.
      if (!result.getCanonicalPath().startsWith(basePath + File.separator))
      {
        throw new IllegalArgumentException("Resource name " + pResourceName + " is outside the publication folder");
      }
    }
    catch (IOException e)
    {
      throw new PersistentStoreException(e);
    }
    return result;
  }

  /**
   * @see neo.xredsys.content.ResourceManager#deleteResource(Publication, String)
   */
  @Override
  public void deleteResource(Publication pPublication,
                             String pResourceName)
      throws PersistentStoreException
  {

    isValidResourceName(pResourceName);

    if (mLogger.isInfoEnabled())
    {

      mLogger.info(MessageFormat.format("Deleting resource for publication {0}: {1}",
                                        new Object[] {pPublication.getPublicationName(), pResourceName}));
    }
    File resource = getFileForResource(pPublication, pResourceName);
    // delete also returns false for a missing file, so deleting an absent resource throws
    // PersistentStoreException.
    if (!resource.delete())
    {
      throw new PersistentStoreException("Resource " +
                                         resource +
                                         " could not be deleted");
    }

    if (mLogger.isInfoEnabled())
    {

      mLogger.info(MessageFormat.format("Resource deleted for publication {0}: {1}",
                                        new Object[] {pPublication.getPublicationName(), pResourceName}));
    }
  }

  /**
   * The three URI-based cluster methods all throw, since file storage only handles
   * publication-scoped names.
   */
  @Override
  public byte[] getResource(URI pResourceIdentifier) throws PersistentStoreException {
    throw new UnsupportedOperationException("getResource is not implemented");
  }

  @Override
  public void setResource(URI pResourceIdentifier, byte[] pData) throws PersistentStoreException {
    throw new UnsupportedOperationException("setResource is not implemented");

  }

  @Override
  public void deleteResource(URI pResourceIdentifier) throws PersistentStoreException {
    throw new UnsupportedOperationException("deleteResource is not implemented");

  }
}
