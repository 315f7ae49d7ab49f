/*
 * Defines the contract for sending single and templated bulk mail, managing stored templates and
 * reading bounces and complaints, together with the plain data classes passed through it. The
 * models are mutable beans whose fields start null. Their setters keep the exact list or map
 * passed in, so later changes by the caller show through. Template listing is paged: listTemplates
 * returns an EmailTemplateList, which is itself the list of metadata and also carries the token to
 * pass back for the next page. A bulk send pairs one named template with many destinations, each
 * bringing its own replacement data beside defaults shared by all.
 */
package com.dalvinia.cloud.abstraction;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * SES operations, independent of the SDK version, with the models they take and give.
 */
public interface SesOperations {

    String sendEmail(EmailMessage message);

    BulkEmailResult sendBulkEmail(String from, String templateName, List<BulkEmailDestination> destinations,
                                  Map<String, Object> defaultTemplateData);

    void createTemplate(EmailTemplate template);

    void updateTemplate(EmailTemplate template);

    void deleteTemplate(String templateName);

    EmailTemplateList listTemplates(int maxItems, String nextToken);

    List<Bounce> getBounces(Instant since, List<String> messageIds);

    List<Complaint> getComplaints(Instant since, List<String> messageIds);

    /**
     * Recipients are split into to, cc and bcc lists, and this class requires none of them; each
     * setter stores the caller's list itself rather than a copy.
     */
    class EmailMessage {
        private String from;
        private List<String> to;
        private List<String> cc;
        private List<String> bcc;
        private String subject;
        private EmailBody body;

        public String getFrom() { return from; }
        public void setFrom(String from) { this.from = from; }
        public List<String> getTo() { return to; }
        public void setTo(List<String> to) { this.to = to; }
        public List<String> getCc() { return cc; }
        public void setCc(List<String> cc) { this.cc = cc; }
        public List<String> getBcc() { return bcc; }
        public void setBcc(List<String> bcc) { this.bcc = bcc; }
        public String getSubject() { return subject; }
        public void setSubject(String subject) { this.subject = subject; }
        public EmailBody getBody() { return body; }
        public void setBody(EmailBody body) { this.body = body; }
    }

    /**
     * Holds the plain-text and HTML forms of one message side by side, each an optional string
     * that stays null until set.
     */
    class EmailBody {
        private String text;
        private String html;

        public String getText() { return text; }
        public void setText(String text) { this.text = text; }
        public String getHtml() { return html; }
        public void setHtml(String html) { this.html = html; }
    }

    class EmailTemplate {
        private String name;
        private String subject;
        private String text;
        private String html;

        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
        public String getSubject() { return subject; }
        public void setSubject(String subject) { this.subject = subject; }
        public String getText() { return text; }
        public void setText(String text) { this.text = text; }
        public String getHtml() { return html; }
        public void setHtml(String html) { this.html = html; }
    }

    /**
     * One entry of a listTemplates page, giving the template's name and when it was created,
     * without its subject or body parts.
     */
    class EmailTemplateMetadata {
        private String name;
        private Instant createdTimestamp;

        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
        public Instant getCreatedTimestamp() { return createdTimestamp; }
        public void setCreatedTimestamp(Instant createdTimestamp) { this.createdTimestamp = createdTimestamp; }
    }

    /** One page of templates, with the token that asks for the next page (null on the last). */
    class EmailTemplateList extends ArrayList<EmailTemplateMetadata> {
        /**
         * This field plays no part in equality, because ArrayList.equals and hashCode compare only
         * the elements. Two pages with the same templates but different tokens are therefore
         * equal.
         */
        private String nextToken;

        public String getNextToken() { return nextToken; }
        public void setNextToken(String nextToken) { this.nextToken = nextToken; }
    }

    /**
     * toAddresses holds one destination's recipients. Its replacementTemplateData sits beside the
     * defaultTemplateData that sendBulkEmail takes once for all destinations.
     */
    class BulkEmailDestination {
        private List<String> toAddresses;
        private Map<String, Object> replacementTemplateData;

        public List<String> getToAddresses() { return toAddresses; }
        public void setToAddresses(List<String> toAddresses) { this.toAddresses = toAddresses; }
        public Map<String, Object> getReplacementTemplateData() { return replacementTemplateData; }
        public void setReplacementTemplateData(Map<String, Object> replacementTemplateData) { this.replacementTemplateData = replacementTemplateData; }
    }

    /** The outcome of a bulk send, one entry a destination, in the order they were given. */
    class BulkEmailResult {
        private List<String> statuses;
        private List<String> messageIds;
        private List<String> errors;

        public List<String> getStatuses() { return statuses; }
        public void setStatuses(List<String> statuses) { this.statuses = statuses; }
        public List<String> getMessageIds() { return messageIds; }
        public void setMessageIds(List<String> messageIds) { this.messageIds = messageIds; }
        public List<String> getErrors() { return errors; }
        public void setErrors(List<String> errors) { this.errors = errors; }
    }

    /**
     * Declares no fields, like Complaint, so the lists from getBounces and getComplaints tell only
     * how many entries there were, not any details of them.
     */
    class Bounce {
    }

    class Complaint {
    }
}
