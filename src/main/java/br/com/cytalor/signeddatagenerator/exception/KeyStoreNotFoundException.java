/*
 * Checked exception with only a message constructor, so it cannot wrap an underlying cause.
 */
package br.com.cytalor.signeddatagenerator.exception;

public class KeyStoreNotFoundException extends Exception {
    public KeyStoreNotFoundException(String message) {
        super(message);
    }
}
