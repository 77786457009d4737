/*
 * Stand-in for the host platform: the business exception a plug-in throws to stop an operation
 * with a user message. Unchecked, so hooks without a throws clause may raise it.
 */
package kd.bos.exception;

public class KDBizException extends RuntimeException {

    public KDBizException(String message) {
        super(message);
    }
}
