package com.dalvinia.cloud.abstraction.v2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import aws.standin.AwsStandIn;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import software.amazon.awssdk.services.bedrockruntime.model.ValidationException;

class BedrockV2AdapterTest {

    private static final String MODEL = "anthropic.claude-3-haiku-20240307-v1:0";

    private static BedrockV2Adapter bedrock;

    @BeforeAll
    static void startStandIn() throws Exception {
        AwsStandIn.startInProcess();
        bedrock = new BedrockV2Adapter("test-key", "test-secret", "us-east-1");
    }

    @Test
    void invokeModel() {
        String answer = bedrock.invokeModel(MODEL, "{\"prompt\": \"Say \\\"hi\\\"\", \"max_tokens\": 20}");
        assertEquals("{\"modelId\":\"" + MODEL + "\",\"echo\":{\"prompt\":\"Say \\\"hi\\\"\",\"max_tokens\":20.0}}", answer);
    }

    @Test
    void malformedBodyFailsNamingTheModel() {
        RuntimeException e = assertThrows(RuntimeException.class, () -> bedrock.invokeModel(MODEL, "{\"prompt\": "));
        assertTrue(e.getMessage().startsWith("Failed to invoke Bedrock model " + MODEL + ": "));
        assertTrue(e.getMessage().contains("Malformed JSON"));
        assertInstanceOf(ValidationException.class, e.getCause());
    }
}
