/*
 * Asks the game server for an image's URL and passes it to game script. requestUrl POSTs {"id":
 * id} through HttpTask to the stored common host plus a fixed API path. The callback then builds a
 * cc.onImageUrl(id, url) call and evaluates it on the GL thread.
 */
package media;

import android.app.Activity;

import com.util.AppPrefs;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONObject;

import java.util.Collections;

import http.HttpTask;

/**
 * 向游戏服务器查询图片 url，并交给游戏（cc.onImageUrl）.
 */
public class ImageHelper {

    private final Activity activity;

    public ImageHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * 查询图片 url；失败时以空 url 回调游戏.
     */
    public void requestUrl(final String id) {
        String url = AppPrefs.getString(activity, "_common_host_server") + "/api/chat/v1/chat/image_url";
        String data = new JSONObject(Collections.singletonMap("id", id)).toString();
        new HttpTask(url, data, (state, msg, result) -> {
            // Both a failed request and a reply without "url" give an empty string, since
            // optString defaults to "".
            String imageUrl = state == 0 && result != null ? result.optString("url") : "";
            // quote turns both values into escaped JS string literals; for example, an id a"b
            // becomes "a\"b", so the script stays well formed.
            final String js = String.format("cc.onImageUrl(%s, %s)",
                    JSONObject.quote(id), JSONObject.quote(imageUrl));
            // HttpTask calls back on the main thread, but the script engine must be called on the
            // GL thread.
            Cocos2dxHelper.runOnGLThread(() -> Cocos2dxJavascriptJavaBridge.evalString(js));
        }).execute();
    }
}
