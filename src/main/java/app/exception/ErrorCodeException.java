/*
 * IOException that carries an int code, which is 900 unless the constructor sets another.
 */
package app.exception;

import java.io.IOException;

public class ErrorCodeException extends IOException {

    public int errorCode = 900;

    public ErrorCodeException(int errorCode) {
        this.errorCode = errorCode;
    }

    public ErrorCodeException() {
    }

}
