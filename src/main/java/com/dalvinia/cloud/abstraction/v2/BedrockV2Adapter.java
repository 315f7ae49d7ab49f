package com.dalvinia.cloud.abstraction.v2;

import com.dalvinia.cloud.abstraction.AwsCredentials;
import com.dalvinia.cloud.abstraction.BedrockOperations;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.DefaultCredentialsProvider;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.core.SdkBytes;
import software.amazon.awssdk.http.SdkHttpClient;
import software.amazon.awssdk.http.apache.ApacheHttpClient;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.bedrockruntime.BedrockRuntimeClient;
import software.amazon.awssdk.services.bedrockruntime.BedrockRuntimeClientBuilder;
import software.amazon.awssdk.services.bedrockruntime.model.InvokeModelRequest;
import software.amazon.awssdk.services.bedrockruntime.model.InvokeModelResponse;

/**
 * AWS SDK v2 implementation of Bedrock operations.
 * Uses the new BedrockRuntimeClient with direct model invocation.
 */
public class BedrockV2Adapter extends BaseV2Adapter implements BedrockOperations {
    
    private static final String SERVICE_NAME = "Bedrock";
    /**
     * Volatile so that a client set by initialize, or cleared by cleanup, is visible to other
     * threads without locking.
     */
    private volatile BedrockRuntimeClient bedrockClient;
    
    /**
     * Creates a new v2 Bedrock adapter with default credentials.
     * 
     * @param region AWS region
     */
    public BedrockV2Adapter(String region) {
        super(region);
    }
    
    /**
     * Creates a new v2 Bedrock adapter with specific credentials.
     * 
     * @param accessKey AWS access key
     * @param secretKey AWS secret key
     * @param region AWS region
     */
    public BedrockV2Adapter(String accessKey, String secretKey, String region) {
        super(region, new AwsCredentials(accessKey, secretKey));
    }
    
    public String getServiceName() {
        return SERVICE_NAME;
    }
    
    /**
     * Static credentials are used only when an access key is present, and the secret key is passed
     * through as given. Otherwise the SDK default provider chain is used.
     */
    @Override
    protected void initialize() {
        BedrockRuntimeClientBuilder builder = BedrockRuntimeClient.builder()
            .region(Region.of(region));
        
        builder.httpClient(getHttpClient());
        
        // Configure credentials
        if (credentials != null && credentials.getAccessKey() != null) {
            builder.credentialsProvider(
                StaticCredentialsProvider.create(
                    AwsBasicCredentials.create(
                        credentials.getAccessKey(),
                        credentials.getSecretKey()
                    )
                )
            );
        } else {
            builder.credentialsProvider(DefaultCredentialsProvider.create());
        }
        
        this.bedrockClient = builder.build();
    }
    
    @Override
    protected void cleanup() {
        // The null check makes repeated cleanup a no-op. Nulling the field drops the closed
        // client.
        if (bedrockClient != null) {
            bedrockClient.close();
            bedrockClient = null;
        }
    }
    
    /**
     * The 10-minute socket timeout, compared with 60 s in the base class, covers long model
     * invocations. The pool is capped at 10 connections.
     */
    @Override
    protected SdkHttpClient getHttpClient() {
        // Use longer timeouts for AI model invocations which can take time
        return ApacheHttpClient.builder()
            .connectionTimeout(Duration.ofSeconds(30))
            .socketTimeout(Duration.ofMinutes(10))
            .connectionAcquisitionTimeout(Duration.ofSeconds(10))
            .connectionTimeToLive(Duration.ofMinutes(5))
            .maxConnections(10)
            .build();
    }
    
    /**
     * Gets the Bedrock client instance, initializing if necessary.
     * 
     * @return The BedrockRuntimeClient instance
     */
    private BedrockRuntimeClient getClient() {
        // Relies on ensureInitialized having run initialize, which is the only place bedrockClient
        // is assigned.
        ensureInitialized();
        return bedrockClient;
    }
    
    /**
     * Invokes a Bedrock model with the given JSON request body.
     * 
     * @param modelId The model identifier (e.g., "anthropic.claude-v2")
     * @param jsonRequest The JSON request body string specific to the model
     * @return The JSON response body string from the model
     */
    public String invokeModel(String modelId, String jsonRequest) {
        // The request and response bodies are encoded and decoded as UTF-8. Every failure, SDK
        // service errors included, is wrapped in a plain RuntimeException whose message names the
        // model. Nothing is normalized, so callers must inspect getCause() to tell throttling from
        // other errors.
        try {
            InvokeModelRequest invokeRequest = InvokeModelRequest.builder()
                .modelId(modelId)
                .contentType("application/json")
                .accept("application/json")
                .body(SdkBytes.fromString(jsonRequest, StandardCharsets.UTF_8))
                .build();
            
            InvokeModelResponse response = getClient().invokeModel(invokeRequest);
            return response.body().asString(StandardCharsets.UTF_8);
            
        } catch (Exception e) {
            throw new RuntimeException("Failed to invoke Bedrock model " + modelId + ": " + e.getMessage(), e);
        }
    }
}
