package neo.xredsys.dao;

import java.sql.SQLException;
import java.util.List;

import neo.dbaccess.Transaction;

/**
 * The content to binary DAO contract.
 *
 */
public interface ContentBinaryRelationDAO {

    /**
     * Gets the article identifiers which reference a given binary object.
     *
     * @param pBinaryId a binary object's unique identifier
     *
     * @return a list which contains all persistent IDs for the given binary object; may be empty if the
     *         given binary object does not exist or is not referenced by other articles
     *
     * @throws SQLException if a database error occurs
     *
     * @throws IllegalArgumentException if the given ID is negative
     */
    public List<Integer> getArticleIdsForBinaryId(long pBinaryId) throws SQLException;

    /**
     * Gets the article identifiers which reference a given binary object.
     *
     * @param pTransaction the transaction in the context of which this operation is executed
     * @param pBinaryId    a binary object's unique identifier
     *
     * @return a list which contains all persistent IDs for the given binary object; may be empty if the
     *         given binary object does not exist or is not referenced by other articles
     *
     * @throws SQLException if a database error occurs
     *
     * @throws IllegalArgumentException if the given transaction is <tt>null</tt> or the given ID is negative
     */
    public List<Integer> getArticleIdsForBinaryId(Transaction pTransaction, long pBinaryId) throws SQLException;

    /**
     * Gets the article identifiers which reference a given binary object.
     *
     * @param pURI a binary object's URI
     *
     * @return a list which contains all persistent IDs for the given binary object; may be empty if the
     *         given binary object does not exist or is not referenced by other articles
     *
     * @throws SQLException if a database error occurs
     *
     * @throws IllegalArgumentException if the given URI is <tt>null</tt> or empty
     */
    public List<Integer> getArticleIdsForBinaryURI(String pURI) throws SQLException;

    /**
     * Gets the article identifiers which reference a given binary object.
     *
     * @param pTransaction the transaction in the context of which this operation is executed
     * @param pURI         a binary object's URI
     *
     * @return a list which contains all persistent IDs for the given binary object; may be empty if the
     *         given binary object does not exist or is not referenced by other articles
     *
     * @throws SQLException if a database error occurs
     *
     * @throws IllegalArgumentException if the given transaction is <tt>null</tt> or the given URI is <tt>null</tt>
     *         or empty
     */
    public List<Integer> getArticleIdsForBinaryURI(Transaction pTransaction, String pURI) throws SQLException;

    /**
     * Gets the binary object identifiers for a given article ID.
     *
     * @param pArticleId an article's unique identifier
     *
     * @return a list which contains all persistent IDs for the given article; may be empty if the given
     *         article does not exist or does not have any binary objects
     *
     * @throws SQLException if a database error occurs
     *
     * @throws IllegalArgumentException if the given ID is negative
     */
    public List<Long> getBinaryIdsForArticleId(int pArticleId) throws SQLException;

    /**
     * Gets the binary object identifiers for a given article ID.
     *
     * @param pTransaction the transaction in the context of which this operation is executed
     * @param pArticleId   an article's unique identifier
     *
     * @return a list which contains all persistent IDs for the given article; may be empty if the given
     *         article does not exist or does not have any binary objects
     *
     * @throws SQLException if a database error occurs
     *
     * @throws IllegalArgumentException if the given transaction is <tt>null</tt> or the given ID is negative
     */
    public List<Long> getBinaryIdsForArticleId(Transaction pTransaction, int pArticleId) throws SQLException;

    /**
     * Gets the binary object URIs for a given article ID.
     *
     * @param pArticleId an article's unique identifier
     *
     * @return a list which contains all binary object URIs for the given article; may be empty if the
     *         given binary object does not exist or is not referenced by other articles
     *
     * @throws SQLException if a database error occurs
     *
     * @throws IllegalArgumentException if the ID is negative
     */
    public List<String> getBinaryURIsForArticleId(int pArticleId) throws SQLException;

    /**
     * Gets the binary object URIs for a given article ID.
     *
     * @param pTransaction the transaction in the context of which this operation is executed
     * @param pArticleId   an article's unique identifier
     *
     * @return a list which contains all binary object URIs for the given article; may be empty if the
     *         given binary object does not exist or is not referenced by other articles
     *
     * @throws SQLException if a database error occurs
     *
     * @throws IllegalArgumentException if the given transaction is <tt>null</tt> or the ID is negative
     */
    public List<String> getBinaryURIsForArticleId(Transaction pTransaction, int pArticleId) throws SQLException;

    /**
     * Creates a relationship between a given article and a binary object.
     *
     * @param pArticleId an article's unique identifier
     * @param pBinaryId  a binary object's unique identifier
     *
     * @return <tt>true</tt> if the relationship was created successfully, <tt>false</tt> if the relationship
     *         already exists or could not be created for a different reason
     *
     * @throws SQLException if a DB error occurs
     *
     * @throws IllegalArgumentException if a given ID is negative
     */
    public boolean createRelation(int pArticleId, long pBinaryId) throws SQLException;

    /**
     * Creates a relationship between a given article and a binary object.
     *
     * @param pTransaction the transaction in the context of which this operation is executed
     * @param pArticleId   an article's unique identifier
     * @param pBinaryId    a binary object's unique identifier
     *
     * @return <tt>true</tt> if the relationship was created successfully, <tt>false</tt> if the relationship
     *         already exists or could not be created for a different reason
     *
     * @throws SQLException if a DB error occurs
     *
     * @throws IllegalArgumentException if a given ID is negative
     */
    public boolean createRelation(Transaction pTransaction, int pArticleId, long pBinaryId) throws SQLException;

    /**
     * Creates a relationship between a given article and a binary object.
     *
     * @param pArticleId an article's unique identifier
     * @param pBinaryURI a binary object's URI
     *
     * @return <tt>true</tt> if the relationship was created successfully, <tt>false</tt> if the relationship
     *         already exists or could not be created for a different reason
     *
     * @throws SQLException if a DB error occurs
     *
     * @throws IllegalArgumentException if a given ID is negative or the given URI is <tt>null</tt> or empty
     */
    public boolean createRelation(int pArticleId, String pBinaryURI) throws SQLException;

    /**
     * Creates a relationship between a given article and a binary object.
     *
     * @param pTransaction the transaction in the context of which this operation is executed
     * @param pArticleId an article's unique identifier
     * @param pBinaryURI a binary object's URI
     *
     * @return <tt>true</tt> if the relationship was created successfully, <tt>false</tt> if the relationship
     *         already exists or could not be created for a different reason
     *
     * @throws SQLException if a DB error occurs
     *
     * @throws IllegalArgumentException if the given transaction is <tt>null</tt>, the ID is negative or
     *         the given URI is <tt>null</tt> or empty
     */
    public boolean createRelation(Transaction pTransaction, int pArticleId, String pBinaryURI) throws SQLException;

    /**
     * Deletes a relationship between a given article and a binary object.
     *
     * @param pArticleId an article's unique identifier
     * @param pBinaryId  a binary object's unique identifier
     *
     * @return <tt>true</tt> if the relationship was deleted successfully, <tt>false</tt> if the relationship
     *         wasn't found
     *
     * @throws SQLException if a DB error occurs
     *
     * @throws IllegalArgumentException if a given ID is negative
     */
    public boolean deleteRelation(int pArticleId, long pBinaryId) throws SQLException;

    /**
     * Deletes a relationship between a given article and a binary object.
     *
     * @param pTransaction the transaction in the context of which this operation is executed
     * @param pArticleId   an article's unique identifier
     * @param pBinaryId    a binary object's unique identifier
     *
     * @return <tt>true</tt> if the relationship was deleted successfully, <tt>false</tt> if the relationship
     *         wasn't found
     *
     * @throws SQLException if a DB error occurs
     *
     * @throws IllegalArgumentException if a given ID is negative
     */
    public boolean deleteRelation(
    	Transaction pTransaction, int pArticleId, long pBinaryId) throws SQLException;

    /**
     * Deletes a relationship between a given article and a binary object.
     *
     * @param pArticleId an article's unique identifier
     * @param pBinaryURI a binary object's URI
     *
     * @return <tt>true</tt> if the relationship was deleted successfully, <tt>false</tt> if the relationship
     *         wasn't found
     *
     * @throws SQLException if a DB error occurs
     *
     * @throws IllegalArgumentException if a given ID is negative or the given URI is <tt>null</tt> or empty
     */
    public boolean deleteRelation(int pArticleId, String pBinaryURI) throws SQLException;

    /**
     * Deletes a relationship between a given article and a binary object.
     *
     * @param pTransaction the transaction in the context of which this operation is executed
     * @param pArticleId   an article's unique identifier
     * @param pBinaryURI   a binary object's URI
     *
     * @return <tt>true</tt> if the relationship was deleted successfully, <tt>false</tt> if the relationship
     *         wasn't found
     *
     * @throws SQLException if a DB error occurs
     *
     * @throws IllegalArgumentException if the given transaction is <tt>null</tt>, a given ID is negative
     *         or the given URI is <tt>null</tt> or empty
     */
    public boolean deleteRelation(
    	Transaction pTransaction, int pArticleId, String pBinaryURI) throws SQLException;

}
