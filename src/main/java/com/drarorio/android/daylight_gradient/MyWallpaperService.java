package com.drarorio.android.daylight_gradient;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import com.drarorio.android.daylight_gradient.drarorio_data.OpenStreet;
import com.drarorio.android.daylight_gradient.drarorio_data.OpenWeather;
import com.drarorio.android.daylight_gradient.drarorio_data.OpenWeatherForecast;

/**
 * Live wallpaper drawn by DrawerClass. It gets weather, forecast and place data from
 * SyncManagerService through a Messenger.
 */
public class MyWallpaperService extends WallpaperService{

    @Override
    public Engine onCreateEngine() {
        return new MyWallpaperEngine(getBaseContext());
    }

    private class MyWallpaperEngine extends Engine {
        private final Handler handler = new Handler();
        private final MyRunnable drawRunner = new MyRunnable();
        private DrawerClass drawer=new DrawerClass(getBaseContext(), DrawerClass.SOURCE_WALLPAPER);
        private boolean visible = true;
        /**
         * Minute of the last completed draw (epoch seconds / 60). A new draw happens at most once
         * per minute unless one is forced.
         */
        private int lastDraw=0;
        private boolean surfaceCreated=false;
        boolean mIsBound;

        /**
         * Messenger for communicating with service.
         */
        Messenger mService = null;
        final Messenger mMessenger = new Messenger(new IncomingHandler());


        /**
         * Class for interacting with the main interface of the service.
         */
        private ServiceConnection mConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className,
                                           IBinder service) {
                // This is called when the connection with the service has been
                // established, giving us the object we can use to
                // interact with the service.  We are communicating with the
                // service using a Messenger, so here we get a client-side
                // representation of that from the raw IBinder object.
                mService = new Messenger(service);

                // We want to monitor the service for as long as we are
                // connected to it.
                try {
                    // The register message carries replyTo so the service can send its replies to
                    // IncomingHandler.
                    Message msg = Message.obtain(null, SyncManagerService.SRVC_MSG_REGISTER_CLIENT);
                    msg.replyTo = mMessenger;
                    mService.send(msg);
                } catch (RemoteException e) {
                    // In this case the service has crashed before we could even do anything with it
                    e.printStackTrace();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                // This is called when the connection with the service has been
                // unexpectedly disconnected -- that is, its process crashed.
                mService = null;
            }
        };




        /**
         * Maintenir le lien avec le Service Syncronisation
         */
        void doBindService() {
            // Si le service n'est pas actif alors on le demarre
            Intent toService = new Intent(getBaseContext(), SyncManagerService.class);
            // Started as well as bound, so the service keeps running after doUnbindService.
            getBaseContext().startService(toService);
            // On se lie au service
            mIsBound = bindService(new Intent(toService), mConnection, Context.BIND_AUTO_CREATE);
        }

        /**
         * Retirer le lien avec le service
         */
        void doUnbindService() {
            if (mIsBound) {
                // If we have received the service, and hence registered with
                // it, then now is the time to unregister.
                if (mService != null) {
                    try {
                        // Sent before unbinding while mService is still usable. A RemoteException
                        // is ignored because the connection is dropped anyway.
                        Message msg = Message.obtain(null, SyncManagerService.SRVC_MSG_UNREGISTER_CLIENT);
                        msg.replyTo = mMessenger;
                        mService.send(msg);
                    } catch (RemoteException e) {
                        // There is nothing special we need to do if the service
                        // has crashed.
                    }
                }

                // Detach our existing connection.
                unbindService(mConnection);
                mIsBound = false;
                mService=null;
            }
        }



        public MyWallpaperEngine(Context context) {
            super();
            // Before onSurfaceCreated, draw returns without rescheduling itself, so the loop
            // really starts from onVisibilityChanged or redraw.
            handler.post(drawRunner);
        }

        private void redraw() {
            // Dropping pending runs first keeps a single loop. The update flag forces a draw even
            // within the same minute.
            handler.removeCallbacks(drawRunner);
            drawRunner.setUpdate(true);
            handler.post(drawRunner);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            this.visible = visible;
            if (visible) {
                //start redraw immediately
                redraw();
                handler.post(drawRunner);
            } else {
                handler.removeCallbacks(drawRunner);
            }
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            // Set before binding so data arriving from the service can be drawn.
            surfaceCreated=true;
            doBindService();
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
            // Cleared so draw stops rescheduling itself once the surface is gone.
            this.visible = false;
            handler.removeCallbacks(drawRunner);
            doUnbindService();
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
        }

        private class MyRunnable implements Runnable {
            private boolean update=false;
            @Override
            public void run() {
                draw(update);
                // A forced draw applies to one run only. Later runs fall back to the minute check.
                if (update) {update=false;}
            }
            public void setUpdate(boolean update) {
                this.update=update;
            }
        }


        private void draw(boolean update) {
            if (surfaceCreated) {
                // Example: 1,700,000,000 s / 60 = 28,333,333. The loop polls every second, but
                // draws only when this number passes lastDraw or a draw is forced.
                if (lastDraw<(int)((System.currentTimeMillis()/1000)/60) || update) {
                    final SurfaceHolder holder = getSurfaceHolder();
                    Canvas canvas = null;
                    try {
                        canvas = holder.lockCanvas();
                        if (canvas != null) {
                            drawer.doDraw(canvas);
                            // Stamped only after a canvas was locked and drawn, so a failed lock
                            // is retried on the next tick.
                            lastDraw=(int)((System.currentTimeMillis()/1000)/60);
                        }
                    } catch (Exception e) {e.printStackTrace();
                    } finally {
                        try {
                            // Only a canvas that was actually locked is unlocked and posted.
                            if (canvas != null)
                                holder.unlockCanvasAndPost(canvas);

                        } catch (Exception e) {e.printStackTrace();}
                    }
                }
                // Leaves exactly one pending run, one second ahead, and stops the loop while
                // hidden.
                handler.removeCallbacks(drawRunner);
                if (visible) {
                    handler.postDelayed(drawRunner, 1000);
                }
            }
        }

        @SuppressLint("HandlerLeak")
        class IncomingHandler extends Handler {
            @Override
            public void handleMessage(Message msg) {
                // Both weather messages carry an OpenWeather plus an "updateTime" string in the
                // data bundle, the forecast an OpenWeatherForecast and the address an OpenStreet.
                // Every message, handled here or not, ends in a forced redraw.
                switch (msg.what) {
                    case SyncManagerService.MSG_DRAW_WEATHER_FORECAST:
                        drawer.setForecast((OpenWeatherForecast)msg.obj);
                        break;
                    case SyncManagerService.MSG_DRAW_WEATHER:
                        Bundle bd = msg.getData();
                        drawer.setUpdateTime(bd.getString("updateTime"));
                        drawer.setWeather((OpenWeather)msg.obj);
                        break;
                    case SyncManagerService.MSG_DRAW_WEATHER_NO_UPDATE:
                        bd = msg.getData();
                        drawer.setUpdateTime(bd.getString("updateTime"));
                        drawer.setWeather((OpenWeather)msg.obj);
                        break;
                    case SyncManagerService.MSG_DRAW_ADDRESS:
                        drawer.setPlace((OpenStreet)msg.obj);
                        break;
                    default: super.handleMessage(msg);
                }
                // Redraw
                redraw();
            }
        }
    }
}
