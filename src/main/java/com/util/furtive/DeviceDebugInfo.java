/*
 * Combines device network parameters and per-group DNS results into one JSON object, and writes it
 * to the run log through JsLogger as soon as an instance is built. DeviceParams and LocalDnsRecord
 * each serialize themselves, and the outer toJson nests them under "deviceParams" and
 * "localDnsRecord". Building the JSON can throw JSONException; the constructor catches it and logs
 * to Logcat, so construction does not fail because of it.
 */
package com.util.furtive;

import android.util.Log;

import com.util.JsLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.Map;

/** 设备调试信息：构造时把设备参数和本地 DNS 记录合成一行 JSON 写入运行日志。 */
public class DeviceDebugInfo {

    private final DeviceParams deviceParams;
    private final LocalDnsRecord localDnsRecord;

    public DeviceDebugInfo(DeviceParams deviceParams, LocalDnsRecord localDnsRecord) {
        this.deviceParams = deviceParams;
        this.localDnsRecord = localDnsRecord;
        try {
            // Because logging happens in the constructor, each new instance adds exactly one log
            // line; toJson can be called again later for the same data.
            JsLogger.log("device debug info: " + toJson());
        } catch (JSONException e) {
            Log.e("DeviceDebugInfo", "fail to build device debug info json", e);
        }
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // A missing part is written as JSONObject.NULL so the key still appears with a null value,
        // rather than being left out.
        json.put("deviceParams", deviceParams == null ? JSONObject.NULL : deviceParams.toJson());
        json.put("localDnsRecord", localDnsRecord == null ? JSONObject.NULL : localDnsRecord.toJson());
        return json;
    }

    /**
     * Holds network and DNS settings whose only behavior is serialization; each field name becomes
     * the JSON key of the same name.
     */
    public static class DeviceParams {

        private final List ips;
        private final int dnsPriority;
        private final boolean dnsV6Support;
        private final int dnsQueryPolicy;
        private final int dnsSuccessRate;
        private final int minQuerySpan;
        private final int maxQuerySpan;
        private final String bizName;
        private final int cacheExpire;

        public DeviceParams(List ips, int dnsPriority, boolean dnsV6Support, int dnsQueryPolicy,
                            int dnsSuccessRate, int minQuerySpan, int maxQuerySpan, String bizName,
                            int cacheExpire) {
            this.ips = ips;
            this.dnsPriority = dnsPriority;
            this.dnsV6Support = dnsV6Support;
            this.dnsQueryPolicy = dnsQueryPolicy;
            this.dnsSuccessRate = dnsSuccessRate;
            this.minQuerySpan = minQuerySpan;
            this.maxQuerySpan = maxQuerySpan;
            this.bizName = bizName;
            this.cacheExpire = cacheExpire;
        }

        public JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();
            // The address list becomes a JSON array of its elements, in list order.
            json.put("ips", new JSONArray(ips));
            json.put("dnsPriority", dnsPriority);
            json.put("dnsV6Support", dnsV6Support);
            json.put("dnsQueryPolicy", dnsQueryPolicy);
            json.put("dnsSuccessRate", dnsSuccessRate);
            json.put("minQuerySpan", minQuerySpan);
            json.put("maxQuerySpan", maxQuerySpan);
            json.put("bizName", bizName);
            json.put("cacheExpire", cacheExpire);
            return json;
        }
    }

    /** 各组主机的解析结果，每组为 host → 地址列表。 */
    public static class LocalDnsRecord {

        private final Map head;
        private final Map headV6;
        private final Map config;
        private final Map downLink;
        private final Map upLink;
        private final Map rpcServer;

        public LocalDnsRecord(Map head, Map headV6, Map config, Map downLink, Map upLink, Map rpcServer) {
            this.head = head;
            this.headV6 = headV6;
            this.config = config;
            this.downLink = downLink;
            this.upLink = upLink;
            this.rpcServer = rpcServer;
        }

        /**
         * Each of the six host groups becomes a nested object keyed by host name, or JSON null
         * when that map was not supplied.
         */
        public JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("head", toJson(head));
            json.put("headV6", toJson(headV6));
            json.put("config", toJson(config));
            json.put("downLink", toJson(downLink));
            json.put("upLink", toJson(upLink));
            json.put("rpcServer", toJson(rpcServer));
            return json;
        }

        /** JSONObject(Map) 会把地址列表包装成 JSONArray。 */
        private static Object toJson(Map hosts) {
            // Example: a map holding one host name with a two-element address list becomes an
            // object with that one key and a two-element array.
            return hosts == null ? JSONObject.NULL : new JSONObject(hosts);
        }
    }
}
