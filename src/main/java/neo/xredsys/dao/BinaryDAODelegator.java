/*
 * Implements the binary DAO by passing every method's arguments unchanged to the object returned
 * by getDelegatee() and returning its result as is. Exceptions from that object reach the caller
 * unchanged too, so behaviour depends entirely on whichever BinaryDAO is installed as delegatee.
 */
package neo.xredsys.dao;

import java.net.URI;
import java.sql.SQLException;

import neo.dbaccess.Transaction;
import neo.xredsys.binary.Binary;

/**
 * The binary DAO delegator class. Forwards every call to its delegatee.
 *
 */
public class BinaryDAODelegator extends DAODelegator<BinaryDAO> implements BinaryDAO {

    /**
     * No checks are made here: null or invalid arguments go straight to the delegatee, whose own
     * rules decide what happens.
     */
    @Override
    public Binary getBinaryById(long pId) throws SQLException {
        return getDelegatee().getBinaryById(pId);
    }

    @Override
    public Binary getBinaryById(Transaction pTransaction, long pId) throws SQLException {
        return getDelegatee().getBinaryById(pTransaction, pId);
    }

    @Override
    public Binary getBinaryByURI(String pURI) throws SQLException {
        return getDelegatee().getBinaryByURI(pURI);
    }

    /**
     * The caller's transaction object is handed on untouched, so the delegatee does its work with
     * that same transaction.
     */
    @Override
    public Binary getBinaryByURI(Transaction pTransaction, String pURI) throws SQLException {
        return getDelegatee().getBinaryByURI(pTransaction, pURI);
    }

    @Override
    public Binary createBinary(Binary pBinary) throws SQLException {
        return getDelegatee().createBinary(pBinary);
    }

    @Override
    public Binary createBinary(Transaction pTransaction, Binary pBinary) throws SQLException {
        return getDelegatee().createBinary(pTransaction, pBinary);
    }

    @Override
    public Binary updateBinary(Binary pBinary) throws SQLException {
        return getDelegatee().updateBinary(pBinary);
    }

    @Override
    public Binary updateBinary(Transaction pTransaction, Binary pBinary) throws SQLException {
        return getDelegatee().updateBinary(pTransaction, pBinary);
    }

    @Override
    public boolean deleteBinaryById(long pId) throws SQLException {
        return getDelegatee().deleteBinaryById(pId);
    }

    @Override
    public boolean deleteBinaryById(Transaction pTransaction, long pId) throws SQLException {
        return getDelegatee().deleteBinaryById(pTransaction, pId);
    }

    @Override
    public boolean deleteBinaryByURI(String pURI) throws SQLException {
        return getDelegatee().deleteBinaryByURI(pURI);
    }

    @Override
    public boolean deleteBinaryByURI(Transaction pTransaction, String pURI) throws SQLException {
        return getDelegatee().deleteBinaryByURI(pTransaction, pURI);
    }

	/**
	 * Forwards the external URI exactly like the other lookups, with no conversion or null
	 * handling of its own.
	 */
	@Override
	public Binary getBinaryByExternalURI(URI pURI) throws SQLException {
		return getDelegatee().getBinaryByExternalURI(pURI);
	}

}
