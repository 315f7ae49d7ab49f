package com.dalvinia.cloud.abstraction.v2;

import com.dalvinia.cloud.abstraction.AwsCredentials;
import com.dalvinia.cloud.abstraction.BaseAwsAdapter;

import java.time.Duration;

import software.amazon.awssdk.http.SdkHttpClient;
import software.amazon.awssdk.http.apache.ApacheHttpClient;

/**
 * Base class for all v2 AWS SDK adapters.
 * Provides common functionality and configuration for AWS SDK v2 implementations.
 */
public abstract class BaseV2Adapter extends BaseAwsAdapter {
    
    /**
     * Creates a new v2 adapter with specified region and credentials.
     * 
     * @param region AWS region
     * @param credentials AWS credentials (can be null to use default provider chain)
     */
    protected BaseV2Adapter(String region, AwsCredentials credentials) {
        super(region, credentials);
    }
    
    /**
     * Creates a new v2 adapter with specified region using default credentials.
     * 
     * @param region AWS region
     */
    protected BaseV2Adapter(String region) {
        super(region);
    }
    
    /**
     * Default constructor.
     */
    protected BaseV2Adapter() {
        super();
    }
    
    /**
     * Subclasses override this to report their own version.
     */
    public String getSdkVersion() {
        return "2.x.x (pending integration)";
    }
    
    /**
     * Subclasses must override this. Calling the base version always throws.
     */
    protected void initialize() {
        // AWS SDK v2 is not yet integrated
        throw new UnsupportedOperationException(
            "AWS SDK v2 is not yet integrated. Please use v1 adapters until migration is complete."
        );
    }
    
    protected void cleanup() {
        // Nothing to clean up yet
    }
    
    protected Object getCredentialsProvider() {
        // AWS SDK v2 is not yet integrated
        return null;
    }
    
    protected Object getClientConfiguration() {
        // AWS SDK v2 is not yet integrated
        return null;
    }
    
    /**
     * Gets the HTTP client configuration for SDK v2.
     * Uses Apache HTTP client for better connection management.
     * 
     * @return SdkHttpClient instance
     */
    protected SdkHttpClient getHttpClient() {
        // Each call builds a new client with its own pool of up to 50 connections. The timeouts
        // are 30 s to connect, 60 s per socket read and 10 s to wait for a pooled connection, and
        // connections are recycled after 5 minutes.
        return ApacheHttpClient.builder()
            .connectionTimeout(Duration.ofSeconds(30))
            .socketTimeout(Duration.ofSeconds(60))
            .connectionAcquisitionTimeout(Duration.ofSeconds(10))
            .connectionTimeToLive(Duration.ofMinutes(5))
            .maxConnections(50)
            .build();
    }
}
