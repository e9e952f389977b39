/*
 * Resolves host names through InetAddress and keeps counters for the whole process: lookups,
 * successes, and the shortest and longest lookup time. resolve records one sample per host, and
 * the synchronized getters let DeviceParamsProvider read consistent values.
 */
package diagnostics;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** 用系统 DNS 解析主机名，并统计每次解析的结果与耗时。 */
public class DnsResolver {

    private static int lookups;
    private static int successes;
    private static long minSpanMs;
    private static long maxSpanMs;

    /** 解析每个主机，返回 host → 地址列表；解析失败的主机对应空列表。 */
    public static Map<String, List<String>> resolve(List hosts) {
        // LinkedHashMap keeps hosts in input order. A duplicate host is resolved again, and its
        // later result replaces the earlier entry.
        Map<String, List<String>> result = new LinkedHashMap<>();
        if (hosts == null) {
            return result;
        }
        for (Object item : hosts) {
            // Every element must be a String; any other type throws ClassCastException out of
            // resolve after earlier hosts are already recorded.
            String host = (String) item;
            List<String> addresses = new ArrayList<>();
            long start = System.nanoTime();
            boolean ok = false;
            try {
                for (InetAddress address : InetAddress.getAllByName(host)) {
                    addresses.add(address.getHostAddress());
                }
                ok = true;
            } catch (Exception e) {
                // Clears any partly filled list so a failed host always maps to an empty list.
                addresses.clear();
            }
            // Elapsed nanoseconds are divided down to whole milliseconds, so a 1.8 ms lookup is
            // recorded as 1.
            record(ok, (System.nanoTime() - start) / 1000000L);
            result.put(host, addresses);
        }
        return result;
    }

    private static synchronized void record(boolean ok, long spanMs) {
        // The first sample sets both bounds, so min and max start from a measured value rather
        // than from the initial 0.
        if (lookups == 0 || spanMs < minSpanMs) {
            minSpanMs = spanMs;
        }
        if (lookups == 0 || spanMs > maxSpanMs) {
            maxSpanMs = spanMs;
        }
        lookups++;
        if (ok) {
            successes++;
        }
    }

    public static synchronized int getLookupCount() {
        return lookups;
    }

    public static synchronized int getSuccessCount() {
        return successes;
    }

    /** 最短一次解析耗时 (ms)，尚无解析时为 0。 */
    public static synchronized long getMinSpanMs() {
        return minSpanMs;
    }

    /** 最长一次解析耗时 (ms)，尚无解析时为 0。 */
    public static synchronized long getMaxSpanMs() {
        return maxSpanMs;
    }
}
