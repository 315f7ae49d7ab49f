package com.dalvinia.cloud.abstraction;

/**
 * Bedrock Runtime operations, independent of the SDK version.
 */
public interface BedrockOperations {

    String invokeModel(String modelId, String jsonRequest);
}
