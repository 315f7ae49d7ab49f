/*
 * Stand-in for AWS SES (API 2010-12-01, AWS query protocol), part of AwsStandIn: not AWS and it
 * delivers nothing. It keeps templates and the messages it is asked to send in memory, renders
 * templated messages from their data, prints one line per message it keeps, and answers as SES's XML.
 */
package aws.standin;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import aws.standin.AwsStandIn.Fault;
import aws.standin.AwsStandIn.Query;
import aws.standin.AwsStandIn.Xml;

class SesStandIn extends AwsStandIn.QueryService {

    private static final Pattern FIELD = Pattern.compile("\\{\\{\\s*([^}\\s]+)\\s*}}");

    private static class Template {
        String subject, text, html;
        Instant created = Instant.now();
    }

    /** A message kept instead of delivered. */
    private static class Message {
        String id = UUID.randomUUID() + "-000000";
        String from, subject, text, html;
        List<String> to;
    }

    private final Map<String, Template> templates = new LinkedHashMap<>();
    private final List<Message> sent = new ArrayList<>();

    SesStandIn() {
        super("2010-12-01", "http://ses.amazonaws.com/doc/2010-12-01/");
    }

    @Override
    void handle(String action, Query q, Xml out) throws Fault {
        switch (action) {
            case "SendEmail": sendEmail(q, out); break;
            case "CreateTemplate":
                if (templates.containsKey(q.required("Template.TemplateName"))) {
                    throw new Fault("AlreadyExists", "Template " + q.get("Template.TemplateName") + " already exists.");
                }
                putTemplate(q);
                break;
            case "UpdateTemplate":
                template(q.required("Template.TemplateName"));
                putTemplate(q);
                break;
            case "DeleteTemplate":
                template(q.required("TemplateName"));
                templates.remove(q.get("TemplateName"));
                break;
            case "ListTemplates": listTemplates(q, out); break;
            case "SendBulkTemplatedEmail": sendBulkTemplatedEmail(q, out); break;
            default: throw new Fault("InvalidAction", "Could not find operation " + action);
        }
    }

    private Template template(String name) throws Fault {
        Template template = templates.get(name);
        if (template == null) {
            throw new Fault("TemplateDoesNotExist", "Template " + name + " does not exist.");
        }
        return template;
    }

    private void putTemplate(Query q) throws Fault {
        Template template = new Template();
        template.subject = q.required("Template.SubjectPart");
        template.text = q.get("Template.TextPart");
        template.html = q.get("Template.HtmlPart");
        Template previous = templates.get(q.get("Template.TemplateName"));
        if (previous != null) {
            template.created = previous.created;
        }
        templates.put(q.get("Template.TemplateName"), template);
    }

    private void keep(Message message, Xml out) {
        sent.add(message);
        System.out.println("SES stand-in kept message " + message.id + " to " + message.to + ": " + message.subject);
        out.leaf("MessageId", message.id);
    }

    private void sendEmail(Query q, Xml out) throws Fault {
        Message message = new Message();
        // The sender is never checked here, unlike SES, which rejects a Source that is not a
        // verified identity with MessageRejected.
        message.from = q.required("Source");
        message.to = q.list("Destination.ToAddresses.member");
        message.to.addAll(q.list("Destination.CcAddresses.member"));
        message.to.addAll(q.list("Destination.BccAddresses.member"));
        if (message.to.isEmpty()) {
            throw new Fault("InvalidParameterValue", "Missing final '@domain'");
        }
        message.subject = q.required("Message.Subject.Data");
        message.text = q.get("Message.Body.Text.Data");
        message.html = q.get("Message.Body.Html.Data");
        keep(message, out);
    }

    /** MaxItems templates from the position NextToken names, and the token of the next page. */
    private void listTemplates(Query q, Xml out) {
        int from = Integer.parseInt(q.get("NextToken", "0"));
        int to = Math.min(templates.size(), from + Integer.parseInt(q.get("MaxItems", "10")));
        List<Map.Entry<String, Template>> all = new ArrayList<>(templates.entrySet());
        out.open("TemplatesMetadata");
        for (Map.Entry<String, Template> entry : all.subList(Math.min(from, to), to)) {
            out.open("member").leaf("Name", entry.getKey()).leaf("CreatedTimestamp", entry.getValue().created).close();
        }
        out.close().leaf("NextToken", to < all.size() ? String.valueOf(to) : null);
    }

    private void sendBulkTemplatedEmail(Query q, Xml out) throws Fault {
        String from = q.required("Source");
        Template template = template(q.required("Template"));
        Map<String, Object> defaults = data(q.get("DefaultTemplateData", "{}"));
        out.open("Status");
        for (int i = 1; i <= q.count("Destinations.member"); i++) {
            String p = "Destinations.member." + i + ".";
            Map<String, Object> values = new LinkedHashMap<>(defaults);
            values.putAll(data(q.get(p + "ReplacementTemplateData", "{}")));
            Message message = new Message();
            message.from = from;
            // Only each destination's ToAddresses is read here, unlike SES, whose bulk
            // destinations also take Cc and Bcc addresses.
            message.to = q.list(p + "Destination.ToAddresses.member");
            message.subject = render(template.subject, values);
            message.text = render(template.text, values);
            message.html = render(template.html, values);
            out.open("member").leaf("Status", "Success");
            keep(message, out);
            out.close();
        }
        out.close();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> data(String json) throws Fault {
        try {
            return (Map<String, Object>) Json.parse(json);
        } catch (IllegalArgumentException | ClassCastException e) {
            throw new Fault("InvalidParameterValue", "Template data is not a JSON object: " + e.getMessage());
        }
    }

    /** Replaces each {{name}} with its value; a name without a value gives an empty string. */
    private static String render(String part, Map<String, Object> values) {
        if (part == null) {
            return null;
        }
        Matcher field = FIELD.matcher(part);
        StringBuilder out = new StringBuilder();
        // Only flat {{name}} fields are filled here, unlike SES, whose templates use Handlebars
        // with nested values and helpers. SES also fails to render a message whose data lacks a
        // field, rather than leaving that field empty.
        while (field.find()) {
            Object value = values.get(field.group(1));
            field.appendReplacement(out, Matcher.quoteReplacement(value == null ? "" : String.valueOf(value)));
        }
        return field.appendTail(out).toString();
    }
}
