package com.drarorio.android.daylight_gradient.surfacePanel;

/**
 * 
 * Listener for triggered events as an results of operations on a
 * {@link DayGradientSurface}.
 * 
 */
public interface DayGradientSurfaceListener {
	/**
	 * Called when a current weather has been received (and drawn).
	 *
	 */
    void onSurfacePanelHasWeather();
	/**
	 * Called when the panel has been updated.
	 * @param t the updated daytime value.
	 */
    void onSurfacePanelUpdated(int t);
	

	/**
	 * Called when a 3h forecast list has been received.
	 */
	void onSurfacePanelGet3hForecast();

}
