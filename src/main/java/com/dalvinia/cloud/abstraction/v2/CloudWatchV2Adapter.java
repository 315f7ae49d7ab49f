/*
 * Adapts a provider-neutral CloudWatch interface onto the AWS SDK v2 client, covering metric
 * publishing and querying, metric alarms, alarm history and dashboards. Each public method
 * validates its plain-Java input, builds an SDK request with defaults filled in, sends it through
 * the lazily obtained client, and copies the SDK response into the interface's own model objects.
 * The single CloudWatchClient is created in initialize, reached only through getClient, and
 * released by cleanup or close, which run in that lifecycle order via the base adapter. Failures
 * are rethrown as RuntimeException carrying the operation name and the original cause.
 */
package com.dalvinia.cloud.abstraction.v2;

import com.dalvinia.cloud.abstraction.AwsCredentials;
import com.dalvinia.cloud.abstraction.CloudWatchOperations;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.DefaultCredentialsProvider;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.cloudwatch.CloudWatchClient;
import software.amazon.awssdk.services.cloudwatch.CloudWatchClientBuilder;
import software.amazon.awssdk.services.cloudwatch.model.DashboardEntry;
import software.amazon.awssdk.services.cloudwatch.model.DeleteAlarmsRequest;
import software.amazon.awssdk.services.cloudwatch.model.DeleteDashboardsRequest;
import software.amazon.awssdk.services.cloudwatch.model.DescribeAlarmHistoryRequest;
import software.amazon.awssdk.services.cloudwatch.model.DescribeAlarmHistoryResponse;
import software.amazon.awssdk.services.cloudwatch.model.DescribeAlarmsRequest;
import software.amazon.awssdk.services.cloudwatch.model.Dimension;
import software.amazon.awssdk.services.cloudwatch.model.GetDashboardRequest;
import software.amazon.awssdk.services.cloudwatch.model.GetDashboardResponse;
import software.amazon.awssdk.services.cloudwatch.model.GetMetricStatisticsRequest;
import software.amazon.awssdk.services.cloudwatch.model.GetMetricStatisticsResponse;
import software.amazon.awssdk.services.cloudwatch.model.ListDashboardsRequest;
import software.amazon.awssdk.services.cloudwatch.model.ListDashboardsResponse;
import software.amazon.awssdk.services.cloudwatch.model.ListMetricsRequest;
import software.amazon.awssdk.services.cloudwatch.model.MetricDatum;
import software.amazon.awssdk.services.cloudwatch.model.PutDashboardRequest;
import software.amazon.awssdk.services.cloudwatch.model.PutMetricAlarmRequest;
import software.amazon.awssdk.services.cloudwatch.model.PutMetricDataRequest;
import software.amazon.awssdk.services.cloudwatch.model.StandardUnit;
import software.amazon.awssdk.services.cloudwatch.model.StateValue;
import software.amazon.awssdk.services.cloudwatch.model.Statistic;
import software.amazon.awssdk.services.cloudwatch.paginators.DescribeAlarmsIterable;
import software.amazon.awssdk.services.cloudwatch.paginators.ListMetricsIterable;

/**
 * CloudWatch adapter implementation using AWS SDK v2.
 * Provides metrics management, alarms, and dashboard operations.
 */
public class CloudWatchV2Adapter extends BaseV2Adapter implements CloudWatchOperations {

    private static final String SERVICE_NAME = "CloudWatch";
    /**
     * Volatile so that a client assigned or cleared by one thread is visible to others calling
     * getClient; it is null before initialize and after cleanup.
     */
    private volatile CloudWatchClient cloudWatchClient;
    private final AwsV2ExceptionNormalizer exceptionNormalizer = new AwsV2ExceptionNormalizer();

    /**
     * No credentials are passed here, so initialize falls through to the SDK default provider
     * chain.
     */
    public CloudWatchV2Adapter(String region) {
        super(region);
    }

    /**
     * Wraps the explicit key pair so initialize installs a static provider instead of the default
     * chain.
     */
    public CloudWatchV2Adapter(String accessKey, String secretKey, String region) {
        super(region, new AwsCredentials(accessKey, secretKey));
    }

    /**
     * Builds the client for the configured region on the base adapter's shared HTTP client; the
     * result is stored only in cloudWatchClient.
     */
    @Override
    protected void initialize() {
        CloudWatchClientBuilder builder = CloudWatchClient.builder()
                .region(Region.of(region))
                .httpClient(getHttpClient()); // Apply custom HTTP configuration
        
        // Static keys are used only when an access key is present; the secret key is passed as is,
        // and a missing access key selects the default chain even if a secret is set.
        if (credentials != null && credentials.getAccessKey() != null) {
            builder.credentialsProvider(StaticCredentialsProvider.create(
                    AwsBasicCredentials.create(credentials.getAccessKey(), credentials.getSecretKey())));
        } else {
            builder.credentialsProvider(DefaultCredentialsProvider.create());
        }
        
        this.cloudWatchClient = builder.build();
    }

    /**
     * Closes the client and clears the field, so a later getClient finds no client and depends on
     * ensureInitialized to supply one again.
     */
    @Override
    protected void cleanup() {
        if (cloudWatchClient != null) {
            cloudWatchClient.close();
            cloudWatchClient = null;
        }
    }

    /**
     * Every remote call goes through here, so the client is never read before the base adapter's
     * ensureInitialized has run.
     */
    private CloudWatchClient getClient() {
        ensureInitialized();
        return cloudWatchClient;
    }

    @Override
    public String getServiceName() {
        return SERVICE_NAME;
    }

    /**
     * Converts every metric to a datum before sending anything, so an invalid entry anywhere in
     * the list throws before the first request and nothing is published.
     */
    @Override
    public void putMetrics(List<MetricData> metrics) {
        if (metrics == null || metrics.isEmpty()) {
            throw new IllegalArgumentException("Metrics cannot be null or empty");
        }
        
        try {
            // LinkedHashMap keeps namespaces in first-seen order, so requests go out in the order
            // the caller's metrics first name each namespace.
            Map<String, List<MetricDatum>> metricDataByNamespace = new LinkedHashMap<>();
            
            for (MetricData metric : metrics) {
                if (metric.getNamespace() == null || metric.getMetricName() == null) {
                    throw new IllegalArgumentException("Namespace and metric name are required");
                }
                
                // A missing timestamp becomes the current instant, taken separately for each datum
                // as it is built.
                MetricDatum.Builder datumBuilder = MetricDatum.builder()
                        .metricName(metric.getMetricName())
                        .timestamp(metric.getTimestamp() != null ? metric.getTimestamp() : Instant.now());
                
                if (metric.getUnit() != null) {
                    datumBuilder.unit(StandardUnit.fromValue(metric.getUnit()));
                }
                
                // Each map entry becomes one Dimension; a null or empty map leaves the datum
                // without dimensions.
                if (metric.getDimensions() != null && !metric.getDimensions().isEmpty()) {
                    List<Dimension> dimensions = metric.getDimensions().entrySet().stream()
                            .map(entry -> Dimension.builder()
                                    .name(entry.getKey())
                                    .value(entry.getValue())
                                    .build())
                            .collect(Collectors.toList());
                    datumBuilder.dimensions(dimensions);
                }
                
                // Statistic values win when both they and a single value are present; the plain
                // value is read only when no statistic set is given.
                if (metric.getStatisticValues() != null) {
                    StatisticSet stats = metric.getStatisticValues();
                    datumBuilder.statisticValues(software.amazon.awssdk.services.cloudwatch.model.StatisticSet.builder()
                            .sampleCount(stats.getSampleCount())
                            .sum(stats.getSum())
                            .minimum(stats.getMinimum())
                            .maximum(stats.getMaximum())
                            .build());
                } else if (metric.getValue() != null) {
                    datumBuilder.value(metric.getValue());
                } else {
                    throw new IllegalArgumentException("Metric must have either value or statistic values");
                }
                
                // A PutMetricData request carries one namespace, so data points are grouped by
                // namespace here and split into batches below.
                metricDataByNamespace.computeIfAbsent(metric.getNamespace(), ns -> new ArrayList<>()).add(datumBuilder.build());
            }
            
            // Send the data points in batches of 20, each batch within one namespace
            int batchSize = 20;
            for (Map.Entry<String, List<MetricDatum>> entry : metricDataByNamespace.entrySet()) {
                List<MetricDatum> metricDataList = entry.getValue();
                // Example: 45 data points in one namespace give sublists 0–19, 20–39 and 40–44, so
                // three requests; a second namespace starts its own batches at index 0.
                for (int i = 0; i < metricDataList.size(); i += batchSize) {
                    List<MetricDatum> batch = metricDataList.subList(i, Math.min(i + batchSize, metricDataList.size()));
                    PutMetricDataRequest request = PutMetricDataRequest.builder()
                            .namespace(entry.getKey())
                            .metricData(batch)
                            .build();
                    
                    // Requests are sent one by one; if a later batch fails, earlier batches have
                    // already been accepted and stay published.
                    getClient().putMetricData(request);
                }
            }
        } catch (IllegalArgumentException e) {
            // Validation errors, including any IllegalArgumentException raised inside the try,
            // pass through unwrapped so callers can tell bad input from remote failures.
            throw e;
        } catch (Exception e) {
            throw new RuntimeException("Failed to put metrics: " + e.getMessage(), e);
        }
    }

    /**
     * Validates the request, fills defaults, makes one GetMetricStatistics call, and maps every
     * returned datapoint field by field into the interface's Datapoint.
     */
    @Override
    public List<Datapoint> getMetricStatistics(MetricStatisticsRequest request) {
        if (request == null) {
            throw new IllegalArgumentException("Request cannot be null");
        }
        
        if (request.getNamespace() == null || request.getMetricName() == null) {
            throw new IllegalArgumentException("Namespace and metric name are required");
        }
        
        if (request.getStartTime() == null || request.getEndTime() == null) {
            throw new IllegalArgumentException("Start time and end time are required");
        }
        
        // Equal start and end times pass this check, because isAfter is false for the same
        // instant.
        if (request.getStartTime().isAfter(request.getEndTime())) {
            throw new IllegalArgumentException("Start time must be before end time");
        }
        
        try {
            // A missing period defaults to 300 seconds; a supplied period is narrowed to int.
            GetMetricStatisticsRequest.Builder requestBuilder = GetMetricStatisticsRequest.builder()
                    .namespace(request.getNamespace())
                    .metricName(request.getMetricName())
                    .startTime(request.getStartTime())
                    .endTime(request.getEndTime())
                    .period(request.getPeriod() != null ? request.getPeriod().intValue() : 300);
            
            if (request.getDimensions() != null && !request.getDimensions().isEmpty()) {
                List<Dimension> dimensions = request.getDimensions().entrySet().stream()
                        .map(entry -> Dimension.builder()
                                .name(entry.getKey())
                                .value(entry.getValue())
                                .build())
                        .collect(Collectors.toList());
                requestBuilder.dimensions(dimensions);
            }
            
            // Each statistic name is mapped through Statistic.fromValue; with none given, only
            // Average is requested.
            if (request.getStatistics() != null && !request.getStatistics().isEmpty()) {
                List<Statistic> statistics = request.getStatistics().stream()
                        .map(stat -> Statistic.fromValue(stat))
                        .collect(Collectors.toList());
                requestBuilder.statistics(statistics);
            } else {
                // Default to Average statistic
                requestBuilder.statistics(Statistic.AVERAGE);
            }
            
            if (request.getUnit() != null) {
                requestBuilder.unit(StandardUnit.fromValue(request.getUnit()));
            }
            
            GetMetricStatisticsResponse response = getClient().getMetricStatistics(requestBuilder.build());
            
            List<Datapoint> datapoints = new ArrayList<>();
            // Datapoints are appended in the order the response lists them; no sorting is applied.
            for (software.amazon.awssdk.services.cloudwatch.model.Datapoint sdkDatapoint : response.datapoints()) {
                Datapoint datapoint = new Datapoint();
                datapoint.setTimestamp(sdkDatapoint.timestamp());
                datapoint.setAverage(sdkDatapoint.average());
                datapoint.setSum(sdkDatapoint.sum());
                datapoint.setMinimum(sdkDatapoint.minimum());
                datapoint.setMaximum(sdkDatapoint.maximum());
                datapoint.setSampleCount(sdkDatapoint.sampleCount());
                datapoint.setUnit(sdkDatapoint.unitAsString());
                datapoints.add(datapoint);
            }
            
            return datapoints;
        } catch (Exception e) {
            throw new RuntimeException("Failed to get metric statistics: " + e.getMessage(), e);
        }
    }

    /**
     * Null or empty namespace and metric name both mean no filter, so with neither set every
     * metric visible to the account in the region is listed.
     */
    @Override
    public List<Metric> listMetrics(String namespace, String metricName) {
        try {
            ListMetricsRequest.Builder requestBuilder = ListMetricsRequest.builder();
            
            if (namespace != null && !namespace.isEmpty()) {
                requestBuilder.namespace(namespace);
            }
            
            if (metricName != null && !metricName.isEmpty()) {
                requestBuilder.metricName(metricName);
            }
            
            // The paginator fetches further pages while the loop iterates, so a failure on a later
            // page surfaces inside this try and is wrapped like any other.
            ListMetricsIterable response = getClient().listMetricsPaginator(requestBuilder.build());
            
            List<Metric> metrics = new ArrayList<>();
            for (software.amazon.awssdk.services.cloudwatch.model.Metric sdkMetric : response.metrics()) {
                Metric metric = new Metric();
                metric.setNamespace(sdkMetric.namespace());
                metric.setMetricName(sdkMetric.metricName());
                
                // Dimensions are copied into a HashMap, which drops their order; a repeated
                // dimension name keeps the last value. Metrics without dimensions keep whatever
                // default the Metric model has.
                if (sdkMetric.dimensions() != null && !sdkMetric.dimensions().isEmpty()) {
                    Map<String, String> dimensions = new HashMap<>();
                    for (Dimension dim : sdkMetric.dimensions()) {
                        dimensions.put(dim.name(), dim.value());
                    }
                    metric.setDimensions(dimensions);
                }
                
                metrics.add(metric);
            }
            
            return metrics;
        } catch (Exception e) {
            throw new RuntimeException("Failed to list metrics: " + e.getMessage(), e);
        }
    }

    /**
     * Creates or replaces one metric alarm, filling defaults for every optional numeric and flag
     * field so the request is always complete.
     */
    @Override
    public void putMetricAlarm(MetricAlarm alarm) {
        if (alarm == null) {
            throw new IllegalArgumentException("Alarm cannot be null");
        }
        
        if (alarm.getAlarmName() == null || alarm.getAlarmName().isEmpty()) {
            throw new IllegalArgumentException("Alarm name is required");
        }
        
        if (alarm.getMetricName() == null || alarm.getNamespace() == null) {
            throw new IllegalArgumentException("Metric name and namespace are required");
        }
        
        // A null evaluation count is allowed and later defaults to 1; only an explicit value below
        // 1, such as 0, is rejected.
        if (alarm.getEvaluationPeriods() != null && alarm.getEvaluationPeriods() < 1) {
            throw new IllegalArgumentException("Evaluation periods must be positive");
        }
        
        try {
            // Defaults: period 300 seconds, one evaluation period, threshold 0.0, actions enabled,
            // and GREATER_THAN_THRESHOLD when no operator is given.
            PutMetricAlarmRequest.Builder requestBuilder = PutMetricAlarmRequest.builder()
                    .alarmName(alarm.getAlarmName())
                    .metricName(alarm.getMetricName())
                    .namespace(alarm.getNamespace())
                    .period(alarm.getPeriod() != null ? alarm.getPeriod().intValue() : 300)
                    .evaluationPeriods(alarm.getEvaluationPeriods() != null ? alarm.getEvaluationPeriods().intValue() : 1)
                    .threshold(alarm.getThreshold() != null ? alarm.getThreshold().doubleValue() : 0.0)
                    .comparisonOperator(convertComparisonOperator(alarm.getComparisonOperator()))
                    .actionsEnabled(alarm.getActionsEnabled() != null ? alarm.getActionsEnabled() : true);
            
            if (alarm.getAlarmDescription() != null) {
                requestBuilder.alarmDescription(alarm.getAlarmDescription());
            }
            
            // Without a statistic the alarm evaluates the Average.
            if (alarm.getStatistic() != null) {
                requestBuilder.statistic(Statistic.fromValue(alarm.getStatistic()));
            } else {
                requestBuilder.statistic(Statistic.AVERAGE);
            }
            
            if (alarm.getDimensions() != null && !alarm.getDimensions().isEmpty()) {
                List<Dimension> dimensions = alarm.getDimensions().entrySet().stream()
                        .map(entry -> Dimension.builder()
                                .name(entry.getKey())
                                .value(entry.getValue())
                                .build())
                        .collect(Collectors.toList());
                requestBuilder.dimensions(dimensions);
            }
            
            if (alarm.getDatapointsToAlarm() != null) {
                requestBuilder.datapointsToAlarm(alarm.getDatapointsToAlarm());
            }
            
            if (alarm.getTreatMissingData() != null) {
                requestBuilder.treatMissingData(alarm.getTreatMissingData());
            }
            
            // Empty action lists are skipped as well as null ones, so an empty list sends no
            // actions field at all.
            if (alarm.getAlarmActions() != null && !alarm.getAlarmActions().isEmpty()) {
                requestBuilder.alarmActions(alarm.getAlarmActions());
            }
            
            if (alarm.getOkActions() != null && !alarm.getOkActions().isEmpty()) {
                requestBuilder.okActions(alarm.getOkActions());
            }
            
            if (alarm.getInsufficientDataActions() != null && !alarm.getInsufficientDataActions().isEmpty()) {
                requestBuilder.insufficientDataActions(alarm.getInsufficientDataActions());
            }
            
            // Unlike putMetrics, this catch also wraps IllegalArgumentException, so errors raised
            // while building or sending the request all arrive as RuntimeException.
            getClient().putMetricAlarm(requestBuilder.build());
        } catch (Exception e) {
            throw new RuntimeException("Failed to put metric alarm: " + e.getMessage(), e);
        }
    }

    /**
     * Sends all names in a single DeleteAlarms request.
     */
    @Override
    public void deleteAlarms(List<String> alarmNames) {
        if (alarmNames == null || alarmNames.isEmpty()) {
            throw new IllegalArgumentException("Alarm names cannot be null or empty");
        }
        
        try {
            DeleteAlarmsRequest request = DeleteAlarmsRequest.builder()
                    .alarmNames(alarmNames)
                    .build();
            
            getClient().deleteAlarms(request);
        } catch (Exception e) {
            throw new RuntimeException("Failed to delete alarms: " + e.getMessage(), e);
        }
    }

    /**
     * A null or empty name list sets no filter, so every metric alarm is described across all
     * pages.
     */
    @Override
    public List<MetricAlarm> describeAlarms(List<String> alarmNames) {
        try {
            DescribeAlarmsRequest.Builder requestBuilder = DescribeAlarmsRequest.builder();
            
            if (alarmNames != null && !alarmNames.isEmpty()) {
                requestBuilder.alarmNames(alarmNames);
            }
            
            // Only metricAlarms are read from the paginator, so composite alarms in the same pages
            // are not returned.
            DescribeAlarmsIterable response = getClient().describeAlarmsPaginator(requestBuilder.build());
            
            List<MetricAlarm> alarms = new ArrayList<>();
            for (software.amazon.awssdk.services.cloudwatch.model.MetricAlarm sdkAlarm : response.metricAlarms()) {
                MetricAlarm alarm = new MetricAlarm();
                alarm.setAlarmName(sdkAlarm.alarmName());
                alarm.setAlarmDescription(sdkAlarm.alarmDescription());
                alarm.setMetricName(sdkAlarm.metricName());
                alarm.setNamespace(sdkAlarm.namespace());
                alarm.setStatistic(sdkAlarm.statisticAsString());
                alarm.setPeriod(sdkAlarm.period());
                alarm.setEvaluationPeriods(sdkAlarm.evaluationPeriods());
                alarm.setDatapointsToAlarm(sdkAlarm.datapointsToAlarm());
                alarm.setThreshold(sdkAlarm.threshold());
                // Operators and states go through the private converters, which map nulls and
                // unrecognised values to fixed defaults rather than failing.
                alarm.setComparisonOperator(convertFromSdkComparisonOperator(sdkAlarm.comparisonOperator()));
                alarm.setActionsEnabled(sdkAlarm.actionsEnabled());
                alarm.setTreatMissingData(sdkAlarm.treatMissingData());
                alarm.setStateValue(convertAlarmState(sdkAlarm.stateValue()));
                alarm.setStateReason(sdkAlarm.stateReason());
                alarm.setStateUpdatedTimestamp(sdkAlarm.stateUpdatedTimestamp());
                
                // Dimensions go into a HashMap as in listMetrics; the action lists below are
                // copied into new ArrayLists so the returned model does not share the response's
                // lists.
                if (sdkAlarm.dimensions() != null && !sdkAlarm.dimensions().isEmpty()) {
                    Map<String, String> dimensions = new HashMap<>();
                    for (Dimension dim : sdkAlarm.dimensions()) {
                        dimensions.put(dim.name(), dim.value());
                    }
                    alarm.setDimensions(dimensions);
                }
                
                if (sdkAlarm.alarmActions() != null) {
                    alarm.setAlarmActions(new ArrayList<>(sdkAlarm.alarmActions()));
                }
                
                if (sdkAlarm.okActions() != null) {
                    alarm.setOkActions(new ArrayList<>(sdkAlarm.okActions()));
                }
                
                if (sdkAlarm.insufficientDataActions() != null) {
                    alarm.setInsufficientDataActions(new ArrayList<>(sdkAlarm.insufficientDataActions()));
                }
                
                alarms.add(alarm);
            }
            
            return alarms;
        } catch (Exception e) {
            throw new RuntimeException("Failed to describe alarms: " + e.getMessage(), e);
        }
    }

    /**
     * Returns the history of one alarm, with either time bound optional; only the items in the
     * single response are returned, with no further pages requested.
     */
    @Override
    public List<AlarmHistoryItem> describeAlarmHistory(String alarmName, Instant startTime, Instant endTime) {
        if (alarmName == null || alarmName.isEmpty()) {
            throw new IllegalArgumentException("Alarm name cannot be null or empty");
        }
        
        // The order check runs only when both bounds are given; equal instants pass it.
        if (startTime != null && endTime != null && startTime.isAfter(endTime)) {
            throw new IllegalArgumentException("Start time must be before end time");
        }
        
        try {
            DescribeAlarmHistoryRequest.Builder requestBuilder = DescribeAlarmHistoryRequest.builder()
                    .alarmName(alarmName);
            
            if (startTime != null) {
                requestBuilder.startDate(startTime);
            }
            
            if (endTime != null) {
                requestBuilder.endDate(endTime);
            }
            
            DescribeAlarmHistoryResponse response = getClient().describeAlarmHistory(requestBuilder.build());
            
            List<AlarmHistoryItem> historyItems = new ArrayList<>();
            for (software.amazon.awssdk.services.cloudwatch.model.AlarmHistoryItem sdkItem : response.alarmHistoryItems()) {
                AlarmHistoryItem item = new AlarmHistoryItem();
                item.setAlarmName(sdkItem.alarmName());
                item.setTimestamp(sdkItem.timestamp());
                item.setHistoryItemType(sdkItem.historyItemTypeAsString());
                item.setHistorySummary(sdkItem.historySummary());
                item.setHistoryData(sdkItem.historyData());
                historyItems.add(item);
            }
            
            return historyItems;
        } catch (Exception e) {
            throw new RuntimeException("Failed to describe alarm history: " + e.getMessage(), e);
        }
    }

    /**
     * Both arguments must be non-empty; the body string is passed through unchanged in one
     * PutDashboard call.
     */
    @Override
    public void putDashboard(String dashboardName, String dashboardBody) {
        if (dashboardName == null || dashboardName.isEmpty()) {
            throw new IllegalArgumentException("Dashboard name cannot be null or empty");
        }
        
        if (dashboardBody == null || dashboardBody.isEmpty()) {
            throw new IllegalArgumentException("Dashboard body cannot be null or empty");
        }
        
        try {
            PutDashboardRequest request = PutDashboardRequest.builder()
                    .dashboardName(dashboardName)
                    .dashboardBody(dashboardBody)
                    .build();
            
            getClient().putDashboard(request);
        } catch (Exception e) {
            throw new RuntimeException("Failed to put dashboard: " + e.getMessage(), e);
        }
    }

    /**
     * Returns the stored body string of one dashboard exactly as the response holds it.
     */
    @Override
    public String getDashboard(String dashboardName) {
        if (dashboardName == null || dashboardName.isEmpty()) {
            throw new IllegalArgumentException("Dashboard name cannot be null or empty");
        }
        
        try {
            GetDashboardRequest request = GetDashboardRequest.builder()
                    .dashboardName(dashboardName)
                    .build();
            
            GetDashboardResponse response = getClient().getDashboard(request);
            return response.dashboardBody();
        } catch (Exception e) {
            throw new RuntimeException("Failed to get dashboard: " + e.getMessage(), e);
        }
    }

    /**
     * Deletes every named dashboard in one request.
     */
    @Override
    public void deleteDashboards(List<String> dashboardNames) {
        if (dashboardNames == null || dashboardNames.isEmpty()) {
            throw new IllegalArgumentException("Dashboard names cannot be null or empty");
        }
        
        try {
            DeleteDashboardsRequest request = DeleteDashboardsRequest.builder()
                    .dashboardNames(dashboardNames)
                    .build();
            
            getClient().deleteDashboards(request);
        } catch (Exception e) {
            throw new RuntimeException("Failed to delete dashboards: " + e.getMessage(), e);
        }
    }

    /**
     * Builds a request with no filter and reads only the entries in this single response; no
     * further pages are requested.
     */
    @Override
    public List<String> listDashboards() {
        try {
            ListDashboardsRequest request = ListDashboardsRequest.builder().build();
            ListDashboardsResponse response = getClient().listDashboards(request);
            
            List<String> dashboardNames = new ArrayList<>();
            for (DashboardEntry entry : response.dashboardEntries()) {
                dashboardNames.add(entry.dashboardName());
            }
            
            return dashboardNames;
        } catch (Exception e) {
            throw new RuntimeException("Failed to list dashboards: " + e.getMessage(), e);
        }
    }

    /**
     * Maps the interface's operator onto the SDK enum of the same constant name; null and any
     * constant without a case fall back to GREATER_THAN_THRESHOLD.
     */
    private software.amazon.awssdk.services.cloudwatch.model.ComparisonOperator convertComparisonOperator(
            ComparisonOperator operator) {
        if (operator == null) {
            return software.amazon.awssdk.services.cloudwatch.model.ComparisonOperator.GREATER_THAN_THRESHOLD;
        }
        
        switch (operator) {
            case GREATER_THAN_THRESHOLD:
                return software.amazon.awssdk.services.cloudwatch.model.ComparisonOperator.GREATER_THAN_THRESHOLD;
            case GREATER_THAN_OR_EQUAL_TO_THRESHOLD:
                return software.amazon.awssdk.services.cloudwatch.model.ComparisonOperator.GREATER_THAN_OR_EQUAL_TO_THRESHOLD;
            case LESS_THAN_THRESHOLD:
                return software.amazon.awssdk.services.cloudwatch.model.ComparisonOperator.LESS_THAN_THRESHOLD;
            case LESS_THAN_OR_EQUAL_TO_THRESHOLD:
                return software.amazon.awssdk.services.cloudwatch.model.ComparisonOperator.LESS_THAN_OR_EQUAL_TO_THRESHOLD;
            case LESS_THAN_LOWER_OR_GREATER_THAN_UPPER_THRESHOLD:
                return software.amazon.awssdk.services.cloudwatch.model.ComparisonOperator.LESS_THAN_LOWER_OR_GREATER_THAN_UPPER_THRESHOLD;
            case LESS_THAN_LOWER_THRESHOLD:
                return software.amazon.awssdk.services.cloudwatch.model.ComparisonOperator.LESS_THAN_LOWER_THRESHOLD;
            case GREATER_THAN_UPPER_THRESHOLD:
                return software.amazon.awssdk.services.cloudwatch.model.ComparisonOperator.GREATER_THAN_UPPER_THRESHOLD;
            // Reached only by a local constant with no case above; it gets the same value as null.
            default:
                return software.amazon.awssdk.services.cloudwatch.model.ComparisonOperator.GREATER_THAN_THRESHOLD;
        }
    }

    /**
     * Inverse of convertComparisonOperator; the SDK's unknown-value constant and null both become
     * GREATER_THAN_THRESHOLD.
     */
    private ComparisonOperator convertFromSdkComparisonOperator(
            software.amazon.awssdk.services.cloudwatch.model.ComparisonOperator operator) {
        if (operator == null) {
            return ComparisonOperator.GREATER_THAN_THRESHOLD;
        }
        
        switch (operator) {
            case GREATER_THAN_THRESHOLD:
                return ComparisonOperator.GREATER_THAN_THRESHOLD;
            case GREATER_THAN_OR_EQUAL_TO_THRESHOLD:
                return ComparisonOperator.GREATER_THAN_OR_EQUAL_TO_THRESHOLD;
            case LESS_THAN_THRESHOLD:
                return ComparisonOperator.LESS_THAN_THRESHOLD;
            case LESS_THAN_OR_EQUAL_TO_THRESHOLD:
                return ComparisonOperator.LESS_THAN_OR_EQUAL_TO_THRESHOLD;
            case LESS_THAN_LOWER_OR_GREATER_THAN_UPPER_THRESHOLD:
                return ComparisonOperator.LESS_THAN_LOWER_OR_GREATER_THAN_UPPER_THRESHOLD;
            case LESS_THAN_LOWER_THRESHOLD:
                return ComparisonOperator.LESS_THAN_LOWER_THRESHOLD;
            case GREATER_THAN_UPPER_THRESHOLD:
                return ComparisonOperator.GREATER_THAN_UPPER_THRESHOLD;
            default:
                return ComparisonOperator.GREATER_THAN_THRESHOLD;
        }
    }

    /**
     * Only OK and ALARM map to themselves; null, INSUFFICIENT_DATA and any unrecognised SDK state
     * all become INSUFFICIENT_DATA.
     */
    private AlarmState convertAlarmState(StateValue state) {
        if (state == null) {
            return AlarmState.INSUFFICIENT_DATA;
        }
        
        switch (state) {
            case OK:
                return AlarmState.OK;
            case ALARM:
                return AlarmState.ALARM;
            default:
                return AlarmState.INSUFFICIENT_DATA;
        }
    }

    /**
     * Returns a fixed string literal, not a version read from the SDK at runtime.
     */
    @Override
    public String getSdkVersion() {
        return "2.33.11";
    }
    
    /**
     * Normalize AWS SDK v2 exception.
     */
    private RuntimeException normalizeException(Exception e, String operation) {
        return exceptionNormalizer.normalize(e);
    }

    /**
     * Delegates to cleanup, so closing twice is harmless: the second call finds the field already
     * null.
     */
    @Override
    public void close() {
        cleanup();
    }
}
