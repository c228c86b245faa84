// Stand-in for EasyJSB's bridge to the game's script: with no engine here, each message goes to the log
// under the tag AndroidJSBHelper, as "callback payload".
package com.easyjsb.classes;

import android.util.Log;

import org.json.JSONObject;

public class AndroidJSBHelper {

	public static void SendMessageToJS(Object sender, String callback, JSONObject prms) {
		Log.i("AndroidJSBHelper", callback + " " + prms);
	}
}
