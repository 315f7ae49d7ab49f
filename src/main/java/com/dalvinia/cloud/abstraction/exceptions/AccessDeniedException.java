/*
 * Adds the refused operation and the resource id it named to the shared error fields; it always
 * passes -1 as the status and false for retryable to the base class.
 */
package com.dalvinia.cloud.abstraction.exceptions;

/**
 * The caller is not allowed to perform the operation.
 */
public class AccessDeniedException extends AwsServiceException {

    private final String operation;
    private final String resourceId;

    public AccessDeniedException(String operation, String resourceId, String message, String errorCode,
                                 String requestId, String serviceName, Throwable cause) {
        super(message, errorCode, requestId, -1, serviceName, false, cause);
        this.operation = operation;
        this.resourceId = resourceId;
    }

    public String getOperation() { return operation; }

    public String getResourceId() { return resourceId; }
}
