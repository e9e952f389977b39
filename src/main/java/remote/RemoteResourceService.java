/*
 * A singleton cursor over the host list held in preferences. hosts() re-reads and splits the
 * setting on every call, so edits take effect at once. getBaseUrl returns the host at current
 * modulo the list size, and switchHost advances current so that the next call returns the
 * following host, wrapping around. getRetryCount is simply the host count.
 */
package remote;

import android.text.TextUtils;

import com.util.AppInfo;
import com.util.AppPrefs;

import java.util.ArrayList;
import java.util.List;

/** 上传 token 服务的地址：由游戏写入设置 "_token_service_hosts"（逗号分隔），失败时切换到下一个 */
public class RemoteResourceService {
    private static RemoteResourceService instance;
    private int current;

    public static synchronized RemoteResourceService getInstance() {
        if (instance == null) {
            instance = new RemoteResourceService();
        }
        return instance;
    }

    private List<String> hosts() {
        List<String> hosts = new ArrayList<>();
        String setting = AppPrefs.getString(AppInfo.getContext(), "_token_service_hosts");
        if (!TextUtils.isEmpty(setting)) {
            // Entries are trimmed, and empty ones dropped; for example, "a, b,,c" gives [a, b, c].
            for (String host : setting.split(",")) {
                if (!host.trim().isEmpty()) {
                    hosts.add(host.trim());
                }
            }
        }
        return hosts;
    }

    /** 每个地址请求一次 */
    public int getRetryCount() {
        return hosts().size();
    }

    public synchronized String getBaseUrl() {
        List<String> hosts = hosts();
        // With three hosts and current at 4, index 4 % 3 = 1 picks "b"; with no hosts, the result
        // is "".
        return hosts.isEmpty() ? "" : hosts.get(current % hosts.size());
    }

    public synchronized void switchHost() {
        current++;
    }
}
