package com.dalvinia.cloud.abstraction.v2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import aws.standin.AwsStandIn;

import com.dalvinia.cloud.abstraction.CloudWatchOperations.AlarmHistoryItem;
import com.dalvinia.cloud.abstraction.CloudWatchOperations.AlarmState;
import com.dalvinia.cloud.abstraction.CloudWatchOperations.ComparisonOperator;
import com.dalvinia.cloud.abstraction.CloudWatchOperations.Datapoint;
import com.dalvinia.cloud.abstraction.CloudWatchOperations.Metric;
import com.dalvinia.cloud.abstraction.CloudWatchOperations.MetricAlarm;
import com.dalvinia.cloud.abstraction.CloudWatchOperations.MetricData;
import com.dalvinia.cloud.abstraction.CloudWatchOperations.MetricStatisticsRequest;
import com.dalvinia.cloud.abstraction.CloudWatchOperations.StatisticSet;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CloudWatchV2AdapterTest {

    private static final Instant HOUR = Instant.now().truncatedTo(ChronoUnit.HOURS).minus(1, ChronoUnit.HOURS);

    private static CloudWatchV2Adapter cloudWatch;

    @BeforeAll
    static void startStandIn() throws Exception {
        AwsStandIn.startInProcess();
        cloudWatch = new CloudWatchV2Adapter("test-key", "test-secret", "us-east-1");
    }

    private static MetricData datum(String namespace, String name, String host, Double value) {
        MetricData datum = new MetricData();
        datum.setNamespace(namespace);
        datum.setMetricName(name);
        datum.setValue(value);
        datum.setUnit("Milliseconds");
        datum.setDimensions(Map.of("Host", host));
        datum.setTimestamp(HOUR.plusSeconds(60));
        return datum;
    }

    private static MetricAlarm alarm(String name) {
        MetricAlarm alarm = new MetricAlarm();
        alarm.setAlarmName(name);
        alarm.setNamespace("App");
        alarm.setMetricName("Latency");
        alarm.setStatistic("Maximum");
        alarm.setThreshold(250.0);
        alarm.setEvaluationPeriods(2);
        alarm.setComparisonOperator(ComparisonOperator.GREATER_THAN_OR_EQUAL_TO_THRESHOLD);
        alarm.setDimensions(Map.of("Host", "a"));
        return alarm;
    }

    @Test
    void putMetricsInBatchesAndReadStatisticsBack() {
        String namespace = "App/" + UUID.randomUUID();
        List<MetricData> metrics = new ArrayList<>();
        for (int i = 1; i <= 25; i++) {
            metrics.add(datum(namespace, "Latency", "a", (double) i));
        }
        MetricData set = datum(namespace, "Latency", "a", null);
        StatisticSet values = new StatisticSet();
        values.setSampleCount(2.0);
        values.setSum(60.0);
        values.setMinimum(20.0);
        values.setMaximum(40.0);
        set.setStatisticValues(values);
        metrics.add(set);
        metrics.add(datum(namespace, "Latency", "b", 1000.0));
        cloudWatch.putMetrics(metrics);

        MetricStatisticsRequest request = new MetricStatisticsRequest();
        request.setNamespace(namespace);
        request.setMetricName("Latency");
        request.setDimensions(Map.of("Host", "a"));
        request.setStartTime(HOUR);
        request.setEndTime(HOUR.plus(1, ChronoUnit.HOURS));
        request.setPeriod(3600);
        request.setStatistics(List.of("Sum", "Average", "Minimum", "Maximum", "SampleCount"));
        List<Datapoint> datapoints = cloudWatch.getMetricStatistics(request);

        assertEquals(1, datapoints.size());
        Datapoint point = datapoints.get(0);
        assertEquals(HOUR, point.getTimestamp());
        assertEquals(27.0, point.getSampleCount());
        assertEquals(385.0, point.getSum());
        assertEquals(385.0 / 27, point.getAverage(), 1e-9);
        assertEquals(1.0, point.getMinimum());
        assertEquals(40.0, point.getMaximum());
        assertEquals("Milliseconds", point.getUnit());
    }

    @Test
    void listMetricsByNamespaceAndName() {
        String namespace = "App/" + UUID.randomUUID();
        String other = "Other/" + UUID.randomUUID();
        cloudWatch.putMetrics(List.of(datum(namespace, "Latency", "a", 1.0), datum(other, "Latency", "a", 5.0),
            datum(namespace, "Latency", "b", 2.0), datum(namespace, "Errors", "a", 0.0)));

        assertEquals(3, cloudWatch.listMetrics(namespace, null).size());
        assertEquals(1, cloudWatch.listMetrics(other, null).size());
        List<Metric> latency = cloudWatch.listMetrics(namespace, "Latency");
        assertEquals(2, latency.size());
        assertTrue(latency.stream().allMatch(m -> m.getMetricName().equals("Latency")));
        assertEquals("a", latency.get(0).getDimensions().get("Host"));
    }

    @Test
    void listMetricsAndDescribeAlarmsReadEveryPage() {
        String namespace = "App/" + UUID.randomUUID();
        List<MetricData> metrics = new ArrayList<>();
        for (int i = 0; i < 501; i++) {
            metrics.add(datum(namespace, "Latency", "host-" + i, 1.0));
        }
        cloudWatch.putMetrics(metrics);
        assertEquals(501, cloudWatch.listMetrics(namespace, null).size());

        List<String> names = new ArrayList<>();
        for (int i = 0; i < 51; i++) {
            names.add("page-" + UUID.randomUUID());
            cloudWatch.putMetricAlarm(alarm(names.get(i)));
        }
        assertEquals(51, cloudWatch.describeAlarms(names).size());
        cloudWatch.deleteAlarms(names);
    }

    @Test
    void putDescribeAndDeleteAlarms() {
        String name = "latency-" + UUID.randomUUID();
        cloudWatch.putMetricAlarm(alarm(name));

        MetricAlarm stored = cloudWatch.describeAlarms(List.of(name)).get(0);
        assertEquals("Maximum", stored.getStatistic());
        assertEquals(250.0, stored.getThreshold());
        assertEquals(2, stored.getEvaluationPeriods());
        assertEquals(ComparisonOperator.GREATER_THAN_OR_EQUAL_TO_THRESHOLD, stored.getComparisonOperator());
        assertEquals(AlarmState.INSUFFICIENT_DATA, stored.getStateValue());
        assertEquals(Map.of("Host", "a"), stored.getDimensions());
        assertTrue(cloudWatch.describeAlarms(null).stream().anyMatch(a -> a.getAlarmName().equals(name)));

        cloudWatch.deleteAlarms(List.of(name));
        assertTrue(cloudWatch.describeAlarms(List.of(name)).isEmpty());
    }

    @Test
    void describeAlarmHistoryByNameAndDates() {
        String name = "history-" + UUID.randomUUID();
        cloudWatch.putMetricAlarm(alarm(name));
        cloudWatch.putMetricAlarm(alarm(name));

        List<AlarmHistoryItem> items = cloudWatch.describeAlarmHistory(name, Instant.now().minusSeconds(60), Instant.now());
        assertEquals(2, items.size());
        assertEquals("ConfigurationUpdate", items.get(0).getHistoryItemType());
        assertTrue(items.get(0).getHistorySummary().contains("updated"));
        assertTrue(items.get(1).getHistorySummary().contains("created"));
        assertTrue(cloudWatch.describeAlarmHistory(name, HOUR.minus(1, ChronoUnit.DAYS), HOUR).isEmpty());
    }

    @Test
    void dashboards() {
        String name = "ops-" + UUID.randomUUID();
        String body = "{\"widgets\":[{\"type\":\"text\",\"properties\":{\"markdown\":\"hi\"}}]}";
        cloudWatch.putDashboard(name, body);
        assertEquals(body, cloudWatch.getDashboard(name));
        assertTrue(cloudWatch.listDashboards().contains(name));

        cloudWatch.deleteDashboards(List.of(name));
        assertTrue(!cloudWatch.listDashboards().contains(name));
        RuntimeException unknown = assertThrows(RuntimeException.class, () -> cloudWatch.getDashboard(name));
        assertEquals("ResourceNotFound", new AwsV2ExceptionNormalizer().getErrorCode((Exception) unknown.getCause()));
    }

    @Test
    void argumentChecks() {
        assertThrows(IllegalArgumentException.class, () -> cloudWatch.putMetrics(List.of()));
        assertThrows(IllegalArgumentException.class, () -> cloudWatch.putMetrics(List.of(datum("App", "Latency", "a", null))));

        MetricStatisticsRequest backwards = new MetricStatisticsRequest();
        backwards.setNamespace("App");
        backwards.setMetricName("Latency");
        backwards.setStartTime(HOUR);
        backwards.setEndTime(HOUR.minusSeconds(1));
        assertThrows(IllegalArgumentException.class, () -> cloudWatch.getMetricStatistics(backwards));

        MetricAlarm noPeriods = alarm("no-periods");
        noPeriods.setEvaluationPeriods(0);
        assertThrows(IllegalArgumentException.class, () -> cloudWatch.putMetricAlarm(noPeriods));
    }
}
