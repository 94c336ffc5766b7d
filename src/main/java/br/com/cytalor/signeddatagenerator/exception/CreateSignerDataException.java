/*
 * Checked exception whose constructors take a message, and optionally a Throwable kept as the
 * cause for getCause().
 */
package br.com.cytalor.signeddatagenerator.exception;

public class CreateSignerDataException extends Exception {
    public CreateSignerDataException(String message) {
        super(message);
    }

    public CreateSignerDataException(String message, Throwable inner) {
        super(message, inner);
    }
}
