package com.belraria.countdown;

import android.media.Ringtone;

/**
 * Started when the ring plays at time over: stops that ringtone after a fixed delay, so the ring
 * ends by itself when nobody presses OK.
 */
public class delayThread extends Thread {

	//响铃时长（毫秒）
	static long delay = 30 * 1000;

	Ringtone ringtone = null;

	public delayThread(Ringtone ringtone)
	{
		this.ringtone = ringtone;
	}

	@Override
	public void run()
	{
		try {
			sleep(delay);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		ringtone.stop();
	}
}
