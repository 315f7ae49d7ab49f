/*
 * Unchecked base for the service errors this layer throws, holding the error code, request id,
 * HTTP status, service name and a retryable flag, all fixed once built, with the cause chained
 * through RuntimeException. Each subclass in this package passes -1 as the status, and only
 * ThrottlingException marks itself retryable.
 */
package com.dalvinia.cloud.abstraction.exceptions;

/**
 * An error answered by an AWS service, or met on the way to it, in SDK-independent form.
 */
public class AwsServiceException extends RuntimeException {

    private final String errorCode;
    private final String requestId;
    private final int statusCode;
    private final String serviceName;
    private final boolean retryable;

    public AwsServiceException(String message, String errorCode, String requestId, int statusCode,
                               String serviceName, boolean retryable, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
        this.requestId = requestId;
        this.statusCode = statusCode;
        this.serviceName = serviceName;
        this.retryable = retryable;
    }

    public String getErrorCode() { return errorCode; }

    public String getRequestId() { return requestId; }

    public int getStatusCode() { return statusCode; }

    public String getServiceName() { return serviceName; }

    public boolean isRetryable() { return retryable; }
}
