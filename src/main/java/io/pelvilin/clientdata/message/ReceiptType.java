/*
 * Receipt states; UNKNOWN is the only one, and EquationManager puts it on every message it builds.
 */
package io.pelvilin.clientdata.message;

public enum ReceiptType {
    UNKNOWN
}
