/*
 * Reads and writes binary records in the BinaryInfo table: creation and modification times,
 * metadata text kept as UTF-8 bytes, and a URI. Every operation has a Transaction overload that
 * does the SQL, plus one that runs it inside a query or transaction from the content manager. The
 * nested mappers bind parameters and read rows. BinaryMapper's write order matches both the insert
 * and the update, and the URI is also the update's key. Create and update read the row back, so
 * callers get the stored state.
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

import neo.dbaccess.Transaction;
import neo.dbaccess.TransactionOperation;
import neo.xredsys.api.NoSuchObjectException;
import neo.xredsys.binary.Binary;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.Validate;

public final class FiveSevenBinaryDAOImpl
    extends AbstractDao
    implements BinaryDAO {

    private static final String TABLE_NAME = "BinaryInfo";

    /**
     * Column order here is the order BinaryMapper.read relies on: 1 id, 2 creation date, 3 last
     * modified date, 4 metadata, 5 uri.
     */
    private static final String SELECT_SQL =
        "select b.binaryIdentifier, b.creationDate, b.lastModifiedDate, b.metadata, b.uri from BinaryInfo b";

    private static final String SELECT_BY_ID_SQL =
        SELECT_SQL + " where b.binaryIdentifier = ?";

    private static final String SELECT_BY_URI_SQL =
        SELECT_SQL + " where b.uri = ?";

    private static final String INSERT_SQL =
        "insert into BinaryInfo (creationDate, lastModifiedDate, metadata, uri) values (?, ?, ?, ?)";

    /**
     * Parameters 1 to 3 are the changed fields and 4 is the URI, matching BinaryMapper.write. The
     * row is found by URI, so an update cannot change a binary's URI.
     */
    private static final String UPDATE_SQL =
        "update BinaryInfo b set b.creationDate = ?, b.lastModifiedDate = ?, b.metadata = ? where b.uri = ?";

    private static final String DELETE_SQL =
    "delete from BinaryInfo";

    /**
     * Both deletes bind a single parameter at index 1, which IdMapper or URIMapper fills.
     */
    private static final String DELETE_BY_ID_SQL =
        DELETE_SQL + " where binaryIdentifier = ?";

    private static final String DELETE_BY_URI_SQL =
        DELETE_SQL + " where uri = ?";

    /**
     * The mappers hold no state, so one instance of each serves every call.
     */
    private final IdMapper mIdMapper = new IdMapper();

    private final URIMapper mURIMapper = new URIMapper();

    private final BinaryMapper mBinaryMapper = new BinaryMapper();

    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }

    public Binary getBinaryById(final long pId) throws SQLException {
        final AtomicReference<Binary> reference =
            new AtomicReference<>();

        this.mContentManager.doQuery(new TransactionOperation() {
            public void execute(final Transaction pTransaction) throws SQLException {
                reference.set(getBinaryById(pTransaction, pId));
            }
        });
        return reference.get();
    }

    public Binary getBinaryById(final Transaction pTransaction, final long pId)
        throws SQLException {

        Validate.notNull(pTransaction, "Transaction may not be null");
        try {
            // A NoSuchObjectException from selectOne is turned into a null return, so callers test
            // for null instead of catching.
            return selectOne(pTransaction, SELECT_BY_ID_SQL,
                new Selector() {
                    public void select(final PreparedStatement pStatement) throws SQLException {
                        pStatement.setLong(1, pId);
                    }
                }, this.mBinaryMapper);
        }
        catch (final NoSuchObjectException e) {
            // Catch this here, and return null instead
        }

        return null;
    }

    public Binary getBinaryByURI(final String pURI) throws SQLException {

        final AtomicReference<Binary> reference =
            new AtomicReference<>();

        this.mContentManager.doQuery(new TransactionOperation() {
            public void execute(final Transaction pTransaction) throws SQLException {
                reference.set(getBinaryByURI(pTransaction, pURI));
            }
        });
        return reference.get();
    }

    public Binary getBinaryByURI(final Transaction pTransaction, final String pURI)
        throws SQLException {


        Validate.notNull(pTransaction, "Transaction may not be null");
        try {
            // Same null-on-NoSuchObjectException handling as the id lookup, matched on the exact
            // uri column.
            return selectOne(pTransaction, SELECT_BY_URI_SQL,
                new Selector() {
                    public void select(final PreparedStatement pStatement) throws SQLException {
                        pStatement.setString(1, pURI);
                    }
                }, this.mBinaryMapper);
        }
        catch (final NoSuchObjectException e) {
            // Catch this here, and return null instead
        }

        return null;
    }

    /**
     * Returns null for every argument.
     */
    public Binary getBinaryByExternalURI(URI pURI) throws SQLException {

        // This DAO does not support external URIs
        return null;
    }

    public Binary createBinary(final Binary pBinary) throws SQLException {

        Validate.notNull(pBinary, "Binary may not be null");
        final AtomicReference<Binary> reference = new AtomicReference<>();

        this.mContentManager.doTransaction(new TransactionOperation() {
            public void execute(final Transaction pTransaction) throws SQLException {
                reference.set(createBinary(pTransaction, pBinary));
            }
        });
        return reference.get();
    }

    public Binary createBinary(final Transaction pTransaction, final Binary pBinary)
        throws SQLException {

        Validate.notNull(pTransaction, "Transaction may not be null");
        Validate.notNull(pBinary, "Binary may not be null");

        // create returns the new row's id, and the row is read back by it. So the returned Binary
        // carries the stored id and values rather than the argument object.
        final long id = create(pTransaction, INSERT_SQL, pBinary, this.mBinaryMapper);

        return getBinaryById(pTransaction, id);
    }

    public Binary updateBinary(final Binary pBinary) throws SQLException {

        Validate.notNull(pBinary, "Binary may not be null");
        final AtomicReference<Binary> reference =
            new AtomicReference<>();

        this.mContentManager.doTransaction(new TransactionOperation() {
            public void execute(final Transaction pTransaction) throws SQLException {
                reference.set(updateBinary(pTransaction, pBinary));
            }
        });
        return reference.get();
    }

    public Binary updateBinary(final Transaction pTransaction, final Binary pBinary)
        throws SQLException {
        Validate.notNull(pTransaction, "Transaction may not be null");
        Validate.notNull(pBinary, "Binary may not be null");
        // Matched by URI, so the id on pBinary plays no part in which row changes.
        final boolean updated = update(pTransaction, UPDATE_SQL, pBinary, this.mBinaryMapper);
        if (updated) {
            // Read back by URI because that is the key the update used.
            return getBinaryByURI(pTransaction, pBinary.getURI());
        }
        // null when update reports false, for example when no row has this URI.
        return null;
    }

    public boolean deleteBinaryById(final long pId) throws SQLException {

        final AtomicBoolean reference =
            new AtomicBoolean();

        this.mContentManager.doTransaction(new TransactionOperation() {
            public void execute(final Transaction pTransaction) throws SQLException {
                reference.set(deleteBinaryById(pTransaction, pId));
            }
        });
        return reference.get();
    }

    public boolean deleteBinaryById(final Transaction pTransaction, final long pId) throws SQLException {
        Validate.notNull(pTransaction, "Transaction may not be null");

        // Boxed because IdMapper writes a Long.
        return update(pTransaction, DELETE_BY_ID_SQL, Long.valueOf(pId), this.mIdMapper);
    }

    public boolean deleteBinaryByURI(final String pURI) throws SQLException{

        // Checked before opening a transaction, so a null or empty URI fails without touching the
        // database.
        Validate.notEmpty(pURI, "URI may not be null or empty");
        final AtomicBoolean reference =
            new AtomicBoolean();

        this.mContentManager.doTransaction(new TransactionOperation() {
            public void execute(final Transaction pTransaction) throws SQLException {
                reference.set(deleteBinaryByURI(pTransaction, pURI));
            }
        });
        return reference.get();
    }

    public boolean deleteBinaryByURI(final Transaction pTransaction, final String pURI) throws SQLException {
        Validate.notNull(pTransaction, "Transaction may not be null");
        Validate.notEmpty(pURI, "URI may not be null or empty");

        return update(pTransaction, DELETE_BY_URI_SQL, pURI, this.mURIMapper);
    }

    /**
     * Binds or reads a single long at index 1.
     */
    private static class IdMapper
        implements ReadableMapper<Long>, WriteableMapper<Long> {
        public Long read(final ResultSet pResultSet) throws SQLException {
            return Long.valueOf(pResultSet.getLong(1));
        }

        public void write(final Long pId, final PreparedStatement pStatement) throws SQLException {
            pStatement.setLong(1, pId.longValue());
        }
    }

    /**
     * Binds or reads a single string at index 1.
     */
    private static class URIMapper
    implements ReadableMapper<String>, WriteableMapper<String> {
        public String read(final ResultSet pResultSet) throws SQLException {
            return pResultSet.getString(1);
        }

        public void write(final String pURI, final PreparedStatement pStatement) throws SQLException {
            pStatement.setString(1, pURI);
        }
    }

    /**
     * Converts between Binary and BinaryInfo columns. read uses SELECT_SQL's column positions;
     * write uses the parameter positions shared by INSERT_SQL and UPDATE_SQL.
     */
    private static class BinaryMapper
        implements ReadableMapper<Binary>, WriteableMapper<Binary> {
        public Binary read(final ResultSet pResultSet) throws SQLException {
            try {
                final Binary binary = new Binary();
                final long id = pResultSet.getLong(1);
                binary.setId(id);

                final Timestamp creationDate = pResultSet.getTimestamp(2);
                // SQL null stays null; otherwise the Timestamp is copied into a plain Date with
                // the same milliseconds.
                binary.setCreationDate(creationDate == null ? null : new Date(creationDate.getTime()));

                final Timestamp lastModifiedDate = pResultSet.getTimestamp(3);
                binary.setLastModifiedDate(lastModifiedDate == null ? null : new Date(lastModifiedDate.getTime()));

                // The whole stream is decoded as UTF-8, the charset write encodes with, so
                // metadata text round-trips.
                final InputStream metadata = pResultSet.getBinaryStream(4);

                // The metadata column may be null
                binary.setMetadata(metadata == null ? null : IOUtils.toString(metadata, "UTF-8"));

                final String uri = pResultSet.getString(5);

                binary.setURI(uri);
                return binary;

            }
            catch (final IOException e) {
                // An IOException while reading the stream is rethrown as SQLException, so callers
                // handle a single exception type.
                throw new SQLException("Error while reading blob", e);
            }
        }

        public void write(final Binary pBinary, final PreparedStatement pStatement) throws SQLException {
            try {
                final Date creationDate = pBinary.getCreationDate();
                pStatement.setTimestamp(1, creationDate == null ? null : new Timestamp(creationDate.getTime()));

                final Date lastModifiedDate = pBinary.getLastModifiedDate();
                pStatement.setTimestamp(2, lastModifiedDate == null ? null : new Timestamp(lastModifiedDate.getTime()));

                final String metadata = pBinary.getMetadata();

                // Handle null metadata
                if (metadata == null) {
                    pStatement.setNull(3, Types.BLOB);
                }
                else {
                    final InputStream inputStream = IOUtils.toInputStream(metadata, "UTF-8");
                    // The stream is built in memory from the string, so available() gives its full
                    // UTF-8 byte length: "é" counts as 2 bytes, not 1 character.
                    final int bytes = inputStream.available();

                    pStatement.setBinaryStream(3, inputStream, bytes);
                }

                // Parameter 4 is the insert's uri column and the update's where-clause key.
                pStatement.setString(4, pBinary.getURI());
            }
            catch (final IOException e) {
                throw new SQLException("Error while creating InputStream for blob", e);
            }
        }
    }
}
