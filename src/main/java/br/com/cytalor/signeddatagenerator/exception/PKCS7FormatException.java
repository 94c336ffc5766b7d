/*
 * Checked exception that always carries one fixed Portuguese message saying the document is not
 * PEM (Base64).
 */
package br.com.cytalor.signeddatagenerator.exception;

public class PKCS7FormatException extends Exception {
    public PKCS7FormatException() {
        super("O documento especificado não está no formato PEM (Base64).");
    }

}
