/*
 * Uploads log text and local log files to Qiniu object storage through one shared UploadManager.
 * Each upload first reads a token cached in Cocos2dx local storage. When that token is empty, a
 * new one is requested over HTTP from RemoteResourceService, switching host between retries. The
 * upload then continues on the GL thread and the new token is cached. Any failed Qiniu upload
 * clears the cached token, so the next call fetches a fresh one. File uploads also report a result
 * to observers through CommandMapObservable.
 */
package com.util;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.qiniu.android.common.FixedZone;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UploadManager;
import com.util.observable.CommandMapObservable;

import com.google.gson.Gson;
import http.HttpTask;
import hub.CommandMessage;
import hub.ObservableHub;
import remote.RemoteResourceService;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxLocalStorage;
import org.json.JSONObject;

/** 七牛日志文件上传器，从缓存文件读取并调用七牛 SDK 上传，封装了上传 Token 的请求过程。 */
public class LogUploader {

  /**
   * Cache key for the last upload token fetched. Both public upload methods read it first, and
   * only tokens from a successful fetch are written to it. A failed upload empties it.
   */
  private static final String TOKEN_CACHE_KEY = "_local_qiniu_kodo_token";

  private static LogUploader instance;
  private final UploadManager uploadManager;

  private LogUploader() {
    // Every upload goes over HTTPS with 30-second connect and response timeouts, to one fixed
    // Qiniu zone.
    Configuration config =
        new Configuration.Builder()
            .useHttps(true)
            .connectTimeout(30)
            .responseTimeout(30)
            .zone(FixedZone.zone2)
            .build();
    uploadManager = new UploadManager(config);
  }

  public static synchronized LogUploader getInstance() {
    if (instance == null) {
      instance = new LogUploader();
    }
    return instance;
  }

  /** 上传文本内容。先检查缓存 token，非空则直接上传，否则异步获取 token 后上传。 */
  public void uploadLog(String bucket, String content) {
    LogFileManager fileManager = LogFileManager.getInstance();
    // Text uploads are stored under crash-type keys with sequence 0, using the current process id
    // and session.
    String fileKey =
        buildFileKey(
            bucket,
            "cr",
            fileManager.getProcessId(),
            fileManager.getSession(),
            0);

    String token = Cocos2dxLocalStorage.getItem(TOKEN_CACHE_KEY);
    // A non-empty cached token skips the token request. This path reports nothing; a failed upload
    // only empties the cached token.
    if (!TextUtils.isEmpty(token)) {
      uploadManager.put(
          content.getBytes(),
          fileKey,
          token,
          (key, info, response) -> onBytesUploadedWithCachedToken(key, info, response),
          null);
    } else {
      // The token request names the bucket as js-log:<bucket>. The upload continues on the GL
      // thread through postBytesUpload, where an empty token drops the content.
      fetchToken(String.format("js-log:%s", bucket), t -> postBytesUpload(content, fileKey, t));
    }
  }

  /** 上传本地日志文件，并通知上传结果。 */
  public void uploadLogFiles(String bucket, String callbackId) {
    String token = Cocos2dxLocalStorage.getItem(TOKEN_CACHE_KEY);
    if (!TextUtils.isEmpty(token)) {
      uploadFiles(bucket, token);
      // Qiniu puts complete asynchronously, so true is reported as soon as the uploads are queued.
      // Their later failures only clear the cached token.
      notifyUploadResult(callbackId, true);
    } else {
      // Without a cached token, the files are uploaded and the result is reported on the GL thread
      // after the token arrives; an empty token reports false.
      fetchToken(String.format("js-log:%s", bucket), t -> postFilesUpload(callbackId, bucket, t));
    }
  }

  // ==================== 内部辅助方法 ====================

  /** 将运行日志和崩溃日志文件上传到七牛。 */
  private void uploadFiles(String bucket, String token) {
    LogFileManager fileManager = LogFileManager.getInstance();

    // 上传运行日志文件
    File[] runtimeFiles = fileManager.listRuntimeFiles();
    // Later lines go to a new file: a file that grows while it is uploaded fails its upload.
    fileManager.rotate();
    // The list was taken before rotate(), so it still includes the file that was current until
    // now. Files whose names do not parse are skipped and stay on disk.
    for (File rt : runtimeFiles) {
      LogFileManager.LogFileId lfid = fileManager.parseRuntimeLogName(rt);
      if (lfid != null) {
        String fileKey = buildFileKey(bucket, "rt", lfid.pid, lfid.session, lfid.sequence);
        uploadManager.put(
            rt,
            fileKey,
            token,
            (key, info, response) -> onRuntimeFileUploaded(rt, fileManager, key, info, response),
            null);
      }
    }

    // 上传崩溃日志文件
    for (File cr : fileManager.listCrashFiles()) {
      LogFileManager.LogFileId lfid = fileManager.parseCrashLogName(cr);
      if (lfid != null) {
        String fileKey = buildFileKey(bucket, "cr", lfid.pid, lfid.session, lfid.sequence);
        uploadManager.put(
            cr,
            fileKey,
            token,
            (key, info, response) -> onCrashUploaded(cr, key, info, response),
            null);
      }
    }
  }

  /** 调用 RemoteResourceService 获取七牛上传 token */
  private void fetchToken(String bucket, TokenCallback callback) {
    Log.d("QiniuUploader", "tryToGetUploadToken: bucket = " + bucket);
    final RemoteResourceService service = RemoteResourceService.getInstance();
    // A retry count of zero means no request at all: the callback gets an empty token at once.
    int reqMax = service.getRetryCount();
    // 重试次数为 0 时直接回调空 token
    if (reqMax == 0) {
      callback.onToken("");
    } else {
      requestToken(reqMax, 1, bucket, callback);
    }
  }

  /** 带重试逻辑的 HTTP 请求 token */
  private void requestToken(
      int reqMax, int req, String bucket, TokenCallback callback) {
    Log.d("QiniuUploader", "getUploadToken: retry = " + req + "/" + reqMax + ", bucket = " + bucket);
    final RemoteResourceService service = RemoteResourceService.getInstance();
    // path() replaces any path the base URL carries, so only its scheme, host and query survive.
    Uri uri =
        Uri.parse(service.getBaseUrl())
            .buildUpon()
            .path("/api/v20/conf/qn/token/")
            .build();
    String url = uri.toString();
    Map<String, Object> map = new HashMap<>();
    map.put("bucket", bucket);
    // The body is a JSON object with one field, for example {"bucket":"js-log:app"}.
    String data = new Gson().toJson(map);
    new HttpTask(
            url,
            data,
            (status, message, response) ->
                onTokenResponse(
                    req, reqMax, callback, service, bucket, status, message, response))
        .execute();
  }

  private void onTokenResponse(
      int req,
      int reqMax,
      TokenCallback callback,
      RemoteResourceService service,
      String bucket,
      int status,
      String message,
      JSONObject response) {
    // Only a missing response triggers a retry, and each retry switches host first. With reqMax 3,
    // failures at req 1 and 2 switch host and retry, and a failure at req 3 hands back an empty
    // token.
    if (response == null) {
      if (req == reqMax) {
        callback.onToken("");
      } else {
        service.switchHost();
        requestToken(reqMax, req + 1, bucket, callback);
      }
      return;
    }
    // A response without a token field yields an empty token and no retry; status and message are
    // not consulted.
    String token = response.optString("token", "");
    callback.onToken(token);
  }

  // ==================== 七牛回调 ====================

  private static void onRuntimeFileUploaded(
      File file, LogFileManager fileManager, String key, ResponseInfo info, JSONObject response) {
    // Only a successful upload deletes the file and tells the file manager, so a failed file is
    // sent again on the next call.
    if (info.isOK()) {
      file.delete();
      fileManager.onFileDeleted(file);
    }
    forgetTokenOnFailure(info);
  }

  private static void onCrashUploaded(
      File file, String key, ResponseInfo info, JSONObject response) {
    if (info.isOK()) {
      file.delete();
    }
    forgetTokenOnFailure(info);
  }

  private static void onBytesUploadedWithCachedToken(String key, ResponseInfo info, JSONObject response) {
    forgetTokenOnFailure(info);
  }

  private static void onBytesUploaded(String key, ResponseInfo info, JSONObject response) {
    forgetTokenOnFailure(info);
  }

  /** An expired or refused token would fail every later upload: the next one fetches a new token. */
  private static void forgetTokenOnFailure(ResponseInfo info) {
    if (!info.isOK()) {
      // The empty token is written from the GL thread, where uploadBytes and uploadFilesAndNotify
      // also save tokens.
      Cocos2dxHelper.runOnGLThread(() -> saveToken(""));
    }
  }

  // ==================== 回调结果 ====================

  private void notifyUploadResult(String callbackId, boolean result) {
    CommandMapObservable observable =
        (CommandMapObservable) ObservableHub.getInstance().getObservable(CommandMapObservable.class);
    // Without a registered CommandMapObservable the result is not delivered to anyone.
    if (observable != null) {
      CommandMessage cm = new CommandMessage();
      cm.params = new HashMap<>();
      cm.params.put("logId", callbackId);
      cm.params.put("result", result);
      cm.uri = "gamecity://onUploadLogResult";
      observable.setCommand(cm);
      observable.notifyCommand();
    }
  }

  // ==================== GL 线程调度 ====================

  private void postBytesUpload(String content, String fileKey, String token) {
    runOnGlThread(() -> uploadBytes(token, content, fileKey));
  }

  private void uploadBytes(String token, String content, String fileKey) {
    // An empty token means the fetch failed; the content is dropped and nothing is cached.
    if (TextUtils.isEmpty(token)) {
      return;
    }
    // A token is cached only once it came back non-empty, before its first upload runs.
    saveToken(token);
    uploadManager.put(
        content.getBytes(),
        fileKey,
        token,
        (key, info, response) -> onBytesUploaded(key, info, response),
        null);
  }

  private void postFilesUpload(String callbackId, String bucket, String token) {
    runOnGlThread(() -> uploadFilesAndNotify(token, callbackId, bucket));
  }

  private void uploadFilesAndNotify(String token, String callbackId, String bucket) {
    boolean result;
    // An empty token reports false without touching any file.
    if (TextUtils.isEmpty(token)) {
      result = false;
    } else {
      saveToken(token);
      uploadFiles(bucket, token);
      result = true;
    }
    notifyUploadResult(callbackId, result);
  }

  // ==================== JS 环境工具 ====================

  private void runOnGlThread(Runnable r) {
    Cocos2dxHelper.runOnGLThread(r);
  }

  private static void saveToken(String token) {
    // When Cocos2dx local storage is not ready, nothing is written, so an empty-token clear is
    // skipped and a fresh token is fetched again next time.
    if (!Cocos2dxLocalStorage.isValid()) {
      Log.d("QiniuUploader", "skip save token, localStorage is not valid");
      return;
    }
    Cocos2dxLocalStorage.setItem(TOKEN_CACHE_KEY, token);
  }

  // ==================== 文件名工具 ====================

  private String buildFileKey(
      String bucket, String type, int pid, int session, int sequence) {
    Context context = AppInfo.getContext();
    // For bucket app, type rt, pid 12, session 3 and sequence 4, the key is
    // app/app_<deviceId>_v<versionName>_v<appVersion>_r_<yyyyMMdd-HHmmss>_rt_12_3_4.txt. The time
    // is when the key is built, not when the log was written.
    return String.format(
        "%s/%s_%s_%s_%s_%s_%s_%s_%s_%s.txt",
        bucket,
        bucket,
        AppInfo.getDeviceId(context),
        String.format("v%s_v%s", AppPrefs.getVersionName(context), DeviceInfo.getAppVersion()),
        "r",
        new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date()),
        type,
        String.valueOf(pid),
        String.valueOf(session),
        String.valueOf(sequence));
  }

  // ==================== 内部接口 ====================

  private interface TokenCallback {
    void onToken(String token);
  }
}
