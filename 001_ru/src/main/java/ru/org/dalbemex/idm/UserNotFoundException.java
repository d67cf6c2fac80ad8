/*
 * Checked exception thrown when a lookup finds no account, with an optional message.
 */
package ru.org.dalbemex.idm;

/**
 * Учетная запись не найдена
 */
public class UserNotFoundException extends Exception {

    private static final long serialVersionUID = 1L;

    public UserNotFoundException() {
        super();
    }

    public UserNotFoundException(String message) {
        super(message);
    }
}
