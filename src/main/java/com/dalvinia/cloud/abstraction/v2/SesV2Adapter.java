/*
 * Sends single and bulk templated email and manages SES templates through an SesClient that is
 * built lazily and shared by all calls on the instance. Each public operation converts the
 * project's message, destination and template objects into SDK request builders, runs the call,
 * and maps the response back into project result types. SDK failures are caught as SdkException
 * and rethrown as project exception types through AwsV2ExceptionNormalizer. Bounce and complaint
 * lookups always throw UnsupportedOperationException. cleanup closes the client and clears the
 * field, after which getClient's null check would build a fresh one.
 */
package com.dalvinia.cloud.abstraction.v2;

import com.dalvinia.cloud.abstraction.AwsCredentials;
import com.dalvinia.cloud.abstraction.AwsExceptionNormalizer;
import com.dalvinia.cloud.abstraction.SesOperations;

import java.time.Instant;
import java.util.ArrayList;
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
import software.amazon.awssdk.services.ses.model.BulkEmailDestinationStatus;
import software.amazon.awssdk.services.ses.model.Content;
import software.amazon.awssdk.services.ses.model.CreateTemplateRequest;
import software.amazon.awssdk.services.ses.model.DeleteTemplateRequest;
import software.amazon.awssdk.services.ses.model.Destination;
import software.amazon.awssdk.services.ses.model.ListTemplatesRequest;
import software.amazon.awssdk.services.ses.model.ListTemplatesResponse;
import software.amazon.awssdk.services.ses.model.Message;
import software.amazon.awssdk.services.ses.model.SendBulkTemplatedEmailRequest;
import software.amazon.awssdk.services.ses.model.SendBulkTemplatedEmailResponse;
import software.amazon.awssdk.services.ses.model.SendEmailRequest;
import software.amazon.awssdk.services.ses.model.SendEmailResponse;
import software.amazon.awssdk.services.ses.model.Template;
import software.amazon.awssdk.services.ses.model.TemplateMetadata;
import software.amazon.awssdk.services.ses.model.UpdateTemplateRequest;

/**
 * AWS SDK v2 implementation of SES operations.
 * Uses the SesClient for sending email.
 */
public class SesV2Adapter extends BaseV2Adapter implements SesOperations {
    
    private static final String SERVICE_NAME = "SES";
    private static final String SDK_VERSION = "2.33.11";
    
    /**
     * The field is volatile so that a client published inside the synchronized block in getClient
     * is seen fully built by threads that read it without the lock.
     */
    private volatile SesClient sesClient;
    /**
     * Each constructor creates its own normalizer. That normalizer keeps no fields, so sharing it
     * across threads needs no locking.
     */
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
        // The key pair is wrapped in AwsCredentials. getClient turns it into a static provider
        // only when the access key is non-null.
        super(region, new AwsCredentials(accessKey, secretKey));
        this.exceptionNormalizer = new AwsV2ExceptionNormalizer();
    }
    
    public String getServiceName() {
        return SERVICE_NAME;
    }
    
    /**
     * Reports this adapter's fixed version label in place of the base class's pending-integration
     * text.
     */
    @Override
    public String getSdkVersion() {
        return SDK_VERSION;
    }
    
    /**
     * Overrides the base version, which throws UnsupportedOperationException, and instead builds
     * the client eagerly through getClient.
     */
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
        
        // Uses double-checked locking. The unsynchronized test keeps the common path lock-free,
        // and the second test inside the lock stops two threads that both saw null from building
        // two clients.
        if (sesClient == null) {
            synchronized (this) {
                if (sesClient == null) {
                    SesClientBuilder builder = SesClient.builder()
                        .region(Region.of(region));
                    
                    // getHttpClient is not overridden here, so SES calls use the base class's
                    // Apache client with its 30 s connect timeout, 60 s socket timeout and
                    // 50-connection pool.
                    builder.httpClient(getHttpClient());
                    
                    // Static credentials are used only when an access key is present, and the
                    // secret key is passed as stored. Otherwise DefaultCredentialsProvider
                    // resolves credentials from its standard chain.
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
            // The subject and both body parts are sent with a UTF-8 charset. Text and HTML parts
            // are both set from the message body.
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
            // Only the SES message id is returned; the rest of the response is dropped.
            return response.messageId();
            
        } catch (SdkException e) {
            // Only SdkException is translated. Any other exception raised while building or
            // sending the request propagates unchanged.
            throw exceptionNormalizer.normalize(e);
        }
    }
    
    public BulkEmailResult sendBulkEmail(String from, String templateName,
                                       List<BulkEmailDestination> destinations,
                                       Map<String, Object> defaultTemplateData) {
        try {
            List<software.amazon.awssdk.services.ses.model.BulkEmailDestination> sesDestinations = new ArrayList<>();
            // One SES destination is built per input destination, in list order. Only the
            // to-addresses are carried over.
            for (BulkEmailDestination destination : destinations) {
                software.amazon.awssdk.services.ses.model.BulkEmailDestination.Builder destinationBuilder =
                    software.amazon.awssdk.services.ses.model.BulkEmailDestination.builder()
                        .destination(Destination.builder()
                            .toAddresses(destination.getToAddresses())
                            .build());
                // Replacement data is serialized only when present; otherwise the field is left
                // unset on that destination.
                if (destination.getReplacementTemplateData() != null) {
                    destinationBuilder.replacementTemplateData(
                        convertToJsonString(destination.getReplacementTemplateData()));
                }
                sesDestinations.add(destinationBuilder.build());
            }
            
            SendBulkTemplatedEmailRequest.Builder requestBuilder = SendBulkTemplatedEmailRequest.builder()
                .source(from)
                .template(templateName)
                .destinations(sesDestinations);
            // Default template data follows the same rule and is omitted from the request when
            // null.
            if (defaultTemplateData != null) {
                requestBuilder.defaultTemplateData(convertToJsonString(defaultTemplateData));
            }
            
            SendBulkTemplatedEmailResponse response = getClient().sendBulkTemplatedEmail(requestBuilder.build());
            
            BulkEmailResult result = new BulkEmailResult();
            List<String> statuses = new ArrayList<>();
            List<String> messageIds = new ArrayList<>();
            List<String> errors = new ArrayList<>();
            // The three lists are index-aligned with response.status(): statuses.get(i),
            // messageIds.get(i) and errors.get(i) all describe the same status entry. The message
            // id or error of an entry may be null.
            for (BulkEmailDestinationStatus status : response.status()) {
                statuses.add(status.statusAsString());
                messageIds.add(status.messageId());
                errors.add(status.error());
            }
            result.setStatuses(statuses);
            result.setMessageIds(messageIds);
            result.setErrors(errors);
            return result;
            
        } catch (SdkException e) {
            throw exceptionNormalizer.normalize(e);
        }
    }
    
    public void createTemplate(EmailTemplate template) {
        try {
            // createTemplate and updateTemplate share the mapping in toSesTemplate, so a field
            // added there reaches both calls.
            getClient().createTemplate(CreateTemplateRequest.builder()
                .template(toSesTemplate(template))
                .build());
        } catch (SdkException e) {
            throw exceptionNormalizer.normalize(e);
        }
    }
    
    public void updateTemplate(EmailTemplate template) {
        try {
            getClient().updateTemplate(UpdateTemplateRequest.builder()
                .template(toSesTemplate(template))
                .build());
        } catch (SdkException e) {
            throw exceptionNormalizer.normalize(e);
        }
    }
    
    public void deleteTemplate(String templateName) {
        try {
            // Templates are deleted by name only.
            getClient().deleteTemplate(DeleteTemplateRequest.builder()
                .templateName(templateName)
                .build());
        } catch (SdkException e) {
            throw exceptionNormalizer.normalize(e);
        }
    }
    
    public EmailTemplateList listTemplates(int maxItems, String nextToken) {
        try {
            // nextToken is passed through as given, and the token from the response is copied into
            // the result so the caller can request the following page.
            ListTemplatesResponse response = getClient().listTemplates(ListTemplatesRequest.builder()
                .maxItems(maxItems)
                .nextToken(nextToken)
                .build());
            
            EmailTemplateList templates = new EmailTemplateList();
            // Only each template's name and creation timestamp are copied; subjects and bodies are
            // not fetched.
            for (TemplateMetadata sesMetadata : response.templatesMetadata()) {
                EmailTemplateMetadata metadata = new EmailTemplateMetadata();
                metadata.setName(sesMetadata.name());
                metadata.setCreatedTimestamp(sesMetadata.createdTimestamp());
                templates.add(metadata);
            }
            templates.setNextToken(response.nextToken());
            return templates;
            
        } catch (SdkException e) {
            throw exceptionNormalizer.normalize(e);
        }
    }
    
    private Template toSesTemplate(EmailTemplate template) {
        // Maps the project template field by field onto the SDK Template, with no change to the
        // text of each part.
        return Template.builder()
            .templateName(template.getName())
            .subjectPart(template.getSubject())
            .textPart(template.getText())
            .htmlPart(template.getHtml())
            .build();
    }
    
    /**
     * Always throws; since and messageIds are not read.
     */
    public List<Bounce> getBounces(Instant since, List<String> messageIds) {
        // Note: Bounce notifications are handled through SNS in AWS SES v2
        // you configure your SES configuration set to send bounce notifications to an SNS topic,
        // then subscribe to that topic in your application.
        throw new UnsupportedOperationException(
            "Bounce retrieval is handled through SNS notifications in SES v2. " +
            "Configure bounce notifications to be sent to SNS topics."
        );
    }
    
    /**
     * Always throws, like getBounces; neither argument is read.
     */
    public List<Complaint> getComplaints(Instant since, List<String> messageIds) {
        // Note: Complaint notifications are handled through SNS in AWS SES v2
        // you configure your SES configuration set to send complaint notifications to an SNS topic,
        // then subscribe to that topic in your application.
        throw new UnsupportedOperationException(
            "Complaint retrieval is handled through SNS notifications in SES v2. " +
            "Configure complaint notifications to be sent to SNS topics."
        );
    }
    
    /**
     * Builds a flat JSON object in which every value becomes a string through String.valueOf, with
     * keys in the map's iteration order. For example, entries name=user and count=3 give
     * {"name":"user","count":"3"}. A null value becomes the quoted string "null", and an empty map
     * gives {}.
     */
    private String convertToJsonString(Map<String, Object> data) {
        // Simple JSON conversion - in production, use a proper JSON library
        StringBuilder json = new StringBuilder("{");
        // first suppresses the comma before the first pair, so pairs are joined by single commas
        // with none trailing.
        boolean first = true;
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            if (!first) {
                json.append(",");
            }
            json.append("\"").append(escapeJson(entry.getKey())).append("\":\"")
                .append(escapeJson(String.valueOf(entry.getValue()))).append("\"");
            first = false;
        }
        json.append("}");
        return json.toString();
    }
    
    private String escapeJson(String text) {
        StringBuilder escaped = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') {
                escaped.append('\\').append(c);
            } else if (c < 0x20) {
                escaped.append(String.format("\\u%04x", (int) c));
            } else {
                escaped.append(c);
            }
        }
        return escaped.toString();
    }
    
    @Override
    protected void cleanup() {
        if (sesClient != null) {
            try {
                // A failure to close is printed to standard error rather than thrown, so cleanup
                // finishes either way.
                sesClient.close();
            } catch (Exception e) {
                // Log error but don't throw
                System.err.println("Error closing SES client: " + e.getMessage());
            } finally {
                // The field is cleared in finally even when close fails, so getClient's null check
                // would build a new client instead of handing out the closed one.
                sesClient = null;
            }
        }
    }
}
