package com.drasatia.classification;

import java.net.URI;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import neo.dbaccess.Transaction;
import neo.dbaccess.TransactionOperation;
import neo.xredsys.api.PersistentStoreException;
import neo.xredsys.content.ContentManager;

import org.apache.commons.lang.Validate;
import org.apache.log4j.Logger;

/**
 * Keeps the tags of content items in table ContentTagRelation(contentIdentifier, tagIdentifier,
 * relevance, priority), keyed by the item's URI (an article is "internal:/article/42") and kept in
 * the order given (priority 0, 1, ...). Looked up at /com/drasatia/classification/TaggingRegistry;
 * a plain bean whose one property, contentManager, must be set. Run inside an open transaction of
 * the ContentManager, its statements join that transaction.
 */
public class TaggingRegistry {

    private static final String SELECT_SQL =
        "SELECT tagIdentifier, relevance FROM ContentTagRelation WHERE contentIdentifier = ? ORDER BY priority";
    private static final String DELETE_SQL = "DELETE FROM ContentTagRelation WHERE contentIdentifier = ?";
    private static final String INSERT_SQL =
        "INSERT INTO ContentTagRelation (contentIdentifier, tagIdentifier, relevance, priority) VALUES (?, ?, ?, ?)";

    private final Logger mLogger = Logger.getLogger(getClass());

    private ContentManager mContentManager;

    public TaggingRegistry() {
    }

    public void setContentManager(ContentManager pContentManager) {
        mContentManager = pContentManager;
    }

    /**
     * @param pContent the URI of the content item
     * @return the item's tag relations in their order; empty when it has none
     * @throws PersistentStoreException if the database cannot be read
     */
    public List<TagRelation> getTagsForContent(final URI pContent) {
        Validate.notNull(pContent, "Content URI may not be null");
        final List<TagRelation> tags = new ArrayList<TagRelation>();
        try {
            mContentManager.doQuery(new TransactionOperation() {
                public void execute(Transaction pTransaction) throws SQLException {
                    PreparedStatement statement = pTransaction.getConnection().prepareStatement(SELECT_SQL);
                    try {
                        statement.setString(1, pContent.toString());
                        ResultSet resultSet = statement.executeQuery();
                        while (resultSet.next()) {
                            tags.add(new StoredTagRelation(new Tag(URI.create(resultSet.getString(1))),
                                    resultSet.getDouble(2)));
                        }
                        resultSet.close();
                    } finally {
                        statement.close();
                    }
                }
            });
        } catch (SQLException e) {
            throw new PersistentStoreException("Unable to read the tags of " + pContent, e);
        }
        return tags;
    }

    /**
     * Stores pTags as the tags of the content item, in their order, in place of those it had.
     *
     * @param pContent the URI of the content item
     * @param pTags all the tag relations the item is to have; an empty list removes its tags
     * @throws SQLException if the database cannot be written
     */
    public void addTagsForContent(final URI pContent, List<TagRelation> pTags) throws SQLException {
        Validate.notNull(pContent, "Content URI may not be null");
        Validate.notNull(pTags, "Tags may not be null");
        final List<TagRelation> tags = Collections.unmodifiableList(new ArrayList<TagRelation>(pTags));
        mContentManager.doTransaction(new TransactionOperation() {
            public void execute(Transaction pTransaction) throws SQLException {
                PreparedStatement delete = pTransaction.getConnection().prepareStatement(DELETE_SQL);
                try {
                    delete.setString(1, pContent.toString());
                    delete.executeUpdate();
                } finally {
                    delete.close();
                }
                PreparedStatement insert = pTransaction.getConnection().prepareStatement(INSERT_SQL);
                try {
                    for (int i = 0; i < tags.size(); i++) {
                        insert.setString(1, pContent.toString());
                        insert.setString(2, tags.get(i).getTag().getIdentifier().toString());
                        insert.setDouble(3, tags.get(i).getRelevance());
                        insert.setInt(4, i);
                        insert.executeUpdate();
                    }
                } finally {
                    insert.close();
                }
            }
        });
        if (mLogger.isDebugEnabled()) {
            mLogger.debug("Stored " + tags.size() + " tag(s) for " + pContent);
        }
    }

    /**
     * A tag relation as read from the database.
     */
    private static final class StoredTagRelation extends AbstractTagRelation {

        private final Tag mTag;
        private final double mRelevance;

        StoredTagRelation(Tag pTag, double pRelevance) {
            mTag = pTag;
            mRelevance = pRelevance;
        }

        public Tag getTag() {
            return mTag;
        }

        public double getRelevance() {
            return mRelevance;
        }
    }
}
