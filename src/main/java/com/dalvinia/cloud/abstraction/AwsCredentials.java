package com.dalvinia.cloud.abstraction;

/**
 * AWS access key and secret key handed to an adapter.
 */
public class AwsCredentials {

    private final String accessKey;
    private final String secretKey;

    public AwsCredentials(String accessKey, String secretKey) {
        this.accessKey = accessKey;
        this.secretKey = secretKey;
    }

    public String getAccessKey() { return accessKey; }

    public String getSecretKey() { return secretKey; }
}
