package neo.xredsys.dao;

import java.net.URI;
import java.sql.SQLException;

import neo.dbaccess.Transaction;
import neo.xredsys.binary.Binary;

/**
 * The binary DAO contract.
 *
 */
public interface BinaryDAO {

    /**
     * Gets the binary with the given unique identifier.
     *
     * @param pId  the binary's unique identifier
     *
     * @return the binary with the given unique identifier or <tt>null</tt> if no object with the given ID exists.
     *
     * @throws SQLException if a DB error occurs
     */
    public Binary getBinaryById(long pId) throws SQLException;

    /**
     * Gets the binary with the given unique identifier.
     *
     * @param pTransaction the transaction in the context of which this operation is executed
     * @param pId  the binary's unique identifier
     *
     * @return the binary with the given unique identifier or <tt>null</tt> if no object with the given ID exists.
     *
     * @throws SQLException if a DB error occurs
     *
     * @throws IllegalArgumentException if the given transaction is <tt>null</tt>
     */
    public Binary getBinaryById(Transaction pTransaction, long pId) throws SQLException;

    /**
     * Gets the binary with the given unique identifier.
     *
     * @param pURI  the binary's URI
     *
     * @return the binary with the given unique identifier or <tt>null</tt> if no object with the given ID exists.
     *
     * @throws SQLException if a DB error occurs
     */
    public Binary getBinaryByURI(String pURI) throws SQLException;

    /**
     * Gets the binary with the given external identifier.
     *
     * @param pURI  the binary's external URI
     *
     * @return the binary with the given unique identifier or <tt>null</tt> if no object with the given ID exists.
     *
     * @throws SQLException if a DB error occurs
     */
    public Binary getBinaryByExternalURI(URI pURI) throws SQLException;

    /**
     * Gets the binary with the given URI.
     *
     * @param pTransaction the transaction in the context of which this operation is executed
     * @param pURI  the binary's URI
     *
     * @return the binary with the given unique identifier or <tt>null</tt> if no object with the given ID exists.
     *
     * @throws SQLException if a DB error occurs
     *
     * @throws IllegalArgumentException if the given transaction is <tt>null</tt>
     */
    public Binary getBinaryByURI(Transaction pTransaction, String pURI) throws SQLException;

    /**
     * Creates the given binary.
     *
     * @param pBinary  the binary to create
     *
     * @return the created object
     *
     * @throws IllegalArgumentException if the given binary is <tt>null</tt>
     *
     * @throws SQLException if a database error occurs
     */
    public Binary createBinary(Binary pBinary) throws SQLException;

    /**
     * Creates the given binary.
     *
     * @param pTransaction the transaction in the context of which this operation is executed
     * @param pBinary      the binary to create
     *
     * @return the created object
     *
     * @throws IllegalArgumentException if the given transaction or binary are <tt>null</tt>
     *
     * @throws SQLException if a database error occurs
     */
    public Binary createBinary(Transaction pTransaction, Binary pBinary) throws SQLException;

    /**
     * Updates the given binary.
     *
     * @param pBinary   the binary to update
     *
     * @return the updated object or <tt>null</tt> if the binary could not be found
     *
     * @throws SQLException if a database error occurs
     */
    public Binary updateBinary(Binary pBinary) throws SQLException;

    /**
     * Updates the given binary.
     *
     * @param pTransaction the transaction in the context of which this operation is executed
     * @param pBinary   the binary to update
     *
     * @return the updated object or <tt>null</tt> if the binary could not be found
     *
     * @throws SQLException if a database error occurs
     */
    public Binary updateBinary(Transaction pTransaction, Binary pBinary) throws SQLException;

    /**
     * Deletes the binary with the given identifier.
     *
     * @param pId the binary's unique identifier
     *
     * @return <tt>true</tt> if the binary was deleted or <tt>false</tt> if it was not found
     *
     * @throws SQLException if a DB error occurs
     */
    public boolean deleteBinaryById(long pId) throws SQLException;

    /**
     * Deletes the binary with the given identifier
     *
     * @param pTransaction the transaction in the context of which this operation is executed
     * @param pId the binary's unique identifier
     *
     * @return <tt>true</tt> if the binary was deleted or <tt>false</tt> if it was not found
     *
     * @throws SQLException if a DB error occurs
     *
     * @throws IllegalArgumentException if the given transaction is <tt>null</tt>
     */
    public boolean deleteBinaryById(Transaction pTransaction, long pId) throws SQLException;

    /**
     * Deletes the binary with the given URI.
     *
     * @param pURI  the binary's URI
     *
     * @return <tt>true</tt> if the binary was deleted or <tt>false</tt> if it was not found
     *
     * @throws SQLException if a DB error occurs
     *
     * @throws IllegalArgumentException if the given URI is <tt>null</tt> or empty
     */
    public boolean deleteBinaryByURI(String pURI) throws SQLException;

    /**
     * Deletes the binary with the given identifier.
     *
     * @param pTransaction the transaction in the context of which this operation is executed
     * @param pURI  the binary's URI
     *
     * @return <tt>true</tt> if the binary was deleted or <tt>false</tt> if it was not found
     *
     * @throws SQLException if a DB error occurs
     *
     * @throws IllegalArgumentException if the given transaction is <tt>null</tt> the given URI is
     *         <tt>null</tt> or empty
     */
    public boolean deleteBinaryByURI(Transaction pTransaction, String pURI) throws SQLException;

}
