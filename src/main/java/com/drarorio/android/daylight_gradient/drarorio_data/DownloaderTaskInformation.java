/*
 * Carries one request's settings from DrarorioCommunicator into executeTask, where
 * DownloaderRunnable picks a DrarorioDownloadThread constructor based on which fields are set;
 * every field starts null.
 */
package com.drarorio.android.daylight_gradient.drarorio_data;

import android.content.Context;

import java.lang.reflect.Type;
import java.net.URI;

public class DownloaderTaskInformation<I> {
    public Class<I> mInterface = null;
    public URI address = null;
    public DrarorioCommunicatorListener<I> listener = null;
    public Context mContext = null;
    public DrarorioCommunicator<I> drarorioCommunicator = null;
    public Type mType = null;
    public Object mTypeAdapter = null;
    public String data = null;

}
