/*
 * An IOException with a numeric code, so service errors travel through ordinary IOException
 * handlers. The code -5 marks a description that cannot be parsed or billed.
 */
package payment.lib;

import java.io.IOException;

/**
 * A failure of the payment service, with its error code.
 */
public class ServiceException extends IOException {
    private final int code;

    public ServiceException(boolean serviceError, int code, String message) {
        this(serviceError, code, message, true);
    }

    public ServiceException(boolean serviceError, int code, String message, boolean logged) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
