/*
 * Stores binary records in the BinaryInfo table, with lookup by id, URI and external URI plus
 * create, update and delete. Most operations come in pairs: the form without a transaction wraps
 * the transactional form in an anonymous TransactionOperation run by the inherited
 * mContentManager. The transactional form validates its arguments and calls the inherited
 * selectOne, create or update helpers with a SQL constant and a mapper. BinaryMapper binds and
 * reads columns by position, so its indexes must stay in step with SELECT_SQL, INSERT_SQL and
 * UPDATE_SQL. Lookups turn a NoSuchObjectException from selectOne into a null result.
 */
package neo.xredsys.dao;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import neo.dbaccess.DBUtil;
import neo.dbaccess.Transaction;
import neo.dbaccess.TransactionOperation;
import neo.xredsys.api.NoSuchObjectException;
import neo.xredsys.binary.Binary;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.Validate;

/**
 * The binary DAO implementation, backed by the <tt>BinaryInfo</tt> table.
 *
 */
public final class BinaryDAOImpl extends AbstractDao implements BinaryDAO {

     // SQLs
     private static final String TABLE_NAME = "BinaryInfo";

     /**
      * The column order here fixes the indexes BinaryMapper.read uses: 1 id, 2 creation date, 3
      * last-modified date, 4 metadata, 5 external URI, 6 URI.
      */
     private static final String SELECT_SQL =
     	 "select b.binaryIdentifier, b.creationDate, b.lastModifiedDate, b.metadata, b.externalURI, b.uri from BinaryInfo b";

     private static final String SELECT_BY_ID_SQL = SELECT_SQL
     	 + " where b.binaryIdentifier = ?";

     private static final String SELECT_BY_URI_SQL = SELECT_SQL
     	 + " where b.uri = ?";

     /**
      * Several rows may share one external URI; sorting by lastModifiedDate descending, together
      * with the one-row limit added in getBinaryByExternalURI, picks the most recently modified
      * one.
      */
     private static final String SELECT_BY_EXTERNAL_URI_SQL = SELECT_SQL
     	 + " where b.externalURI = ? order by lastModifiedDate desc ";

     /**
      * The identifier column is not listed, so the database supplies its value; createBinary gets
      * it back as the return value of create.
      */
     private static final String INSERT_SQL = "insert into BinaryInfo "
    	 + "(creationDate, lastModifiedDate, metadata, externalURI, uri) values (?, ?, ?, ?, ?)";

     /**
      * The WHERE key is the fifth placeholder, which lets BinaryMapper.write serve both insert and
      * update: its fifth value, the URI, becomes the match key here. Rows are therefore found by
      * URI, not id, and this statement never changes a row's URI.
      */
     private static final String UPDATE_SQL = "update BinaryInfo b set "
    	 + "b.creationDate = ?, b.lastModifiedDate = ?, b.metadata = ?, b.externalURI=? where b.uri = ?";

     private static final String DELETE_SQL = "delete from BinaryInfo";

     private static final String DELETE_BY_ID_SQL = DELETE_SQL
    	 + " where binaryIdentifier = ?";

     private static final String DELETE_BY_URI_SQL = DELETE_SQL
    	 + " where uri = ?";

     // mappers
     private final IdMapper mIdMapper = new IdMapper();

     /**
      * The mappers keep no state, so one instance of each serves every call.
      */
     private final URIMapper mURIMapper = new URIMapper();

     private final BinaryMapper mBinaryMapper = new BinaryMapper();

     /**
      * Constructor.
      */
     public BinaryDAOImpl() {
    	 // Nothing to do
     }

     @Override
	protected String getTableName() {
		return TABLE_NAME;
	}

	@Override
    public Binary getBinaryById(long pId) throws SQLException {

        // The anonymous operation cannot assign a local variable, so the result travels back
        // through this holder; it stays null when no row matches. The final copy of pId lets the
        // inner class capture it.
        final AtomicReference<Binary> reference = new AtomicReference<Binary>();
        final long id = pId;

        mContentManager.doQuery(new TransactionOperation() {
            @Override
            public void execute(Transaction pTransaction) throws SQLException {
                reference.set(getBinaryById(pTransaction, id));
            }
        });

        return reference.get();
    }

    @Override
    public Binary getBinaryById(Transaction pTransaction, final long pId) throws SQLException {

        // Fails with IllegalArgumentException before any SQL runs.
        Validate.notNull(pTransaction, "Transaction may not be null");

        // selectOne reports a missing row by throwing NoSuchObjectException, which is turned into
        // the null return the contract promises.
        try {
            return selectOne(pTransaction, SELECT_BY_ID_SQL,
                new Selector() {
                    @Override
                    public void select(PreparedStatement pStatement) throws SQLException {
                        // Binds the id to the single placeholder of SELECT_BY_ID_SQL.
                        pStatement.setLong(1, pId);
                    }
                }, mBinaryMapper);
        } catch (NoSuchObjectException e) {
            // not found
            return null;
        }
    }

    @Override
    public Binary getBinaryByURI(String pURI) throws SQLException {
        
        final AtomicReference<Binary> reference = new AtomicReference<Binary>();
        final String uri = pURI;

        // Same pattern as getBinaryById: doQuery runs the transactional lookup, and the reference
        // carries the result out.
        mContentManager.doQuery(new TransactionOperation() {
            @Override
            public void execute(Transaction pTransaction) throws SQLException {
                reference.set(getBinaryByURI(pTransaction, uri));
            }
        });

        return reference.get();
    }

    @Override
    public Binary getBinaryByURI(Transaction pTransaction, final String pURI) throws SQLException {

        Validate.notNull(pTransaction, "Transaction may not be null");

        try {
            return selectOne(pTransaction, SELECT_BY_URI_SQL,
                             new Selector() {
                                 @Override
                                public void select(PreparedStatement pStatement) throws SQLException {
                                     pStatement.setString(1, pURI);
                                 }
                             }, mBinaryMapper);
        } catch (NoSuchObjectException e) {
            // not found
            return null;
        }
    }
    
	/**
	 * This lookup has no transactional variant and calls selectOne without a transaction.
	 * DBUtil.addMaxRows caps the query at one row, so among rows sharing the external URI only the
	 * latest modified one is mapped.
	 */
	@Override
	public Binary getBinaryByExternalURI(final URI pURI) throws SQLException {

		try {
			return selectOne(DBUtil.addMaxRows(SELECT_BY_EXTERNAL_URI_SQL, 1),
					new Selector() {
						@Override
						public void select(PreparedStatement pStatement) throws SQLException {
							// The column is compared against the URI's string form, so a match
							// needs exactly the text that toString() produces.
							pStatement.setString(1, pURI.toString());
						}
					}, mBinaryMapper);
		} catch (NoSuchObjectException e) {
			// not found
			return null;
		}

	}

    @Override
    public Binary createBinary(Binary pBinary) throws SQLException {

        // Checked before the transaction starts, so a null binary fails without opening one; the
        // transactional form checks again because it can also be called directly.
        Validate.notNull(pBinary, "Binary may not be null");

        final AtomicReference<Binary> reference = new AtomicReference<Binary>();
        final Binary binary = pBinary;

        // Writes go through doTransaction, whereas the lookups use doQuery.
        mContentManager.doTransaction(new TransactionOperation() {
            @Override
            public void execute(Transaction pTransaction) throws SQLException {
                reference.set(createBinary(pTransaction, binary));
            }
        });

        return reference.get();
    }

    @Override
    public Binary createBinary(Transaction pTransaction, Binary pBinary) throws SQLException {

        Validate.notNull(pTransaction, "Transaction may not be null");
        Validate.notNull(pBinary, "Binary may not be null");

        // create binds pBinary through BinaryMapper.write and returns the new row's identifier.
        // Reading the row back in the same transaction yields a Binary that carries that
        // identifier and the values as stored.
        long id = create(pTransaction, INSERT_SQL, pBinary, mBinaryMapper);
        return getBinaryById(pTransaction, id);
    }

    @Override
    public Binary updateBinary(Binary pBinary) throws SQLException {

        Validate.notNull(pBinary, "Binary may not be null");

        final AtomicReference<Binary> reference = new AtomicReference<Binary>();
        final Binary binary = pBinary;

        mContentManager.doTransaction(new TransactionOperation() {
            @Override
            public void execute(Transaction pTransaction) throws SQLException {
                reference.set(updateBinary(pTransaction, binary));
            }
        });

        return reference.get();
    }

    @Override
    public Binary updateBinary(Transaction pTransaction, Binary pBinary) throws SQLException {

        Validate.notNull(pTransaction, "Transaction may not be null");
        Validate.notNull(pBinary, "Binary may not be null");

        // On success the row is read back by URI, the same key UPDATE_SQL matched on; otherwise
        // null is returned.
        boolean success = update(pTransaction, UPDATE_SQL, pBinary, mBinaryMapper);
        return (success)
            ? getBinaryByURI(pTransaction, pBinary.getURI())
            : null;
    }

    @Override
    public boolean deleteBinaryById(long pId) throws SQLException {

        // An AtomicBoolean starts as false, and the operation overwrites it with the delete
        // result.
        final AtomicBoolean reference = new AtomicBoolean();
        final long id = pId;

        mContentManager.doTransaction(new TransactionOperation() {
            @Override
            public void execute(Transaction pTransaction) throws SQLException {
                reference.set(deleteBinaryById(pTransaction, id));
            }
        });

        return reference.get();
    }

    @Override
    public boolean deleteBinaryById(Transaction pTransaction, long pId) throws SQLException {
        
        Validate.notNull(pTransaction, "Transaction may not be null");
        
        // The id is boxed so IdMapper.write can bind it to the single placeholder; the boolean
        // from update is returned as the deletion result.
        return update(pTransaction, DELETE_BY_ID_SQL, Long.valueOf(pId), mIdMapper);
    }

    @Override
    public boolean deleteBinaryByURI(String pURI) throws SQLException {
        
        // Empty strings are rejected along with null, both here and in the transactional form.
        Validate.notEmpty(pURI, "URI may not be null or empty");
        
        final AtomicBoolean reference = new AtomicBoolean();
        final String uri = pURI;

        mContentManager.doTransaction(new TransactionOperation() {
            @Override
            public void execute(Transaction pTransaction) throws SQLException {
                reference.set(deleteBinaryByURI(pTransaction, uri));
            }
        });

        return reference.get();
    }

    @Override
    public boolean deleteBinaryByURI(Transaction pTransaction, String pURI) throws SQLException {

        Validate.notNull(pTransaction, "Transaction may not be null");
        Validate.notEmpty(pURI, "URI may not be null or empty");
        
        // URIMapper binds the URI to DELETE_BY_URI_SQL's single placeholder.
        return update(pTransaction, DELETE_BY_URI_SQL, pURI, mURIMapper);
    }

    /**
     * ID mapper.
     */
    private static class IdMapper implements ReadableMapper<Long>, WriteableMapper<Long> {

        /**
         * Reads the first column of the current row as a long.
         */
        @Override
        public Long read(ResultSet pResultSet) throws SQLException {
            return pResultSet.getLong(1);
        }

        @Override
        public void write(Long pId, PreparedStatement pStatement) throws SQLException {
            pStatement.setLong(1, pId);
        }
    }

    /**
     * URI mapper.
     */
    private static class URIMapper implements ReadableMapper<String>, WriteableMapper<String> {

        @Override
        public String read(ResultSet pResultSet) throws SQLException {
            return pResultSet.getString(1);
        }

        @Override
        public void write(String pURI, PreparedStatement pStatement) throws SQLException {
            pStatement.setString(1, pURI);
        }
    }

    /**
     * Binary mapper class.
     */
    private static class BinaryMapper implements ReadableMapper<Binary>, WriteableMapper<Binary> {

        @Override
        public Binary read(ResultSet pResultSet) throws SQLException {

            try {
                Binary binary = new Binary();

                // Indexes 1 to 6 follow the column order of SELECT_SQL.
                long id = pResultSet.getLong(1);
                binary.setId(id);

                Timestamp creationDate = pResultSet.getTimestamp(2);
                // Copies the Timestamp into a plain Date and keeps null for a NULL column; only
                // millisecond precision carries over.
                binary.setCreationDate((creationDate == null) ? null : new Date(creationDate.getTime()));

                Timestamp lastModifiedDate = pResultSet.getTimestamp(3);
                binary.setLastModifiedDate((lastModifiedDate == null) ? null : new Date(lastModifiedDate.getTime()));

                // Metadata is stored as bytes and decoded here as UTF-8 text; a NULL column leaves
                // the metadata null.
                InputStream metadata = pResultSet.getBinaryStream(4);
                binary.setMetadata((metadata == null) ? null : IOUtils.toString(metadata, "UTF-8"));
                
                String externalUri = pResultSet.getString(5);
                binary.setExternalURI(externalUri);
                
                String uri = pResultSet.getString(6);
                binary.setURI(uri);

                return binary;
            } catch (IOException e) {
                // Wraps the IOException so callers only ever see SQLException.
                throw new SQLException("Error while reading blob", e);
            }
        }

        @Override
        public void write(Binary pBinary, PreparedStatement pStatement) throws SQLException {

            try {
                Date creationDate = pBinary.getCreationDate();
                // Positions 1 to 3 match the first three columns of both INSERT_SQL and
                // UPDATE_SQL.
                pStatement.setTimestamp(1, (creationDate == null) ? null : new Timestamp(creationDate.getTime()));

                Date lastModifiedDate = pBinary.getLastModifiedDate();
                pStatement.setTimestamp(2, (lastModifiedDate == null) ? null : new Timestamp(lastModifiedDate.getTime()));

                String metadata = pBinary.getMetadata();
                if (metadata == null) {
                    // A null metadata value is bound as SQL NULL of type BLOB, because
                    // setBinaryStream needs a stream.
                    pStatement.setNull(3, Types.BLOB);
                } else {
                    InputStream inputStream = IOUtils.toInputStream(metadata, "UTF-8");
                    // The stream holds the UTF-8 bytes in memory, so available() gives the full
                    // byte count, which can exceed the character count: "é" is one character but
                    // two bytes, so the length is 2.
                    int byteLength = inputStream.available();
                    pStatement.setBinaryStream(3, inputStream, byteLength);
                }
                
                pStatement.setString(4, pBinary.getExternalURI());

                // In INSERT_SQL this fills the uri column; in UPDATE_SQL it is the WHERE key that
                // selects the row.
                pStatement.setString(5, pBinary.getURI());
            } catch (IOException e) {
                throw new SQLException("Error while creating InputStream for blob", e);
            }
        }
    }

}
