package http;

import org.json.JSONObject;

public interface HttpCallback {
    /** state 为 0 时 result 是服务器返回的 JSON，否则 result 为 null，msg 为错误信息 */
    void onResult(int state, String msg, JSONObject result);
}
