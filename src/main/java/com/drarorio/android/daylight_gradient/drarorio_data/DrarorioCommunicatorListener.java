/*
 * Receives a download's parsed, non-null result, on the download thread.
 */
package com.drarorio.android.daylight_gradient.drarorio_data;

public interface DrarorioCommunicatorListener<T> {
    public void onGetDataFromInternet(T data);
}
