// Stand-in for EasyNDK's bridge: the engine hands it a script call, a method name with its JSON params,
// and it runs the receiver's public method of that name.
package com.easyndk.classes;

import java.lang.reflect.InvocationTargetException;

import org.json.JSONObject;

public class AndroidNDKHelper {
	private static Object receiver;

	public static void SetNDKReciever(Object object) {
		receiver = object;
	}

	public static void ReceiveScriptCall(String method, JSONObject prms) {
		try {
			receiver.getClass().getMethod(method, JSONObject.class).invoke(receiver, prms);
		} catch (InvocationTargetException e) {
			if (e.getCause() instanceof RuntimeException) {
				throw (RuntimeException) e.getCause();
			}
			throw new RuntimeException(e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}
}
