/*
 * Adds the offending parameter's name and the rejected value, as a string, to the shared error
 * fields; the status is always -1 and retryable is always false.
 */
package com.dalvinia.cloud.abstraction.exceptions;

/**
 * The request carried a missing or invalid parameter.
 */
public class ValidationException extends AwsServiceException {

    private final String parameterName;
    private final String invalidValue;

    public ValidationException(String parameterName, String invalidValue, String message, String errorCode,
                               String requestId, String serviceName, Throwable cause) {
        super(message, errorCode, requestId, -1, serviceName, false, cause);
        this.parameterName = parameterName;
        this.invalidValue = invalidValue;
    }

    public String getParameterName() { return parameterName; }

    public String getInvalidValue() { return invalidValue; }
}
