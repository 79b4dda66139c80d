/*
 * Keeps resources as binary rows in two tables: PublicationResource, keyed by publication ID and
 * uri, and ClusterResource, keyed by uri alone. Each public method wraps its work in an inner
 * TransactionOperation and hands it to the content manager's doQuery or doTransaction. Any
 * SQLException that comes back is turned into a PersistentStoreException. The operations pick the
 * table from whether they hold a publication: the publication-and-name constructors target
 * PublicationResource, and the URI constructors pass a null publication and target
 * ClusterResource. Writes and deletes then call notifyChange, and writes also report whether a new
 * row was inserted.
 */
package neo.xredsys.content;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import neo.dbaccess.DBUtil;
import neo.dbaccess.PreparedStatementTransactionOperation;
import neo.dbaccess.QueryTransactionOperation;
import neo.dbaccess.Transaction;
import neo.dbaccess.TransactionOperation;
import neo.util.stream.ValidationException;
import neo.xredsys.Publication;
import neo.xredsys.api.PersistentStoreException;

import org.apache.commons.io.IOUtils;

/**
 * An implementation of {@link neo.xredsys.content.ResourceManager} that
 * stores resources in the database.
 */
public class DatabaseResourceManager extends ResourceManager {

  /**
   * Internal Transaction Operation used to get a list of resources
   * from the database.
   */
  class GetResourceNamesAction
      implements TransactionOperation {
    private final Publication mPublication;
    /**
     * Filled by execute and returned to the caller as is, so it is empty when the publication has
     * no resources.
     */
    private final List<String> result = new ArrayList<String>();

    public GetResourceNamesAction(Publication pPublication) {
      mPublication = pPublication;
    }

    @Override
    public void execute(Transaction t)
        throws java.sql.SQLException {
      Connection c = t.getConnection();
      // Only the uri column is read, so listing pulls no binary content.
      PreparedStatement s = c.prepareStatement("SELECT uri FROM PublicationResource WHERE referenceID = ?");
      try {
        s.setBigDecimal(1, mPublication.getPublicationIDBD());
        ResultSet rs = s.executeQuery();
        try {
          // One entry per row, in whatever order the database returns the rows; a uri stored twice
          // would be listed twice.
          while (rs.next()) {
            result.add(rs.getString(1));
          }
        }
        finally {
          rs.close();
        }
      }
      finally {
        s.close();
      }
    }
  }

  @Override
  public List<String> getResourceNames(Publication pPublication) throws PersistentStoreException {
    GetResourceNamesAction grna = new GetResourceNamesAction(pPublication);
    try {
      // doQuery drives grna.execute with a transaction; the names are only complete in grna.result
      // once it returns normally.
      getContentManager().doQuery(grna);
    }
    catch (SQLException e) {
      throw new PersistentStoreException(e);
    }
    return grna.result;
  }


  /**
   * Internal transaction to return the contents of a resource from the database
   * given a connection.
   */
  class GetResourceAction
      extends QueryTransactionOperation {

    /**
     * Null selects the ClusterResource table in createSQL and drops the second parameter in
     * populate.
     */
    private final Publication mPublication;

    private final String mResourceName;

    /**
     * Stays null when no row matches or when the matched data column is SQL NULL; callers receive
     * it unchanged.
     */
    public byte[] result;

    /**
     * Constructor.
     * 
     * @param pPublication the publication
     * @param pResourceName The resource name.
     */
    public GetResourceAction(Publication pPublication, String pResourceName) {
      mPublication = pPublication;
      mResourceName = pResourceName;
    }

    /**
     * Constructor.
     * 
     * @param pResourceIdentifier The resource identifier.
     */
    public GetResourceAction(URI pResourceIdentifier) {

      // A null publication makes this a cluster lookup, matching the URI's string form against the
      // uri column.
      this(null, pResourceIdentifier.toString());

    }

    /*
     * (non-Javadoc)
     * @see neo.dbaccess.QueryTransactionOperation#createSQL()
     */
    @Override
    protected String createSQL() {
      if (mPublication == null) {
        return "SELECT data FROM ClusterResource WHERE uri = ?";
      }
      // The parameter order here, uri first and referenceID second, must match populate.
      return "SELECT data FROM PublicationResource WHERE uri = ? AND referenceID = ?";
    }

    /*
     * (non-Javadoc)
     * @see neo.dbaccess.QueryTransactionOperation#populate(java.sql.PreparedStatement)
     */
    @Override
    protected void populate(PreparedStatement pStatement) throws SQLException {
      pStatement.setString(1, mResourceName);
      if (mPublication != null) {
        pStatement.setBigDecimal(2, mPublication.getPublicationIDBD());
      }
    }

    /*
     * (non-Javadoc)
     * @see neo.dbaccess.QueryTransactionOperation#process(java.sql.ResultSet)
     */
    @Override
    protected void process(ResultSet pResultSet) throws SQLException {
      // Only the first matching row is read; any further rows are ignored.
      if (pResultSet.next()) {
        try {
          InputStream stream = pResultSet.getBinaryStream(1);
          if (stream != null) {
            // The whole value is read into memory at once.
            result = IOUtils.toByteArray(stream);
          }
          else {
            result = null;
          }
        }
        catch (IOException e) {
          // Rewrapping as SQLException lets getResource report read failures the same way as query
          // failures, as a PersistentStoreException.
          throw new SQLException("Unable to get the resource " + mResourceName + " from the database");
        }
      }
    }
  }

  /*
   * (non-Javadoc)
   * @see neo.xredsys.content.ResourceManager#getResource(neo.xredsys.Publication, java.lang.String)
   */
  @Override
  public byte[] getResource(Publication pPublication, String pResourceName) {

    // The name must carry the namespace prefix. With a namespace of publication,
    // publication:/a.css passes, while a.css is rejected before any query runs.
    if (!pResourceName.startsWith(getNamespace() + ":/")) {
      throw new IllegalArgumentException("Resource Names start with \'" + getNamespace() + ":/\'.");
    }

    GetResourceAction gra = new GetResourceAction(pPublication, pResourceName);
    try {
      getContentManager().doQuery(gra);
    }
    catch (SQLException e) {
      throw new PersistentStoreException(e);
    }
    // Null when the resource is missing.
    return gra.result;
  }

  /**
   * A <code>TransactionOperation</code> used internally to store
   * a resource to the database.
   */

  public class SetResourceAction
      implements TransactionOperation {
    private final Publication mPublication;
    private final String mResourceName;
    private final byte[] mData;
    /**
     * Set only when createInsertStatement runs, so after execute it is true for a new row and
     * false for an overwrite. The setResource methods read it to tell notifyChange which case
     * happened.
     */
    private boolean mCreated;

    /**
     * Create an operation for storing a resource
     * 
     * @param pPublication the publication
     * @param pResourceName The resource name.
     * @param pData The data.
     */
    public SetResourceAction(Publication pPublication, String pResourceName, byte[] pData) {
      mPublication = pPublication;
      mResourceName = pResourceName;
      mData = pData;

      // Logging reads pPublication and pData before the name check, so with info logging on
      // neither may be null.
      if (mLogger.isInfoEnabled()) {

        mLogger.info(MessageFormat.format("Storing resource for publication {0}: {1}, {2} bytes",
                                          new Object[] {
            pPublication.getPublicationName(),
            pResourceName,
            pData.length
        }));
      }

      // Only this constructor checks the namespace prefix; the URI constructor accepts any
      // identifier.
      if (!pResourceName.startsWith(getNamespace() + ":/")) {
        throw new IllegalArgumentException("Resource Names start with " + getNamespace() + ":/");
      }

    }

    /**
     * Create an operation for storing a cluster resource
     * 
     * @param pResourceIdentifier The resource identifier.
     * @param pData The data.
     */
    public SetResourceAction(URI pResourceIdentifier, byte[] pData) {
      // Cluster resources are keyed by the URI's string form and are neither logged nor validated.
      mResourceName = pResourceIdentifier.toString();
      mData = pData;
      mPublication = null;
    }

    /**
     * Reports whether a row already exists for this key, which decides between UPDATE and INSERT
     * in execute.
     */
    private boolean hasResource(Transaction pTransaction) throws SQLException {
      PreparedStatement query = null;
      ResultSet result = null;
      try {
        if (mPublication == null) {
          query = pTransaction.getConnection().prepareStatement("SELECT data FROM ClusterResource WHERE uri = ?");
          query.setString(1, mResourceName);
        }
        else {
          query = pTransaction.getConnection().prepareStatement("SELECT data FROM PublicationResource WHERE referenceID = ? AND uri = ?");
          query.setBigDecimal(1, mPublication.getPublicationIDBD());
          query.setString(2, mResourceName);
        }
        result = query.executeQuery();
        // True if any row matches; the data itself is never read.
        return result.next();
      }
      finally {
        // Closed quietly in the finally block, so a close error does not hide the query's own
        // result or exception.
        DBUtil.closeQuietly(result);
        DBUtil.closeQuietly(query);
      }
    }

    private PreparedStatement createUpdateStatement(Transaction pTransaction,
                                                    InputStream pInputStream)
        throws SQLException {
      PreparedStatement statement;
      // Parameter positions differ between the two tables: the cluster update binds data then uri,
      // and the publication update binds data, referenceID, then uri.
      if (mPublication == null) {
        statement = pTransaction.getConnection().prepareStatement("UPDATE ClusterResource SET data = ? WHERE uri = ?");
        statement.setBinaryStream(1, pInputStream, mData.length);
        statement.setString(2, mResourceName);
      }
      else {
        statement = pTransaction.getConnection().prepareStatement("UPDATE PublicationResource SET data = ? WHERE referenceID = ? and uri = ?");
        statement.setBinaryStream(1, pInputStream, mData.length);
        statement.setBigDecimal(2, mPublication.getPublicationIDBD());
        statement.setString(3, mResourceName);
      }
      return statement;
    }

    private PreparedStatement createInsertStatement(Transaction pTransaction,
                                                    InputStream pInputStream)
        throws SQLException {

      PreparedStatement statement;
      if (mPublication == null) {
        statement = pTransaction.getConnection().prepareStatement("INSERT INTO ClusterResource (uri, data) VALUES (?,?)");
        statement.setString(1, mResourceName);
        statement.setBinaryStream(2, pInputStream, mData.length);
      }
      else {

        statement = pTransaction.getConnection().prepareStatement("INSERT INTO PublicationResource (referenceID, uri, data) VALUES (?,?,?)");
        statement.setBigDecimal(1, mPublication.getPublicationIDBD());
        statement.setString(2, mResourceName);
        statement.setBinaryStream(3, pInputStream, mData.length);
      }
      // The flag is set when the statement is built, before it runs. If the insert then fails, the
      // exception leaves setResource before the flag is read.
      mCreated = true;      
      return statement;
    }

    /*
     * (non-Javadoc)
     * @see neo.dbaccess.TransactionOperation#execute(neo.dbaccess.Transaction)
     */
    @Override
    public void execute(Transaction t) throws SQLException {
      InputStream validatedInput;
      // Cluster data is stored as given; only publication data goes through the validator.
      if (mPublication == null) {
        validatedInput = new ByteArrayInputStream(mData);
      }
      else {
        try {
          // The validator gets the name with the namespace and colon cut off. With namespace
          // publication (length 11), substring(12) turns publication:/style.css into /style.css.
          validatedInput = getValidator().validate(mResourceName.substring(getNamespace().length() + 1),
                                                   new ByteArrayInputStream(mData));
        }
        catch (ValidationException e) {
          // The ValidationException becomes an SQLException with its cause attached, so it leaves
          // through the same path as database errors.
          throw (SQLException) new SQLException("Unable to validate: " + e.getMessage()).initCause(e);
        }

      }
      // The existence check and the write run one after the other on the same transaction; the
      // stream is bound to whichever statement is built.
      PreparedStatement statement = hasResource(t) ? createUpdateStatement(t, validatedInput) : createInsertStatement(t, validatedInput);

      try {
        int rows = statement.executeUpdate();
        // Exactly one row must change. Zero rows, or several rows sharing the same key, abort the
        // operation with an SQLException.
        if (rows != 1) {
          throw new SQLException(rows + " rows were updated, not 1.  Aborting.");
        }
      }
      finally {
        statement.close();
      }
      try {
        // The validated stream is closed only after a successful write; a failure to close is also
        // reported as an SQLException.
        validatedInput.close();
      }
      catch (IOException e) {
        throw (SQLException) new SQLException("Unable to validate" + (e.getMessage() == null ? "" : (": " + e.getMessage()))).initCause(e);
      }
    }
  }

  /*
   * (non-Javadoc)
   * @see neo.xredsys.content.ResourceManager#setResource(neo.dbaccess.Transaction, neo.xredsys.Publication, java.lang.String, byte[])
   */
  @Override
  public void setResource(Transaction t,
                          Publication pPublication,
                          String pResourceName,
                          byte[] pData) {

    SetResourceAction sra = new SetResourceAction(pPublication, pResourceName, pData);

    try {
      // Runs the operation directly on the caller's transaction instead of going through
      // doTransaction.
      sra.execute(t);
    }
    catch (SQLException e) {
      throw new PersistentStoreException(e);
    }
    // Reached only after a successful write; the created flag tells a new resource from a replaced
    // one.
    notifyChange(pResourceName, pPublication, sra.mCreated);
  }

  /*
   * (non-Javadoc)
   * @see neo.xredsys.content.ResourceManager#setResource(neo.xredsys.Publication, java.lang.String, byte[])
   */
  @Override
  public void setResource(Publication pPublication,
                          String pResourceName,
                          byte[] pData) {

    SetResourceAction sra = new SetResourceAction(pPublication, pResourceName, pData);

    try {
      // doTransaction supplies the transaction for this single write.
      getContentManager().doTransaction(sra);
    }
    catch (SQLException e) {
      throw new PersistentStoreException(e);
    }
    notifyChange(pResourceName, pPublication, sra.mCreated);
  }

  /*
   * (non-Javadoc)
   * @see neo.xredsys.content.ResourceManager#deleteResource(neo.xredsys.Publication, java.lang.String)
   */
  @Override
  public void deleteResource(Publication pPublication,
                             String pResourceName)
      throws PersistentStoreException {
    // The constructor logs and checks the namespace prefix, so a bad name fails here with
    // IllegalArgumentException before any transaction starts.
    DeleteResourceAction dra = new DeleteResourceAction(pPublication, pResourceName);

    try {
      getContentManager().doTransaction(dra);
    }
    catch (SQLException e) {
      throw new PersistentStoreException(e);
    }
    // Deletions always notify with created set to false.
    notifyChange(pResourceName, pPublication, false);
  }

  /**
   * A <code>TransactionOperation</code> used internally to delete a resource from the database.
   */
  public class DeleteResourceAction
      extends PreparedStatementTransactionOperation {

    private final Publication mPublication;
    private final String mResourceName;

    /**
     * @param pPublication the publication
     * @param pResourceName The resource name
     */
    public DeleteResourceAction(Publication pPublication, String pResourceName) {
      mPublication = pPublication;
      mResourceName = pResourceName;

      // As in SetResourceAction, logging reads pPublication before the prefix check, so it must
      // not be null when info logging is on.
      if (mLogger.isInfoEnabled()) {

        mLogger.info(MessageFormat.format("Deleting resource for publication {0}: {1}",
                                          new Object[] {
            pPublication.getPublicationName(), pResourceName
        }));
      }

      if (!pResourceName.startsWith(getNamespace() + ":/")) {
        throw new IllegalArgumentException("Resource Names start with " + getNamespace() + ":/");
      }

    }

    /**
     * Create an operation for deleting a cluster resource
     * 
     * @param pResourceIdentifier The resource identifier.
     */
    public DeleteResourceAction(URI pResourceIdentifier) {
      // The URI form targets ClusterResource and skips the prefix check.
      mResourceName = pResourceIdentifier.toString();
      mPublication = null;
    }

    /*
     * (non-Javadoc)
     * @see neo.dbaccess.PreparedStatementTransactionOperation#createSQL()
     */
    @Override
    protected String createSQL() {
      if (mPublication == null) {
        return "DELETE FROM ClusterResource WHERE uri = ?";
      }
      // uri is parameter 1 and referenceID is parameter 2, matching populate.
      return "DELETE FROM PublicationResource WHERE uri = ? AND referenceID = ? ";
    }

    /*
     * (non-Javadoc)
     * @see neo.dbaccess.PreparedStatementTransactionOperation#populate(java.sql.PreparedStatement)
     */
    @Override
    protected void populate(PreparedStatement pStatement) throws SQLException {
      pStatement.setString(1, mResourceName);
      if (mPublication != null) {
        pStatement.setBigDecimal(2, mPublication.getPublicationIDBD());
      }
    }

    /*
     * (non-Javadoc)
     * @see neo.dbaccess.PreparedStatementTransactionOperation#execute(java.sql.PreparedStatement)
     */
    @Override
    protected void execute(PreparedStatement pStatement) throws SQLException {

      int rows = pStatement.executeUpdate();
      // A missing resource deletes zero rows and is reported as an error, so deleting something
      // absent fails instead of being ignored.
      if (rows != 1) {
        throw new SQLException(rows + " rows were deleted, not 1.  Aborting.");
      }
    }
  }


  /*
   * (non-Javadoc)
   * @see neo.xredsys.content.ResourceManager#getResource(java.net.URI)
   */
  @Override
  public byte[] getResource(URI pResourceIdentifier) throws PersistentStoreException {
    // Reads from ClusterResource, with no namespace check on the URI.
    GetResourceAction gra = new GetResourceAction(pResourceIdentifier);
    try {
      getContentManager().doQuery(gra);
    }
    catch (SQLException e) {
      throw new PersistentStoreException(e);
    }
    return gra.result;
  }


  /*
   * (non-Javadoc)
   * @see neo.xredsys.content.ResourceManager#setResource(java.net.URI, byte[])
   */
  @Override
  public void setResource(URI pResourceIdentifier, byte[] pData) throws PersistentStoreException {

    SetResourceAction sra = new SetResourceAction(pResourceIdentifier, pData);

    try {
      getContentManager().doTransaction(sra);
    }
    catch (SQLException e) {
      throw new PersistentStoreException(e);
    }
    // Cluster change notification uses the URI overload and passes the created flag.
    notifyChange(pResourceIdentifier, sra.mCreated);
  }

  /*
   * (non-Javadoc)
   * @see neo.xredsys.content.ResourceManager#deleteResource(java.net.URI)
   */
  @Override
  public void deleteResource(URI pResourceIdentifier) throws PersistentStoreException {
    DeleteResourceAction dra = new DeleteResourceAction(pResourceIdentifier);

    try {
      getContentManager().doTransaction(dra);
    }
    catch (SQLException e) {
      throw new PersistentStoreException(e);
    }
    // Cluster deletions notify with created set to false.
    notifyChange(pResourceIdentifier, false);

  }

}
