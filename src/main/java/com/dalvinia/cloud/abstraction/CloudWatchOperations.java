/*
 * Declares the CloudWatch calls an adapter offers, together with the plain beans that carry their
 * inputs and outputs, so callers work without SDK types. Metric data goes in as MetricData lists.
 * It comes back either as Metric descriptors from listMetrics or, for a MetricStatisticsRequest,
 * as Datapoint lists. Alarms use MetricAlarm both ways: the same class is passed to putMetricAlarm
 * and returned by describeAlarms, while AlarmHistoryItem carries history entries. Dashboards are
 * handled as a name plus a body string. Every model is a mutable bean with no checks, so required
 * fields and nulls are not guarded by these types.
 */
package com.dalvinia.cloud.abstraction;

import java.time.Instant;
import java.util.List;
import java.util.Map;

/**
 * CloudWatch operations, independent of the SDK version, with the models they take and give.
 */
public interface CloudWatchOperations {

    /**
     * Takes a batch of MetricData, and each entry names its own namespace; the signature itself
     * puts no bound on list size and does not require one shared namespace.
     */
    void putMetrics(List<MetricData> metrics);

    /**
     * The time window, period, statistics and dimensions all travel in the request object, and
     * each returned Datapoint carries its own timestamp.
     */
    List<Datapoint> getMetricStatistics(MetricStatisticsRequest request);

    /**
     * Returns only metric identities (namespace, name, dimensions) with no values; to read data,
     * pass the same namespace and name to getMetricStatistics.
     */
    List<Metric> listMetrics(String namespace, String metricName);

    /**
     * Receives the whole MetricAlarm bean, including its state fields, so an alarm read back from
     * describeAlarms has the type this method accepts.
     */
    void putMetricAlarm(MetricAlarm alarm);

    List<MetricAlarm> describeAlarms(List<String> alarmNames);

    void deleteAlarms(List<String> alarmNames);

    /**
     * The history window is bounded by two Instant values, and entries come back as
     * AlarmHistoryItem beans whose contents stay raw strings.
     */
    List<AlarmHistoryItem> describeAlarmHistory(String alarmName, Instant startTime, Instant endTime);

    /**
     * The body is an opaque string: no model here builds or parses it, so callers supply it
     * already serialized, and getDashboard hands back a string of the same kind.
     */
    void putDashboard(String dashboardName, String dashboardBody);

    String getDashboard(String dashboardName);

    /**
     * Returns names only; pass one to getDashboard to read its body, or several to
     * deleteDashboards.
     */
    List<String> listDashboards();

    void deleteDashboards(List<String> dashboardNames);

    /**
     * Mirrors the CloudWatch comparison operator names in upper snake case; the first four compare
     * a statistic with the single threshold value that MetricAlarm holds.
     */
    enum ComparisonOperator {
        GREATER_THAN_THRESHOLD,
        GREATER_THAN_OR_EQUAL_TO_THRESHOLD,
        LESS_THAN_THRESHOLD,
        LESS_THAN_OR_EQUAL_TO_THRESHOLD,
        LESS_THAN_LOWER_OR_GREATER_THAN_UPPER_THRESHOLD,
        LESS_THAN_LOWER_THRESHOLD,
        GREATER_THAN_UPPER_THRESHOLD
    }

    /**
     * MetricAlarm.stateValue holds one of these, or null while unset, because the field is an
     * object reference.
     */
    enum AlarmState { OK, ALARM, INSUFFICIENT_DATA }

    /**
     * One metric sample to publish, given either as a single value or as a pre-aggregated
     * StatisticSet; both fields are nullable and unchecked, so this bean does not stop both, or
     * neither, from being set.
     */
    class MetricData {
        private String namespace;
        private String metricName;
        /**
         * Boxed Double, so an absent value (null) stays distinct from 0.0.
         */
        private Double value;
        private StatisticSet statisticValues;
        /**
         * Unit is a free string rather than an enum, so a misspelled unit is not caught when
         * compiling.
         */
        private String unit;
        /**
         * No default time is filled in; the field stays null unless set.
         */
        private Instant timestamp;
        /**
         * The setter stores the caller's map reference, so later changes to that map show through
         * this bean.
         */
        private Map<String, String> dimensions;

        public String getNamespace() { return namespace; }
        public void setNamespace(String namespace) { this.namespace = namespace; }
        public String getMetricName() { return metricName; }
        public void setMetricName(String metricName) { this.metricName = metricName; }
        public Double getValue() { return value; }
        public void setValue(Double value) { this.value = value; }
        public StatisticSet getStatisticValues() { return statisticValues; }
        public void setStatisticValues(StatisticSet statisticValues) { this.statisticValues = statisticValues; }
        public String getUnit() { return unit; }
        public void setUnit(String unit) { this.unit = unit; }
        public Instant getTimestamp() { return timestamp; }
        public void setTimestamp(Instant timestamp) { this.timestamp = timestamp; }
        public Map<String, String> getDimensions() { return dimensions; }
        public void setDimensions(Map<String, String> dimensions) { this.dimensions = dimensions; }
    }

    /**
     * Pre-aggregated summary of many samples. It has no average field, but the mean follows from
     * sum over sampleCount: for example, sum 30.0 with sampleCount 3.0 gives 10.0.
     */
    class StatisticSet {
        private Double sampleCount;
        private Double sum;
        private Double minimum;
        private Double maximum;

        public Double getSampleCount() { return sampleCount; }
        public void setSampleCount(Double sampleCount) { this.sampleCount = sampleCount; }
        public Double getSum() { return sum; }
        public void setSum(Double sum) { this.sum = sum; }
        public Double getMinimum() { return minimum; }
        public void setMinimum(Double minimum) { this.minimum = minimum; }
        public Double getMaximum() { return maximum; }
        public void setMaximum(Double maximum) { this.maximum = maximum; }
    }

    class MetricStatisticsRequest {
        private String namespace;
        private String metricName;
        private Instant startTime;
        private Instant endTime;
        /**
         * Boxed, so an unset period is null rather than 0. CloudWatch counts the period in
         * seconds, so a one-hour window with period 300 asks for 3600 / 300 = 12 points per
         * statistic.
         */
        private Integer period;
        /**
         * Statistic names are plain strings rather than an enum, unlike ComparisonOperator, so
         * their spelling is not checked at compile time.
         */
        private List<String> statistics;
        private String unit;
        /**
         * Dimension name-to-value pairs that narrow the query to one metric stream; the map
         * reference is kept as given.
         */
        private Map<String, String> dimensions;

        public String getNamespace() { return namespace; }
        public void setNamespace(String namespace) { this.namespace = namespace; }
        public String getMetricName() { return metricName; }
        public void setMetricName(String metricName) { this.metricName = metricName; }
        public Instant getStartTime() { return startTime; }
        public void setStartTime(Instant startTime) { this.startTime = startTime; }
        public Instant getEndTime() { return endTime; }
        public void setEndTime(Instant endTime) { this.endTime = endTime; }
        public Integer getPeriod() { return period; }
        public void setPeriod(Integer period) { this.period = period; }
        public List<String> getStatistics() { return statistics; }
        public void setStatistics(List<String> statistics) { this.statistics = statistics; }
        public String getUnit() { return unit; }
        public void setUnit(String unit) { this.unit = unit; }
        public Map<String, String> getDimensions() { return dimensions; }
        public void setDimensions(Map<String, String> dimensions) { this.dimensions = dimensions; }
    }

    /**
     * One aggregated point from getMetricStatistics. Every numeric field is a boxed Double, so a
     * statistic left out of a result can be null rather than 0.0.
     */
    class Datapoint {
        private Instant timestamp;
        private Double sampleCount;
        private Double sum;
        private Double average;
        private Double minimum;
        private Double maximum;
        private String unit;

        public Instant getTimestamp() { return timestamp; }
        public void setTimestamp(Instant timestamp) { this.timestamp = timestamp; }
        public Double getSampleCount() { return sampleCount; }
        public void setSampleCount(Double sampleCount) { this.sampleCount = sampleCount; }
        public Double getSum() { return sum; }
        public void setSum(Double sum) { this.sum = sum; }
        public Double getAverage() { return average; }
        public void setAverage(Double average) { this.average = average; }
        public Double getMinimum() { return minimum; }
        public void setMinimum(Double minimum) { this.minimum = minimum; }
        public Double getMaximum() { return maximum; }
        public void setMaximum(Double maximum) { this.maximum = maximum; }
        public String getUnit() { return unit; }
        public void setUnit(String unit) { this.unit = unit; }
    }

    /**
     * A metric's identity as listMetrics returns it, with no data values.
     */
    class Metric {
        private String namespace;
        private String metricName;
        private Map<String, String> dimensions;

        public String getNamespace() { return namespace; }
        public void setNamespace(String namespace) { this.namespace = namespace; }
        public String getMetricName() { return metricName; }
        public void setMetricName(String metricName) { this.metricName = metricName; }
        public Map<String, String> getDimensions() { return dimensions; }
        public void setDimensions(Map<String, String> dimensions) { this.dimensions = dimensions; }
    }

    /**
     * Holds an alarm's definition (name through insufficientDataActions) and its current state
     * (stateValue, stateReason, stateUpdatedTimestamp) in one bean, which serves as both input and
     * output of the alarm calls.
     */
    class MetricAlarm {
        private String alarmName;
        private String alarmDescription;
        private String metricName;
        private String namespace;
        private String statistic;
        private Integer period;
        /**
         * Under CloudWatch, evaluationPeriods and datapointsToAlarm form an M-of-N rule: with
         * evaluationPeriods 5 and datapointsToAlarm 3, three breaching periods among the last five
         * move the alarm to ALARM.
         */
        private Integer evaluationPeriods;
        private Integer datapointsToAlarm;
        private Double threshold;
        private ComparisonOperator comparisonOperator;
        /**
         * Boxed Boolean, so null (unset) stays distinct from an explicit false.
         */
        private Boolean actionsEnabled;
        /**
         * Kept as a free string; nothing here restricts it to particular values.
         */
        private String treatMissingData;
        private Map<String, String> dimensions;
        /**
         * The three action lists are stored by reference, like every collection field in these
         * beans.
         */
        private List<String> alarmActions;
        private List<String> okActions;
        private List<String> insufficientDataActions;
        private AlarmState stateValue;
        private String stateReason;
        private Instant stateUpdatedTimestamp;

        public String getAlarmName() { return alarmName; }
        public void setAlarmName(String alarmName) { this.alarmName = alarmName; }
        public String getAlarmDescription() { return alarmDescription; }
        public void setAlarmDescription(String alarmDescription) { this.alarmDescription = alarmDescription; }
        public String getMetricName() { return metricName; }
        public void setMetricName(String metricName) { this.metricName = metricName; }
        public String getNamespace() { return namespace; }
        public void setNamespace(String namespace) { this.namespace = namespace; }
        public String getStatistic() { return statistic; }
        public void setStatistic(String statistic) { this.statistic = statistic; }
        public Integer getPeriod() { return period; }
        public void setPeriod(Integer period) { this.period = period; }
        public Integer getEvaluationPeriods() { return evaluationPeriods; }
        public void setEvaluationPeriods(Integer evaluationPeriods) { this.evaluationPeriods = evaluationPeriods; }
        public Integer getDatapointsToAlarm() { return datapointsToAlarm; }
        public void setDatapointsToAlarm(Integer datapointsToAlarm) { this.datapointsToAlarm = datapointsToAlarm; }
        public Double getThreshold() { return threshold; }
        public void setThreshold(Double threshold) { this.threshold = threshold; }
        public ComparisonOperator getComparisonOperator() { return comparisonOperator; }
        public void setComparisonOperator(ComparisonOperator comparisonOperator) { this.comparisonOperator = comparisonOperator; }
        public Boolean getActionsEnabled() { return actionsEnabled; }
        public void setActionsEnabled(Boolean actionsEnabled) { this.actionsEnabled = actionsEnabled; }
        public String getTreatMissingData() { return treatMissingData; }
        public void setTreatMissingData(String treatMissingData) { this.treatMissingData = treatMissingData; }
        public Map<String, String> getDimensions() { return dimensions; }
        public void setDimensions(Map<String, String> dimensions) { this.dimensions = dimensions; }
        public List<String> getAlarmActions() { return alarmActions; }
        public void setAlarmActions(List<String> alarmActions) { this.alarmActions = alarmActions; }
        public List<String> getOkActions() { return okActions; }
        public void setOkActions(List<String> okActions) { this.okActions = okActions; }
        public List<String> getInsufficientDataActions() { return insufficientDataActions; }
        public void setInsufficientDataActions(List<String> insufficientDataActions) { this.insufficientDataActions = insufficientDataActions; }
        public AlarmState getStateValue() { return stateValue; }
        public void setStateValue(AlarmState stateValue) { this.stateValue = stateValue; }
        public String getStateReason() { return stateReason; }
        public void setStateReason(String stateReason) { this.stateReason = stateReason; }
        public Instant getStateUpdatedTimestamp() { return stateUpdatedTimestamp; }
        public void setStateUpdatedTimestamp(Instant stateUpdatedTimestamp) { this.stateUpdatedTimestamp = stateUpdatedTimestamp; }
    }

    /**
     * One entry from describeAlarmHistory. The type, summary and data are all raw strings, and
     * historyData keeps the entry's detail unparsed.
     */
    class AlarmHistoryItem {
        private String alarmName;
        private Instant timestamp;
        private String historyItemType;
        private String historySummary;
        private String historyData;

        public String getAlarmName() { return alarmName; }
        public void setAlarmName(String alarmName) { this.alarmName = alarmName; }
        public Instant getTimestamp() { return timestamp; }
        public void setTimestamp(Instant timestamp) { this.timestamp = timestamp; }
        public String getHistoryItemType() { return historyItemType; }
        public void setHistoryItemType(String historyItemType) { this.historyItemType = historyItemType; }
        public String getHistorySummary() { return historySummary; }
        public void setHistorySummary(String historySummary) { this.historySummary = historySummary; }
        public String getHistoryData() { return historyData; }
        public void setHistoryData(String historyData) { this.historyData = historyData; }
    }
}
