/*
 * Robolectric tests of runtime and crash log files and their upload to a Qiniu-style object store.
 * Each test starts a GameServer stub that hands out upload tokens and a QiniuServer stub that
 * stores objects. It then launches the hall activity, rebinds LogFileManager and points the
 * token-host pref at the game stub; tearDown stops all three. Tests cover sharding at 2 MiB,
 * pruning, crash files, caching a fetched token, dropping a refused cached token, failing over
 * dead token hosts, and direct text upload. Uploaded keys are matched by a pattern built from
 * device id, versions, type, process id and sequence.
 */
package com.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.cocos2dx.lib.Cocos2dxLocalStorage;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Field;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import remote.RemoteResourceService;
import stubs.GameServer;
import stubs.QiniuServer;
import testing.Hall;

@RunWith(RobolectricTestRunner.class)
public class LogUploadTest {

    /**
     * Path of the token endpoint, counted on the game stub to show how often a token was fetched.
     */
    private static final String TOKEN = "/api/v20/conf/qn/token/";
    private GameServer game;
    private final QiniuServer qiniu = new QiniuServer();
    private ActivityController<?> hall;

    /** Binds LogFileManager to this test's files dir. */
    static void freshLogs() throws Exception {
        // Nulls the static instance field by reflection, so the next getInstance call builds a new
        // manager.
        Field instance = LogFileManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    static String read(File file) throws Exception {
        // Decodes with the platform default charset.
        return new String(Files.readAllBytes(file.toPath()));
    }

    @Before
    public void setUp() throws Exception {
        game = new GameServer(Files.createTempDirectory("img").toFile());
        game.start();
        // Retries the bind every 100 ms for up to 60 s, rethrowing the BindException once the
        // deadline has passed.
        for (long end = System.currentTimeMillis() + 60000; ; Thread.sleep(100)) {
            try {
                qiniu.start(); // port 443: wait while another run holds it
                break;
            } catch (BindException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
            }
        }
        hall = Hall.launch();
        freshLogs();
        // Token requests go to the game stub, and version name 1.2 shows up in uploaded keys as
        // _v1.2.
        EngineBridge.saveStringToPreference("_token_service_hosts", game.baseUrl());
        EngineBridge.saveStringToPreference("_version_name", "1.2");
    }

    @After
    public void tearDown() {
        Hall.close(hall);
        qiniu.stop();
        game.stop();
    }

    /** The uploaded key matching bucket "b", type and sequence, or null. */
    private String key(String type, int seq) {
        // For example, bucket b, type rt and seq 0 match b/b_<aid>_v1.2_v<appVersion>_r_<8
        // digits>-<6 digits>_rt_<pid>_0_0.txt. The app version is quoted so that any regex
        // characters in it, such as dots, match literally.
        Pattern key = Pattern.compile("b/b_" + DeviceInfo.getAid() + "_v1\\.2_v"
                + Pattern.quote(DeviceInfo.getAppVersion()) + "_r_\\d{8}-\\d{6}_" + type + "_"
                + LogFileManager.getInstance().getProcessId() + "_0_" + seq + "\\.txt");
        // Returns the first stored key in js-log that matches, or null while none has arrived;
        // tests poll this until the upload lands.
        return qiniu.keys("js-log").stream().filter(k -> key.matcher(k).matches()).findFirst().orElse(null);
    }

    private String uploaded(String key) {
        return new String(qiniu.get("js-log", key));
    }

    @Test
    public void loggerWritesRuntimeFilesShardedAndPrunedAndCrashFiles() throws Exception {
        LogFileManager logs = LogFileManager.getInstance();
        // Files are named <pid>_0_<seq>.log, and seq keeps rising across runtime and crash files
        // alike, as the crash file below taking 5 shows.
        String p = logs.getProcessId() + "_0_";
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        File dir = new File(files, "log_runtime");
        File first = new File(dir, p + "0.log");

        JsLogger.log("hello");
        assertTrue(read(first).endsWith(" hello\n"));
        // A 2 MiB write (2 << 20 bytes) fills shard 0, so the next line opens shard 1.
        logs.write("x".repeat(2 << 20), false);
        JsLogger.log("next");
        assertTrue(read(new File(dir, p + "1.log")).endsWith(" next\n"));

        // After aging the first file and rotating three times, files 1 to 4 remain: shard 0 is
        // gone and each rotate started a new sequence number.
        first.setLastModified(1000);
        logs.rotate();
        logs.rotate();
        logs.rotate();
        assertEquals(Set.of(p + "1.log", p + "2.log", p + "3.log", p + "4.log"), Set.of(dir.list()));

        logs.writeCrash("boom");
        // Crash files go under log_crash, continue the shared sequence at 5, and hold only the raw
        // text.
        assertEquals("boom", read(new File(files, "log_crash/" + p + "5.log")));
    }

    @Test
    public void uploadLogFilesFetchesTokenOnceUploadsEachFileAndDeletesIt() throws Exception {
        JsLogger.log("hello");
        LogFileManager.getInstance().writeCrash("boom");
        File[] runtime = LogFileManager.getInstance().listRuntimeFiles();
        File[] crash = LogFileManager.getInstance().listCrashFiles();

        // The log id 7 comes back in the JS callback.
        EngineBridge.uploadLogFiles("b", "7");
        assertEquals("cc.onUploadLogResult(\"7\", true)", Hall.awaitJs("cc.onUploadLogResult"));
        // Uploaded files are deleted afterwards; the lists were taken before the upload, when
        // exactly one of each existed.
        Hall.await(() -> !runtime[0].exists() && !crash[0].exists());
        assertEquals(1, runtime.length);
        assertEquals(1, crash.length);
        assertEquals(2, qiniu.keys("js-log").size());
        // The runtime file got seq 0 and the crash file seq 1 in their keys.
        assertTrue(uploaded(key("rt", 0)).contains(" hello\n"));
        assertEquals("boom", uploaded(key("cr", 1)));
        // A single token fetch, which is then cached in local storage.
        assertEquals(1, game.count(TOKEN));
        assertNotNull(Cocos2dxLocalStorage.getItem("_local_qiniu_kodo_token"));
        // The JS callback itself is logged into a new runtime file after the upload.
        String laterLines = read(LogFileManager.getInstance().listRuntimeFiles()[0]);
        assertTrue(laterLines, laterLines.contains("cc.onUploadLogResult(\"7\", true)"));

        LogFileManager.getInstance().writeCrash("again");
        EngineBridge.uploadLogFiles("b", "8");
        Hall.awaitJs("cc.onUploadLogResult(\"8\", true)");
        Hall.await(() -> qiniu.keys("js-log").stream().anyMatch(k -> uploaded(k).equals("again")));
        // The second upload reuses the cached token, so the fetch count stays at 1.
        assertEquals(1, game.count(TOKEN));
    }

    @Test
    public void refusedCachedTokenIsDroppedSoTheNextUploadFetchesANewOne() throws Exception {
        // Preloads a cached token value that the store stub refuses.
        Cocos2dxLocalStorage.setItem("_local_qiniu_kodo_token", "stub-access-key:bad:e30=");
        LogFileManager.getInstance().writeCrash("boom");
        EngineBridge.uploadLogFiles("b", "5");
        // The refused token is replaced by an empty string, so the next upload fetches a fresh one
        // and succeeds with a single fetch.
        Hall.await(() -> "".equals(Cocos2dxLocalStorage.getItem("_local_qiniu_kodo_token")));
        EngineBridge.uploadLogFiles("b", "6");
        Hall.await(() -> key("cr", 0) != null);
        assertEquals("boom", uploaded(key("cr", 0)));
        assertEquals(1, game.count(TOKEN));
    }

    @Test
    public void uploadLogFilesWithNoTokenHostTriesEachHostOnceAndReportsFalse() throws Exception {
        String hosts = "";
        for (int i = 0; i < 2; i++) {
            // Port 0 picks a free loopback port; closing the socket right away leaves nothing
            // listening there, so token requests to it are refused.
            try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                hosts += ",http://127.0.0.1:" + closed.getLocalPort();
            }
        }
        // substring(1) drops the leading comma.
        EngineBridge.saveStringToPreference("_token_service_hosts", hosts.substring(1));
        String host = RemoteResourceService.getInstance().getBaseUrl();
        LogFileManager.getInstance().writeCrash("boom");

        EngineBridge.uploadLogFiles("b", "9");
        assertEquals("cc.onUploadLogResult(\"9\", false)", Hall.awaitJs("cc.onUploadLogResult"));
        List<String> tries = ShadowLog.getLogsForTag("QiniuUploader").stream().map(l -> l.msg)
                .filter(m -> m.startsWith("getUploadToken")).collect(Collectors.toList());
        // Two hosts mean two attempts, the second logged as retry 2/2. The base url then moves to
        // another host, nothing is stored, and the crash file stays for a later try.
        assertEquals(2, tries.size());
        assertTrue(tries.get(1).contains("retry = 2/2"));
        assertNotEquals(host, RemoteResourceService.getInstance().getBaseUrl());
        assertEquals(Set.of(), qiniu.keys("js-log"));
        assertEquals(1, LogFileManager.getInstance().listCrashFiles().length);
    }

    @Test
    public void uploadLogStoresTextUnderTheBucketsCrashKey() {
        // uploadLog sends the text directly as a crash object with sequence 0.
        EngineBridge.uploadLog("b", "crash text");
        Hall.await(() -> key("cr", 0) != null);
        assertEquals("crash text", uploaded(key("cr", 0)));
    }
}
