/*
 * Checked exception with a message and, optionally, a wrapped cause; callers must catch or declare
 * it.
 */
package br.com.cytalor.signeddatagenerator.exception;

public class CoSignFileException extends Exception {
    public CoSignFileException(String message) {
        super(message);
    }

    public CoSignFileException(String message, Throwable inner) {
        super(message, inner);
    }
}
