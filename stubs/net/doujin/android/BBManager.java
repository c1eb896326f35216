// Stand-in for the Doujin banner ad SDK, which is not rebuilt here: it shows no ads and fetches
// nothing, it only logs the call under the tag "BBManager".
package net.doujin.android;

import android.content.Context;
import android.util.Log;

public class BBManager {

	private static final BBManager instance = new BBManager();

	public static BBManager getInstance(Context context) {
		return instance;
	}

	public void init(String appId, boolean test) {
		Log.i("BBManager", "init " + appId + " " + test);
	}
}
