package com.dalvinia.cloud.abstraction;

/**
 * Converts SDK-specific exceptions to the library's common exception types.
 */
public interface AwsExceptionNormalizer {

    RuntimeException normalize(Exception exception);
}
