/*
 * A surface view that draws weather and daylight through a DrawerClass, fed by messages from
 * SyncManagerService. The first surfaceCreated callback calls createThread, which starts the
 * drawing thread and then binds to the service; on connection the view registers its own Messenger
 * as a client. Each incoming message stores its object in the drawer, may notify listeners, and
 * forces an immediate redraw. terminateThread unregisters, unbinds, and stops and joins the
 * thread. The handler and the setCategory and setTimeOffset setters all call mythread.redraw, so
 * they rely on createThread having run first.
 */
package com.drarorio.android.daylight_gradient.surfacePanel;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.drarorio.android.daylight_gradient.DrawerClass;
import com.drarorio.android.daylight_gradient.R;
import com.drarorio.android.daylight_gradient.SyncManagerService;
import com.drarorio.android.daylight_gradient.drarorio_data.OpenStreet;
import com.drarorio.android.daylight_gradient.drarorio_data.OpenWeather;
import com.drarorio.android.daylight_gradient.drarorio_data.OpenWeather3hForecast;
import com.drarorio.android.daylight_gradient.drarorio_data.OpenWeatherForecast;

import java.util.ArrayList;
import java.util.List;

public class DayGradientSurface extends SurfaceView implements SurfaceHolder.Callback {


	public static final int CATEGORY_TEMP = 1;
	public static final int CATEGORY_DETAILS = 2;
	public static final int CATEGORY_FORECAST = 3;
	
    public static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 8999;

	
	private DayGradientSurfaceRunThread mythread;
    private Context mContext;
    
    private DrawerClass drawer;

    /**
     * Lets surfaceCreated start the thread and binding only once until surfaceDestroyed clears the
     * flag; stopping the thread is left to terminateThread.
     */
    public boolean surfaceCreated;
	/**
	 * Holds the result of bindService, and doUnbindService acts only while it is true.
	 */
	boolean mIsBound;
	/**
	 * Null until onServiceConnected runs, and reset to null on disconnect or unbind.
	 */
	Messenger mService = null;
	/**
	 * Passed as replyTo so the service's draw messages come back to IncomingHandler, which uses
	 * the Looper of the thread that builds the view.
	 */
	final Messenger mMessenger = new Messenger(new IncomingHandler());
	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			mService = new Messenger(service);
			try {
				// register this surface as a client of the service
				Message msg = Message.obtain(null,
						SyncManagerService.SRVC_MSG_REGISTER_CLIENT);
				msg.replyTo = mMessenger;
				mService.send(msg);
				
			} catch (RemoteException e) {

				Log.e("MainActivity.onServiceConnected ", "RemoteException");
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			mService = null;
		}
	};

	@SuppressLint("HandlerLeak") 
	class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {


			case SyncManagerService.MSG_DRAW_WEATHER:
				// The update time is optional in the bundle, and when it is absent the drawer's
				// update time is not touched.
				if(msg.getData()!=null && msg.getData().containsKey("updateTime")){
					drawer.setUpdateTime(msg.getData().getString("updateTime"));
				}
				drawer.setWeather((OpenWeather)msg.obj);
				notifyObserversHasWeather();		

				break;
			// Handled exactly like MSG_DRAW_WEATHER here.
			case SyncManagerService.MSG_DRAW_WEATHER_NO_UPDATE:
				if(msg.getData()!=null && msg.getData().containsKey("updateTime")){
					drawer.setUpdateTime(msg.getData().getString("updateTime"));
				}
				drawer.setWeather((OpenWeather)msg.obj);
				notifyObserversHasWeather();		
				break;
			    
			// Daily forecasts and addresses are only stored and shown on the redraw below, with no
			// listener call.
			case SyncManagerService.MSG_DRAW_WEATHER_FORECAST:
				drawer.setForecast((OpenWeatherForecast)msg.obj);

				break;
			case SyncManagerService.MSG_DRAW_ADDRESS:
				drawer.setPlace((OpenStreet)msg.obj);	

				break;
			case SyncManagerService.MSG_DRAW_3H_FORECAST:
				drawer.set3hForecast((OpenWeather3hForecast)msg.obj);	
				notifyObserversForForecastUpdate();	

				break;
			default:
				super.handleMessage(msg);
			}
		    // This runs even for unknown messages, and mythread must already exist from
		    // createThread.
		    mythread.redraw();

		}
	}
	
	

	public DayGradientSurface(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		Log.i("DayGradientSurface", "constructor(context,attrs,defstyle)");
		init( context,attrs);
	}

	public DayGradientSurface(Context context) {
		super(context);
		Log.i("DayGradientSurface", "constructor(context)");
		init( context,null);
	}

    public DayGradientSurface(Context context, AttributeSet attrs) {
		super(context, attrs);
		Log.i("DayGradientSurface", "constructor(context,attrs)");
		init( context,attrs);
	}
    /**
     * With attrs null, as from the one-argument constructor, the small attribute reads as false
     * and the app source is used. Registering the holder callback is what later starts the thread
     * in surfaceCreated.
     */
    public void init( Context context, AttributeSet attrs) {

        surfaceCreated = false;
        
		TypedArray a = getContext().obtainStyledAttributes(attrs,
				R.styleable.DayGradientSurface);
		if (a!=null){
			// The small attribute, false when absent, picks which DrawerClass variant is
			// built.
			boolean isSmall=a.getBoolean(R.styleable.DayGradientSurface_small, false);
			if(isSmall) drawer = new DrawerClass(context,DrawerClass.SOURCE_WIDGET);
			else drawer = new DrawerClass(context,DrawerClass.SOURCE_APP);
		} else{
			drawer = new DrawerClass(context,DrawerClass.SOURCE_APP);
		}
	
		a.recycle();

        mContext = context;
        getHolder().addCallback(this);
        
	
    }
    

	
	
	/**
	 * startService runs before bindService, so the service is started and not only bound.
	 * Registration happens later, in onServiceConnected.
	 */
	void doBindService() {
		Intent i = new Intent(mContext, SyncManagerService.class);
		mContext.startService(i);
		mIsBound = mContext.bindService(i, mConnection, Context.BIND_AUTO_CREATE);
		
	}

	/**
	 * The unregister message is sent only if the connection arrived, because mService stays null
	 * until then.
	 */
	void doUnbindService() {
		if (mIsBound) {
			// If we have received the service, and hence registered with it,
			// then now is the time to unregister.
			if (mService != null) {
				try {
					Message msg = Message.obtain(null,
							SyncManagerService.SRVC_MSG_UNREGISTER_CLIENT);
					msg.replyTo = mMessenger;
					mService.send(msg);
				} catch (RemoteException e) {
					// There is nothing special we need to do if the service has
					// crashed.
				}
			}
			// Detach our existing connection.
			mContext.unbindService(mConnection);
			mIsBound = false;
			mService = null;
		}
	}
    /**
     * The thread is started before binding, so mythread already exists when the first service
     * message calls redraw.
     */
    public void createThread(){
		mythread=new DayGradientSurfaceRunThread(drawer,getHolder(),getContext(),this);
		mythread.setRunning(true);
		mythread.start();
        doBindService();


	}
	
	
	/**
	 * Unbinds first, then clears the running flag. The thread's loop ends within about one second
	 * of sleep, and join waits for it.
	 */
	public void terminateThread(){

		doUnbindService();
		
		if(mythread!=null){
			mythread.setRunning(false);
		}
		
		// With no thread there is nothing to join, so the loop is skipped.
		boolean retry = mythread != null;
		while (retry) {
			try {
				
				mythread.join();
				
				retry = false;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.i("DayGradientSurface", "surfaceCreated");
		
		// For example, a second surfaceCreated call without a surfaceDestroyed call in between
		// does nothing.
		if(!surfaceCreated){
			createThread();
		    surfaceCreated = true;
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		
		surfaceCreated = false;
	}
	
	
	 private final List<DayGradientSurfaceListener> observers = new ArrayList<DayGradientSurfaceListener>();



	    /**
	     * A listener that is already registered is not added again.
	     */
	    public void setOnSurfacePanelListener(DayGradientSurfaceListener listener){
	    	if (!observers.contains(listener))
	        	observers.add(listener);
	    }
	    
	    void deleteObserver(DayGradientSurfaceListener listener){
	    	observers.remove(listener);
	    }

	    
	    void notifyObserversForUpdate(int msg) {
	        for (DayGradientSurfaceListener listener : observers) {
	            listener.onSurfacePanelUpdated(msg);
	        }
	    }
	    
	    void notifyObserversHasWeather() {
	        for (DayGradientSurfaceListener listener : observers) {
	            listener.onSurfacePanelHasWeather();
	        }
	    }
	    

	    void notifyObserversForForecastUpdate() {
	        for (DayGradientSurfaceListener listener : observers) {
	            listener.onSurfacePanelGet3hForecast();
	        }
	    }
	    
	    
	   /**
	    * The category is passed unchanged to the drawer, as one of the CATEGORY values above.
	    */
	   public void setCategory(int c){
		   drawer.setCategory(c);
		    mythread.redraw();
	   }
	   
	   /**
	    * There is no redraw here, so the mode shows on the next frame, from a message, another
	    * setter or the per-minute loop.
	    */
	   public void setTimeLapseMode(boolean mode){
		   drawer.setTimeLapseMode(mode);
		 
	   }
	   
	   public void setTimeOffset(int seconds){
		   drawer.setTimeOffset(seconds);
		    mythread.redraw();
	   }
	   
}
