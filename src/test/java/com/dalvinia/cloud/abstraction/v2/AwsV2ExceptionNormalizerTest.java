package com.dalvinia.cloud.abstraction.v2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvinia.cloud.abstraction.exceptions.AccessDeniedException;
import com.dalvinia.cloud.abstraction.exceptions.ResourceNotFoundException;
import com.dalvinia.cloud.abstraction.exceptions.ThrottlingException;
import com.dalvinia.cloud.abstraction.exceptions.ValidationException;

import java.io.IOException;

import org.junit.jupiter.api.Test;

import software.amazon.awssdk.awscore.exception.AwsErrorDetails;
import software.amazon.awssdk.awscore.exception.AwsServiceException;
import software.amazon.awssdk.core.exception.SdkClientException;
import software.amazon.awssdk.http.SdkHttpResponse;
import software.amazon.awssdk.services.s3.model.NoSuchKeyException;

class AwsV2ExceptionNormalizerTest {

    private final AwsV2ExceptionNormalizer normalizer = new AwsV2ExceptionNormalizer();

    /** An SDK service exception as the SDK builds it from an error response. */
    private static <B extends AwsServiceException.Builder> AwsServiceException error(
            B builder, int status, String code, String message, String retryAfter) {
        SdkHttpResponse.Builder http = SdkHttpResponse.builder().statusCode(status);
        if (retryAfter != null) {
            http.putHeader("Retry-After", retryAfter);
        }
        builder.awsErrorDetails(AwsErrorDetails.builder()
                .errorCode(code).errorMessage(message).serviceName("EC2").sdkHttpResponse(http.build()).build())
            .requestId("req-1").statusCode(status).message(message);
        return (AwsServiceException) builder.build();
    }

    private static AwsServiceException error(int status, String code, String message) {
        return error(AwsServiceException.builder(), status, code, message, null);
    }

    @Test
    void notFoundBySdkTypeByCodeAndByStatus() {
        ResourceNotFoundException s3 = assertInstanceOf(ResourceNotFoundException.class, normalizer.normalize(
            error(NoSuchKeyException.builder(), 404, "NoSuchKey", "Object 'photos/a.png' not found", null)));
        assertEquals("Object", s3.getResourceType());
        assertEquals("photos/a.png", s3.getResourceId());
        assertEquals("req-1", s3.getRequestId());

        ResourceNotFoundException byCode = assertInstanceOf(ResourceNotFoundException.class, normalizer.normalize(
            error(400, "InvalidInstanceID.NotFound", "The instance ID i-0abc123 does not exist")));
        assertEquals("Instance", byCode.getResourceType());
        assertEquals("i-0abc123", byCode.getResourceId());
        assertEquals("InvalidInstanceID.NotFound", byCode.getErrorCode());
        assertEquals("EC2", byCode.getServiceName());

        assertInstanceOf(ResourceNotFoundException.class, normalizer.normalize(error(404, "Gone", "gone")));
    }

    @Test
    void accessDeniedThrottlingAndValidation() {
        assertInstanceOf(AccessDeniedException.class,
            normalizer.normalize(error(400, "UnauthorizedOperation", "You are not authorized")));
        assertInstanceOf(AccessDeniedException.class, normalizer.normalize(error(403, "Other", "denied")));

        ThrottlingException throttled = assertInstanceOf(ThrottlingException.class, normalizer.normalize(
            error(AwsServiceException.builder(), 400, "RequestLimitExceeded", "Request limit exceeded", "3")));
        assertEquals(3000, throttled.getRetryDelayMillis());
        assertTrue(throttled.isRetryable());
        ThrottlingException noHeader = assertInstanceOf(ThrottlingException.class,
            normalizer.normalize(error(429, "TooManyRequests", "slow down")));
        assertEquals(1000, noHeader.getRetryDelayMillis());

        ValidationException invalid = assertInstanceOf(ValidationException.class, normalizer.normalize(
            error(400, "InvalidParameterValue", "Value for parameter ImageId is invalid")));
        assertEquals("ImageId", invalid.getParameterName());
        assertEquals("InvalidParameterValue", invalid.getErrorCode());
    }

    @Test
    void fallbacksKeepWhatTheyAreGiven() {
        AwsServiceException built = error(500, "InternalError", "internal");
        AwsServiceException serverError = new AwsServiceException(built.toBuilder()) {
            @Override
            public boolean retryable() {
                return true;
            }
        };
        var generic = assertInstanceOf(com.dalvinia.cloud.abstraction.exceptions.AwsServiceException.class,
            normalizer.normalize(serverError));
        assertEquals("InternalError", generic.getErrorCode());
        assertEquals(500, generic.getStatusCode());
        assertTrue(generic.isRetryable());
        assertSame(serverError, generic.getCause());

        var client = assertInstanceOf(com.dalvinia.cloud.abstraction.exceptions.AwsServiceException.class,
            normalizer.normalize(SdkClientException.create("Unable to connect")));
        assertEquals("ClientError", client.getErrorCode());
        assertEquals(-1, client.getStatusCode());

        IllegalStateException runtime = new IllegalStateException("as is");
        assertSame(runtime, normalizer.normalize(runtime));
        assertEquals("UnknownError", ((com.dalvinia.cloud.abstraction.exceptions.AwsServiceException)
            normalizer.normalize(new IOException("io"))).getErrorCode());
    }

    @Test
    void inspectionCalls() {
        AwsServiceException throttled = error(400, "Throttling", "Rate exceeded");
        assertTrue(normalizer.isErrorCode(throttled, "Throttling"));
        assertFalse(normalizer.isErrorCode(throttled, "Other"));
        assertTrue(normalizer.isThrottlingException(throttled));
        assertFalse(normalizer.isThrottlingException(error(400, "InvalidParameterValue", "bad")));
        assertEquals("req-1", normalizer.getRequestId(throttled));
        assertEquals("Throttling", normalizer.getErrorCode(throttled));
        assertEquals(400, normalizer.getStatusCode(throttled));

        RuntimeException plain = new RuntimeException("plain");
        assertFalse(normalizer.isErrorCode(plain, "Throttling"));
        assertNull(normalizer.getRequestId(plain));
        assertNull(normalizer.getErrorCode(plain));
        assertEquals(-1, normalizer.getStatusCode(plain));
    }
}
