package com.dalvinia.cloud.abstraction.exceptions;

/**
 * The service refused the request for its rate; it may be retried after the delay.
 */
public class ThrottlingException extends AwsServiceException {

    private final long retryDelayMillis;

    public ThrottlingException(String message, String errorCode, String requestId, String serviceName,
                               long retryDelayMillis, Throwable cause) {
        super(message, errorCode, requestId, -1, serviceName, true, cause);
        this.retryDelayMillis = retryDelayMillis;
    }

    public long getRetryDelayMillis() { return retryDelayMillis; }
}
