/*
 * Checked exception whose only state is the message it passes to Exception.
 */
package kr.co.zenvenix.vguard2;

public class ConnectivityException extends Exception {
    public ConnectivityException(String exceptionMessage) {
        super(exceptionMessage);
    }
}
