/*
 * Checked exception built with no arguments, a message, or a message plus a cause kept for
 * getCause().
 */
package br.com.cytalor.signeddatagenerator.exception;

public class SignFileException extends Exception {
    public SignFileException() {
        // Built this way, the exception has no message, so getMessage() returns null.
        super();
    }

    public SignFileException(String message) {
        super(message);
    }

    public SignFileException(String message, Throwable inner) {
        super(message, inner);
    }
}
