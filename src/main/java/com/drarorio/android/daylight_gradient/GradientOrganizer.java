package com.drarorio.android.daylight_gradient;

import android.graphics.Color;
import android.location.Location;

import com.luckycatlabs.sunrisesunset.SunriseSunsetCalculator;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Picks a sky gradient for a minute of the day. It blends fixed night, morning, midday and evening
 * gradients around today's sunrise, midday and sunset, then applies the cloud and storm factors.
 */
public class GradientOrganizer {

	public class Gradient {
		public int[] colors = null;
		public float[] positions = null;

		public Gradient(int[] colors, float[] positions) {
			// If the lengths differ, both fields stay null.
			if (colors.length == positions.length) {
				this.colors = colors;
				this.positions = positions;

			}
		}

		/**
		 * Method: changeSaturation Info: This method returns a gradient with
		 * changed saturation, depending on the changeSaturation-factor, which
		 * is clamped to [0, 1]. -changeSaturation = 1 does not change anything
		 * -0 < changeSaturation < 1 means saturation decrease, i.e. 0.5 means
		 * 50% decrease -changeSaturation = 0 desaturates the colors
		 * 
		 * @param changeSaturation
		 *            saturation factor
		 * @return Gradient
		 */

		public Gradient changeSaturation(double changeSaturation) {
			if (changeSaturation >= 1)
				changeSaturation = 1;

			if (changeSaturation < 0)
				changeSaturation = 0;

			int R, G, B;
			double P;
			int[] newColors = new int[colors.length];
			// Each channel moves toward the brightness P by the factor. With factor 0.5, R = 200
			// and P = 150, R becomes 175.
			for (int i = 0; i < colors.length; i++) {
				R = Color.red(colors[i]);
				G = Color.green(colors[i]);
				B = Color.blue(colors[i]);

				// calculate the perceivedBrightness
				P = Math.sqrt(R * R * .299 + G * G * .587 + B * B * .114);

				// change the color infos
				R = (int) ((R - P) * changeSaturation + P);
				G = (int) ((G - P) * changeSaturation + P);
				B = (int) ((B - P) * changeSaturation + P);

				if (R > 255)
					R = 255;
				if (G > 255)
					G = 255;
				if (B > 255)
					B = 255;
				if (R < 0)
					R = 0;
				if (G < 0)
					G = 0;
				if (B < 0)
					B = 0;

				newColors[i] = Color.rgb(R, G, B);
			}

			return new Gradient(newColors, positions);
		}

		/**
		 * Method: changeBrightness Info: This method returns a gradient with
		 * changed brightness, it depends on the changeBrightness-factor, which
		 * is clamped to [0, 1]. -changeBrightness = 0 does not change anything
		 * -0 < changeBrightness < 1 means brightness decrease, i.e. 0.5 means
		 * 50 % decrease -changeBrightness = 1 makes the colors black
		 * 
		 * @param changeBrightness
		 *            darkening factor
		 * @return Gradient
		 */

		public Gradient changeBrightness(double changeBrightness) {
			if (changeBrightness > 1.0f)
				changeBrightness = 1.0f;

			if (changeBrightness < 0)
				changeBrightness = 0;

			int R, G, B;
			int[] newColors = new int[colors.length];
			// Each channel is scaled by (1 - factor). Factor 0.25 turns R = 200 into 150.
			for (int i = 0; i < colors.length; i++) {
				R = Color.red(colors[i]);
				G = Color.green(colors[i]);
				B = Color.blue(colors[i]);

				// change the color infos
				R = (int) (R - (R * changeBrightness));
				G = (int) (G - (G * changeBrightness));
				B = (int) (B - (B * changeBrightness));


				if (R > 255)
					R = 255;
				if (G > 255)
					G = 255;
				if (B > 255)
					B = 255;
				if (R < 0)
					R = 0;
				if (G < 0)
					G = 0;
				if (B < 0)
					B = 0;

				newColors[i] = Color.rgb(R, G, B);
			}

			return new Gradient(newColors, positions);
		}

		/**
		 * Method: addition Info: sums up two gradients which depends on the
		 * perc-value. The Return is a gradient. perc can be between 0 and 1 gradient1
		 * is the current instance of this gradient if the percentage is < 0, then the
		 * method will return gradient1 if the percentage is > 1 then the method will
		 * return gradient2
		 * 
		 * @param gradient2
		 *            second gradient
		 * @param perc
		 *            weight of the second gradient
		 * @return Gradient
		 */

		public Gradient addition(Gradient gradient2, double perc) {
			// Out-of-range perc returns an existing instance rather than a copy.
			if (perc < 0)
				return this;

			if (perc > 1)
				return gradient2;

			// Indexes follow this gradient's length, so gradient2 needs at least as many colors
			// and positions.
			int[] newColors = new int[colors.length];
			int R1, G1, B1, R2, G2, B2, R, G, B;
			for (int i = 0; i < colors.length; i++) {
				// get first Color
				R1 = Color.red(colors[i]);
				G1 = Color.green(colors[i]);
				B1 = Color.blue(colors[i]);

				// get second Color
				R2 = Color.red(gradient2.colors[i]);
				G2 = Color.green(gradient2.colors[i]);
				B2 = Color.blue(gradient2.colors[i]);

				// add them together to a new color
				R = (int) ((R2 * perc) + (float) (R1 * (1 - perc)));
				G = (int) ((G2 * perc) + (float) (G1 * (1 - perc)));
				B = (int) ((B2 * perc) + (float) (B1 * (1 - perc)));

				// new Color
				newColors[i] = Color.rgb(R, G, B);
			}

			// caculate the new Positions
			float[] newPositions = new float[positions.length];
			float posAdjust;
			for (int i = 0; i < positions.length; i++) {
				posAdjust = Math.abs(positions[i] - gradient2.positions[i]);

				// Both branches give plain linear interpolation. Going from 0.2 to 0.1 at perc 0.5
				// gives 0.15.
				if (positions[i] < gradient2.positions[i]) {
					newPositions[i] = positions[i] + (float) (posAdjust * perc);
				} else {
					newPositions[i] = positions[i] - (float) (posAdjust * perc);
				}
			}

			return new Gradient(newColors, newPositions);

		}

	}

	/**
	 * This default location applies until setNewLocation is called with another.
	 */
	public GradientOrganizer() {
		/*
		 * set default location
		 */
		Location myLocation = new Location("");
		myLocation.setLatitude(52.272563);
		myLocation.setLongitude(8.04785);

		setNewLocation(myLocation);
	}

	public void setNewLocation(Location location) {
		com.luckycatlabs.sunrisesunset.dto.Location myLocation = new com.luckycatlabs.sunrisesunset.dto.Location(
				location.getLatitude(), location.getLongitude());

		/*
		 * get TimeZoneInfo
		 */
		Calendar cal = Calendar.getInstance();
		timeZone = cal.getTimeZone();

		SunriseSunsetCalculator calculator = new SunriseSunsetCalculator(
				myLocation, timeZone);

		// Sunrise and sunset are computed once, for the day of the call, in the device's default
		// zone. They only change when setNewLocation runs again.
		officialSunrise = calculator.getOfficialSunriseCalendarForDate(Calendar
				.getInstance());

		officialSunset = calculator.getOfficialSunsetCalendarForDate(Calendar
				.getInstance());

		// Minutes since midnight, so 06:30 gives 390.
		minutesOfMorning = (officialSunrise.get(Calendar.HOUR_OF_DAY) % 24) * 60
				+ officialSunrise.get(Calendar.MINUTE) % 60;
		minutesOfEvening = (officialSunset.get(Calendar.HOUR_OF_DAY) % 24) * 60
				+ officialSunset.get(Calendar.MINUTE) % 60;
		minutesOfNight = 0;

		// Halfway between sunrise and sunset. Sunrise 390 and sunset 1230 give 810.
		minutesOfMidday = minutesOfMorning + (minutesOfEvening - minutesOfMorning)
				/ 2;

		// Half the minutes before sunrise. With sunrise at 390, the plain night gradient holds
		// until minute 195, then night blends into morning.
		lengthOfNight = (int) (0.5 * minutesOfMorning);

		strofficialSunrise = calculator.getOfficialSunriseForDate(Calendar
				.getInstance());
		strofficialSunset = calculator.getOfficialSunsetForDate(Calendar
				.getInstance());
	}

	public void setCloudFactor(double cloudFactor) {
		this.cloudFactor = cloudFactor;
	}

	public void setStormFactor(double stormFactor) {
		this.stormFactor = stormFactor;
	}

	/**
	 * minutes counts from midnight, 0 to 1439. Any minute outside the four windows gets the plain
	 * night gradient.
	 */
	public Gradient getActualGradientForTime(int minutes) {

		Gradient gradient;

		if (minutes >= minutesOfMorning && minutes < minutesOfMidday) {
			// The float casts avoid integer division; perc runs from 0 up to just under 1.
			double perc = ((float) minutes - minutesOfMorning)
					/ ((float) minutesOfMidday - minutesOfMorning);
			gradient = morning.addition(midday, perc)
					.changeSaturation(cloudFactor)
					.changeBrightness(stormFactor);
		} else if (minutes >= minutesOfMidday && minutes < minutesOfEvening) {
			double perc = ((float) minutes - minutesOfMidday)
					/ ((float) minutesOfEvening - minutesOfMidday);
			// Saturation is applied here and again when cloudFactor is below 1. Applied twice, a
			// factor of 0.8 leaves 0.64 of the original saturation.
			gradient = midday.addition(evening, perc).changeSaturation(
					cloudFactor);

			if (cloudFactor < 1 && cloudFactor >= 0)
				gradient = gradient.changeSaturation(cloudFactor);
			// In this branch brightness changes only for a storm factor in (0, 1]. The other
			// branches always call changeBrightness, which clamps the factor itself.
			if (stormFactor > 0 && stormFactor <= 1) {
				gradient = gradient.changeBrightness(stormFactor);
			}

		} else if (minutes >= minutesOfEvening && minutes < minutesOfDay) {

			double perc = ((float) minutes - minutesOfEvening)
					/ ((float) minutesOfDay - minutesOfEvening);

			gradient = evening.addition(night, perc)
					.changeSaturation(cloudFactor).changeSaturation(cloudFactor)
					.changeBrightness(stormFactor);

		} else if (minutes >= minutesOfNight + lengthOfNight
				&& minutes < minutesOfMorning) {
			// perc is measured from lengthOfNight alone, which matches the window start only while
			// minutesOfNight is 0.
			double perc = ((float) minutes - lengthOfNight)
					/ ((float) minutesOfMorning - lengthOfNight);

			gradient = night.addition(morning, perc)
					.changeSaturation(cloudFactor).changeSaturation(cloudFactor)
					.changeBrightness(stormFactor);

		} else {
			gradient = night;
		}

		return gradient;

	}

	// constants
	private final int minutesOfDay = (24 * 60);

	// properties
	private Calendar officialSunrise, officialSunset;
	private TimeZone timeZone;

	// values for the Gradient
	private int minutesOfMorning = -1, minutesOfEvening = -1,
			minutesOfNight = -1, minutesOfMidday = -1;

	private Gradient night = new Gradient(new int[] { Color.rgb(50, 50, 50),
			Color.rgb(10, 10, 10),
			Color.rgb(0, 0, 0) },
			new float[] { 0.2f, 0.5f, 1.0f });

	private Gradient morning = new Gradient(new int[] {
			Color.rgb(250, 213, 156),
			Color.rgb(203, 149, 115),
			Color.rgb(18, 107, 235) },
			new float[] { 0.1f, 0.4f, 1.0f });

	private Gradient midday = new Gradient(new int[] {
			Color.rgb(250, 213, 98),
			Color.rgb(65, 175, 238),
			Color.rgb(18, 107, 235) },
			new float[] { 0.2f, 0.7f, 1.0f });

	private Gradient evening = new Gradient(new int[] { Color.rgb(255, 210, 90),
			Color.rgb(243, 114, 31),
			Color.rgb(133, 70, 27) },
			new float[] { 0.05f, 0.3f, 1.0f });

	private int lengthOfNight = 0;

	private double cloudFactor = 1, stormFactor = 0;

	public String strofficialSunrise = "00:00", strofficialSunset = "00:00";

}
