/*
 * Signals an ambiguous search and carries the identities that matched. As a UserNotFoundException
 * subclass, it is also caught by handlers for that type.
 */
package ru.org.dalbemex.idm;

import com.sun.identity.idm.AMIdentity;

import java.util.Set;

/**
 * Ошибка при поиске
 */
public class MultipleFoundException extends UserNotFoundException {


    private static final long serialVersionUID = 1L;
    final public Set<AMIdentity> identitySet;


    public MultipleFoundException(String message, Set<AMIdentity> identitySet) {
        super(message);
        this.identitySet = identitySet;
    }
}
