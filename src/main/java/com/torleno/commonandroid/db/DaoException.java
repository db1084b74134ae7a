package com.torleno.commonandroid.db;

/**
 * Unchecked failure of a DAO call; the cause is the database or I/O error underneath.
 */
public class DaoException extends RuntimeException {

    public DaoException(String message, Throwable cause) {
        super(message, cause);
    }
}
