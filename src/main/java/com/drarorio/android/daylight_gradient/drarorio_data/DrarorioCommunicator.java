/*
 * Starts background downloads whose parsed result goes to a DrarorioCommunicatorListener, and
 * holds non-asset URI requests while the device is offline (or drops them when waitForConnection
 * is off). getDataAsObject packs a request into a DownloaderTaskInformation, and executeTask posts
 * it to the main looper, which starts a DrarorioDownloadThread; offline requests instead wait in
 * queue. Both constructors register a ConnectionChangeReceiver that calls workingOnQueue once a
 * network is connected. unregisterReceiver undoes that registration on the given Context when the
 * instance is no longer used.
 */
package com.drarorio.android.daylight_gradient.drarorio_data;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Type;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class DrarorioCommunicator<I>
{
	private Context mContext;

    // observable variables
    private final List<DrarorioCommunicatorListener<I>> listeners;
	/**
	 * Maps each waiting thread to its listener; keys are distinct Thread objects compared by
	 * identity, so two requests for the same URI take two slots, and iteration order is not
	 * arrival order.
	 */
	protected HashMap<DrarorioDownloadThread<I>, DrarorioCommunicatorListener<I>> queue;

    // connectivity
    private ConnectionChangeReceiver connectionReceiver;

    // Configuration variables for class
    private boolean waitForConnection = true;
	/**
	 * Caps how many offline requests wait at once; with the default 5, a sixth offline request is
	 * not stored and its listener is never called.
	 */
	private int queueLength = 5;
    private Type mType = null;
    private Object mTypeAdapter = null;

    private Class<I> mInterface = null;

    // posts download tasks to the main looper
    private static Handler handler = new Handler(Looper.getMainLooper());

	public DrarorioCommunicator(Class<I> _interface, Context context) {
        mContext = context;
        mInterface = _interface;
		listeners = new ArrayList<DrarorioCommunicatorListener<I>>();
		queue = new HashMap<DrarorioDownloadThread<I>, DrarorioCommunicatorListener<I>>();

		// register receiver for connectivity calls
		connectionReceiver = new ConnectionChangeReceiver();
		mContext.registerReceiver(connectionReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

    /**
     * type and typeAdapter reach GsonBuilder.registerTypeAdapter in each download, but only when a
     * listener is also given; otherwise the plain constructor path is chosen.
     */
    public DrarorioCommunicator(Class<I> _interface, Context context, Type type, Object typeAdapter) {
        mContext = context;
        mInterface = _interface;
        listeners = new ArrayList<DrarorioCommunicatorListener<I>>();
        queue = new HashMap<DrarorioDownloadThread<I>, DrarorioCommunicatorListener<I>>();

        // register receiver for connectivity calls
        connectionReceiver = new ConnectionChangeReceiver();
        mContext.registerReceiver(connectionReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        mType = type;
        mTypeAdapter = typeAdapter;
    }

	// unregister when not used anymore
	public void unregisterReceiver()
	{
		mContext.unregisterReceiver(connectionReceiver);
	}
   	
	/**
	 * When false, a request made while offline is discarded instead of queued; entries already
	 * queued stay.
	 */
	public void waitForConnection(boolean wfc)
	{
		waitForConnection = wfc;
	}
	
	/**
	 * Only compared when a new offline request arrives, so a smaller value does not trim entries
	 * already queued.
	 */
	public void setQueueLength(int l)
	{
		queueLength = l;
	}
	
	// getting data from internet and parse them into given object
	public void getDataAsObject(URI address, DrarorioCommunicatorListener<I> listener)
	{   
        DownloaderTaskInformation<I> taskInfo = new DownloaderTaskInformation<I>();
        taskInfo.mInterface = mInterface;
        taskInfo.drarorioCommunicator = this;
        taskInfo.listener = listener;
        taskInfo.address = address;
        taskInfo.mContext = mContext;
        taskInfo.mType = mType;
        taskInfo.mTypeAdapter = mTypeAdapter;

        // Asset URIs are read from the app's assets, so they start even when offline; every other
        // scheme depends on isConnectedToInternet.
        if (address.getScheme().equals("asset")) {
            //do not check connection
            executeTask(taskInfo);
        } else if (isConnectedToInternet())
        	executeTask(taskInfo);
        else if(waitForConnection)
		{
        	// the request waits for a connection while the queue has room
			if(queue.size() < queueLength)
			{
				// The typed constructor is chosen only when type, adapter and listener are all
				// set; the thread is built but not started, because Thread.start may run only once
				// and workingOnQueue starts it later.
				queue.put(((mType == null) || (mTypeAdapter == null) || (listener == null))
						? new DrarorioDownloadThread<I>(mInterface, address, listener, mContext)
						: new DrarorioDownloadThread<I>(mInterface, address, mContext, listener, mType, mTypeAdapter), listener);
			}
		}
	}
	
	/**
	 * Parses text given directly, with no download and no connectivity check; no Context or type
	 * adapter is passed, so plain Gson is used, and a null or empty string ends with an empty
	 * result and no callback.
	 */
	public void getDataAsObject(String urlData, DrarorioCommunicatorListener<I> listener)
	{
        DownloaderTaskInformation<I> taskInfo = new DownloaderTaskInformation<I>();
        taskInfo.data = urlData;
        taskInfo.mInterface = mInterface;
        taskInfo.listener = listener;
        executeTask(taskInfo);
	}
	
	@SuppressLint("NewApi")
	private void executeTask(final DownloaderTaskInformation<I> task)
	{
        // Picks one of four DrarorioDownloadThread constructors: non-empty data wins over address,
        // and the typed variants are used only when type, adapter and listener are all non-null.
        class DownloaderRunnable implements Runnable
        {
            DrarorioDownloadThread<I> thread = null;
            DrarorioCommunicatorListener<I> listener = null;

            DownloaderRunnable(DownloaderTaskInformation<I> t)
            {
                if((t.mType == null) || (t.mTypeAdapter == null) || (t.listener== null))
                {
                    if((t.data != null) && (!t.data.equals("")))
                    {
                        thread = new DrarorioDownloadThread<I>(t.mInterface, t.data, t.listener, t.mContext);
                    }
                    else
                    {
                        thread = new DrarorioDownloadThread<I>(t.mInterface, t.address, t.listener, t.mContext);
                    }
                }
                else
                {
                    if((t.data != null) && (!t.data.equals("")))
                    {
                        thread = new DrarorioDownloadThread<I>(t.mInterface, t.data, t.listener, t.mContext, t.mType, t.mTypeAdapter);
                    }
                    else
                    {
                        thread = new DrarorioDownloadThread<I>(t.mInterface, t.address, t.mContext, t.listener, t.mType, t.mTypeAdapter);
                    }
                }

                listener = t.listener;
            }

            public void run()
            {
                thread.start();
            }
        }

        // The runnable is built on the caller's thread, but thread.start happens on the main
        // looper; the download and the listener callback then run on the new background thread,
        // not the UI thread.
        handler.post(new DownloaderRunnable(task));
	}
	
	private boolean isConnectedToInternet()
	{
	    // No active network counts as offline.
	    ConnectivityManager conMgr = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
	    return ((activeNetwork != null) && (activeNetwork.isConnected()));
	}
	
	
	public class ConnectionChangeReceiver extends BroadcastReceiver
	{
	    @Override
	    public void onReceive(final Context context, final Intent intent)
	    {
		 // Connectivity broadcasts also arrive on disconnects, so the queue is flushed only when a
		 // network is actually connected.
		 if(isConnectedToInternet())
		 {
			 	workingOnQueue();
		 }
	    }
	}
	
	/**
	 * Starts every thread in the queue. A started entry leaves the queue.
	 */
	public void workingOnQueue()
	{
        // Removal goes through itr so the HashMap is not changed behind the iterator, which would
        // throw ConcurrentModificationException; a started thread left in the map would be started
        // again on the next flush, which Thread forbids.
        Iterator<HashMap.Entry<DrarorioDownloadThread<I>, DrarorioCommunicatorListener<I>>> itr = queue.entrySet().iterator();
        while (itr.hasNext())
		{
            HashMap.Entry<DrarorioDownloadThread<I>, DrarorioCommunicatorListener<I>> entry = itr.next();
            entry.getKey().start();
            itr.remove();
		}
	}
}
