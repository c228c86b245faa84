/*
 * Hosts the game as an Android activity: it loads the native cocos2djs library, creates the GL
 * surface and offers public methods that take a JSONObject of parameters and answer through
 * SendMessageToJS under a named callback. Requests go out to UCGameSDK, UMGameAgent, AlarmManager,
 * an asset video overlay, a web dialog or an update downloader. Methods without a JSONObject
 * parameter, such as initSucc, loginSucc and paySuccess, turn SDK outcomes into those callback
 * messages. Fields set in onCreate (instance, group, wakeLock) or in downloadAPK (the update path
 * and link) are later read by UI-thread runnables, lifecycle hooks and the download thread.
 */
package com.sydavex.jmsg;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.util.Log;
import android.view.ViewGroup;

import com.easyjsb.classes.AndroidJSBHelper;
import com.easyndk.classes.AndroidNDKHelper;
import com.umeng.analytics.game.UMGameAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.json.JSONException;
import org.json.JSONObject;

public class jmsg extends Cocos2dxActivity implements VideoView.OnFinishListener{

	/**
	 * Most log lines use this tag; setNotify, playMp4 and the lifecycle hooks log some lines under
	 * other tags.
	 */
	private String TAG = "UC";
	/**
	 * Set in onCreate; together with Update_SavePath it names the single file that downloadAPK
	 * writes and installAPK opens.
	 */
	private String Update_APKName;
	/**
	 * Set by downloadAPK before its worker thread starts; installAPK depends on it, and with a
	 * null path new File(null, name) resolves to a bare relative "jmsg.apk".
	 */
	private String Update_SavePath;
	private String Update_link;

	/**
	 * Holds the overlay that is playing; onVideoFinish sets it back to null.
	 */
	private VideoView videoView;
	/**
	 * The window's decor view; video overlays are added to it and removed from it.
	 */
	private ViewGroup group;
	/**
	 * The data URI of the launching intent, or null when the app was started without one; sdkInit
	 * passes it as "pullup".
	 */
	private String pullupInfo;
	/**
	 * Set to this in onCreate; runnables use it to post work to the UI thread and to start the
	 * installer.
	 */
	private jmsg instance;

	static {
		// Loaded once per class load, before any engine code that needs the native library.
		System.loadLibrary("cocos2djs");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AndroidNDKHelper.SetNDKReciever(this);
		instance = this;
		powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);  
		// Created here but held only from onResume to onPause, so the screen stays on only while
		// the activity is in the foreground.
		wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "My Lock");  
		group = (ViewGroup)this.getWindow().getDecorView();
		UMGameAgent.setDebugMode(true);
		UMGameAgent.init(this);
		Update_APKName = "jmsg.apk";
		//拉起信息
		Intent intent = getIntent();
		pullupInfo = intent.getDataString();
		//被带到前台时结束重复创建的Activity
		if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {  
	            Log.i(TAG, "onCreate with flag FLAG_ACTIVITY_BROUGHT_TO_FRONT");
	            mRepeatCreate = true;
	            finish();
		}
	}

	/**
	 * Points the SDK at this activity before init, then sends fixed init values plus the pullup
	 * string; the prms argument is not read.
	 */
	public void sdkInit(JSONObject prms){
		Log.d(TAG, "Init SDK....");
		UCGameSDK.setGameActivity(this);
		try {
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("cpId",72776);
			jsonObj.put("gameId",926133);
			jsonObj.put("serverId", 0);
			jsonObj.put("enablePayHistory", true);
			jsonObj.put("enableUserCharge", false);
			jsonObj.put("orientation", 1);
			jsonObj.put("pullup", pullupInfo);
			UCGameSDK.initSDK(jsonObj);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void initSucc(){
		Log.d(TAG, "初始化完成，进入游戏....");
		// Sends a null payload, which SendMessageToJS passes on as it stands.
		SendMessageToJS("cbInit", null);
	}

	public String getChannel(){
		String msg="";
		try {
			// UMENG_CHANNEL is read first. SYDAVEX_CHANNEL is used when that is empty or absent, and
			// the result is null if neither key is set.
			msg = this.getPackageManager().getApplicationInfo(this.getPackageName(),PackageManager.GET_META_DATA).metaData.getString("UMENG_CHANNEL");
		} catch (PackageManager.NameNotFoundException e) {
		}
		try {
			// Checking "".equals(msg) first keeps this test from throwing when msg is null.
			if("".equals(msg)||null==msg){
				msg = this.getPackageManager().getApplicationInfo(this.getPackageName(),PackageManager.GET_META_DATA).metaData.getString("SYDAVEX_CHANNEL");
			}
		} catch (PackageManager.NameNotFoundException e) {
		}

		return msg;
	}

	@Override
	public void onResume() {
		super.onResume();
		UMGameAgent.onResume(this);
		// Each acquire here is paired with the release in onPause, so the lock is never held
		// twice.
		wakeLock.acquire(); 
		if (mRepeatCreate) {  
	          Log.i("onResume", "onResume is repeat activity!");  
	        }
	}
	
	@Override
	public void onPause() {
		super.onPause();
		UMGameAgent.onPause(this);
		wakeLock.release(); 
		if (mRepeatCreate) {  
	          Log.i(TAG, "onPause is repeat activity!");  
	        }
	}

	@Override
	public void onStop() {
		super.onStop();
		if (mRepeatCreate) {  
	          Log.i(TAG, "onStop is repeat activity!");  
	        }
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mRepeatCreate) {  
	          Log.i(TAG, "onDestroy is repeat activity!");  
	        }
	}

	@Override
	public Cocos2dxGLSurfaceView onCreateView() {
		Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
		// Requests RGB565 color with no alpha, a 16-bit depth buffer and an 8-bit stencil buffer.
		glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);

		return glSurfaceView;
	}

	public void login(JSONObject prms) {
		Log.d(TAG, "login....");
		UCGameSDK.login(null);
	}

	/**
	 * Both login outcomes use cbLogin: status "1" with the sid on success, status "2" with no sid
	 * on failure.
	 */
	public void loginSucc(String sid) {
		try {
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("status", "1");
			jsonObj.put("sid", sid);
			Log.d(TAG, "登录成功,sid: "+sid);
			SendMessageToJS("cbLogin", jsonObj);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The failure description is only logged and is not sent to script.
	 */
	public void loginFailed(String desc){
		try {
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("status", "2");
			Log.d(TAG, "登录失败: "+ desc);
			SendMessageToJS("cbLogin", jsonObj);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}


	public void logout(JSONObject prms) {
		Log.d(TAG, "logout....");
		UCGameSDK.logout(null);
	}

	/**
	 * Logout results also use cbLogin with status "1" or "2", and they carry no sid.
	 */
	public void logoutSucc(){
		try {
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("status", "1");
			Log.d(TAG, "退出登录....");
			SendMessageToJS("cbLogin", jsonObj);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void logoutFailed(){
		try {
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("status", "2");
			Log.d(TAG, "退出登录失败....");
			SendMessageToJS("cbLogin", jsonObj);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Uses the paySuccess callback with status "1"; the web-payment path in paySuccess() sends
	 * status "2" on the same callback.
	 */
	public void exitFromPay() {
		try {
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("status", "1");
			SendMessageToJS("paySuccess", jsonObj);
			Log.d(TAG, "exit pay");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * optString returns "" for a missing key, so the SDK gets empty strings for missing fields
	 * instead of missing keys.
	 */
	public void pay(JSONObject prms) {
		try {
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("callbackInfo", prms.optString("callbackInfo"));
			jsonObj.put("notifyUrl", prms.optString("notifyUrl"));
			jsonObj.put("amount", prms.optString("amount"));
			jsonObj.put("cpOrderId", prms.optString("cpOrderId"));
			jsonObj.put("accountId", prms.optString("accountId"));
			jsonObj.put("signType", prms.optString("signType"));
			jsonObj.put("sign", prms.optString("sign"));
			UCGameSDK.pay(jsonObj);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void setRoleData(JSONObject prms) {
		try {
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("roleId", prms.optString("roleId"));
			jsonObj.put("roleName", prms.optString("roleName"));
			// optInt gives 0 when roleLevel is missing or not numeric.
			jsonObj.put("roleLevel", prms.optInt("roleLevel"));
			jsonObj.put("roleCTime", prms.optString("roleCTime"));
			jsonObj.put("zoneId", prms.optString("zoneId"));
			jsonObj.put("zoneName", prms.optString("zoneName"));
			UCGameSDK.submitRoleData(jsonObj);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}


	/**
	 * Overload reached with parameters; "data" is always "SG_FL" and subChannel comes from the
	 * manifest metadata through getChannel(). getCid sends the same payload under a different
	 * callback.
	 */
	public void getChannel(JSONObject prms) {
		try {
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("data","SG_FL");
			jsonObj.put("subChannel",getChannel());
			SendMessageToJS("jsbcall_getChannel", jsonObj);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void getCid(JSONObject prms) {
		try {
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("data","SG_FL");
			jsonObj.put("subChannel",getChannel());
			SendMessageToJS("jsbcall_getCid", jsonObj);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void setNotify(JSONObject prms) {
		Calendar cal = Calendar.getInstance();
		// The delay is given in seconds: "60" gives now plus 60000 ms. A missing or non-numeric
		// delay makes parseInt throw NumberFormatException, and this method does not catch it.
		cal.setTimeInMillis(System.currentTimeMillis() + (Integer.parseInt(prms.optString("delay")) * 1000L));
		Intent intent=new Intent(this,NotificationReceiver.class);
		intent.putExtra("id",prms.optString("id"));
		intent.putExtra("showIfOnTop",prms.optString("showIfOnTop"));
		intent.putExtra("title",prms.optString("title"));
		intent.putExtra("content",prms.optString("content"));
		Log.d("setNotify", "time="+cal.getTimeInMillis());
		Log.d("setNotify", "showIfOnTop="+prms.optString("showIfOnTop"));
		Log.d("setNotify", "title="+prms.optString("title"));
		Log.d("setNotify", "content="+prms.optString("content"));
		// The parsed id is the request code. With FLAG_UPDATE_CURRENT, a second call with the same
		// id reuses the PendingIntent with the new extras, and am.set then replaces that id's
		// earlier alarm.
		PendingIntent pi=PendingIntent.getBroadcast(this, Integer.parseInt(prms.optString("id")), intent, PendingIntent.FLAG_UPDATE_CURRENT);  
		AlarmManager am=(AlarmManager)getSystemService(ALARM_SERVICE);   
		// RTC_WAKEUP fires at wall-clock time and wakes the device if it is asleep.
		am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(),pi);	
	}

	/**
	 * View work has to happen on the UI thread, so it is posted there. A url of "intro" plays the
	 * asset "intro.mp4".
	 */
	public void playMp4(final JSONObject prms) {
		if(instance!=null){
			instance.runOnUiThread(new Runnable() {
	            public void run() {
	            	try {
	            		Log.d("playMp4", prms.toString());
	            		String fileName = prms.get("url").toString()+".mp4";
	            		Log.d("playMp4", fileName);
						instance.playVideo(fileName);
					} catch (JSONException e) {
						e.printStackTrace();
					}
	        	}
	        });
		}
		
	}
	
	/**
	 * Must run on the UI thread. If openFd fails, the exception is printed and the empty view is
	 * still added. cbPlay is sent as soon as the view is added; the end of playback arrives later
	 * as cbPlayMp4 from onVideoFinish.
	 */
	public void playVideo(String fileName){
		videoView = new VideoView(this);
		videoView.setOnFinishListener(this);
		try {
			AssetFileDescriptor afd = this.getAssets().openFd(fileName);
			videoView.setVideo(afd);
		} catch (IOException e) {
			e.printStackTrace();
		}
		group.addView(videoView);
		// Puts the video surface above the GL surface, which is also a SurfaceView.
		this.videoView.setZOrderMediaOverlay(true);
		JSONObject obj = new JSONObject();
		try {
			obj.put("status", "1");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		AndroidJSBHelper.SendMessageToJS(this, "cbPlay", obj);
	}

	@Override
	public void onVideoFinish() {
		// Removing the view and dropping the reference lets the next playVideo start fresh.
		group.removeView(videoView);
    	videoView = null;
    	JSONObject obj = new JSONObject();
    	try {
    		obj.put("status", "1");
    	} catch (JSONException e) {
    		e.printStackTrace();
    	}
    	AndroidJSBHelper.SendMessageToJS(this, "cbPlayMp4", obj);  
	}

	public void exit(JSONObject prms) {
		Log.d(TAG, "exit....");
		finish();
		// System.exit ends the process at once, without waiting for the rest of the lifecycle
		// callbacks.
		System.exit(0);
	}
	
	public void setUMeng(JSONObject prms) {
		Log.d(TAG, "setUMeng....");
		UMGameAgent.setPlayerLevel(prms.optString("lv"));
	}
	
	public void tdSetAccount(JSONObject prms) {
		Log.d(TAG, "tdSetAccount....");
	}

	/**
	 * Schedules a relaunch of this activity 500 ms ahead and then kills the process.
	 * FLAG_CANCEL_CURRENT cancels any earlier pending restart with the same request code before
	 * the new one is made.
	 */
	public void restart(JSONObject prms) {
		Log.d(TAG, "restart....");
		Intent mStartActivity = new Intent(this, jmsg.class);
		int mPendingIntentId = 12324586;
		PendingIntent mPendingIntent = PendingIntent.getActivity(this, mPendingIntentId, mStartActivity,PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 500, mPendingIntent);
		System.exit(0);		
	}
	
	/**
	 * ACTION_VIEW lets the system choose a handler; if none exists, startActivity throws
	 * ActivityNotFoundException.
	 */
	public void openurl(JSONObject prms) {
		Log.d(TAG, "openurl...."+prms.optString("url"));
		Uri uri = Uri.parse(prms.optString("url"));
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(intent);
	}
	
	public void willExit(JSONObject prms) {
		Log.d(TAG, "willExit....");
		UCGameSDK.exit(null);
	}
	/**
	 * The single route for replies to script; prms may be null, as initSucc sends.
	 */
	public void SendMessageToJS(String callback, JSONObject prms) {
		Log.d(TAG,"SendMessageToJS");
		AndroidJSBHelper.SendMessageToJS(this, callback, prms);  
	}

	/**
	 * Returns true only when the archive parses, has signatures, declares this app's package name
	 * and has a signature set equal to the installed app's. Comparing HashSets ignores order and
	 * duplicates.
	 */
	private boolean hasOwnSignature(File apkfile) {
		PackageManager pm = getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(apkfile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null || archive.signatures.length == 0
				|| !getPackageName().equals(archive.packageName)) {
			return false;
		}
		try {
			PackageInfo own = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			if (own.signatures == null || own.signatures.length == 0) {
				return false;
			}
			return new HashSet<Signature>(Arrays.asList(own.signatures))
					.equals(new HashSet<Signature>(Arrays.asList(archive.signatures)));
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * A file with a mismatched signature is deleted and nothing is launched. A matching file opens
	 * the system installer in a new task, and then this process kills itself.
	 */
	public void installAPK() {  
		File apkfile = new File(Update_SavePath, Update_APKName);  
		if (apkfile.exists() && !hasOwnSignature(apkfile)) {
			Log.d(TAG, "update package signature mismatch");
			apkfile.delete();
			return;
		}
		if (apkfile.exists()) { 
			Intent i = new Intent(Intent.ACTION_VIEW);  
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.setDataAndType(Uri.parse("file://"+apkfile.toString()), "application/vnd.android.package-archive");  
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
			instance.startActivity(i);  
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}

	/**
	 * An already-downloaded file with a matching signature is installed right away; otherwise any
	 * stale file is deleted and a fresh copy is fetched on a background thread.
	 */
	public void downloadAPK(JSONObject prms) {
		Update_link = prms.optString("pack");
		// Gives, for example, "/storage/emulated/0/" and then "/storage/emulated/0/myupdate/".
		String sdpath = Environment.getExternalStorageDirectory() + "/";
		Update_SavePath = sdpath + "myupdate/";
		File apkfile = new File(Update_SavePath, Update_APKName);
		if (apkfile.exists() && hasOwnSignature(apkfile)) {  
	        installAPK();  
		}
		else{
			apkfile.delete();
			new Thread() {
				@Override
				public void run() {
					HttpURLConnection conn = null;
					InputStream is = null;
					FileOutputStream fos = null;
					try {
						// When external storage is not mounted, the thread does nothing and ends.
						if (Environment.getExternalStorageState().equals(
								Environment.MEDIA_MOUNTED)) {
							URL url = new URL(
									Update_link);
							conn = (HttpURLConnection) url
									.openConnection();
							// The 3-second limit covers only connecting, not reading; redirects
							// are not followed.
							conn.setConnectTimeout(3000);
							conn.setInstanceFollowRedirects(false);
							conn.connect();
							is = conn.getInputStream();

							File file = new File(Update_SavePath);
							if (!file.exists()) {
								// mkdir makes only the last directory level, which works here
								// because the storage root already exists.
								file.mkdir();
							}
							File apkFile = new File(Update_SavePath,
									Update_APKName);
							fos = new FileOutputStream(apkFile);
							int count = 0;
							byte buf[] = new byte[1024];

							do {
								int numread = is.read(buf);
								count += numread;

								// read returns -1 at end of stream, and installAPK is then called
								// from this worker thread.
								if (numread <= 0) {
									// 下载完成通知安装
									installAPK();
									break;
								}
								fos.write(buf, 0, numread);
							} while (true);

						}

					} catch (MalformedURLException e) {

						e.printStackTrace();

					} catch (IOException e) {

						e.printStackTrace();

					} finally {
						try {
							if (fos != null) fos.close();
							if (is != null) is.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
						if (conn != null) conn.disconnect();
					}
				}
			}.start();
		}
	}

	/**
	 * Reports the manifest versionName on cbGetVersion. Any exception is printed and nothing is
	 * sent.
	 */
	public void getVersion(JSONObject prms) {
		try {
			PackageManager manager = this.getPackageManager();
			PackageInfo info = manager.getPackageInfo(this.getPackageName(),0);
			JSONObject jsonObj = new JSONObject(); 
			jsonObj.put("version", info.versionName);
			SendMessageToJS("cbGetVersion", jsonObj); 
			Log.d(TAG, "new version="+info.versionName);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * The dialog is built on the UI thread. A missing url key throws JSONException inside the
	 * runnable, where it is caught and printed.
	 */
	public void showUrl(final JSONObject prms) {//弹出WEBVIEW
		Log.d(TAG, "webView"+ prms.optString("url"));
		if(instance!=null){
			instance.runOnUiThread(new Runnable() {
	            public void run() {
	            	try {
	            		String payUrl = prms.get("url").toString();
	            		WebDialog dialog= new WebDialog(instance,payUrl);
	            		dialog.show();
	            	} catch (JSONException e) {
	            		e.printStackTrace();
	            	}
	        	}
	        });
		}
	}

	/**
	 * Status "2" separates a web payment from exitFromPay, which sends "1" on the same callback.
	 */
	public void paySuccess() {//WEB支付成功后回调
		try {
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("status", "2");
			SendMessageToJS("paySuccess", jsonObj);
			Log.d(TAG, "web pay success");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Both are assigned in onCreate and used by onResume and onPause.
	 */
	PowerManager powerManager = null;
	PowerManager.WakeLock wakeLock = null;
	
	//是否为重复创建的Activity
	public boolean mRepeatCreate = false;  
        
}
