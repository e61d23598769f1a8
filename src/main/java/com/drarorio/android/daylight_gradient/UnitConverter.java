/*
 * Converts Kelvin temperatures to whole-degree Celsius or Fahrenheit strings, and scales sp or dp
 * sizes to pixels from the context's display metrics.
 */
package com.drarorio.android.daylight_gradient;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import java.text.DecimalFormat;

public class UnitConverter {
    public static String tempToCelsius(Double _temp)
    {
        DecimalFormat ftemp = new DecimalFormat("###;-###");
        // Example: 300 K gives 26.85, which rounds to "27".
        return String.valueOf(ftemp.format(Math.round(_temp-273.15)));
    }

    public static String tempToFahrenheit(Double _temp)
    {
        DecimalFormat ftemp = new DecimalFormat("###;-###");
        // Rounding happens before adding 32: 300 K gives 48.33, which rounds to 48, then becomes
        // "80".
        return String.valueOf(ftemp.format(Math.round((_temp-273.15)*1.8)+32));
    }
    
    public static float spToPx(Float px, Context context){
    	final float scale = context.getResources().getDisplayMetrics().scaledDensity; 
    	return px*scale;
    }
    
    public static float dpToPx(float px, Context context){
    	Resources r = context.getResources();
    	DisplayMetrics metrics = r.getDisplayMetrics();
    	// 160 dpi is the baseline, so at 320 dpi 10 dp becomes 20 px.
    	return (px * (metrics.densityDpi / 160f));
    }
}
