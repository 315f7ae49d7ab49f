package com.dalvinia.cloud.abstraction.v2;

import com.dalvinia.cloud.abstraction.AwsCredentials;
import com.dalvinia.cloud.abstraction.AwsExceptionNormalizer;
import com.dalvinia.cloud.abstraction.SesOperations;

import java.time.Instant;
import java.util.List;
import java.util.Map;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.DefaultCredentialsProvider;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.core.exception.SdkException;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.ses.SesClient;
import software.amazon.awssdk.services.ses.SesClientBuilder;
import software.amazon.awssdk.services.ses.model.Body;
import software.amazon.awssdk.services.ses.model.Content;
import software.amazon.awssdk.services.ses.model.Destination;
import software.amazon.awssdk.services.ses.model.Message;
import software.amazon.awssdk.services.ses.model.SendEmailRequest;
import software.amazon.awssdk.services.ses.model.SendEmailResponse;

/**
 * AWS SDK v2 implementation of SES operations.
 * Uses the SesClient for sending email.
 * 
 * NOTE: Some template-related methods need to be implemented with the correct SES SDK v2 API.
 * The current implementation focuses on core email sending functionality.
 */
public class SesV2Adapter extends BaseV2Adapter implements SesOperations {
    
    private static final String SERVICE_NAME = "SES";
    private static final String SDK_VERSION = "2.33.11";
    
    private volatile SesClient sesClient;
    private final AwsExceptionNormalizer exceptionNormalizer;
    
    /**
     * Creates a new v2 SES adapter with default credentials.
     * 
     * @param region AWS region
     */
    public SesV2Adapter(String region) {
        super(region);
        this.exceptionNormalizer = new AwsV2ExceptionNormalizer();
    }
    
    /**
     * Creates a new v2 SES adapter with specific credentials.
     * 
     * @param accessKey AWS access key
     * @param secretKey AWS secret key
     * @param region AWS region
     */
    public SesV2Adapter(String accessKey, String secretKey, String region) {
        super(region, new AwsCredentials(accessKey, secretKey));
        this.exceptionNormalizer = new AwsV2ExceptionNormalizer();
    }
    
    public String getServiceName() {
        return SERVICE_NAME;
    }
    
    @Override
    public String getSdkVersion() {
        return SDK_VERSION;
    }
    
    @Override
    protected void initialize() {
        // Initialize the client when needed
        getClient();
    }
    
    /**
     * Gets the SES client instance, initializing if necessary.
     * 
     * @return The SesClient instance
     */
    private SesClient getClient() {
        ensureInitialized();
        
        if (sesClient == null) {
            synchronized (this) {
                if (sesClient == null) {
                    SesClientBuilder builder = SesClient.builder()
                        .region(Region.of(region));
                    
                    builder.httpClient(getHttpClient());
                    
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
                    
                    this.sesClient = builder.build();
                }
            }
        }
        return sesClient;
    }
    
    public String sendEmail(EmailMessage message) {
        try {
            SendEmailRequest.Builder requestBuilder = SendEmailRequest.builder()
                .source(message.getFrom())
                .destination(Destination.builder()
                    .toAddresses(message.getTo())
                    .ccAddresses(message.getCc())
                    .bccAddresses(message.getBcc())
                    .build())
                .message(Message.builder()
                    .subject(Content.builder()
                        .data(message.getSubject())
                        .charset("UTF-8")
                        .build())
                    .body(Body.builder()
                        .text(Content.builder()
                            .data(message.getBody().getText())
                            .charset("UTF-8")
                            .build())
                        .html(Content.builder()
                            .data(message.getBody().getHtml())
                            .charset("UTF-8")
                            .build())
                        .build())
                    .build());
            
            SendEmailResponse response = getClient().sendEmail(requestBuilder.build());
            return response.messageId();
            
        } catch (SdkException e) {
            throw exceptionNormalizer.normalize(e);
        }
    }
    
    public BulkEmailResult sendBulkEmail(String templateName, 
                                       List<BulkEmailDestination> destinations,
                                       Map<String, Object> defaultTemplateData) {
        // Bulk email sending needs to be implemented with the correct SES SDK v2 API
        throw new UnsupportedOperationException(
            "Bulk email sending needs to be implemented with the correct SES SDK v2 API. " +
            "The API structure differs from initial assumptions and requires research into " +
            "the actual available classes and methods in the AWS SES SDK v2."
        );
    }
    
    public void createTemplate(EmailTemplate template) {
        // Template creation needs to be implemented with the correct SES SDK v2 API
        throw new UnsupportedOperationException(
            "Template creation needs to be implemented with the correct SES SDK v2 API. " +
            "The API classes differ from initial assumptions and require research."
        );
    }
    
    public void updateTemplate(EmailTemplate template) {
        // Template update needs to be implemented with the correct SES SDK v2 API
        throw new UnsupportedOperationException(
            "Template update needs to be implemented with the correct SES SDK v2 API."
        );
    }
    
    public void deleteTemplate(String templateName) {
        // Template deletion needs to be implemented with the correct SES SDK v2 API
        throw new UnsupportedOperationException(
            "Template deletion needs to be implemented with the correct SES SDK v2 API."
        );
    }
    
    public List<EmailTemplateMetadata> listTemplates(int maxItems, String nextToken) {
        // Template listing needs to be implemented with the correct SES SDK v2 API
        throw new UnsupportedOperationException(
            "Template listing needs to be implemented with the correct SES SDK v2 API."
        );
    }
    
    public List<Bounce> getBounces(Instant since, List<String> messageIds) {
        // Note: Bounce notifications are handled through SNS in AWS SES v2
        // you configure your SES configuration set to send bounce notifications to an SNS topic,
        // then subscribe to that topic in your application.
        throw new UnsupportedOperationException(
            "Bounce retrieval is handled through SNS notifications in SES v2. " +
            "Configure bounce notifications to be sent to SNS topics."
        );
    }
    
    public List<Complaint> getComplaints(Instant since, List<String> messageIds) {
        // Note: Complaint notifications are handled through SNS in AWS SES v2
        // you configure your SES configuration set to send complaint notifications to an SNS topic,
        // then subscribe to that topic in your application.
        throw new UnsupportedOperationException(
            "Complaint retrieval is handled through SNS notifications in SES v2. " +
            "Configure complaint notifications to be sent to SNS topics."
        );
    }
    
    private String convertToJsonString(Map<String, Object> data) {
        // Simple JSON conversion - in production, use a proper JSON library
        StringBuilder json = new StringBuilder("{");
        boolean first = true;
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            if (!first) {
                json.append(",");
            }
            json.append("\"").append(entry.getKey()).append("\":\"")
                .append(entry.getValue()).append("\"");
            first = false;
        }
        json.append("}");
        return json.toString();
    }
    
    @Override
    protected void cleanup() {
        if (sesClient != null) {
            try {
                sesClient.close();
            } catch (Exception e) {
                // Log error but don't throw
                System.err.println("Error closing SES client: " + e.getMessage());
            } finally {
                sesClient = null;
            }
        }
    }
}
