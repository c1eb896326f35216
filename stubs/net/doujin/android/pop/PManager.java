// Stand-in for the Doujin pop-up ad SDK, which is not rebuilt here: it shows no ads and fetches
// nothing, it only logs the call under the tag "PManager".
package net.doujin.android.pop;

import android.content.Context;
import android.util.Log;

public class PManager {

	private static final PManager instance = new PManager();

	public static PManager getInstance(Context context) {
		return instance;
	}

	public void start(int count) {
		Log.i("PManager", "start " + count);
	}
}
