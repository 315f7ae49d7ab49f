package com.dalvinia.cloud.abstraction.v2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import aws.standin.AwsStandIn;

import com.dalvinia.cloud.abstraction.SesOperations.BulkEmailDestination;
import com.dalvinia.cloud.abstraction.SesOperations.BulkEmailResult;
import com.dalvinia.cloud.abstraction.SesOperations.EmailBody;
import com.dalvinia.cloud.abstraction.SesOperations.EmailMessage;
import com.dalvinia.cloud.abstraction.SesOperations.EmailTemplate;
import com.dalvinia.cloud.abstraction.SesOperations.EmailTemplateList;
import com.dalvinia.cloud.abstraction.SesOperations.EmailTemplateMetadata;
import com.dalvinia.cloud.abstraction.exceptions.AwsServiceException;
import com.dalvinia.cloud.abstraction.exceptions.ResourceNotFoundException;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SesV2AdapterTest {

    private static SesV2Adapter ses;

    @BeforeAll
    static void startStandIn() throws Exception {
        AwsStandIn.startInProcess();
        ses = new SesV2Adapter("test-key", "test-secret", "us-east-1");
    }

    private static EmailTemplate template(String name, String subject) {
        EmailTemplate template = new EmailTemplate();
        template.setName(name);
        template.setSubject(subject);
        template.setText("Hello {{name}}, your plan is {{plan}}.");
        template.setHtml("<p>Hello {{name}}, your plan is {{plan}}.</p>");
        return template;
    }

    private static BulkEmailDestination destination(String to, Map<String, Object> data) {
        BulkEmailDestination destination = new BulkEmailDestination();
        destination.setToAddresses(List.of(to));
        destination.setReplacementTemplateData(data);
        return destination;
    }

    @Test
    void sendEmail() {
        EmailBody body = new EmailBody();
        body.setText("Build 42 passed.");
        body.setHtml("<p>Build 42 passed.</p>");
        EmailMessage message = new EmailMessage();
        message.setFrom("ci@example.com");
        message.setTo(List.of("dev@example.com"));
        message.setCc(List.of("lead@example.com"));
        message.setBcc(List.of());
        message.setSubject("Build 42");
        message.setBody(body);

        String first = ses.sendEmail(message);
        assertNotNull(first);
        assertNotEquals(first, ses.sendEmail(message));
    }

    @Test
    void templatesCreateUpdateListAndDelete() {
        String name = "welcome-" + UUID.randomUUID();
        ses.createTemplate(template(name, "Welcome"));
        ses.updateTemplate(template(name, "Welcome aboard"));

        List<EmailTemplateMetadata> page = ses.listTemplates(100, null);
        EmailTemplateMetadata listed = page.stream().filter(t -> t.getName().equals(name)).findFirst().orElseThrow();
        assertNotNull(listed.getCreatedTimestamp());
        ses.createTemplate(template(name + "-2", "Second"));
        EmailTemplateList first = ses.listTemplates(1, null);
        assertEquals(1, first.size());
        assertNotNull(first.getNextToken());
        assertNotEquals(first.get(0).getName(), ses.listTemplates(1, first.getNextToken()).get(0).getName());

        ses.deleteTemplate(name);
        assertTrue(ses.listTemplates(100, null).stream().noneMatch(t -> t.getName().equals(name)));
    }

    @Test
    void sendBulkEmailWithTemplateData() {
        String name = "plan-" + UUID.randomUUID();
        ses.createTemplate(template(name, "Your {{plan}} plan"));

        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        BulkEmailResult result;
        try {
            result = ses.sendBulkEmail("billing@example.com", name,
                List.of(destination("ann@example.com", Map.of("name", "Ann")),
                    destination("bob@example.com", Map.of("name", "Bob", "plan", "Pro \"Max\" C:\\"))),
                Map.of("plan", "Basic"));
        } finally {
            System.setOut(console);
        }

        assertEquals(List.of("Success", "Success"), result.getStatuses());
        assertEquals(2, result.getMessageIds().stream().distinct().filter(id -> id != null).count());
        // the stand-in prints each message it rendered: per-destination data over the default data
        assertTrue(printed.toString().contains("to [ann@example.com]: Your Basic plan"));
        assertTrue(printed.toString().contains("to [bob@example.com]: Your Pro \"Max\" C:\\ plan"));
    }

    @Test
    void unknownAndDuplicateTemplatesFail() {
        assertThrows(ResourceNotFoundException.class, () -> ses.sendBulkEmail("billing@example.com",
            "missing-" + UUID.randomUUID(), List.of(destination("ann@example.com", null)), null));
        assertThrows(ResourceNotFoundException.class,
            () -> ses.updateTemplate(template("missing-" + UUID.randomUUID(), "x")));

        String name = "twice-" + UUID.randomUUID();
        ses.createTemplate(template(name, "Once"));
        AwsServiceException duplicate = assertThrows(AwsServiceException.class,
            () -> ses.createTemplate(template(name, "Twice")));
        assertEquals("AlreadyExists", duplicate.getErrorCode());
    }
}
