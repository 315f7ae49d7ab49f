/*
 * Stand-in for AWS CloudWatch (API 2010-08-01, AWS query protocol), part of AwsStandIn: not AWS.
 * It keeps the metric data, alarms with their history, and dashboards it is sent in memory, and
 * computes statistics and listings from them, answered as CloudWatch's XML.
 */
package aws.standin;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import aws.standin.AwsStandIn.Fault;
import aws.standin.AwsStandIn.Query;
import aws.standin.AwsStandIn.Xml;

class CloudWatchStandIn extends AwsStandIn.QueryService {

    /**
     * The ARN has a fixed account and an empty region here, unlike CloudWatch, whose alarm and
     * dashboard ARNs carry the caller's region and account.
     */
    private static final String ARN = "arn:aws:cloudwatch::123456789012:";

    /** One stored datum: a single value is a statistic set of one sample. */
    private static class Datum {
        String namespace, name, unit;
        Map<String, String> dimensions;
        Instant timestamp;
        double sampleCount, sum, minimum, maximum;
    }

    /** An alarm keeps the parameters it was put with, and its state. */
    private static class Alarm {
        Query params;
        String state = "INSUFFICIENT_DATA", stateReason = "Unchecked: Initial alarm creation";
        Instant stateUpdated = Instant.now();
    }

    private static class HistoryItem {
        String alarmName, type, summary, data;
        Instant timestamp = Instant.now();
    }

    private static class Dashboard {
        String body;
        Instant lastModified = Instant.now();
    }

    private final List<Datum> data = new ArrayList<>();
    private final Map<String, Alarm> alarms = new TreeMap<>();
    private final List<HistoryItem> history = new ArrayList<>();
    private final Map<String, Dashboard> dashboards = new TreeMap<>();

    CloudWatchStandIn() {
        super("2010-08-01", "http://monitoring.amazonaws.com/doc/2010-08-01/");
    }

    @Override
    void handle(String action, Query q, Xml out) throws Fault {
        switch (action) {
            case "PutMetricData": putMetricData(q); break;
            case "GetMetricStatistics": getMetricStatistics(q, out); break;
            case "ListMetrics": listMetrics(q, out); break;
            case "PutMetricAlarm": putMetricAlarm(q); break;
            case "DescribeAlarms": describeAlarms(q, out); break;
            case "DeleteAlarms":
                for (String name : q.list("AlarmNames.member")) {
                    if (alarms.remove(name) == null) {
                        throw new Fault(404, "ResourceNotFound", "Alarm " + name + " does not exist");
                    }
                }
                break;
            case "DescribeAlarmHistory": describeAlarmHistory(q, out); break;
            case "PutDashboard": putDashboard(q, out); break;
            case "GetDashboard": getDashboard(q, out); break;
            case "ListDashboards": listDashboards(out); break;
            case "DeleteDashboards": deleteDashboards(q); break;
            default: throw new Fault("InvalidAction", "Could not find operation " + action);
        }
    }

    // ========== Metrics ==========

    private void putMetricData(Query q) throws Fault {
        String namespace = q.required("Namespace");
        for (int i = 1; i <= q.count("MetricData.member"); i++) {
            String p = "MetricData.member." + i + ".";
            Datum datum = new Datum();
            datum.namespace = namespace;
            datum.name = q.required(p + "MetricName");
            datum.unit = q.get(p + "Unit", "None");
            datum.dimensions = new TreeMap<>(q.pairs(p + "Dimensions.member", "Name", "Value"));
            datum.timestamp = Instant.parse(q.get(p + "Timestamp", Instant.now().toString()));
            if (q.get(p + "Value") != null) {
                double value = Double.parseDouble(q.get(p + "Value"));
                datum.sampleCount = 1;
                datum.sum = datum.minimum = datum.maximum = value;
            } else if (q.get(p + "StatisticValues.SampleCount") != null) {
                datum.sampleCount = Double.parseDouble(q.get(p + "StatisticValues.SampleCount"));
                datum.sum = Double.parseDouble(q.required(p + "StatisticValues.Sum"));
                datum.minimum = Double.parseDouble(q.required(p + "StatisticValues.Minimum"));
                datum.maximum = Double.parseDouble(q.required(p + "StatisticValues.Maximum"));
            } else {
                // Data sent only as Values and Counts arrays lands here and is refused, unlike
                // CloudWatch, which accepts those arrays in place of Value or StatisticValues.
                throw new Fault("InvalidParameterCombination",
                    "The parameters MetricData.member." + i + ".Value and StatisticValues are both missing");
            }
            data.add(datum);
        }
    }

    /** One datapoint per period with data inside [StartTime, EndTime), periods counted from StartTime. */
    private void getMetricStatistics(Query q, Xml out) throws Fault {
        String namespace = q.required("Namespace");
        String name = q.required("MetricName");
        Map<String, String> dimensions = new TreeMap<>(q.pairs("Dimensions.member", "Name", "Value"));
        Instant start = Instant.parse(q.required("StartTime"));
        Instant end = Instant.parse(q.required("EndTime"));
        long period = Long.parseLong(q.required("Period"));
        List<String> statistics = q.list("Statistics.member");
        // ExtendedStatistics is never read, so a request asking only for percentiles fails here,
        // unlike CloudWatch, which accepts either parameter.
        if (statistics.isEmpty()) {
            throw new Fault("InvalidParameterCombination", "Must specify either Statistics or ExtendedStatistics");
        }
        String unit = q.get("Unit");
        Map<Long, Datum> periods = new TreeMap<>();
        for (Datum datum : data) {
            if (datum.namespace.equals(namespace) && datum.name.equals(name) && datum.dimensions.equals(dimensions)
                    && !datum.timestamp.isBefore(start) && datum.timestamp.isBefore(end)
                    && (unit == null || unit.equals(datum.unit))) {
                long slot = (datum.timestamp.getEpochSecond() - start.getEpochSecond()) / period;
                Datum total = periods.get(slot);
                if (total == null) {
                    total = new Datum();
                    total.unit = datum.unit;
                    total.minimum = Double.POSITIVE_INFINITY;
                    total.maximum = Double.NEGATIVE_INFINITY;
                    periods.put(slot, total);
                }
                total.sampleCount += datum.sampleCount;
                total.sum += datum.sum;
                total.minimum = Math.min(total.minimum, datum.minimum);
                total.maximum = Math.max(total.maximum, datum.maximum);
            }
        }
        out.leaf("Label", name).open("Datapoints");
        for (Map.Entry<Long, Datum> slot : periods.entrySet()) {
            Datum total = slot.getValue();
            Map<String, Double> values = Map.of("SampleCount", total.sampleCount, "Sum", total.sum,
                "Average", total.sum / total.sampleCount, "Minimum", total.minimum, "Maximum", total.maximum);
            out.open("member").leaf("Timestamp", start.plusSeconds(slot.getKey() * period));
            for (String statistic : statistics) {
                out.leaf(statistic, values.get(statistic));
            }
            out.leaf("Unit", total.unit).close();
        }
        out.close();
    }

    /** Up to 500 metrics a page, from the position NextToken names. */
    private void listMetrics(Query q, Xml out) {
        Map<String, Datum> metrics = new LinkedHashMap<>();
        // The Dimensions filter is ignored here, unlike CloudWatch, which lists only metrics that
        // match the given dimensions.
        for (Datum datum : data) {
            if ((q.get("Namespace") == null || q.get("Namespace").equals(datum.namespace))
                    && (q.get("MetricName") == null || q.get("MetricName").equals(datum.name))) {
                metrics.putIfAbsent(datum.namespace + "|" + datum.name + "|" + datum.dimensions, datum);
            }
        }
        List<Datum> all = new ArrayList<>(metrics.values());
        int from = Integer.parseInt(q.get("NextToken", "0"));
        int to = Math.min(all.size(), from + 500);
        out.open("Metrics");
        for (Datum metric : all.subList(Math.min(from, to), to)) {
            out.open("member").leaf("Namespace", metric.namespace).leaf("MetricName", metric.name);
            writeDimensions(metric.dimensions, out);
            out.close();
        }
        out.close().leaf("NextToken", to < all.size() ? String.valueOf(to) : null);
    }

    private static void writeDimensions(Map<String, String> dimensions, Xml out) {
        out.open("Dimensions");
        dimensions.forEach((name, value) -> out.open("member").leaf("Name", name).leaf("Value", value).close());
        out.close();
    }

    // ========== Alarms ==========

    private void putMetricAlarm(Query q) throws Fault {
        String name = q.required("AlarmName");
        q.required("EvaluationPeriods");
        q.required("ComparisonOperator");
        Alarm alarm = alarms.get(name);
        HistoryItem item = new HistoryItem();
        item.alarmName = name;
        item.type = "ConfigurationUpdate";
        item.summary = "Alarm \"" + name + "\" " + (alarm == null ? "created" : "updated");
        item.data = "{\"type\":\"" + (alarm == null ? "Create" : "Update") + "\",\"version\":\"1.0\"}";
        history.add(item);
        if (alarm == null) {
            alarm = new Alarm();
            alarms.put(name, alarm);
        }
        alarm.params = q;
    }

    /** MaxRecords alarms a page (50 unless asked), from the position NextToken names. */
    private void describeAlarms(Query q, Xml out) {
        // Only AlarmNames filters here; StateValue, AlarmNamePrefix and ActionPrefix are ignored,
        // unlike CloudWatch, which applies them.
        List<String> names = q.list("AlarmNames.member");
        List<Map.Entry<String, Alarm>> matched = new ArrayList<>();
        for (Map.Entry<String, Alarm> entry : alarms.entrySet()) {
            if (names.isEmpty() || names.contains(entry.getKey())) {
                matched.add(entry);
            }
        }
        int from = Integer.parseInt(q.get("NextToken", "0"));
        int to = Math.min(matched.size(), from + Integer.parseInt(q.get("MaxRecords", "50")));
        out.open("MetricAlarms");
        for (Map.Entry<String, Alarm> entry : matched.subList(Math.min(from, to), to)) {
            Alarm alarm = entry.getValue();
            Query p = alarm.params;
            out.open("member").leaf("AlarmName", entry.getKey()).leaf("AlarmArn", ARN + "alarm:" + entry.getKey())
                .leaf("AlarmDescription", p.get("AlarmDescription")).leaf("ActionsEnabled", p.get("ActionsEnabled", "true"));
            for (String list : List.of("OKActions", "AlarmActions", "InsufficientDataActions")) {
                out.open(list);
                p.list(list + ".member").forEach(action -> out.leaf("member", action));
                out.close();
            }
            out.leaf("StateValue", alarm.state).leaf("StateReason", alarm.stateReason)
                .leaf("StateUpdatedTimestamp", alarm.stateUpdated)
                .leaf("MetricName", p.get("MetricName")).leaf("Namespace", p.get("Namespace"))
                .leaf("Statistic", p.get("Statistic"));
            writeDimensions(p.pairs("Dimensions.member", "Name", "Value"), out);
            out.leaf("Period", p.get("Period")).leaf("EvaluationPeriods", p.get("EvaluationPeriods"))
                .leaf("DatapointsToAlarm", p.get("DatapointsToAlarm")).leaf("Threshold", p.get("Threshold"))
                .leaf("ComparisonOperator", p.get("ComparisonOperator"))
                .leaf("TreatMissingData", p.get("TreatMissingData")).close();
        }
        out.close().leaf("NextToken", to < matched.size() ? String.valueOf(to) : null);
    }

    private void describeAlarmHistory(Query q, Xml out) {
        Instant start = Instant.parse(q.get("StartDate", Instant.EPOCH.toString()));
        Instant end = Instant.parse(q.get("EndDate", Instant.now().plusSeconds(1).toString()));
        out.open("AlarmHistoryItems");
        // Every matching item is written in one answer, newest first, and HistoryItemType and
        // MaxRecords are ignored, unlike CloudWatch, which filters by type and pages with
        // NextToken.
        for (int i = history.size() - 1; i >= 0; i--) {
            HistoryItem item = history.get(i);
            if ((q.get("AlarmName") == null || q.get("AlarmName").equals(item.alarmName))
                    && !item.timestamp.isBefore(start) && !item.timestamp.isAfter(end)) {
                out.open("member").leaf("AlarmName", item.alarmName).leaf("AlarmType", "MetricAlarm")
                    .leaf("Timestamp", item.timestamp).leaf("HistoryItemType", item.type)
                    .leaf("HistorySummary", item.summary).leaf("HistoryData", item.data).close();
            }
        }
        out.close();
    }

    // ========== Dashboards ==========

    private void putDashboard(Query q, Xml out) throws Fault {
        Dashboard dashboard = new Dashboard();
        dashboard.body = q.required("DashboardBody");
        dashboards.put(q.required("DashboardName"), dashboard);
        // The body is never validated here, so this message list is always empty, unlike
        // CloudWatch, which rejects an invalid dashboard body.
        out.open("DashboardValidationMessages").close();
    }

    private Dashboard dashboard(String name) throws Fault {
        Dashboard dashboard = dashboards.get(name);
        if (dashboard == null) {
            throw new Fault(404, "ResourceNotFound", "Dashboard " + name + " does not exist");
        }
        return dashboard;
    }

    private void getDashboard(Query q, Xml out) throws Fault {
        String name = q.required("DashboardName");
        out.leaf("DashboardArn", ARN + "dashboard/" + name).leaf("DashboardBody", dashboard(name).body)
            .leaf("DashboardName", name);
    }

    private void listDashboards(Xml out) {
        // DashboardNamePrefix is ignored here, unlike CloudWatch, which lists only the dashboards
        // whose names start with it.
        out.open("DashboardEntries");
        dashboards.forEach((name, dashboard) -> out.open("member").leaf("DashboardName", name)
            .leaf("DashboardArn", ARN + "dashboard/" + name).leaf("LastModified", dashboard.lastModified)
            .leaf("Size", dashboard.body.length()).close());
        out.close();
    }

    private void deleteDashboards(Query q) throws Fault {
        List<String> names = q.list("DashboardNames.member");
        for (String name : names) {
            dashboard(name);
        }
        names.forEach(dashboards::remove);
    }
}
