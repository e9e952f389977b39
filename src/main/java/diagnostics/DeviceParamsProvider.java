/*
 * Static probes that report network and DNS settings. Local addresses and IPv6 availability come
 * from NetworkInterface, the IPv4/IPv6 preference from a system property, the cache lifetime from
 * a security property, and the success rate and timings from the counters in DnsResolver. Each
 * call queries again, and nothing is cached.
 */
package diagnostics;

import com.util.AppInfo;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.Security;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** 设备网络与 DNS 参数，取自本机网络接口、JVM 设置和 DnsResolver 的统计。 */
public class DeviceParamsProvider {

    /** 本机所有非回环地址。 */
    public static List<String> getIps() {
        List<String> ips = new ArrayList<>();
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (!address.isLoopbackAddress()) {
                        ips.add(address.getHostAddress());
                    }
                }
            }
        } catch (Exception e) {
            // 取不到网络接口时返回已收集的部分
        }
        return ips;
    }

    /** 6：优先 IPv6 (java.net.preferIPv6Addresses=true)，否则 4。 */
    public static int getDnsPriority() {
        // Boolean.getBoolean reads a system property and is true only when its text is "true",
        // ignoring case; an unset property gives 4.
        return Boolean.getBoolean("java.net.preferIPv6Addresses") ? 6 : 4;
    }

    /** 某个已启用的接口持有非链路本地、非回环的 IPv6 地址。 */
    public static boolean isDnsV6Supported() {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Interfaces that are down are skipped, so an IPv6 address on a disabled interface
                // does not count as support.
                if (!nif.isUp()) {
                    continue;
                }
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (address instanceof Inet6Address
                            && !address.isLinkLocalAddress()
                            && !address.isLoopbackAddress()) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            // Any failure while listing interfaces is reported as no IPv6 support.
            return false;
        }
        return false;
    }

    /** 0：仅 IPv4；1：IPv4 + IPv6。 */
    public static int getDnsQueryPolicy() {
        return isDnsV6Supported() ? 1 : 0;
    }

    /** DnsResolver 解析成功的百分比；尚无解析时为 0 (与耗时的 0 一样表示"没有数据")。 */
    public static int getDnsSuccessRate() {
        int lookups = DnsResolver.getLookupCount();
        // Integer division rounds down: for example, 7 successes in 9 lookups gives 700 / 9 = 77.
        return lookups == 0 ? 0 : DnsResolver.getSuccessCount() * 100 / lookups;
    }

    public static int getMinQuerySpan() {
        return (int) DnsResolver.getMinSpanMs();
    }

    public static int getMaxQuerySpan() {
        return (int) DnsResolver.getMaxSpanMs();
    }

    public static String getBizName() {
        // Needs AppInfo to hold a context already; until init has run, getContext returns null.
        return AppInfo.getContext().getPackageName();
    }

    /** JVM 的 DNS 缓存时长 (秒)，未设置时为 30。 */
    public static int getCacheExpire() {
        // This is a java.security property, not a system property, so it is read through Security
        // rather than System.
        String ttl = Security.getProperty("networkaddress.cache.ttl");
        try {
            // Example: a value of " 60 " gives 60 after trimming, while a value that is not a
            // number falls back to 30.
            return ttl == null ? 30 : Integer.parseInt(ttl.trim());
        } catch (NumberFormatException e) {
            return 30;
        }
    }
}
