/*
 * Gathers device DNS settings and resolved DNS records on background threads and combines them
 * into a DeviceDebugInfo. collectDeviceParams stores its snapshot in deviceParams.
 * collectLocalDnsRecord resolves six address lists, stores localDnsRecord and then builds the
 * debug info from both fields. Nothing orders the two threads, so the params appear in the built
 * info only if their thread finished first.
 */
package com.util.furtive;

import android.util.Log;

import diagnostics.DeviceParamsProvider;
import diagnostics.DnsResolver;

import java.util.List;
import java.util.Map;

/** 收集设备调试信息并构造 DeviceDebugInfo。 */
public class DeviceDebugTracker {

  private static DeviceDebugTracker instance;

  /**
   * Volatile because each field is written on a worker thread and read on another one.
   */
  private volatile DeviceDebugInfo.DeviceParams deviceParams;
  private volatile DeviceDebugInfo.LocalDnsRecord localDnsRecord;

  private String sessionId;

  public static synchronized DeviceDebugTracker getInstance() {
    if (instance == null) {
      instance = new DeviceDebugTracker();
    }
    return instance;
  }

  /** 异步收集设备参数 */
  public void collectDeviceParams() {
	  // Each call starts a new thread and returns at once; a later finished run replaces the
	  // earlier deviceParams.
	  new Thread(new Runnable() {
		 @Override
		 public void run() {
			 List ips = DeviceParamsProvider.getIps();
			 int dnsPriority = DeviceParamsProvider.getDnsPriority();
			 boolean dnsV6Support = DeviceParamsProvider.isDnsV6Supported();
			 int dnsQueryPolicy = DeviceParamsProvider.getDnsQueryPolicy();
			 int dnsSuccessRate = DeviceParamsProvider.getDnsSuccessRate();
			 int minQuerySpan = DeviceParamsProvider.getMinQuerySpan();
			 int maxQuerySpan = DeviceParamsProvider.getMaxQuerySpan();
			 String bizName = DeviceParamsProvider.getBizName();
			 int cacheExpire = DeviceParamsProvider.getCacheExpire();

			 deviceParams = new DeviceDebugInfo.DeviceParams(ips, dnsPriority, dnsV6Support, dnsQueryPolicy, dnsSuccessRate, minQuerySpan, maxQuerySpan, bizName, cacheExpire);
			 Log.d("DeviceDebugTracker", "device params collected");
		 }
	  }).start();
  }

  /** 异步解析本地 DNS 记录，完成后构造调试信息 */
  public void collectLocalDnsRecord(
      String configName,
      List headAddresses,
      List headV6Addresses,
      List configServerList,
      List downLinkList,
      List upLinkList,
      List rpcServerLinkList) {
    this.sessionId = configName;
    new Thread(new Runnable() {
    	@Override
        public void run() {
            // All six lists are resolved one after another on this single thread before the record
            // is stored.
            Map headRecord = DnsResolver.resolve(headAddresses);
            Map headV6Record = DnsResolver.resolve(headV6Addresses);
            Map configRecord = DnsResolver.resolve(configServerList);
            Map downLinkRecord = DnsResolver.resolve(downLinkList);
            Map upLinkRecord = DnsResolver.resolve(upLinkList);
            Map rpcServerRecord = DnsResolver.resolve(rpcServerLinkList);

			localDnsRecord = new DeviceDebugInfo.LocalDnsRecord(headRecord, headV6Record, configRecord, downLinkRecord, upLinkRecord, rpcServerRecord);
			Log.d("DeviceDebugTracker", "local DNS record collected");
			// Runs after localDnsRecord is set, so the built info always sees this record, while
			// deviceParams may still be null.
			buildDebugInfo();
        }
    }).start();
  }

  private void buildDebugInfo() {
    new DeviceDebugInfo(deviceParams, localDnsRecord);
  }

}
