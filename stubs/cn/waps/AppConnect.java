// Stand-in for the WAPS offer and ad SDK, which is not rebuilt here: it shows no ads and fetches
// nothing, it only logs each call the app makes under the tag "AppConnect".
package cn.waps;

import android.content.Context;
import android.util.Log;

public class AppConnect {

	private static AppConnect instance = null;

	public static AppConnect getInstance(String appId, String channel, Context context) {
		instance = new AppConnect();
		log("getInstance " + appId + " " + channel);
		return instance;
	}

	public static AppConnect getInstance(Context context) {
		if (instance == null) {
			instance = new AppConnect();
		}
		return instance;
	}

	public void initUninstallAd(Context context) {
		log("initUninstallAd");
	}

	public void showFeedback(Context context) {
		log("showFeedback");
	}

	public void showMore(Context context) {
		log("showMore");
	}

	public void showGameOffers(Context context) {
		log("showGameOffers");
	}

	public void checkUpdate(Context context) {
		log("checkUpdate");
	}

	public void close() {
		log("close");
	}

	private static void log(String call) {
		Log.i("AppConnect", call);
	}
}
