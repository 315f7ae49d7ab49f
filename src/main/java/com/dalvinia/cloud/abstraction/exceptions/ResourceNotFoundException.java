/*
 * Adds the type and id of the missing resource to the shared error fields; the status passed to
 * the base class is always -1, and the error is never marked retryable.
 */
package com.dalvinia.cloud.abstraction.exceptions;

/**
 * The resource a request named does not exist.
 */
public class ResourceNotFoundException extends AwsServiceException {

    private final String resourceType;
    private final String resourceId;

    public ResourceNotFoundException(String resourceType, String resourceId, String message, String errorCode,
                                     String requestId, String serviceName, Throwable cause) {
        super(message, errorCode, requestId, -1, serviceName, false, cause);
        this.resourceType = resourceType;
        this.resourceId = resourceId;
    }

    public String getResourceType() { return resourceType; }

    public String getResourceId() { return resourceId; }
}
