/*
 * Stores and queries the links between articles and binaries in the ContentBinaryRelation table.
 * Each operation comes in two forms. One takes the caller's Transaction and does the SQL. The
 * other opens a query or transaction through the content manager, runs the first form inside it
 * and returns its result. URI-based variants first resolve the URI to a Binary through the
 * BinaryDAO, then reuse the id-based variant in the same transaction, so a BinaryDAO must be set
 * before startService.
 */
package neo.xredsys.dao;

import com.drasatia.common.util.Pair;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import neo.dbaccess.Transaction;
import neo.dbaccess.TransactionOperation;
import neo.xredsys.binary.Binary;

public class ContentBinaryRelationDAOImpl
    extends AbstractDao
    implements ContentBinaryRelationDAO {

    private static final String TABLE_NAME = "ContentBinaryRelation";

    /**
     * Resolves URIs to binary ids and ids back to URIs; startService refuses to start while this
     * is null.
     */
    private BinaryDAO mBinaryDAO;

    public BinaryDAO getBinaryDAO() {
        return this.mBinaryDAO;
    }

    public void setBinaryDAO(final BinaryDAO pBinaryDAO) {
        this.mBinaryDAO = pBinaryDAO;
    }

    @Override
    public void startService() throws Exception {
        // Checked before the parent service starts, so a missing BinaryDAO fails at startup rather
        // than on the first URI lookup.
        validateNotNull(getBinaryDAO(), "Binary DAO");
        super.startService();
    }

    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public List<Integer> getArticleIdsForBinaryId(final long pBinaryId) throws SQLException {
        // The anonymous operation cannot assign a local variable, so its result travels out
        // through this holder.
        final AtomicReference<List<Integer>> reference = new AtomicReference<>();
        this.mContentManager.doQuery(new TransactionOperation() {
            public void execute(final Transaction pTransaction) throws SQLException {
                reference.set(getArticleIdsForBinaryId(pTransaction, pBinaryId));
            }
        });
        return reference.get();
    }

    @Override
    public List<Integer> getArticleIdsForBinaryId(
        final Transaction pTransaction, final long pBinaryId) throws SQLException {

        // One row per link, so a binary linked to articles 7 and 9 yields both ids; the query has
        // no ORDER BY, so their order is whatever the database returns.
        return select(pTransaction,
            "Select contentIdentifier from ContentBinaryRelation where binaryIdentifier = ?",
            new Selector() {
                public void select(final PreparedStatement pStatement) throws SQLException {
                    pStatement.setLong(1, pBinaryId);
                }
            },
            new ReadableMapper<Integer>() {
                public Integer read(final ResultSet pResultSet) throws SQLException {
                    return pResultSet.getInt(1);
                }
            });
    }

    @Override
    public List<Integer> getArticleIdsForBinaryURI(final String pBinaryURI)
        throws SQLException {

        final AtomicReference<List<Integer>> reference = new AtomicReference<>();
        this.mContentManager.doQuery(new TransactionOperation() {
            public void execute(final Transaction pTransaction) throws SQLException {
                reference.set(getArticleIdsForBinaryURI(pTransaction, pBinaryURI));
            }
        });
        return reference.get();
    }

    @Override
    public List<Integer> getArticleIdsForBinaryURI(final Transaction pTransaction,
        final String pBinaryURI)
        throws SQLException {

        // The lookup runs in the same transaction as the relation query, so both see the same
        // state.
        final Binary binary = this.mBinaryDAO.getBinaryByURI(pTransaction, pBinaryURI);
        if (binary != null) {
            return getArticleIdsForBinaryId(pTransaction, binary.getId());
        }
        // An unknown URI is not an error: it yields an empty, immutable list.
        return Collections.emptyList();
    }

    @Override
    public List<Long> getBinaryIdsForArticleId(final int pArticleId) throws SQLException {
        final AtomicReference<List<Long>> reference = new AtomicReference<>();
        this.mContentManager.doQuery(new TransactionOperation() {
            public void execute(final Transaction pTransaction) throws SQLException {
                reference.set(getBinaryIdsForArticleId(pTransaction, pArticleId));
            }
        });
        return reference.get();
    }

    @Override
    public List<Long> getBinaryIdsForArticleId(
        final Transaction pTransaction, final int pArticleId) throws SQLException {

        // Mirror of the article lookup: one binary id per link row, with no fixed order.
        return select(pTransaction,
            "Select binaryIdentifier from ContentBinaryRelation where contentIdentifier = ?",
            new Selector() {
                public void select(final PreparedStatement pStatement) throws SQLException {
                    pStatement.setInt(1, pArticleId);
                }
            },
            new ReadableMapper<Long>() {
                public Long read(final ResultSet pResultSet) throws SQLException {
                    return pResultSet.getLong(1);
                }
            });
    }

    @Override
    public List<String> getBinaryURIsForArticleId(final int pArticleId) throws SQLException {
        final AtomicReference<List<String>> reference = new AtomicReference<>();
        this.mContentManager.doQuery(new TransactionOperation() {
            public void execute(final Transaction pTransaction) throws SQLException {
                reference.set(getBinaryURIsForArticleId(pTransaction, pArticleId));
            }
        });
        return reference.get();
    }

    @Override
    public List<String> getBinaryURIsForArticleId(final Transaction pTransaction, final int pArticleId) throws SQLException {
        final List<Long> binaryIds = getBinaryIdsForArticleId(pTransaction, pArticleId);
        final List<String> result = new ArrayList<>(binaryIds.size());
        Binary binary = null;
        // Each linked id is resolved on its own in the same transaction, and ids whose Binary is
        // not found are skipped. So links to binaries 3 and 4 with only 3 present give one URI.
        for (final Long binaryId : binaryIds) {
            binary = this.mBinaryDAO.getBinaryById(pTransaction, binaryId);
            if (binary != null) {
                result.add(binary.getURI());
            }
        }
        // Read-only view, so callers cannot change the returned list.
        return Collections.unmodifiableList(result);
    }

    @Override
    public boolean createRelation(final int pArticleId, final long pBinaryId) throws SQLException {
        // Starts false, so the result stays false unless the operation sets it.
        final AtomicBoolean reference = new AtomicBoolean(false);
        // Writes run under doTransaction, while the lookups above use doQuery.
        this.mContentManager.doTransaction(new TransactionOperation() {
            public void execute(final Transaction pTransaction) throws SQLException {
                reference.set(createRelation(pTransaction, pArticleId, pBinaryId));
            }
        });
        return reference.get();
    }

    @Override
    public boolean createRelation(
        final Transaction pTransaction, final int pArticleId, final long pBinaryId) throws SQLException {

        // The writer's parameter order must match the column list: article id first, binary id
        // second.
        createNoIdentity(pTransaction,
            "insert into ContentBinaryRelation (contentIdentifier, binaryIdentifier) values (?, ?)",
            Pair.of(pArticleId, pBinaryId),
            new WriteableMapper<Pair<Integer,Long>>() {
                public void write(final Pair<Integer, Long> pPair, final PreparedStatement pStatement) throws SQLException {
                    pStatement.setInt(1, pPair.getKey());
                    pStatement.setLong(2, pPair.getValue());
                }
            });
        // True whenever the insert throws nothing; any failure surfaces as an SQLException from
        // createNoIdentity, never as false.
        return true;
    }

    @Override
    public boolean createRelation(final int pArticleId, final String pBinaryURI)
        throws SQLException {

        final AtomicBoolean reference = new AtomicBoolean(false);
        this.mContentManager.doTransaction(new TransactionOperation() {
            public void execute(final Transaction pTransaction) throws SQLException {
                reference.set(createRelation(pTransaction, pArticleId, pBinaryURI));
            }
        });
        return reference.get();
    }

    @Override
    public boolean createRelation(final Transaction pTransaction, final int pArticleId,
        final String pBinaryURI)
        throws SQLException {

        // The URI is resolved inside the caller's transaction before inserting.
        final Binary binary = this.mBinaryDAO.getBinaryByURI(pTransaction, pBinaryURI);
        if (binary != null) {
            return createRelation(pTransaction, pArticleId, binary.getId());
        }
        // False means the URI matched no binary, so nothing was inserted.
        return false;
    }

    @Override
    public boolean deleteRelation(final int pArticleId, final long pBinaryId) throws SQLException {
        final AtomicBoolean reference = new AtomicBoolean(false);
        this.mContentManager.doTransaction(new TransactionOperation() {
            public void execute(final Transaction pTransaction) throws SQLException {
                reference.set(deleteRelation(pTransaction, pArticleId, pBinaryId));
            }
        });
        return reference.get();
    }

    @Override
    public boolean deleteRelation(final Transaction pTransaction,
        final int pArticleId, final long pBinaryId) throws SQLException {

        // The result is whatever update reports for this delete, passed through unchanged.
        return update(pTransaction,
            "delete from ContentBinaryRelation where contentIdentifier = ? and binaryIdentifier = ?",
            Pair.of(pArticleId, pBinaryId),
            new WriteableMapper<Pair<Integer,Long>>() {
                public void write(final Pair<Integer, Long> pPair, final PreparedStatement pStatement) throws SQLException {
                    pStatement.setInt(1, pPair.getKey());
                    pStatement.setLong(2, pPair.getValue());
                }
            });
    }

    @Override
    public boolean deleteRelation(final int pArticleId, final String pBinaryURI)
        throws SQLException {

        final AtomicBoolean reference = new AtomicBoolean(false);
        this.mContentManager.doTransaction(new TransactionOperation() {
            public void execute(final Transaction pTransaction) throws SQLException {
                reference.set(deleteRelation(pTransaction, pArticleId, pBinaryURI));
            }
        });
        return reference.get();
    }

    @Override
    public boolean deleteRelation(final Transaction pTransaction,
        final int pArticleId, final String pBinaryURI) throws SQLException {

        final Binary binary = this.mBinaryDAO.getBinaryByURI(pTransaction, pBinaryURI);
        if (binary != null) {
            return deleteRelation(pTransaction, pArticleId, binary.getId());
        }
        // No binary for the URI means there is nothing to delete.
        return false;
    }

}
