/*
 * Stand-in for AWS Bedrock Runtime InvokeModel (REST JSON), part of AwsStandIn: not AWS, and it
 * runs no model. For a well-formed JSON body it answers a JSON body computed from the request:
 * the model id and the request's own content handed back (an echo).
 */
package aws.standin;

import java.util.LinkedHashMap;
import java.util.Map;

import aws.standin.AwsStandIn.Fault;

class BedrockStandIn {

    static String invokeModel(String modelId, String body) throws Fault {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("modelId", modelId);
        try {
            answer.put("echo", Json.parse(body));
        } catch (IllegalArgumentException e) {
            throw new Fault("ValidationException", e.getMessage());
        }
        return Json.write(answer);
    }
}
