/*
 * Translates AWS SDK v2 exceptions into the project's own exception types and offers lookups for
 * error code, request id, HTTP status and retryability. normalize dispatches on the exception
 * class. Service errors are then classified by HTTP status and error code in a fixed order: not
 * found, access denied, throttling and validation, with a generic wrapper as the fallback. Private
 * helpers fill the classified exceptions with a resource type, resource id, parameter name or
 * retry delay taken from the exception class, error code, message text or Retry-After header. The
 * class keeps no fields, so one instance can serve any number of callers.
 */
package com.dalvinia.cloud.abstraction.v2;

import com.dalvinia.cloud.abstraction.AwsExceptionNormalizer;
import com.dalvinia.cloud.abstraction.exceptions.AccessDeniedException;
import com.dalvinia.cloud.abstraction.exceptions.ResourceNotFoundException;
import com.dalvinia.cloud.abstraction.exceptions.ThrottlingException;
import com.dalvinia.cloud.abstraction.exceptions.ValidationException;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import software.amazon.awssdk.awscore.exception.AwsServiceException;
import software.amazon.awssdk.core.exception.SdkClientException;
import software.amazon.awssdk.core.exception.SdkException;
import software.amazon.awssdk.services.s3.model.NoSuchBucketException;
import software.amazon.awssdk.services.s3.model.NoSuchKeyException;

/**
 * AWS SDK v2 implementation of exception normalization.
 * Converts AWS SDK v2 exceptions to common exception types.
 */
public class AwsV2ExceptionNormalizer implements AwsExceptionNormalizer {
    
    @Override
    public RuntimeException normalize(Exception exception) {
        // Branch order matters here. Both SDK exception kinds are RuntimeExceptions, so testing
        // RuntimeException first would return them unchanged.
        if (exception instanceof AwsServiceException) {
            return normalizeServiceException((AwsServiceException) exception);
        } else if (exception instanceof SdkClientException) {
            return normalizeClientException((SdkClientException) exception);
        } else if (exception instanceof RuntimeException) {
            // An unchecked exception that is neither SDK kind is returned as-is rather than
            // wrapped.
            return (RuntimeException) exception;
        }
        
        // For unknown exceptions, wrap them in a generic AWS exception
        return new com.dalvinia.cloud.abstraction.exceptions.AwsServiceException(
            exception.getMessage(),
            "UnknownError",
            null,
            -1,
            "Unknown",
            false,
            exception
        );
    }
    
    private RuntimeException normalizeServiceException(AwsServiceException e) {
        // Each value has a fallback for when awsErrorDetails is absent: a null code, status -1 and
        // service "Unknown". A status of -1 matches none of the status rules below, so
        // classification then rests on the error code alone.
        String errorCode = e.awsErrorDetails() != null ? e.awsErrorDetails().errorCode() : null;
        String requestId = e.requestId();
        int statusCode = e.awsErrorDetails() != null ? 
            e.awsErrorDetails().sdkHttpResponse().statusCode() : -1;
        String serviceName = e.awsErrorDetails() != null ? 
            e.awsErrorDetails().serviceName() : "Unknown";
        
        // Handle specific exception types
        if (e instanceof NoSuchBucketException || e instanceof NoSuchKeyException) {
            // S3 missing-bucket and missing-key exceptions are recognised by class before any code
            // or status test, so their resource type comes from the class rather than from the
            // code.
            return new ResourceNotFoundException(
                extractResourceType(e),
                extractResourceId(e),
                e.getMessage(),
                errorCode,
                requestId,
                serviceName,
                e
            );
        }
        
        // Check for specific error codes
        if (isNotFoundError(errorCode, statusCode)) {
            // The tests run in this order and the first match wins. For example, code
            // "InvalidInstanceID.NotFound" also contains "Invalid", but it becomes a
            // ResourceNotFoundException here and never reaches the validation test.
            return new ResourceNotFoundException(
                extractResourceTypeFromCode(errorCode),
                extractResourceIdFromMessage(e.getMessage()),
                e.getMessage(),
                errorCode,
                requestId,
                serviceName,
                e
            );
        }
        
        if (isAccessDeniedError(errorCode, statusCode)) {
            // The operation is always the fixed label from extractOperation. The resource id is
            // whatever quoted name or ID pattern the message holds, or null.
            return new AccessDeniedException(
                extractOperation(e),
                extractResourceIdFromMessage(e.getMessage()),
                e.getMessage(),
                errorCode,
                requestId,
                serviceName,
                e
            );
        }
        
        if (isThrottlingError(errorCode, statusCode)) {
            // The retry delay is in milliseconds, read from the Retry-After header or 1000 by
            // default.
            return new ThrottlingException(
                e.getMessage(),
                errorCode,
                requestId,
                serviceName,
                extractRetryDelay(e),
                e
            );
        }
        
        if (isValidationError(errorCode, statusCode)) {
            // An error with status 400 lands here even when its code is unknown, because the
            // status test comes before the code test.
            return new ValidationException(
                extractParameterName(e.getMessage()),
                null, // invalid value - not easily extractable
                e.getMessage(),
                errorCode,
                requestId,
                serviceName,
                e
            );
        }
        
        // Default: return generic AwsServiceException
        return new com.dalvinia.cloud.abstraction.exceptions.AwsServiceException(
            e.getMessage(),
            errorCode,
            requestId,
            statusCode,
            serviceName,
            e.retryable(),
            e
        );
    }
    
    private RuntimeException normalizeClientException(SdkClientException e) {
        // Client-side failures have no service response, so the status is -1, the request id is
        // null and the code and service are fixed labels. The SDK's own retryable flag is kept.
        return new com.dalvinia.cloud.abstraction.exceptions.AwsServiceException(
            e.getMessage(),
            "ClientError",
            null,
            -1,
            "Client",
            e.retryable(),
            e
        );
    }
    
    /**
     * Makes an exact, case-sensitive match against the service error code. It returns false for a
     * null expected code, for exceptions without error details and for anything that is not an AWS
     * service exception.
     */
    public boolean isErrorCode(Exception exception, String errorCode) {
        if (exception instanceof AwsServiceException) {
            AwsServiceException ase = (AwsServiceException) exception;
            if (ase.awsErrorDetails() != null) {
                String actualCode = ase.awsErrorDetails().errorCode();
                return errorCode != null && errorCode.equals(actualCode);
            }
        }
        return false;
    }
    
    /**
     * Applies the same rules as normalize, so a 503 status or a code such as "SlowDown" counts as
     * throttling here too.
     */
    public boolean isThrottlingException(Exception exception) {
        if (exception instanceof AwsServiceException) {
            AwsServiceException ase = (AwsServiceException) exception;
            if (ase.awsErrorDetails() != null) {
                String errorCode = ase.awsErrorDetails().errorCode();
                int statusCode = ase.awsErrorDetails().sdkHttpResponse().statusCode();
                return isThrottlingError(errorCode, statusCode);
            }
        }
        return false;
    }
    
    public boolean isRetryableException(Exception exception) {
        // SdkException covers both service and client errors, so this reports the SDK's retry
        // verdict for either. Any other exception is reported as not retryable.
        if (exception instanceof SdkException) {
            return ((SdkException) exception).retryable();
        }
        return false;
    }
    
    public String getRequestId(Exception exception) {
        if (exception instanceof AwsServiceException) {
            AwsServiceException ase = (AwsServiceException) exception;
            return ase.requestId();
        }
        return null;
    }
    
    public String getErrorCode(Exception exception) {
        if (exception instanceof AwsServiceException) {
            AwsServiceException ase = (AwsServiceException) exception;
            if (ase.awsErrorDetails() != null) {
                return ase.awsErrorDetails().errorCode();
            }
        }
        return null;
    }
    
    /**
     * Prefers the service-supplied error message from the error details and falls back to the
     * exception's own message otherwise.
     */
    public String getErrorMessage(Exception exception) {
        if (exception instanceof AwsServiceException) {
            AwsServiceException ase = (AwsServiceException) exception;
            if (ase.awsErrorDetails() != null) {
                return ase.awsErrorDetails().errorMessage();
            }
        }
        return exception.getMessage();
    }
    
    public int getStatusCode(Exception exception) {
        if (exception instanceof AwsServiceException) {
            AwsServiceException ase = (AwsServiceException) exception;
            // Returns -1 when either the error details or their HTTP response is absent.
            if (ase.awsErrorDetails() != null && ase.awsErrorDetails().sdkHttpResponse() != null) {
                return ase.awsErrorDetails().sdkHttpResponse().statusCode();
            }
        }
        return -1;
    }
    
    // Helper methods for error detection
    
    private boolean isNotFoundError(String errorCode, int statusCode) {
        // A 404 status alone decides the result, whatever the code says. Without a code, nothing
        // else can match.
        if (statusCode == 404) return true;
        if (errorCode == null) return false;
        
        // The substring tests widen the exact ones. For example, "NoSuchUpload" matches through
        // "NoSuch" and "ResourceNotFoundException" through "NotFound".
        return errorCode.equals("NoSuchBucket") ||
               errorCode.equals("NoSuchKey") ||
               errorCode.equals("InvalidInstanceID.NotFound") ||
               errorCode.equals("InvalidAMIID.NotFound") ||
               errorCode.equals("TemplateDoesNotExist") ||
               errorCode.contains("NotFound") ||
               errorCode.contains("NoSuch") ||
               errorCode.contains("DoesNotExist");
    }
    
    private boolean isAccessDeniedError(String errorCode, int statusCode) {
        // Any 403 counts as access denied. Otherwise the code must equal or contain one of the
        // listed denial words.
        if (statusCode == 403) return true;
        if (errorCode == null) return false;
        
        return errorCode.equals("AccessDenied") ||
               errorCode.equals("UnauthorizedOperation") ||
               errorCode.equals("Blocked") ||
               errorCode.equals("Forbidden") ||
               errorCode.contains("Unauthorized") ||
               errorCode.contains("AccessDenied") ||
               errorCode.contains("Forbidden");
    }
    
    private boolean isThrottlingError(String errorCode, int statusCode) {
        // Statuses 429 and 503 both count as throttling before the code is examined.
        if (statusCode == 429) return true;
        if (statusCode == 503) return true; // Also often throttling
        if (errorCode == null) return false;
        
        // "Throttl" covers codes such as "Throttling" and "ThrottlingException", and "TooMany"
        // covers codes such as "TooManyRequestsException".
        return errorCode.equals("Throttling") ||
               errorCode.equals("ThrottlingException") ||
               errorCode.equals("TooManyRequests") ||
               errorCode.equals("RequestLimitExceeded") ||
               errorCode.equals("SlowDown") ||
               errorCode.equals("ServiceUnavailable") ||
               errorCode.contains("Throttl") ||
               errorCode.contains("RateExceeded") ||
               errorCode.contains("TooMany");
    }
    
    private boolean isValidationError(String errorCode, int statusCode) {
        // Every 400 counts as a validation error, but this is the last test, so it only sees
        // errors not already classed as not found, denied or throttled. For example, a 400 with
        // code "ThrottlingException" has already become a ThrottlingException.
        if (statusCode == 400) return true;
        if (errorCode == null) return false;
        
        return errorCode.equals("InvalidParameterValue") ||
               errorCode.equals("InvalidParameterCombination") ||
               errorCode.equals("InvalidArgument") ||
               errorCode.equals("InvalidRequest") ||
               errorCode.equals("InvalidInput") ||
               errorCode.equals("ValidationException") ||
               errorCode.contains("Invalid") ||
               errorCode.contains("Malformed") ||
               errorCode.contains("Validation");
    }
    
    // Helper methods for extracting information
    
    private String extractResourceType(AwsServiceException e) {
        // The S3 exception class takes precedence. Other exceptions derive the type from the error
        // code, and "Resource" is used when no error details exist.
        if (e instanceof NoSuchBucketException) {
            return "Bucket";
        } else if (e instanceof NoSuchKeyException) {
            return "Object";
        }
        
        if (e.awsErrorDetails() != null) {
            String errorCode = e.awsErrorDetails().errorCode();
            return extractResourceTypeFromCode(errorCode);
        }
        
        return "Resource";
    }
    
    private String extractResourceTypeFromCode(String errorCode) {
        if (errorCode == null) return "Resource";
        
        // The first match wins, so the order of these tests matters. "NoSuchBucket" yields
        // "Bucket", "InvalidAMIID.NotFound" yields "AMI", "InvalidGroup.NotFound" yields
        // "SecurityGroup", and a code with none of these words gives "Resource".
        if (errorCode.contains("Bucket")) return "Bucket";
        if (errorCode.contains("Key") || errorCode.contains("Object")) return "Object";
        if (errorCode.contains("Instance")) return "Instance";
        if (errorCode.contains("AMI") || errorCode.contains("Image")) return "AMI";
        if (errorCode.contains("Template")) return "Template";
        if (errorCode.contains("Group")) return "SecurityGroup";
        if (errorCode.contains("Volume")) return "Volume";
        if (errorCode.contains("Snapshot")) return "Snapshot";
        
        return "Resource";
    }
    
    private String extractResourceId(AwsServiceException e) {
        // Try to extract from message
        if (e instanceof NoSuchBucketException) {
            return extractResourceIdFromMessage(e.getMessage());
        } else if (e instanceof NoSuchKeyException) {
            return extractResourceIdFromMessage(e.getMessage());
        }
        
        return extractResourceIdFromMessage(e.getMessage());
    }
    
    private String extractResourceIdFromMessage(String message) {
        if (message == null) return null;
        
        // Common patterns in AWS error messages
        // "Object 'my-object-name' not found"
        if (message.contains("'")) {
            int start = message.indexOf("'");
            int end = message.indexOf("'", start + 1);
            if (end > start) {
                return message.substring(start + 1, end);
            }
        }
        
        // Names in double quotes
        if (message.contains("\"")) {
            int start = message.indexOf("\"");
            int end = message.indexOf("\"", start + 1);
            if (end > start) {
                return message.substring(start + 1, end);
            }
        }
        
        // Try to extract IDs using patterns, e.g. "Instance i-1234567890 not found"
        String[] patterns = {"\\bi-[0-9a-f]+", "\\bami-[0-9a-f]+", "\\bsg-[0-9a-f]+", "\\bvpc-[0-9a-f]+"};
        // Patterns are tried in array order and the first hit is returned. The leading word
        // boundary keeps "ami-0abc" from matching the instance pattern, because its "i" follows a
        // letter. For "Instance i-0abc123 not found" the result is "i-0abc123".
        for (String pattern : patterns) {
            Pattern p = Pattern.compile(pattern);
            Matcher m = p.matcher(message);
            if (m.find()) {
                return m.group();
            }
        }
        
        // Reached when the message has neither a quoted name nor a recognised ID.
        return null;
    }
    
    private String extractOperation(AwsServiceException e) {
        // This would require more context from the original request
        // For now, return a generic value
        return "Operation";
    }
    
    private String extractParameterName(String message) {
        if (message == null) return null;
        
        // Common patterns: "Invalid parameter: XYZ" or "Parameter XYZ is invalid"
        if (message.toLowerCase().contains("parameter")) {
            // idx is found in the lower-cased copy and reused on the original message, so both
            // must have the same length; adding 9 skips the word "parameter". For "Invalid
            // parameter: MaxItems must be positive", stripping the colon and spaces leaves
            // "MaxItems must be positive". The first word, MaxItems, is returned with every
            // character other than letters, digits, underscore and hyphen removed.
            String lower = message.toLowerCase();
            int idx = lower.indexOf("parameter");
            if (idx >= 0) {
                String after = message.substring(idx + 9).replaceFirst("^[\\s:]+", "");
                String[] words = after.split("\\s+");
                if (words.length > 0 && !words[0].isEmpty()) {
                    return words[0].replaceAll("[^a-zA-Z0-9_-]", "");
                }
            }
        }
        return null;
    }
    
    private long extractRetryDelay(AwsServiceException e) {
        // Default to 1 second if we can't determine
        if (e.awsErrorDetails() != null && e.awsErrorDetails().sdkHttpResponse() != null) {
            // Retry-After is read as whole seconds and converted to milliseconds, so "5" gives
            // 5000. A value that is not a plain integer, such as an HTTP date, throws
            // NumberFormatException and falls back to the 1000 ms default.
            Optional<String> retryAfter = e.awsErrorDetails().sdkHttpResponse().firstMatchingHeader("Retry-After");
            if (retryAfter.isPresent()) {
                try {
                    return Long.parseLong(retryAfter.get()) * 1000;
                } catch (NumberFormatException e1) {
                    // Ignore
                }
            }
        }
        return 1000; // Default to 1 second
    }
}
