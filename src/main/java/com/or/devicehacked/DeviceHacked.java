/*
 * Runs as a started service that, after a delay, lays a black window over other apps showing
 * either a built-in image or a custom message, then adds a series of small pumpkin windows.
 * onStartCommand reads the settings from the intent extras and builds the main window and its drag
 * handler, then posts one delayed task that adds it, plays a sound and calls createPumpkins. Every
 * pumpkin view added is stored in list so onDestroy can remove it. The stopped flag keeps tasks
 * still waiting in the handler from adding windows once the service is destroyed.
 */
package com.or.devicehacked;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.LinkedList;

public class DeviceHacked extends Service {

	private Handler handler;
	private WindowManager windowManager;
	private View hackedView;
	private WindowManager.LayoutParams params;
	private boolean stopped;
	private Service service = this;
	private int sleepTime = 0;
	private int pumpkinsTime = 0;
	private int maxPumpkins = 0;
	private String customText = "";
	private boolean bEnableSound;
	private LinkedList<View> list = new LinkedList<View>();
	private MediaPlayer mPlayer;
	private int maxWidth;
	private int maxHeight;
	
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		
        // The intent is null when the system restarts this sticky service, so the fields then keep
        // their initial values.
        if (intent != null)
        {
	        Bundle bundle = intent.getExtras();
	        sleepTime = bundle.getInt("sleepTime");
	        maxPumpkins = bundle.getInt("maxPumpkins");
	        pumpkinsTime = bundle.getInt("pumpkinsTime");
	        customText = bundle.getString("customText");
	        bEnableSound = bundle.getBoolean("enableSound");
        }

		windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		
        Display display = windowManager.getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();
        int tmp;

        // Swaps so width is always the shorter side, giving portrait sizes whatever the rotation;
        // a 1920x1080 display gives width 1080 and height 1920, and the overlay is then 768 high.
        if (width > height)
        {
        	tmp = width;
        	width = height;
        	height = tmp;
        }
        maxWidth = width;
        maxHeight = height;
        
        // Set the height accordingly
        height = height * 2 / 5;
        
		// TYPE_PHONE draws the window above other apps, and FLAG_NOT_FOCUSABLE sends key input to
		// the windows beneath it.
		params = new WindowManager.LayoutParams(width, height, WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Service.LAYOUT_INFLATER_SERVICE);
		hackedView = inflater.inflate(R.layout.device_hacked, null);
		hackedView.setLayoutParams(new ViewGroup.LayoutParams(width, height));
		ImageView hackedImage = (ImageView)hackedView.findViewById(R.id.imageView1); 
		TextView textView = (TextView)hackedView.findViewById(R.id.custom_message); 
		
		// An empty message shows the image instead of the text.
		if (customText.length() == 0)
			hackedImage.setVisibility(View.VISIBLE);
		else {
			textView.setText(customText);
			textView.setVisibility(View.VISIBLE);
		}
		hackedView.setBackgroundColor(Color.BLACK);		
		
		params.gravity = Gravity.TOP | Gravity.LEFT;
		params.x = 0;
		params.y = 100;
		
		// Drag handling uses raw screen coordinates because the window moves under the finger.
		// With the window at (0,100), a press at (50,300) and a move to (80,360) place it at
		// (30,160).
		hackedView.setOnTouchListener(new View.OnTouchListener() {
			private int initialX;
            private int initialY;
            private float initialTouchX;
            private float initialTouchY;
            
			@Override
			public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    initialX = params.x;
                    initialY = params.y;
                    initialTouchX = event.getRawX();
                    initialTouchY = event.getRawY();
                    // The laugh player is created on the first press, reused afterwards, and not
                    // restarted while it is still playing.
                    if (bEnableSound)
                    {
                    	if (mPlayer == null)
                    		mPlayer = MediaPlayer.create(service, R.raw.laugh);

                    	if (!mPlayer.isPlaying()) mPlayer.start();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    break;
                case MotionEvent.ACTION_MOVE:
                    params.x = initialX + (int) (event.getRawX() - initialTouchX);
                    params.y = initialY + (int) (event.getRawY() - initialTouchY);
                    windowManager.updateViewLayout(hackedView, params);
                    break;
                // Returning false for other actions leaves them unhandled.
                default:
                    return false;
                }
                return true;
			}
		});
		
		
		handler = new Handler();
		// The delay is sleepTime seconds, so 0 shows the overlay almost at once.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// onDestroy may have run before the delay ends, and adding the view then would
				// leave a window with no service to remove it.
				if (!stopped)
				{
					windowManager.addView(hackedView, params);
					if (bEnableSound)
					{
						// A new player is made for each reveal and frees itself in its completion
						// listener.
						MediaPlayer player = MediaPlayer.create(service, R.raw.dramatic);
						player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							@Override
							public void onCompletion(MediaPlayer mp) {
								mp.release();
							}
						});
						player.start();
					}
					createPumpkins();
				}
			}
		}, 1000 * sleepTime);
		// START_STICKY asks the system to recreate the service after killing it, which is the case
		// where the intent is null.
		return START_STICKY;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// hackedView is null only if onStartCommand never ran.
		if (hackedView != null)
		{
			try {
				// removeView throws IllegalArgumentException when the view was never added because
				// the delay had not ended, so that case is ignored.
				windowManager.removeView(hackedView);
			}
			catch (IllegalArgumentException ex) {;}
			for (View v : list)
				windowManager.removeView(v);
		}
		if (mPlayer != null)
			mPlayer.release();
		// Pending delayed tasks check this flag and add nothing after this point.
		stopped = true;
	}
	
	private void createPumpkins()
	{
		// Schedules pumpkin i at (i+1)*pumpkinsTime seconds after the reveal; with pumpkinsTime 5
		// and maxPumpkins 3 they appear at 5, 10 and 15 seconds.
		for (int i = 0 ; i < maxPumpkins ; i++)
		{
			handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (!stopped)
					{
						final View pumpkinView = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.pumpkin, null);
						// Each pumpkin has its own layout params, which its touch listener
						// captures, so each one drags on its own.
						final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
								WindowManager.LayoutParams.WRAP_CONTENT, 
								WindowManager.LayoutParams.WRAP_CONTENT, 
								WindowManager.LayoutParams.TYPE_PHONE, 
								WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
						params.gravity = Gravity.TOP | Gravity.LEFT;
						// Picks a random top-left corner from 0 to maxWidth and 0 to maxHeight
						// inclusive, using the portrait sizes saved in onStartCommand.
						params.x = (int) (Math.random() * (maxWidth + 1));
			            params.y = (int) (Math.random() * (maxHeight + 1));
						windowManager.addView(pumpkinView, params);
						
						pumpkinView.setOnTouchListener(new View.OnTouchListener() {
							private int initialX;
				            private int initialY;
				            private float initialTouchX;
				            private float initialTouchY;
				            
							@Override
							public boolean onTouch(View v, MotionEvent event) {
				                switch (event.getAction()) {
				                case MotionEvent.ACTION_DOWN:
				                    initialX = params.x;
				                    initialY = params.y;
				                    initialTouchX = event.getRawX();
				                    initialTouchY = event.getRawY();
				                    break;
				                case MotionEvent.ACTION_UP:
				                    break;
				                case MotionEvent.ACTION_MOVE:
				                    params.x = initialX + (int) (event.getRawX() - initialTouchX);
				                    params.y = initialY + (int) (event.getRawY() - initialTouchY);
				                    windowManager.updateViewLayout(pumpkinView, params);
				                    break;
				                default:
				                    return false;
				                }
				                return true;
							}
						});
						// Only views that were actually added are stored, so onDestroy removes
						// exactly these.
						list.add(pumpkinView);
					}
				}
			}, ((i + 1)* 1000 * pumpkinsTime));
		}
	}
}
