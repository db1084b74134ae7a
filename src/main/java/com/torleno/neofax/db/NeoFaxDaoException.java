package com.torleno.neofax.db;

import com.torleno.commonandroid.db.DaoException;

/**
 * Thrown when the content database cannot be read.
 */
public class NeoFaxDaoException extends DaoException {
    private static final long serialVersionUID = 1L;

    public NeoFaxDaoException(String message, Throwable cause) {
        super(message, cause);
    }
}
