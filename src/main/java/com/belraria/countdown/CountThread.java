/*
 * Runs a background loop that wakes about every 10 ms. While isPause is false, it posts a what=1
 * message whose arg1 holds the milliseconds elapsed since MainActivity.baseTime. The UI thread
 * writes the volatile flags to pause the loop or to end it.
 */
package com.belraria.countdown;

import android.os.Handler;
import android.os.Message;

public class CountThread extends Thread {
	
	Handler handler = null;
	
	//线程暂停标志
	public volatile boolean isPause = true;
	
	//线程运行标志
	public volatile boolean isRun = true;
	
	public CountThread(Handler handler)
	{
		this.handler = handler;
	}

	@Override
	public void run() 
	{
		while(isRun)
		{	
			if(!isPause)
			{
				int msTime = (int)(System.currentTimeMillis() - MainActivity.baseTime);
				//告诉主线程刷新显示
				Message message = handler.obtainMessage();
				message.what = 1;
				message.arg1 = msTime;
				message.sendToTarget();
			}
			
			try {
				//后台线程每隔10毫秒执行一次
				sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
	}


}
