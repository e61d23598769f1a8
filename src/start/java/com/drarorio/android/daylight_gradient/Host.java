/*
 * Supplies the device side for tests. Robolectric shadows give SurfaceView and
 * WallpaperService.Engine a BitmapHolder as their holder. startSyncManagerService creates the
 * service and registers its binder, and await runs the main looper while polling a condition. Code
 * draws into a 720x1280 ARGB bitmap, and tests read back both the pixels and the strings of the
 * last posted frame. Nothing draws until a test calls BitmapHolder.create or the engine's surface
 * callbacks itself.
 */
package com.drarorio.android.daylight_gradient;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BooleanSupplier;

import webservices.WebServices;

/**
 * The host's part under Robolectric, which Android's system and compositor play on a device:
 * the web services' stand-in, SyncManagerService created for the clients that bind it, and
 * surfaces whose canvas is backed by a bitmap of a phone-sized screen.
 */
public final class Host {

    public static final int WIDTH = 720, HEIGHT = 1280;

    /** A surface backed by a bitmap. It keeps the texts drawn in its last frame. */
    public static class BitmapHolder implements SurfaceHolder {
        public final Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        /**
         * Copy-on-write, so create can iterate while a callback adds or removes a callback, with
         * no ConcurrentModificationException.
         */
        private final List<Callback> callbacks = new CopyOnWriteArrayList<Callback>();
        /**
         * Held from lockCanvas until unlockCanvasAndPost, so only one frame is drawn at a time.
         */
        private final ReentrantLock lock = new ReentrantLock();
        private final List<String> frame = new ArrayList<String>();
        /**
         * Volatile and replaced by a new list on each post, so a reader on another thread always
         * sees a whole frame.
         */
        private volatile List<String> texts = Collections.emptyList();

        /** The texts of the last frame posted. */
        public List<String> texts() {
            return texts;
        }

        /** Tells the callbacks that the surface exists, as the compositor does when it shows. */
        public void create() {
            for (Callback callback : callbacks) {
                callback.surfaceCreated(this);
                callback.surfaceChanged(this, PixelFormat.RGBA_8888, WIDTH, HEIGHT);
            }
        }

        @Override
        public Canvas lockCanvas() {
            try {
                // Waits at most 5 seconds for the previous frame to be posted. On timeout or
                // interrupt it returns null without holding the lock, so the caller must skip the
                // frame and not call unlockCanvasAndPost.
                if (!lock.tryLock(5, TimeUnit.SECONDS)) {
                    return null;
                }
            } catch (InterruptedException e) {
                return null;
            }
            // Clearing on each lock makes texts hold only the latest frame, not every frame drawn
            // since creation.
            frame.clear();
            return new Canvas(bitmap) {
                @Override
                public void drawText(String text, float x, float y, Paint paint) {
                    frame.add(text);
                    super.drawText(text, x, y, paint);
                }
            };
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            return lockCanvas();
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            // Copies the list, so a list a test already holds never changes. The canvas argument
            // is ignored. unlock must run on the locking thread, or ReentrantLock throws
            // IllegalMonitorStateException.
            texts = new ArrayList<String>(frame);
            lock.unlock();
        }

        @Override
        public void addCallback(Callback callback) {
            callbacks.add(callback);
        }

        @Override
        public void removeCallback(Callback callback) {
            callbacks.remove(callback);
        }

        @Override
        public boolean isCreating() {
            return false;
        }

        @Override
        public void setType(int type) {
        }

        @Override
        public void setFixedSize(int width, int height) {
        }

        @Override
        public void setSizeFromLayout() {
        }

        @Override
        public void setFormat(int format) {
        }

        @Override
        public void setKeepScreenOn(boolean screenOn) {
        }

        @Override
        public Rect getSurfaceFrame() {
            return new Rect(0, 0, WIDTH, HEIGHT);
        }

        @Override
        public Surface getSurface() {
            return null;
        }
    }

    /** Hands every SurfaceView, the gradient panel among them, a bitmap surface. */
    @Implements(SurfaceView.class)
    public static class BitmapSurfaceView extends ShadowSurfaceView {
        /**
         * One holder per view, so each SurfaceView draws into its own bitmap.
         */
        private final BitmapHolder holder = new BitmapHolder();

        @Implementation
        @Override
        protected SurfaceHolder getHolder() {
            return holder;
        }
    }

    /** Hands the wallpaper engine a bitmap surface. */
    @Implements(WallpaperService.Engine.class)
    public static class BitmapEngine {
        private final BitmapHolder holder = new BitmapHolder();

        @Implementation
        protected SurfaceHolder getSurfaceHolder() {
            return holder;
        }
    }

    /** Starts the web services' stand-in, unless one already runs. */
    public static void startWebServices() throws Exception {
        WebServices.start(WebServices.DATA);
    }

    /** Creates SyncManagerService, as Android does for its first client, and lets bindService reach it. */
    public static SyncManagerService startSyncManagerService() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, SyncManagerService.class);
        // The binder from this extra onBind call is registered, so every bindService for this
        // component reaches this one service instance.
        SyncManagerService service = Robolectric.buildService(SyncManagerService.class, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SyncManagerService.class), service.onBind(intent));
        return service;
    }

    /** Runs the main looper until the condition holds, or fails after 20 seconds. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // The deadline uses wall time, not looper time, since the condition may depend on other
        // threads.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            // Idling runs the tasks posted to the main looper, where handlers and view updates
            // happen. The sleep gives other threads time between polls.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
