/*
 * Hosts the Cocos2d-x game engine and acts as the native side of its JavaScript bridge. onCreate
 * registers this activity with three observables from ObservableHub. update then sends plain
 * command URIs to handleGameCommand, URI-plus-map messages to handleGameCommandWithParams, and
 * avatar requests to chooseImageSource. The handlers open browser, crop, camera, screenshot and
 * picker screens, cache promotion images, build QR share images on background tasks and upload
 * chat images. Results go back as cc.* calls that evaluateJs queues on the GL thread. Every
 * lifecycle callback is forwarded to ActivityLifecycleHub, and only a task-root instance sets up
 * or tears down its state.
 */
package com.weldario.play;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.gamecity.app.R;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;
import com.weldario.play.bay.BayWebViewActivity;
import com.weldario.play.h5.H5BrowserActivity;
import com.util.AppInfo;
import com.util.AppPrefs;
import com.util.DeviceInfo;
import com.util.EngineBridge;
import com.util.FileUtil;
import com.util.ImageUtil;
import com.util.IoUtils;
import com.util.JsLogger;
import com.util.NetworkUtil;
import com.util.UiUtil;
import com.util.furtive.DeviceDebugTracker;
import com.util.observable.CommandMapObservable;
import com.util.observable.CommandObservable;
import com.util.observable.UploadAvatarObservable;

import permission.PermissionCallback;
import permission.PermissionManager;

import network.NetworkChangeReceiver;

import media.ImageHelper;
import media.ShortcutUtil;

import hub.CommandMessage;
import hub.ObservableHub;

import http.HttpCallback;
import http.HttpTask;

import lifecycle.ActivityLifecycleHub;

import qrcode.QrCodeGenerator;

import media.PhotoPicker;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.UUID;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.cocos2dx.lib.Cocos2dxLocalStorage;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Observer of the hub's command observables; update is the single entry point for requests coming
 * from the game script.
 */
public class HomeActivity extends Cocos2dxActivity implements Observer
{
	private static final String TAG = "HomeActivity";

	/** 推广图片类型 */
	private final static int PROMOTER_PGG_NATIONAL_RED_PASS = 1;
	/**
	 * Kinds 1 and 2 draw the QR code over a cached promotion image, while kind 3 saves the bare QR
	 * code (see QrBitmapTask).
	 */
	private final static int PROMOTER_PGG_QRNATIONAL_RED_PASS = 2;
	private final static int PROMOTER_PGG_CHRISTMAS_RED_PASS = 3;

	/**
	 * 原生引擎版本号
	 */
	private final int nativeVersion = 6;

	/**
	 * initLocalStorage stores this name with dots turned into slashes, e.g. com.util.EngineBridge
	 * becomes com/util/EngineBridge.
	 */
	private final String bridgeClassName = EngineBridge.class.getName();

	/**
	 * Stays false until the start_watch_network command arrives; until then
	 * notifyNetworkStateChanged returns without calling JS.
	 */
	private boolean isWatchingNetwork = false;

	/**
	 * Registered in onCreate and unregistered in onDestroy, both only for the task-root instance.
	 */
	private final NetworkChangeReceiver networkReceiver = new NetworkChangeReceiver();

	private ImageHelper imageHelper = new ImageHelper(this);

	/**
	 * 大厅启动图
	 */
	private ImageView splashView;

	/**
	 * Set by the first quit request and cleared by message 1 two seconds later; a second quit
	 * while it is true fires cc.onPreExit.
	 */
	private boolean isQuitPending = false;

	/**
	 * Bound to the main looper, so the toast shows on the UI thread; only handleQuitGame sends
	 * messages 1 to 3.
	 */
	private Handler mainHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case 1:
					//取消再按一次退出游戏
					isQuitPending = false;
					break;

				case 2:
					//提示再按一次退出游戏
					Toast.makeText(HomeActivity.this,
							"再按一次退出游戏", Toast.LENGTH_SHORT).show();
					break;

				case 3:
					//调用cc.onPreExit接口
					evaluateJs("cc.onPreExit()");
					break;

				default:
					break;
			}
		}
	};

	/**
	 * 初始化localstorage接口
	 */
	private void initLocalStorage()
	{
		// Must run before any setItem call, here and in checkAppVersion, which onCreate calls
		// right after.
		Cocos2dxLocalStorage.init();

		/** 把bridge的类路径写入localstorage */
		if (!TextUtils.isEmpty(bridgeClassName))
		{
			Cocos2dxLocalStorage.setItem(
					"native_bridge_class_name",
					bridgeClassName.replace(".","/"));
		}
	}

	/**
	 * 注册观察者
	 */
	private void registerObservers()
	{
		((CommandObservable)ObservableHub.getInstance().
				getObservable(CommandObservable.class)).addObserver(this);
		((CommandMapObservable)ObservableHub.getInstance().
				getObservable(CommandMapObservable.class)).addObserver(this);
		((UploadAvatarObservable)ObservableHub.getInstance().
				getObservable(UploadAvatarObservable.class)).addObserver(this);
	}

	/**
	 * 转换为js字符串字面量
	 */
	private static String jsString(String value)
	{
		// JSONObject.quote returns a double-quoted, escaped literal, e.g. abc becomes "abc".
		// U+2028 and U+2029 are escaped as well because JSON allows them raw, but older JavaScript
		// treats them as line ends inside a string literal.
		return JSONObject.quote(value)
				.replace("\u2028", "\\u2028")
				.replace("\u2029", "\\u2029");
	}

	/**
	 * 执行js
	 */
	private void evaluateJs(final String js)
	{
		// Cocos2d-x evalString must run on the GL thread, so callers on the UI, background or
		// callback threads all come through here. The script is queued, not run immediately.
		runOnGLThread(new Runnable() {
			@Override
			public void run() {
				JsLogger.log("evaluate JS: " + js + " --> start");
				Cocos2dxJavascriptJavaBridge.evalString(js);
				JsLogger.log("evaluate JS: " + js + " --> end");
			}
		});
	}

	/**
	 * 选择图片来源：0-图片库，其他-摄像头
	 * @param pickFrom
	 */
	private void chooseImageSource(int pickFrom)
	{
		// The value comes from UploadAvatarObservable: 0 opens the gallery and any other integer
		// opens the camera. Both paths reach cropImage through onActivityResult.
		if (pickFrom == 0)
			pickFromGallery();
		else
			captureFromCamera();
	}

	/**
	 * 提交图片缓存结果
	 * @param result
	 * @param url
	 */
	private void notifyCachePromotionResult(boolean result, String url)
	{
		// Both arguments pass through jsString, so the boolean reaches JS as a string, e.g.
		// cc.onNativeCachePromotionImage("true", "...").
		evaluateJs(String.format(
				"cc.onNativeCachePromotionImage(%s, %s)",
				jsString(String.valueOf(result)), jsString(url)));
	}

	/**
	 * 网络状态发生改变
	 */
	private void notifyNetworkStateChanged()
	{
		// Calls made before start_watch_network are dropped, not queued.
		if(!isWatchingNetwork)
		{
			return;
		}

		// Codes sent to JS are 1 connected, 2 connecting and 3 disconnected; connected is tested
		// first, so it wins if both checks would pass.
		int states = 0;
		if(NetworkUtil.isConnected(this))
		{
			Log.d(TAG, "onNetworkStateChanged() -> connected");
			states = 1;
		}
		else if(NetworkUtil.isConnecting(this))
		{
			Log.d(TAG, "onNetworkStateChanged() -> connecting");
			states = 2;
		}
		else
		{
			Log.d(TAG, "onNetworkStateChanged() -> disconnected");
			states = 3;
		}
		evaluateJs(String.format("cc.netWorkStateChanged(%s)", states));
	}

	/**
	 * 打开H5游戏
	 * @param url 游戏网址或者自定义格式 gamecity://h5?url=http://www.baidu.com?pggType=0&pggCode=86770&pggFloatWindow=1
	 */
	private void openH5Url(String url)
	{
		// Only checks that java.net.URL accepts the string; a rejected URL, such as one with no
		// scheme, shows a toast and opens nothing.
		try
		{
			new URL(url);
		}
		catch (MalformedURLException e)
		{
			e.printStackTrace();
			Toast.makeText(this, "获取游戏信息失败", Toast.LENGTH_SHORT).show();
			return;
		}

		Uri uri = Uri.parse(url);
		Set<String> queryParams = uri.getQueryParameterNames();
		// With fewer than three query parameters the URL is passed unchanged and defaults are
		// used: scene type "2", an empty code and floatWindow false.
		if(queryParams.size() < 3)
		{
			Intent intent = new Intent(this, H5BrowserActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("url", url);
			intent.putExtra("sceneType", "2");
			intent.putExtra("code", "");
			intent.putExtra("floatWindow", TextUtils.equals("0", "1"));
			startActivity(intent);
		}
		else
		{
			String urlWithoutParams;
			// The text before the first ? becomes the base URL, and the non-pgg parameters are
			// appended back onto it below.
			String[] splitStrings = url.split("\\?");
			if(splitStrings != null && splitStrings.length > 0)
			{
				urlWithoutParams = url.split("\\?")[0];
			}
			else
			{
				urlWithoutParams = url;
			}

			Uri.Builder builder = Uri.parse(urlWithoutParams).buildUpon();
			String sceneType = "2";
			String code = "";
			String floatWindow = "0";
			// Walks each distinct parameter name. pggType, pggCode and pggFloatWindow become
			// extras and are left out of the URL; every other key is re-appended with its first
			// decoded value, so repeated keys collapse to one. Example: a?x=1&pggType=5&pggCode=9
			// opens a?x=1 with sceneType 5 and code 9.
			for(String key : queryParams)
			{
				String value = uri.getQueryParameter(key);
				if(TextUtils.equals(key, "pggType")
						|| TextUtils.equals(key, "pggCode")
						|| TextUtils.equals(key, "pggFloatWindow"))
				{
					if(TextUtils.equals(key, "pggType"))
					{
						sceneType = value;
					}
					if(TextUtils.equals(key, "pggCode"))
					{
						code = value;
					}
					if(TextUtils.equals(key, "pggFloatWindow"))
					{
						floatWindow = value;
					}
				}
				else
				{
					builder.appendQueryParameter(key, value);
				}
			}

			Intent intent = new Intent(this, H5BrowserActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("url", builder.toString());
			intent.putExtra("sceneType", sceneType);
			intent.putExtra("code", code);
			// Only the exact string 1 turns on the floating window.
			intent.putExtra("floatWindow", TextUtils.equals(floatWindow, "1"));
			startActivity(intent);
		}
	}

	/**
	 * 打开H5游戏
	 * @param url
	 */
	private void openH5Browser(String url, String type, String code, String floatWindow)
	{
		// Unlike openH5Url, the URL is passed as given. code and floatWindow may be null, and a
		// null floatWindow gives false.
		Intent intent = new Intent(this, H5BrowserActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("url", url);
		intent.putExtra("sceneType", type);
		intent.putExtra("code", code);
		intent.putExtra("floatWindow", TextUtils.equals(floatWindow, "1"));
		startActivity(intent);
	}

	/**
	 * 裁剪图片
	 * @param uri
	 */
	private void cropImage(Uri uri)
	{
		try
		{
			// Uses the implicit crop action; if no app handles it, the exception is logged and
			// nothing else happens.
			Intent intent = new Intent("com.android.camera.action.CROP");
			intent.setDataAndType(uri, "image/*");
			intent.putExtra("crop", "true");
			// aspectX aspectY 是宽高的比例
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			// outputX outputY 是裁剪图片宽高
			intent.putExtra("outputX", 280);
			intent.putExtra("outputY", 280);
			// Output goes to a new temp file, and createTempPhotoUri also stores that file in
			// pendingImageUri.
			intent.putExtra("output", createTempPhotoUri());
			// Request code 300; its branch in onActivityResult takes no further action.
			startActivityForResult(intent, 300);
		}
		catch (ActivityNotFoundException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * 发送退出游戏消息
	 */
	private void handleQuitGame()
	{
		// Double press: the first call arms isQuitPending and shows the toast, and a second call
		// within two seconds posts message 3 to call cc.onPreExit.
		if(isQuitPending)
		{
			mainHandler.sendEmptyMessage(3);
		}
		else
		{
			isQuitPending = true;
			mainHandler.sendEmptyMessage(2);
		}
		// Every call schedules message 1, so the flag clears two seconds after the first press
		// even if more presses followed.
		mainHandler.sendEmptyMessageDelayed(1, 2000);
	}

	/**
	 * 注册网络变化监听器
	 */
	private void registerNetworkReceiver()
	{
		// Receives CONNECTIVITY_ACTION broadcasts; NetworkChangeReceiver decides what to do with
		// them.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(networkReceiver, intentFilter);
	}

	/**
	 * 保存图片并复制链接
	 * @param url
	 * @param type
	 */
	private void saveImageToAlbumAndCopyLink(final String url, int type)
	{
		// An empty url returns before anything is copied; an unknown type returns after the link
		// has already been copied.
		if(TextUtils.isEmpty(url))
		{
			return;
		}

		//复制链接
		EngineBridge.copyText(url);

		//保存图片
		int imageType = 0;
		int size = 0;
		int left = 0;
		int top = 0;
		// size is the QR edge in pixels and left/top is the QR layer's inset on the cached
		// background. Type 1 puts a 212px code at (468, 1032) and type 2 a 228px code at (245,
		// 936). Type 3 has no background, so its insets are unused.
		if(type == 1)
		{
			imageType = PROMOTER_PGG_NATIONAL_RED_PASS;
			size = 212;
			left = 468;
			top = 212 + 820;
		}
		else if(type == 2)
		{
			imageType = PROMOTER_PGG_QRNATIONAL_RED_PASS;
			size = 228;
			left = 245;
			top = 228 + 708;
		}
		else if(type == 3)
		{
			imageType = PROMOTER_PGG_CHRISTMAS_RED_PASS;
			size = 228;
			left = 0;
			top = 0;
		}
		else
		{
			return;
		}

		// The storage permission is checked inside shareQrCode, so the link stays copied even if
		// saving is then denied.
		shareQrCode(imageType, url, size, left, top);
	}

	/**
	 * 圣诞红通
	 * @param bgToUrl
	 * @param viewToUrl
	 */
	private void openChristmasActivity(String bgToUrl, String viewToUrl)
	{
		Intent intent = new Intent(this, ChristmasActivity.class);
		intent.putExtra("bgToUrl", bgToUrl);
		intent.putExtra("viewToUrl", viewToUrl);
		startActivity(intent);
	}

	/**
	 * 保存从图片库中获取的照片
	 * @param bytes
	 * @return
	 */
	private String saveBitmapBytes(byte[] bytes)
	{
		// Decoding only checks that the bytes form an image and reads alpha. The original bytes
		// are written, not a re-encoded bitmap, and the bitmap is recycled at once.
		Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		if(bitmap == null)
		{
			return null;
		}
		// Picks the png extension for bitmaps with alpha and jpg otherwise; only the file name
		// changes.
		String suffix = bitmap.hasAlpha() ? "png" : "jpg";
		bitmap.recycle();

		File dir = new File(getFilesDir(), "photo");
		// The name is the content hash as eight hex digits, e.g. 0000abcd.jpg, so identical bytes
		// reuse and overwrite the same file.
		String name = String.format("%08x.%s", Arrays.hashCode(bytes), suffix);
		File file = new File(dir, name);

		FileUtil.makeDirs(dir);
		// Returns null if decoding or writing fails, and the picker callback turns null into code
		// 1.
		if(FileUtil.writeBytes(file, bytes))
		{
			return file.getAbsolutePath();
		}

		return null;
	}

	/**
	 * 截屏
	 */
	private void openScreenShot(String bayType)
	{
		// The bay type comes from the command text; the other two arguments are passed empty.
		ScreenShotActivity.start(this, bayType, "", "");
	}

	/**
	 * File URI of the latest temp photo from createTempPhotoUri. It is cleared when a gallery or
	 * camera pick starts and read by onActivityResult for camera request 200.
	 */
	private Uri pendingImageUri;

	/**
	 * 从相册选择
	 */
	private void pickFromGallery()
	{
		try
		{
			pendingImageUri = null;
			Intent intent = new Intent(Intent.ACTION_PICK,
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			// Request 100: onActivityResult passes the returned content URI straight to cropImage.
			startActivityForResult(intent, 100);
		}
		catch (ActivityNotFoundException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * 从相机拍摄
	 */
	private void captureFromCamera()
	{
		pendingImageUri = null;
		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		// With no camera app the request is skipped silently and no temp file is created.
		if (cameraIntent.resolveActivity(getPackageManager()) != null) {
			// The camera writes the full photo into the temp file; onActivityResult then crops
			// pendingImageUri, because the result data may carry no URI.
			cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, createTempPhotoUri());
			startActivityForResult(cameraIntent, 200);
		}
	}

	/**
	 * 关闭网络变化监听器
	 */
	private void unregisterNetworkReceiver()
	{
		try
		{
			unregisterReceiver(networkReceiver);
		}
		catch (IllegalArgumentException e)
		{
			// 非任务根时onCreate提前返回，监听器未注册
			Log.w(TAG, "network receiver was not registered", e);
		}
	}

	/**
	 * 缓存图片
	 * @param url
	 * @param type
	 */
	private void cachePromotionImage(final String url, int type)
	{
		// Without storage permission the call is retried from onGranted with the same url and
		// type; a denial reports false to JS and shows a toast.
		if(!PermissionManager.hasPermissions(this, PermissionManager.storagePermissions))
		{
			PermissionManager.requestPermissions(this, PermissionManager.storagePermissions, new PermissionCallback()
			{
				@Override
				public void onDenied(String[] permissions)
				{
					notifyCachePromotionResult(false, url);
					UiUtil.showToast(getString(R.string.save_image_permission_tips), Toast.LENGTH_SHORT);
				}

				@Override
				public void onGranted(String[] permissions)
				{
					cachePromotionImage(url, type);
				}
			});
			return;
		}

		final String packageName = EngineBridge.getPackageName();
		final String channel = EngineBridge.getChannel();
		// The file name is package_channel_basename with .jpg and .png removed and .jpg appended.
		// For example, .../promo.png with package p and channel c gives p_c_promo.jpg. The stored
		// file is always JPEG, whatever the source format.
		final String fileName = String.format("%s_%s_%s.jpg",
				packageName,
				channel,
				url.substring(url.lastIndexOf("/") + 1)
						.replace(".jpg", "")
						.replace(".png", ""));

		// An empty url reports false to JS with an empty url.
		if(TextUtils.isEmpty(url) || TextUtils.isEmpty(fileName))
		{
			notifyCachePromotionResult(false, "");
			return;
		}

		// Key package_channel_type_url holds the last url requested for this type. A request with
		// the same url reports success at once, without downloading or checking that the file
		// still exists.
		String oldUrl = EngineBridge.getStringFromPreference(String.format(
				"%s_%s_%s_url", packageName, channel, String.valueOf(type)));
		if(TextUtils.isEmpty(oldUrl))
		{
			EngineBridge.saveStringToPreference(String.format(
					"%s_%s_%s_url", packageName, channel, String.valueOf(type)), url);
		}
		else if(oldUrl.equals(url))
		{
			notifyCachePromotionResult(true, url);
			return;
		}
		else
		{
			// A new or changed url is recorded before the download; the failure paths below reset
			// it to empty, so the next request downloads again.
			EngineBridge.saveStringToPreference(String.format(
					"%s_%s_%s_url", packageName, channel, String.valueOf(type)), url);
		}

		// The key without the _url suffix maps the type to its file name, which loadCachedBitmap
		// reads back.
		EngineBridge.saveStringToPreference(String.format(
				"%s_%s_%s", packageName, channel, String.valueOf(type)), fileName);

		// The download runs on an AsyncTask background thread; results are reported through
		// evaluateJs, which queues them onto the GL thread.
		new AsyncTask<Void, Void, Void>()
		{
			@Override
			protected Void doInBackground(Void... voids)
			{
				try
				{
					URL imgUrl = new URL(url);
					HttpURLConnection conn = (HttpURLConnection)imgUrl.openConnection();
					// Five-second connect timeout.
					conn.setConnectTimeout(5 * 1000);
					conn.setRequestMethod("GET");
					InputStream inStream = conn.getInputStream();
					if(conn.getResponseCode() == HttpURLConnection.HTTP_OK)
					{
						ByteArrayOutputStream outStream = new ByteArrayOutputStream();
						byte[] buffer = new byte[1024];
						int len = -1;
						// Reads the whole body into memory in 1 KB chunks.
						while ((len = inStream.read(buffer)) != -1)
						{
							outStream.write(buffer, 0, len);
						}
						outStream.close();
						inStream.close();

						byte[] data = outStream.toByteArray();
						// The image is decoded and re-encoded as JPEG at quality 80 under fileName
						// in the app files directory, replacing any earlier file with that name.
						Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);

						File localFile = new File(getFilesDir(), fileName);
						FileOutputStream fos = new FileOutputStream(localFile);
						bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
						fos.flush();
						fos.close();

						Log.d("cocos2d-x", "图片缓存成功：" + localFile.getAbsolutePath());
						notifyCachePromotionResult(true, url);
					}
					else
					{
						// A non-200 status reports failure and clears the stored url.
						notifyCachePromotionResult(false, url);
						EngineBridge.saveStringToPreference(String.format(
								"%s_%s_%s_url", packageName, channel, String.valueOf(type)), "");
					}
				}
				catch (Exception e)
				{
					// Any exception, including the one from a null bitmap when the body cannot be
					// decoded, deletes the partial file, clears the url and reports false.
					e.printStackTrace();
					File localFile = new File(getFilesDir(), fileName);
					localFile.delete();
					EngineBridge.saveStringToPreference(String.format(
							"%s_%s_%s_url", packageName, channel, String.valueOf(type)), "");
					notifyCachePromotionResult(false, url);
				}
				return null;
			}
		}.execute();
	}

	/**
	 * 记录通知消息
	 * @param intent
	 */
	private void logNotificationIntent(Intent intent, boolean create)
	{
		if (intent == null)
		{
			return;
		}
		// Logs whether the intent came through onCreate or onNewIntent, along with its pushInfoStr
		// extra.
		Log.i("Notification", create ? "startNotification===create" : "startNotification===newIntent");
		Log.i("Notification", "startNotification===pushInfoStr=" + intent.getStringExtra("pushInfoStr"));
	}

	private void requestStoragePermission()
	{
		// Asks at most once per install: the flag is saved before the request, so a denial is
		// never asked again from here. If the permissions are already granted, there is no prompt
		// and the flag is not set.
		if (AppPrefs.getBoolean(getBaseContext(),
				"is_ever_request_storage_permissions", false)
				|| PermissionManager.hasPermissions(getBaseContext(),
				PermissionManager.storagePermissions))
		{
			return;
		}

		AppPrefs.putBoolean(getBaseContext(),
				"is_ever_request_storage_permissions", true);

		PermissionManager.requestPermissions(
				this,
				PermissionManager.storagePermissions,
				new PermissionCallback() {
					@Override
					public void onGranted(String[] permissions)
					{
						// onCreate has already initialized DeviceInfo once; it is initialized
						// again after the grant.
						DeviceInfo.init(getBaseContext());
					}

					@Override
					public void onDenied(String[] permissions) {
					}
				});
	}

	private void sendPhotoPickedResult(JSONObject result) {
		// Adds a device field from DeviceInfo.toJson; if that fails, the error is only logged and
		// the result is still sent.
		if(result != null) {
			try {
				result.put("device", DeviceInfo.toJson());
			} catch (Exception e) {
				Log.d(TAG, "fail to append device info json", e);
			}
		}
		// The JSON text goes in as a quoted JS string, not an object literal, so JS receives a
		// string to parse; a null result sends "{}".
		evaluateJs(String.format("cc.onPhotoPickedFromGallery(%s)", jsString(result == null ? "{}" : result.toString())));
	}

	/**
	 * 处理游戏命令
	 * @param command
	 */
	private void handleGameCommand(String command) {
		Uri commandUri = Uri.parse(command);
		String query = commandUri.getQuery();
		String commandName = commandUri.getHost();
		final Bundle params = parseQueryBundle(query);

		if(TextUtils.equals("url", commandName))
		{
			// The target URL is everything after the prefix, including its own query; if the
			// prefix does not match, the whole command is passed.
			final String url = command.replace("gamecity://url?url=", "");
			Runnable runnable = new Runnable()
			{
				@Override
				public void run()
				{
					Intent intent = new Intent(HomeActivity.this, BayWebViewActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra("url", url);
					startActivity(intent);
				}
			};
			// The activity start is posted to the UI thread through UiUtil.runOnUiThread.
			UiUtil.runOnUiThread(runnable);
		}
		else if(TextUtils.equals("command", commandName))
		{
			// Unknown cmd values are ignored.
			String jsCommand = params.getString("cmd");
			if(TextUtils.equals("quit_game", jsCommand))
			{
				handleQuitGame();
			}
			else if(TextUtils.equals("start_watch_network", jsCommand))
			{
				// Turns on network notifications and reports the engine version to JS, giving
				// cc.onNativeVersion(6).
				isWatchingNetwork = true;
				evaluateJs(String.format("cc.onNativeVersion(%s)", nativeVersion));
			}
			else if(TextUtils.equals("network_state_changed", jsCommand))
			{
				notifyNetworkStateChanged();
			}
		}
		else if(TextUtils.equals("h5", commandName))
		{
			final String url = command.replace("gamecity://h5?url=", "");
			Runnable runnable = new Runnable() {
				@Override
				public void run()
				{
					openH5Url(url);
				}
			};
			UiUtil.runOnUiThread(runnable);
		}
		else if(TextUtils.equals("service", commandName))
		{
			try
			{
				// Request 400: onActivityResult uploads the picked image as a chat image; a launch
				// failure is only logged.
				Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(intent, 400);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		else if(TextUtils.equals("screen_shot_action", commandName))
		{
			openScreenShot(command.replace("gamecity://screen_shot_action?bayType=", ""));
		}
		else if(TextUtils.equals("hide_splash", commandName))
		{
			hideSplash();
		}
		else if(TextUtils.equals("on_h5_back", commandName))
		{
			// The requestCode text after the prefix reaches JS as a quoted string.
			evaluateJs(String.format("cc.onH5Back(%s)", jsString(command.replace("gamecity://on_h5_back?requestCode=", ""))));
		}
		else if(TextUtils.equals("on_close_webview", commandName))
		{
			Log.d(TAG, "onCloseWebview");
			evaluateJs("cc.onCloseWebview()");
		}
		else if(TextUtils.equals("dispose_push_notification", commandName))
		{
			evaluateJs("cc.onNativeDisposePushNotification()");
		}
		else if(TextUtils.equals("shortcut", commandName))
		{
			// Creates and then updates the shortcut for the same url.
			String url = command.replace("gamecity://shortcut?url=", "");
			ShortcutUtil.createShortcut(url);
			ShortcutUtil.updateShortcut(url);
		}
		else if(TextUtils.equals("pick_photo_from_gallery", commandName))
		{
			// These -1 and null values are passed on when params is absent or cannot be parsed.
			long originalMaxSize = -1, compressMaxSize = -1;
			String[] supportedFormat = null;

			final String params_json = commandUri.getQueryParameter("params");
			if(!TextUtils.isEmpty(params_json))
			{
				try
				{
					JSONObject json = new JSONObject(params_json);
					originalMaxSize = json.optLong("original_max_size", -1);
					compressMaxSize = json.optLong("compress_max_size", -1);

					JSONArray array = json.optJSONArray("supported_format");
					if(array != null)
					{
						supportedFormat = new String[array.length()];
						for(int i = 0; i < array.length(); i++)
						{
							// Non-string entries become empty strings instead of being skipped.
							supportedFormat[i] = array.optString(i, "");
						}
					}
				}
				catch (Exception e)
				{
					Log.e(TAG, "parse pick photo params failed: " + params_json, e);
				}
			}

			// Codes sent to JS: 0 with a file path on success, 1 on a pick or save failure, and 2
			// on cancel; msg carries the source or the error text.
			PhotoPicker.pick(this, originalMaxSize, compressMaxSize, supportedFormat, new PhotoPicker.PickListener() {
				@Override
				public void onSuccess(byte[] buf, String source) {
					try {
						String path = saveBitmapBytes(buf);

						JSONObject json = new JSONObject();
						json.put("msg", source);
						if(path != null) {
							json.put("code", 0);
							json.put("file", path);
						} else {
							json.put("code", 1);
							Toast.makeText(getApplicationContext(), R.string.pick_photo_fail_on_normal_error, Toast.LENGTH_SHORT).show();
						}

						sendPhotoPickedResult(json);
					} catch (Exception e) {
						Log.e(TAG, "Fail to submit success message after picking photo from gallery", e);
						Toast.makeText(getApplicationContext(), R.string.pick_photo_fail_on_normal_error, Toast.LENGTH_SHORT).show();
					}
				}

				@Override
				public void onFailure(int code, String error) {
					try {
						JSONObject json = new JSONObject();
						json.put("code", 1);
						json.put("error", code);
						json.put("msg", error);
						sendPhotoPickedResult(json);
					} catch(Exception e) {
						Log.e(TAG, "Fail to submit error message after picking photo from gallery", e);
						Toast.makeText(getApplicationContext(), R.string.pick_photo_fail_on_normal_error, Toast.LENGTH_SHORT).show();
					}
				}

				@Override
				public void onCancel(String source) {
					try {
						JSONObject json = new JSONObject();
						json.put("code", 2);
						json.put("msg", source);
						sendPhotoPickedResult(json);
					} catch (Exception e) {
						Log.e(TAG, "Fail to submit cancel message after picking photo from gallery", e);
						Toast.makeText(getApplicationContext(), R.string.pick_photo_fail_on_normal_error, Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
		else if(TextUtils.equals("clear_photo_from_gallery", commandName))
		{
			// Deletes whatever path follows the prefix; an empty path is ignored.
			String path = command.replace("gamecity://clear_photo_from_gallery?path=", "");
			if(!TextUtils.isEmpty(path))
			{
				Log.d(TAG, "[HomeActivity] clear photo from gallery: " + path);
				FileUtil.deleteFile(new File(path));
			}
		}
	}

	private void handleGameCommandWithParams(String command, Map params){
		// Map values are checked with instanceof, and a branch does nothing when they do not
		// match; for example, a type sent as a Long or Double instead of an Integer is ignored.
		String commandName = Uri.parse(command).getHost();
		/**
		 * 缓存推广图片
		 */
		if(TextUtils.equals("cache_promotion_image", commandName))
		{
			final Object url = params.get("url");
			Object type = params.get("type");
			if(url instanceof String &&
					type instanceof Integer)
			{
				cachePromotionImage((String)url, (Integer)type);
			}
		}
		/**
		 * 圣诞红通活动
		 */
		else if(TextUtils.equals("save_image_to_gallery", commandName))
		{
			Object bgToUrl = params.get("bgToUrl");
			Object viewToUrl = params.get("viewToUrl");
			if(bgToUrl instanceof String &&
					viewToUrl instanceof String)
			{
				openChristmasActivity((String)bgToUrl, (String)viewToUrl);
			}
		}
		/**
		 * 保存图片并复制链接
		 */
		else if(TextUtils.equals("save_image_to_album_and_copy_link", commandName))
		{
			Object url = params.get("url");
			Object type = params.get("type");
			if(url instanceof String &&
					type instanceof Integer)
			{
				saveImageToAlbumAndCopyLink((String)url, (Integer)type);
			}
		}
		/**
		 * 打开H5
		 */
		else if(TextUtils.equals("open_url_by_bay_browser", commandName))
		{
			Object url = params.get("url");
			Object sceneType = params.get("pggType");
			Object code = params.get("pggCode");
			Object floatWindow = params.get("pggFloatWindow");
			// Only url and pggType are type-checked; pggCode and pggFloatWindow may be absent and
			// then pass as null.
			if(url instanceof String &&
					sceneType instanceof String)
			{
				openH5Browser((String)url, (String)sceneType, (String)code, (String)floatWindow);
			}
		}
		/**
		 * 获取图片地址
		 */
		else if(TextUtils.equals("get_image_url", commandName))
		{
			// The url key carries an id, which is handed to ImageHelper.requestUrl.
			Object id = params.get("url");
			if(id instanceof String)
			{
				requestImageUrl((String)id);
			}
		}
		/**
		 * 上传日志结果
		 */
		else if(TextUtils.equals("onUploadLogResult", commandName))
		{
			// logId is quoted, while the result Boolean is inserted unquoted, so a missing result
			// prints as null.
			evaluateJs(String.format("cc.onUploadLogResult(%s, %s)",
					jsString(String.valueOf((String)params.get("logId"))), (Boolean)params.get("result")));
		}

	}

	private Uri createTempPhotoUri() {
		// The temp file goes in the app's external Pictures directory with a millisecond timestamp
		// name. Each call makes a new file and replaces pendingImageUri.
		File filesDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		String name = System.currentTimeMillis() + ".jpg";
		File photo = new File(filesDir, name);
		FileUtil.createFile(photo);
		pendingImageUri = Uri.fromFile(photo);
		return pendingImageUri;
	}

	private void shareQrCode(final int type,
							 final String content,
							 final int size,
							 final int left,
							 final int top)
	{
		// Same pattern as cachePromotionImage: request the permission, then re-enter with the same
		// arguments on grant. A denial only shows a toast, and JS gets no save callback.
		if(!PermissionManager.hasPermissions(this,
				PermissionManager.storagePermissions))
		{
			PermissionManager.requestPermissions(this,
					PermissionManager.storagePermissions,
					new PermissionCallback()
			{
				@Override
				public void onDenied(String[] permissions)
				{
					UiUtil.showToast(getString(R.string.save_image_permission_tips),
							Toast.LENGTH_SHORT);
				}

				@Override
				public void onGranted(String[] permissions)
				{
					shareQrCode(type, content, size, left, top);
				}
			});
			return;
		}

		// The bitmap is built in doInBackground; saving and the JS callback happen in
		// onPostExecute on the UI thread.
		new QrSaveTask(type, content, size, left, top).execute();
	}

	private Bundle parseQueryBundle(String query)
	{
		Bundle bundle = new Bundle();
		try
		{
			if(!TextUtils.isEmpty(query))
			{
				// A pair needs exactly one =, so pairs like a or a=b=c are dropped, values stay
				// URL-encoded, and later keys overwrite earlier ones. Example: cmd=quit_game&x
				// gives {cmd: quit_game}.
				String[] pairs = query.split("&");
				if(pairs != null && pairs.length > 0)
				{
					for(String pair : pairs)
					{
						String[] keyValue = pair.split("=");
						if(keyValue != null && keyValue.length == 2)
						{
							bundle.putString(keyValue[0], keyValue[1]);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return bundle;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		/** Lifecycle回调 */
		ActivityLifecycleHub.getInstance().onActivityResult(requestCode, resultCode, data);

		// PhotoPicker sees results first; when it claims the request code, the branches below are
		// skipped.
		if (PhotoPicker.onActivityResult(this, requestCode, resultCode, data)) {
			return;
		}

		if (requestCode == 100 && resultCode == RESULT_OK)
		{
			// Gallery pick (100): with no data URI there is nothing to crop.
			if (data == null || data.getData() == null)
				return;

			Uri uri = data.getData();
			cropImage(uri);
		}
		else if (requestCode == 200 && resultCode == RESULT_OK)
		{
			// Camera capture (200) crops the stored temp URI rather than the result data.
			if (pendingImageUri == null)
				return;

			cropImage(pendingImageUri);
		}
		else if (requestCode == 300 && resultCode == RESULT_OK)
		{
		}
		/** 上传聊天图片 */
		else if(requestCode == 400 && resultCode == RESULT_OK)
		{
			// Chat image pick (400).
			uploadChatImage(data.getData());
		}
	}

	@Override
	public void onBackPressed()
	{
		/** Lifecycle回调 */
		ActivityLifecycleHub.getInstance().onBackPressed();
		// The hub is notified before the default back handling, which may finish the activity.
		super.onBackPressed();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		Log.d(TAG, "onConfigurationChanged: "
				+ "screen=" + newConfig.screenWidthDp + "x" + newConfig.screenHeightDp + "dp"
				+ " smallest=" + newConfig.smallestScreenWidthDp + "dp densityDpi=" + newConfig.densityDpi);

		/** Lifecycle回调 */
		ActivityLifecycleHub.getInstance().onConfigurationChanged(newConfig);
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.d(TAG, "onCreate()");

		// A second instance launched into an existing task finishes here before any setup, and
		// onDestroy checks isTaskRoot the same way.
		if (!this.isTaskRoot()) {
			finish();
			return;
		}

		requestStoragePermission();
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// mFrameLayout is inherited from Cocos2dxActivity. The full-screen splash covers the GL
		// view until JS sends hide_splash.
		if(mFrameLayout != null) {
			splashView = new ImageView(this);
			splashView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			splashView.setImageResource(R.drawable.splash_bg);
			splashView.setScaleType(ImageView.ScaleType.FIT_XY);
			mFrameLayout.addView(splashView);
		}

		EngineBridge.init(this);

		DeviceDebugTracker.getInstance().collectDeviceParams();

		/** Lifecycle回调 */
		ActivityLifecycleHub.getInstance().onCreate(this);

		// initLocalStorage must come before checkAppVersion, which writes apk_version_code into
		// localstorage. checkAppVersion clears channel and app name on upgrade, so the ensure
		// calls after it fill them in again.
		initLocalStorage();
		checkAppVersion(this);

		/** 渠道号为空时写入 */
		ensureChannel();

		/** AppName为空时写入 */
		ensureAppName();

		DeviceInfo.init(this);

		logNotificationIntent(getIntent(), true);

		// From here on, update receives commands from the three observables.
		registerObservers();

		registerNetworkReceiver();
	}

	@Override
	public Cocos2dxGLSurfaceView onCreateView() {
		Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
		// Selects RGB 5-6-5 colour with no alpha, a 16-bit depth buffer and an 8-bit stencil
		// buffer.
		glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);

		/** Lifecycle回调 */
		ActivityLifecycleHub.getInstance().onCreateView(glSurfaceView, this);
		return glSurfaceView;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		/** 重复启动的实例没有初始化，不能清理共享的观察者 */
		if (!this.isTaskRoot()) {
			return;
		}

		/** Lifecycle回调 */
		ActivityLifecycleHub.getInstance().onDestroy();

		ObservableHub.getInstance().clear();
		unregisterNetworkReceiver();
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);

		logNotificationIntent(intent, false);

		/** Lifecycle回调 */
		ActivityLifecycleHub.getInstance().onNewIntent(intent);
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		/** Lifecycle回调 */
		ActivityLifecycleHub.getInstance().onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Forwarded so PermissionManager can run the PermissionCallback given with the matching
		// request.
		PermissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		/** Lifecycle回调 */
		ActivityLifecycleHub.getInstance().onRestart();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		/** Lifecycle回调 */
		ActivityLifecycleHub.getInstance().onRestoreInstanceState(savedInstanceState);

		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		/** Lifecycle回调 */
		ActivityLifecycleHub.getInstance().onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		/** Lifecycle回调 */
		ActivityLifecycleHub.getInstance().onSaveInstanceState(outState);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		/** Lifecycle回调 */
		ActivityLifecycleHub.getInstance().onStart();

		// isCocosGamePage is true only between onStart and onStop, while this activity is visible.
		EngineBridge.isCocosGamePage = true;
	}

	@Override
	protected void onStop() {
		super.onStop();

		/** Lifecycle回调 */
		ActivityLifecycleHub.getInstance().onStop();

		EngineBridge.isCocosGamePage = false;
	}

	@Override
	public void update(Observable o, Object arg)
	{
		/**
		 * 上传头像，选择图片源
		 */
		if(o instanceof UploadAvatarObservable)
		{
			// Arguments that are not an Integer are ignored.
			if(arg instanceof Integer)
				chooseImageSource((Integer)arg);
		}
		/**
		 * 处理命令
		 */
		else if(o instanceof CommandObservable)
		{
			handleGameCommand((String)arg);
		}
		/**
		 * 处理带参数的命令
		 */
		else if(o instanceof CommandMapObservable)
		{
			// Arguments that are not a CommandMessage are ignored.
			if(arg instanceof CommandMessage)
			{
				CommandMessage commandMessage = (CommandMessage)arg;
				handleGameCommandWithParams(commandMessage.uri, commandMessage.params);
			}
		}
	}

	public void hideSplash()
	{
		// Once the posted removal has run, splashView is null and later calls return here.
		if(splashView == null || mFrameLayout == null)
		{
			return;
		}

		UiUtil.runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				mFrameLayout.removeView(splashView);
				splashView = null;
			}
		});
	}

	/**
	 * 请求图片url
	 *
	 * @param id
	 */
	private void requestImageUrl(String id)
	{
		imageHelper.requestUrl(id);
	}

	private void uploadChatImage(Uri uri)
	{
		if(uri == null)
		{
			return;
		}

		// An image is sent only if it resolves to a file path and is at most 10 MB (10*1024*1024
		// bytes); otherwise the method returns silently or after a toast.
		String imagePath = ImageUtil.getPathFromUri(this, uri);
		if(imagePath == null)
		{
			return;
		}

		Log.d("cocos2d-x", "图片地址 ："+imagePath);
		File file = new File(imagePath);
		Log.d("cocos2d-x", "图片大小 ："+file.length());
		if(file.length() > 10*1024*1024)
		{
			Toast.makeText(this, "图片太大无法发送", Toast.LENGTH_SHORT).show();
			return;
		}

		BitmapFactory.Options opts = new BitmapFactory.Options();
		// The first decode reads only the dimensions. The loop then doubles inSampleSize until the
		// long side divided by it is at most 2048: for 5000x3000, 5000 and then 2500 are too
		// large, and 1250 fits, so the value is 4.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imagePath, opts);
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = 1;
		/** 长边缩到2048以内，大图不整张解码 */
		while(Math.max(opts.outWidth, opts.outHeight) / opts.inSampleSize > 2048)
		{
			opts.inSampleSize *= 2;
		}

		final Bitmap bitmap = BitmapFactory.decodeFile(imagePath, opts);

		/** 向服务器申请上传token */
		String url = AppPrefs.getString(this, "_common_host_server") + "/api/chat/v1/chat/up_info";
		String request = Uri.parse(url).buildUpon().build().toString();

		new HttpTask(request, "", new HttpCallback() {
			@Override
			public void onResult(int state, String msg, JSONObject result)
			{
				// A non-zero state or a null result ends without any message.
				if(state == 0 && result != null)
				{
					String path = result.optString("path_prefix");
					final String token = result.optString("token");
					Log.d("cocos2d-x", "token="+ token);
					// The object key is prefix/random-UUID.png, and the bytes come from
					// ImageUtil.toBytes at quality 60.
					final String key = path + "/" + UUID.randomUUID() + ".png";
					Log.i("cocos2d-x", "key=" + key);

					UploadManager uploadManager = new UploadManager();
					byte[] imageBytes = ImageUtil.toBytes(bitmap, 60);
					uploadManager.put(imageBytes, key, token,
							new UpCompletionHandler() {
								@Override
								public void complete(String key, ResponseInfo info, JSONObject response) {
									if(info.isOK())
									{
										Log.i("cocos2d-x", "上传成功" + (response == null ? "" : response.toString()));
										UiUtil.showToast("上传成功", Toast.LENGTH_SHORT);
										// JS gets the key echoed in the server response when there
										// is one, otherwise the key built here.
										if(response != null)
										{
											evaluateJs(String.format("cc.onImageUploaded(%s)", jsString(response.optString("key"))));
										}
										else
										{
											evaluateJs(String.format("cc.onImageUploaded(%s)", jsString(key)));
										}
									}
									else
									{
										UiUtil.showToast("上传失败", Toast.LENGTH_SHORT);
									}
								}
							}, new UploadOptions(null, null, false,
									new UpProgressHandler(){
										// Progress is ignored.
										@Override
										public void progress(String key, double percent){
										}
									}
									, null));
				}
			}
		}).execute();
	}

	private void ensureAppName()
	{
		// Writes the app name only when it is empty, as it is after checkAppVersion clears it on
		// upgrade.
		if(TextUtils.isEmpty(AppPrefs.getAppName(this)))
		{
			AppPrefs.setAppName(this, getString(R.string.app_name));
		}
	}

	private void ensureChannel()
	{
		// Writes the channel from AppInfo only when it is empty, as it is after an upgrade.
		if(TextUtils.isEmpty(AppPrefs.getChannel(this)))
		{
			AppPrefs.setChannel(this, AppInfo.getChannel(this));
		}
	}

	/**
	 * 交叉映射，Java写入的记录，需要写入Cocos2d-x中的LocalStorage
	 */
	public void checkAppVersion(Context cxt)
	{
		// If the package lookup fails, versionCode stays 0 and triggers a reset only when the
		// stored code is below 0.
		int versionCode = 0;
		try
		{
			PackageInfo packageInfo = cxt.getPackageManager()
					.getPackageInfo(cxt.getPackageName(), 0);
			versionCode = packageInfo.versionCode;
		}
		catch (Exception e) {}

		int savedVersionCode = AppPrefs.getVersionCode(cxt);
		// When the installed code is higher than the stored one, channel and app name are cleared
		// so ensureChannel and ensureAppName write them again, and the new code is copied into
		// Cocos localstorage for JS.
		if (versionCode > savedVersionCode) {
			AppPrefs.setVersionCode(cxt, versionCode);
			AppPrefs.setChannel(cxt, null);
			AppPrefs.setAppName(cxt, null);
			Cocos2dxLocalStorage.setItem("apk_version_code", String.valueOf(versionCode));
		}
	}

	/**
	 * @return 返回值表示：图片是否保存成功
	 * 保存图片到系统相册
	 */
	public boolean saveBitmapToCameraAlbum(Bitmap bitmap, boolean pNeedToastMsg)
	{
		boolean saveState = false;
		FileOutputStream fos = null;
		if (bitmap != null)
		{
			// Saves into the public DCIM/Camera folder under a timestamp name at JPEG quality 60,
			// then asks the media scanner to index the file.
			File path = new File(
					Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
					"Camera");
			File file = new File(path, System.currentTimeMillis() + ".jpg");

			FileUtil.makeDirs(path);
			try
			{
				fos = new FileOutputStream(file);
				// saveState reflects the compress result only; if flush or close throws
				// afterwards, the error is logged and the compress result is kept.
				saveState = bitmap.compress(Bitmap.CompressFormat.JPEG, 60, fos);
				fos.flush();
				fos.close();
				Uri uri = Uri.fromFile(file);
				// 通知系统相册刷新
				sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
			}
			catch (Exception e)
			{
				Log.e(TAG, "Fail to save image file: " + file.getAbsolutePath(), e);
			}
			finally
			{
				// Closes the stream when an exception skipped the explicit close.
				IoUtils.closeQuietly(fos);
			}
		}

		// A null bitmap returns false and, if requested, shows the failure toast.
		if (pNeedToastMsg)
		{
			UiUtil.showToast(saveState ? "已保存图片至相册" : "保存图片失败，请稍后重试。", Toast.LENGTH_SHORT);
		}

		return saveState;
	}

	/**
	 * 二维码分享任务
	 */
	private abstract class QrBitmapTask extends AsyncTask<Void, Void, Bitmap>
	{
		/**
		 * kind selects the layout, size is the QR edge in pixels, and insetLeft/insetTop place the
		 * QR layer on the background.
		 */
		protected final int kind, size, insetLeft, insetTop;
		protected final String content;

		public QrBitmapTask(int kind, String content, int size, int left, int top)
		{
			this.kind = kind;
			this.content = content;
			this.size = size;
			this.insetLeft = left;
			this.insetTop = top;
		}

		@Override
		protected Bitmap doInBackground(Void... voids)
		{
			Log.d("cocos2d-x", "开始生成二维码图片分享");
			Bitmap result = null;
			// Kind 3 returns the bare QR code. The other kinds need the background cached by
			// cachePromotionImage and return null without it, which the save step reports as a
			// failure.
			if (kind == PROMOTER_PGG_CHRISTMAS_RED_PASS)
			{
				return QrCodeGenerator.generate(size, content);
			}
			else
			{
				Bitmap imageBitmap = loadCachedBitmap(kind);
				if(imageBitmap == null)
				{
					Log.d("cocos2d-x", "本地无缓存图片");
				}
				else
				{
					Log.d("cocos2d-x", "使用缓存图片：" + kind);
					Bitmap qrBitmap = QrCodeGenerator.generate(size, content);
					Log.d("cocos2d-x", "qrBitmap = " + qrBitmap.getWidth() + "， " + qrBitmap.getHeight());
					Drawable[] layers = new Drawable[2];
					layers[0] = new BitmapDrawable(getResources(), imageBitmap);
					layers[1] = new BitmapDrawable(getResources(), qrBitmap);
					Log.d("cocos2d-x", "drawable1：" + layers[0].getIntrinsicWidth() + "," + layers[0].getIntrinsicHeight());
					Log.d("cocos2d-x", "drawable2：" + layers[1].getIntrinsicWidth() + "," + layers[1].getIntrinsicHeight());
					LayerDrawable layerDrawable = new LayerDrawable(layers);
					((BitmapDrawable)layers[1]).setGravity(Gravity.TOP | Gravity.LEFT);
					layerDrawable.setLayerInset(0, 0, 0, 0, 0);
					// Layer 1 is shifted by the insets, e.g. type 1 starts the QR at x 468, y 1032
					// on the background.
					layerDrawable.setLayerInset(1, insetLeft, insetTop, 0, 0);
					Log.d("cocos2d-x", "LayerDrawable宽高：" + layerDrawable.getIntrinsicWidth() + "," + layerDrawable.getIntrinsicHeight());

					// The output takes the layer's intrinsic size, the larger of the background
					// size and the inset plus QR size on each axis. For example, a 1080-wide
					// background with 468 plus 212 gives 1080. RGB_565 drops alpha.
					result = Bitmap.createBitmap(layerDrawable.getIntrinsicWidth(),
							layerDrawable.getIntrinsicHeight(),
							Bitmap.Config.RGB_565);
					Canvas canvas = new Canvas(result);
					layerDrawable.setBounds(0,0, layerDrawable.getIntrinsicWidth(), layerDrawable.getIntrinsicHeight());
					layerDrawable.draw(canvas);
				}
			}

			return result;
		}
	}

	/**
	 * 二维码分享图片
	 */
	private class QrSaveTask extends QrBitmapTask
	{
		public QrSaveTask(int kind, String content, int size, int left, int top)
		{
			super(kind, content, size, left, top);
		}

		@Override
		protected void onPostExecute(Bitmap bitmap)
		{
			onBitmapCreated(bitmap);
		}

		protected void onBitmapCreated(Bitmap bitmap)
		{
			// Both branches save without a toast and send 1 or 0: kind 3 calls
			// cc.onQrCodeSaveAlbum and the others cc.onPromoterSaveAlbum.
			if (kind == PROMOTER_PGG_CHRISTMAS_RED_PASS)
			{
				int result = saveBitmapToCameraAlbum(bitmap, false) ? 1 : 0;
				evaluateJs(String.format("cc.onQrCodeSaveAlbum(%d)", result));
			}
			else
			{
				int result = saveBitmapToCameraAlbum(bitmap, false) ? 1 : 0;
				evaluateJs(String.format("cc.onPromoterSaveAlbum(%d)", result));
			}
		}
	}

	/**
	 * Reads the file name that cachePromotionImage stored under package_channel_type. A missing
	 * name or file returns null, and so does a file that cannot be decoded.
	 */
	private Bitmap loadCachedBitmap(int imageType)
	{
		/** 提取缓存的图片 */
		String cachedFileName = EngineBridge.getStringFromPreference(String.format("%s_%s_%s",
				EngineBridge.getPackageName(),
				EngineBridge.getChannel(),
				String.valueOf(imageType)));
		Bitmap imageBitmap = null;
		if(cachedFileName != null)
		{
			File localFile = new File(getFilesDir(), cachedFileName);
			if(localFile.exists())
			{
				imageBitmap = BitmapFactory.decodeFile(localFile.getAbsolutePath());
			}
		}
		return imageBitmap;
	}
}
