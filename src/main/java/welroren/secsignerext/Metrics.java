package welroren.secsignerext;

import java.util.Map;
import java.util.TreeMap;

/**
 * Operation metrics of the server: request counts and times per HTTP method, in the OpenMetrics
 * text format.
 */
public class Metrics {

  private final Map<String, long[]> requestTimes = new TreeMap<>();

  /** Counts a processed request and its duration in milliseconds. */
  public synchronized void addRequestTime(String path, String method, long duration) {
    long[] countAndSum = requestTimes.computeIfAbsent(method, m -> new long[2]);
    countAndSum[0]++;
    countAndSum[1] += duration;
  }

  public synchronized String toOpenMetricsText() {
    StringBuilder sb = new StringBuilder();
    sb.append("# TYPE http_request_duration_milliseconds summary\n");
    sb.append("# HELP http_request_duration_milliseconds Time to process HTTP requests.\n");
    requestTimes.forEach((method, countAndSum) -> {
      sb.append("http_request_duration_milliseconds_count{method=\"").append(method).append("\"} ")
          .append(countAndSum[0]).append('\n');
      sb.append("http_request_duration_milliseconds_sum{method=\"").append(method).append("\"} ")
          .append(countAndSum[1]).append('\n');
    });
    sb.append("# EOF\n");
    return sb.toString();
  }
}
