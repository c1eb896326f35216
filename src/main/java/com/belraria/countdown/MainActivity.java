/*
 * Runs a countdown timer screen. The user sets hours, minutes and seconds, then starts or pauses,
 * and at zero gets a dialog plus an optional ringtone, vibration and screen wake-up. A CountThread
 * posts the elapsed milliseconds since the static baseTime, and the handler subtracts them from
 * total to get rest, which it shows. Pausing copies rest into total and resuming resets baseTime,
 * so elapsed time counts from the latest start. The field set holds the chosen duration, which
 * reset restores. set and the sound, ring and vibrate switches are kept in SharedPreferences
 * across launches.
 */
package com.belraria.countdown;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import cn.waps.AppConnect;

import net.doujin.android.BBManager;
import net.doujin.android.pop.PManager;

public class MainActivity extends Activity implements View.OnClickListener 
{	
	//计时基准点
	public static long baseTime = 0;
	
	//控件成员变量
	TextView t_times 			= null;
	Button b_start 				= null;
	Button b_reset 				= null;
	
	ImageButton b_sound		 	= null;
	ImageButton b_ring			= null;
	ImageButton b_vib 		 	= null;
	ImageButton b_sett			= null;
	
	EditText t_tips 			= null;
	
	
	//声音开关
	boolean soundState = false;
	//铃声开关
	boolean ringState = false;
	//振动开关
	boolean vibState = true;
	//音效播放标志
	boolean isFirstPlay = true;
	
	//工作者线程
	CountThread thread = null;
	//保存程序关闭时数据
	SharedPreferences settings = null;
	
	//界面刷新Handler
	Handler handler = new Handler(){
		// Runs on the UI thread for each tick. The isPause check drops ticks that were queued
		// before a pause. A queued tick would subtract elapsed time measured from the old baseTime
		// from the new total.
		@Override
		public void handleMessage(Message message)
		{
			switch(message.what)
			{
				case 1:
					if(!thread.isPause)
					{
						//刷新显示
						rest = total - message.arg1;
						// Example: total 5000 and arg1 5012 give rest -12, so this branch runs and
						// the display shows 00:00.00. The thread is paused before onTimeOver, so
						// later ticks skip this branch and the finish actions run once.
						if(rest <= 0)
						{
							thread.isPause = true;
							stopSound();
							refreshDisplay(0);
							onTimeOver();
						}else{
							refreshDisplay(rest);
						}
					}
					break;
			}
			super.handleMessage(message);
		}
	};

	//剩余时间
	public int rest = 0; 
	
	//设定总时间（单位：毫秒)
	private int total = 0;
	
	//倒计时设定时间
	private int set = 0;
	
	//音效对象
	private SoundPool soundPool = null;
	
	//铃声对象
	Ringtone ringtone = null;
	
	//振动对象
	Vibrator vibrator = null;
	
	//电源锁
	PowerManager.WakeLock wakeLock = null;
	
	//键盘锁
	KeyguardManager.KeyguardLock keyguardLock = null;
	

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		//得到控件
		t_times = findViewById(R.id.txt_times);
		t_tips = findViewById(R.id.txt_tips);
		
		b_start = findViewById(R.id.start_pause);
		b_reset = findViewById(R.id.count_reset);
		
		b_sound = findViewById(R.id.soundButton);
		b_ring = findViewById(R.id.ringButton);
		b_vib = findViewById(R.id.vibrateButton);
		
		b_sett = findViewById(R.id.settimeButton);

		//设定按键回调函数
		b_start.setOnClickListener(this);
		b_reset.setOnClickListener(this);
		
		b_sound.setOnClickListener(this);
		b_ring.setOnClickListener(this);
		b_vib.setOnClickListener(this);
		
		t_times.setOnClickListener(this);
		b_sett.setOnClickListener(this);
		
		//初始化工作者线程，并启动
		thread = new CountThread(handler);
		// isPause starts true, so the thread only sleeps until the start button clears the flag.
		thread.start();
		
		settings = getSharedPreferences("my_settings", Activity.MODE_PRIVATE);
		// This needs settings to be assigned first. It loads set, total and rest, so
		// refreshDisplay shows the saved duration, which on a first run is 60000 ms, or 01:00.00.
		getSetings();
		setButtonIcon();
		refreshDisplay(total);
		
		//广告设置：
		BBManager.getInstance(this).init("YOUR_BB_APP_ID",false);
		//弹窗广告
		PManager.getInstance(this).start(5);
		
		//AppConnect使用配置
		AppConnect.getInstance("YOUR_WAPS_APP_ID", "QQ", this);
		AppConnect.getInstance(this).initUninstallAd(this);
		
		//保持屏幕常亮
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}
		
	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
			case R.id.start_pause:
				if(thread.isPause)
				{
					// A zero duration cannot be started.
					if(set <= 0)
					{
						new AlertDialog.Builder(MainActivity.this)
						.setTitle("倒计时间不能为零！")
						.setPositiveButton("确定",null)
						.show();
						break;
					}
					// rest at or below zero means the last run reached zero and rest has not been
					// reset since.
					if(rest <= 0)
					{
						new AlertDialog.Builder(MainActivity.this)
						.setTitle("倒计时间结束！")
						.setPositiveButton("确定", null)
						.show();
						break;
					}
					// total already holds the time that was left, so elapsed counts only from this
					// moment. Example: a 60000 ms run paused at 45000 ms sets total to 45000, and
					// resuming restarts the elapsed time at 0.
					baseTime = System.currentTimeMillis();
					thread.isPause = false;
					
					b_start.setText("暂停");
					// playSound checks isPause, so it has to run after the flag is cleared.
					playSound();
				}else{
					thread.isPause = true;
					
					b_start.setText("继续");
					// Keeping the remaining time in total lets the next resume subtract only the
					// newly elapsed time.
					total = rest;
					stopSound();
				}
				break;
			case R.id.count_reset:
				reset();
				break;
			case R.id.txt_times:
			case R.id.settimeButton:
				// The dialog overwrites total and rest, so it opens only while paused.
				if(thread.isPause)
				{
					showSetTime();
				}
				
				break;
			case R.id.soundButton:
				if(soundState)
				{
					soundState = false;
					b_sound.setImageDrawable(getResources().getDrawable(R.drawable.off));
					stopSound();
					showToast("滴答声已关闭!");
				}else{
					soundState = true;
					b_sound.setImageDrawable(getResources().getDrawable(R.drawable.on));
					// This starts the tick only if a countdown is running, because playSound
					// checks isPause.
					playSound();
					showToast("滴答声已开启!\n(请不要手机静音)");
				}
				break;
			case R.id.ringButton:
				if(ringState)
				{
					ringState = false;
					b_ring.setImageDrawable(getResources().getDrawable(R.drawable.ringoff));
					showToast("铃声提醒已关闭!");
				}else{
					ringState = true;
					b_ring.setImageDrawable(getResources().getDrawable(R.drawable.ring));
					showToast("铃声提醒已打开!\n(请不要手机静音)");
				}
				break;
			case R.id.vibrateButton:
				if(vibState)
				{
					vibState = false;
					b_vib.setImageDrawable(getResources().getDrawable(R.drawable.viboff));
					showToast("振动提醒已关闭!");
				}else{
					vibState = true;
					b_vib.setImageDrawable(getResources().getDrawable(R.drawable.vib));
					showToast("振动提醒已打开!");
				}
				
				break;
			default:
				break;
		}
		
	}
	
	//Handler调用刷新显示RT
	public void refreshDisplay(int rtMiniSec)
	{
		// Truncates to hundredths of a second. Example: 90000 ms becomes 9000 hundredths, shown as
		// 01:30.00.
		int hundredths = rtMiniSec/10;
		t_times.setText(time2Str(hundredths));
	}
	
	//时间转换函数
	private String time2Str(int hundredths)
	{
		String result = "";
		
		// Example: 9000 gives 9000%100 = 0, 9000/100%60 = 30 and 9000/100/60 = 1, so the result is
		// 01:30.00. Minutes do not wrap into hours, so 2 h shows as 120:00.00.
		int miniSec = hundredths % 100;
		int second = hundredths / 100 % 60;
		int minutes = hundredths / 100 / 60;
		
		if(minutes < 10)
		{
			result += "0";
		}
		result += minutes;
		
		result += ":";
		if(second < 10)
		{
			result += "0";
		}
		result += second;
		
		result += ".";
		if(miniSec < 10)
		{
			result += "0";
		}
		result += miniSec;
		return result;
	}
	
	//初始化各种对象
	protected void onStart() 
	{
		// After onStop releases the pool, onRestart builds a new one before onStart runs, so this
		// branch creates a pool only on the first start.
		if(soundPool == null)
		{
			//初始化
			soundPool = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);
			soundPool.load(this, R.raw.dida, 1);		
		}
		
		// getRingtone picks the ringtone at position 1 of the ringtone list. playRing and stopRing
		// skip a null ringtone.
		if(ringtone == null)
		{
			//初始化铃声
			ringtone = getRingtone(RingtoneManager.TYPE_RINGTONE, 1);
		}
		super.onStart();
	}
	
    //播放声音
    public void playSound()
    {
    	// Plays only while counting with the tick switched on. The first call starts a stream that
    	// loops (-1) at full volume. Later calls resume the paused stream.
    	if(!thread.isPause&&soundState) //播放前提条件
    	{
    		if(isFirstPlay)
    		{
    			//首次播放
    			isFirstPlay = false;
        		//循环播放、音量调到最大
        		soundPool.play(1, 1, 1, 0, -1, 1);
    		}else{
    			//继续播放
    			soundPool.resume(1);
    		}
    	}
    	
    }
    //暂停声音
    public void stopSound()
    {
    	// Pausing instead of stopping lets playSound resume the same looping stream.
    	soundPool.pause(1);
    }	
    
	//程序退出保存数据
	protected void onDestroy() 
	{
		// The loop ends within about one 10 ms sleep.
		thread.isRun = false;
		soundPool.release();
		AppConnect.getInstance(this).close();
		if(wakeLock != null)
		{
			wakeLock.release();
		}
		
		// This saves set rather than rest, so the next launch starts from the full chosen
		// duration.
		setSetings();
		super.onDestroy();
	}
	
	@Override
	protected void onRestart() 
	{
		// onStop released the old pool, so the tick is loaded into a new one.
		soundPool = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);
		soundPool.load(this, R.raw.dida, 1);
		
		super.onRestart();
	}


	@Override
	protected void onResume() 
	{
		super.onResume();
	}

	@Override
	protected void onStop() 
	{
		// The released pool takes its stream with it, so the next playSound must start a new
		// stream instead of resuming.
		isFirstPlay = true;
		soundPool.release();
		// Silences a finish ringtone once the activity is no longer visible.
		stopRing();
		super.onStop();
	}
	
	
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
			case R.id.about:
				Intent intent = new Intent();
				intent.setClass(this, AboutActivity.class);
				startActivity(intent);
				break;
			case R.id.feedback:
				AppConnect.getInstance(this).showFeedback(this);
				break;
			case R.id.soft:
				AppConnect.getInstance(this).showMore(this);
				break;
			case R.id.game:
				AppConnect.getInstance(this).showGameOffers(this);
				break;
		}
		
		return true;
	}
	
	//获取铃声对象
	public Ringtone getRingtone(int type, int pos)
	{
		// getCursor is queried first so that getRingtone(pos) has the list to index into.
		RingtoneManager manager = new RingtoneManager(this);
		manager.setType(type);
		manager.getCursor();
		return manager.getRingtone(pos);
	}
	
	//播放铃声
	public void playRing()
	{
		if(ringState && ringtone != null)
		{
			ringtone.play();
			new delayThread(ringtone).start();
		}
	}
	
	//停止铃声
	public void stopRing()
	{
		if(ringtone != null)
		{
			ringtone.stop();
		}
	}
	//振动
	public void vibrate()
	{
		if(vibState)
		{
			// The vibrator is kept in a field so the OK button of the finish dialog can cancel it.
			vibrator = (Vibrator) getApplication().getSystemService(Context.VIBRATOR_SERVICE);
			// The values alternate wait and buzz, starting with wait: 100 wait, 10 buzz, 500 wait,
			// 800 buzz, 500 wait, 800 buzz. The index -1 plays the pattern once without repeating.
			long[] pattern = {100, 10, 500, 800, 500 , 800};
			vibrator.vibrate(pattern, -1);	
		}
	}
	//倒计时完成
	public void onTimeOver()
	{
		playRing();
		vibrate();
		// Shows the window over the lock screen and turns the screen on, so the dialog below is
		// visible.
		wakeup();
		
	    String tip = t_tips.getText().toString();
	    if(tip.equals(""))
	    	tip = "未填提醒信息";
		// The dialog cannot be cancelled, so OK is the only way to close it. OK stops the ring and
		// the vibration, then resets to set. The reset works because the handler has already
		// paused the thread.
		new AlertDialog.Builder(MainActivity.this)
		.setTitle("倒计时间到！")
		.setCancelable(false)
		.setMessage(tip)
		.setPositiveButton("确定", new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				stopRing();
				if(vibrator != null)
				{
					vibrator.cancel();
				}
				reset();
			}
			
		}).show();
		
        // show() returns at once, so the label changes while the dialog is still up.
        b_start.setText("开始");
	}
	
	//按下退出程序键
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if ((keyCode == KeyEvent.KEYCODE_BACK)) 
	    {
	       // While counting, exiting asks for confirmation first. When paused, the activity
	       // finishes at once.
	       if(!thread.isPause)
	       {
			new AlertDialog.Builder(MainActivity.this)
			.setTitle("确定退出？")
			.setMessage("正在倒计时，退出后停止")
			.setPositiveButton("确定", new DialogInterface.OnClickListener(){

				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					MainActivity.this.finish();
				}
				
			})
			.setNegativeButton("取消", null)
			.show();
	       }else{
				MainActivity.this.finish();
	       }
	       
	       // The back press is consumed in both branches, so the activity closes only through
	       // finish().
	       return true;
	    } else {
	        return super.onKeyDown(keyCode, event);
	    }

	}
	
	//设定倒计时对话框
	public void showSetTime()
	{
		//创建视图
		LayoutInflater factory = LayoutInflater.from(this);
		final View view = factory.inflate(R.layout.layout_inputtime, null);
		//时间选择
		final TimePicker picker = view.findViewById(R.id.input_timePicker);
		//24小时制
		picker.setIs24HourView(true);
		//默认00：00
		picker.setCurrentHour(0);
		picker.setCurrentMinute(0);
		//秒输入框
		final EditText second = view.findViewById(R.id.txt_second);
		
		//创建对话框
		AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this)
			.setTitle("设置倒计时间")
			.setView(view)
			.setIcon(R.drawable.ic_launcher)
			
			.setPositiveButton("确定", new DialogInterface.OnClickListener(){
				//成功退出对话框
				@Override
				public void onClick(DialogInterface dlg, int whichButton)
				{
					//获取值
					String secondText = second.getText().toString();
					int seconds = 0;
					if(!secondText.equals(""))
					 seconds = Integer.parseInt(secondText);
					// Hours, minutes and seconds are combined into milliseconds. Example: 0 h, 1
					// min and 30 s gives 90000. An empty seconds field counts as 0. The layout
					// keeps the seconds to six digits, so the sum fits in an int.
					set = total = rest = (picker.getCurrentHour()*60*60 + 
							picker.getCurrentMinute()*60 + seconds)*1000;
					
					// total and rest are replaced here too, so a paused run restarts from the new
					// time instead of continuing.
					refreshDisplay(set);
				}
			 })
			
			.setNegativeButton("取消", null)
			.create();
			
		alertDialog.show();
		
	}
	
	//重置计时
	public void reset()
	{
		// Only while paused, because the handler computes rest from total during a run.
		if(thread.isPause)
		{
			rest = total = set;
			refreshDisplay(set);
			b_start.setText("开始");
		}else{
			Toast.makeText(this, "请先暂停！", Toast.LENGTH_SHORT).show();
		}
	}
	
	//唤醒屏幕
	public void wakeup()
	{
		//屏幕亮着以显示
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD); 
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);		
		
		//电源锁：唤醒屏幕
		PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
		// ACQUIRE_CAUSES_WAKEUP turns the screen on when the countdown ends. The window flags
		// above show the activity over the lock screen. The previous lock is released here, the
		// last one in onDestroy.
		if(wakeLock != null)
		{
			wakeLock.release();
		}
		// Only one lock is held at a time, because any earlier lock is released first.
		wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK|
						PowerManager.ACQUIRE_CAUSES_WAKEUP, "My Tag");
		wakeLock.acquire();
	}
		
	//从存储设定中获取信息
	public void getSetings()
	{
		// The default is 60000 ms. set, total and rest all get the same value, so the screen
		// starts at the full duration.
		set = total = rest = settings.getInt("TOTAL", 1000*60); //默认一分钟
		soundState = settings.getBoolean("SOUND", false);
		ringState = settings.getBoolean("RING", false);
		vibState = settings.getBoolean("VIB", true);
	} 
	//保存设定
	public void setSetings()
	{
		// commit writes the values synchronously before onDestroy continues.
		settings.edit()
		.putInt("TOTAL", set)
		.putBoolean("SOUND", soundState)
		.putBoolean("RING", ringState)
		.putBoolean("VIB", vibState)
		.commit();
	}
	//初始化按钮图标
	public void setButtonIcon()
	{
		// Matches each icon to the loaded switch, using the same drawables that onClick swaps
		// between.
		if(soundState)
			b_sound.setImageDrawable(getResources().getDrawable(R.drawable.on));
		else
			b_sound.setImageDrawable(getResources().getDrawable(R.drawable.off));
		
		if(ringState)
			b_ring.setImageDrawable(getResources().getDrawable(R.drawable.ring));
		else
			b_ring.setImageDrawable(getResources().getDrawable(R.drawable.ringoff));
		
		if(vibState)
			b_vib.setImageDrawable(getResources().getDrawable(R.drawable.vib));
		else
			b_vib.setImageDrawable(getResources().getDrawable(R.drawable.viboff));

	}
	
	//快捷Toast
	public void showToast(String tastStr)
	{
		// Used by the three switch buttons in onClick to confirm each change.
		Toast.makeText(this, tastStr, Toast.LENGTH_SHORT).show();
	}

}
