package com.drarorio.android.daylight_gradient;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.location.Location;
import android.preference.PreferenceManager;
import android.text.format.Time;

import com.drarorio.android.daylight_gradient.drarorio_data.OpenStreet;
import com.drarorio.android.daylight_gradient.drarorio_data.OpenWeather;
import com.drarorio.android.daylight_gradient.drarorio_data.OpenWeather3hForecast;
import com.drarorio.android.daylight_gradient.drarorio_data.OpenWeatherForecast;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * This class is responsible to draw the gradient, calculate the gradient of the
 * given time and calculate the position of the gradients center and radiuses.
 */
public class DrawerClass {

	private boolean isLandscape;

	public final static int    SOURCE_APP       = 0;
	public final static int    SOURCE_WALLPAPER = 1;
	public final static int    SOURCE_WIDGET    = 2;

	public final static int    CATEGORY_TEMP    = 1;
	public final static int    CATEGORY_DETAILS = 2;
	public final static int    CATEGORY_FORECAST = 3;
	public final static int    CATEGORY_CLEAN = 4;

	/**
	 * This stays -1 until the first doDraw.
	 */
	private int                timeOfDayInMinutes = -1;

	private TextViewObject     dateText;
	private OpenWeather        actWeatherObject   = null;
	private OpenStreet         actLocationObject  = null;
	private Context            mContext           = null;
	private GradientOrganizer  gradientOrganizer = null;
	private OpenWeatherForecast actForecastObject = null;
	private OpenWeather3hForecast act3hForecastObject =null;
	private int                source            = SOURCE_APP;
	private int                selectedCategory  = CATEGORY_TEMP;
	
	private boolean            timeLapse         = false;
	private int                timeOffset        = 0;
	private String             actUpdateTime     = null;

	/**
	 * Constructor
	 * 
	 * @param mContext
	 * @param source
	 *            Where is the drawer used (App|Wallpaper|Widget)
	 */
	public DrawerClass(Context mContext, int source) {
		super();
		this.mContext = mContext;
		gradientOrganizer = new GradientOrganizer();
		this.source = source;
	}


	/**
	 * This method should be called to draw the gradient to canvas. Its
	 * recommended to call this class in thread, or not in main also UI thread
	 * because of its heavy calculations. In order to create gradients.
	 * 
	 * @param canvasIn
	 */
	public void doDraw(Canvas canvasIn) {
		
		//detect screen orientation
		if(this.mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
		    isLandscape = true;
		}else{
		    isLandscape = false;
		}
		// The widget always uses the landscape layout and the clean category. This is reapplied on
		// every draw, so a category set through setCategory has no effect for the widget.
		if(source==SOURCE_WIDGET){
			isLandscape = true;
			selectedCategory = CATEGORY_CLEAN;
		}
		
		// set timeOfDay
		if(!timeLapse){
			// Minutes since midnight, in the range 0..1439. For example 14:05 gives 845.
			this.timeOfDayInMinutes = (((Calendar.getInstance().get(Calendar.HOUR_OF_DAY) % 24) * 60) + (Calendar.getInstance().get(Calendar.MINUTE) % 60)) % 1440;
		} else {
			// The offset is added before the final wrap, so 23:30 (1410) plus 60 gives 30, that is
			// 00:30. The result stays in 0..1439 only while the sum is non-negative.
			this.timeOfDayInMinutes = (((((Calendar.getInstance().get(Calendar.HOUR_OF_DAY) % 24) * 60) + (Calendar.getInstance().get(Calendar.MINUTE) % 60)) % 1440) + this.timeOffset) % 1440;
		}

		// draw gradient
		canvasIn.drawBitmap(this.drawRadialGradient(this.timeOfDayInMinutes, canvasIn.getWidth(), canvasIn.getHeight()), 0, 0, null);
		
		// set category 
		if (source ==SOURCE_WALLPAPER) {
			try {
				// The wallpaper re-reads its category on every frame, and the preference is stored
				// as a string. If parsing fails, the previously selected category stays.
				selectedCategory= Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(mContext).getString("wallpaper_category_pref", "1"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// draw different information categories
		switch (selectedCategory) {
		case CATEGORY_TEMP:
			// drawDate must stay ahead of drawTime because drawTime places itself under the date's
			// stored position and height.
			this.drawDate(canvasIn);
			this.drawTime(canvasIn, this.timeOfDayInMinutes);
	
			if (this.actWeatherObject != null) {
				this.drawTemp(canvasIn, this.actWeatherObject);
				this.drawUpdateTime(canvasIn);
			}
			if (this.actLocationObject != null) {
				this.drawPlace(canvasIn, this.actLocationObject);
			}
			break;
		case CATEGORY_DETAILS:
			this.drawDate(canvasIn);
			this.drawTime(canvasIn, this.timeOfDayInMinutes);
			
			if (this.actWeatherObject != null) {
				this.drawDetails(canvasIn, this.actWeatherObject);
				this.drawUpdateTime(canvasIn);
			}
			if (this.actLocationObject != null) {
				this.drawPlace(canvasIn, this.actLocationObject);
			}
			break;
		case CATEGORY_FORECAST:
			this.drawDate(canvasIn);
			this.drawTime(canvasIn, this.timeOfDayInMinutes);
			
			if (this.actForecastObject != null) {
				this.drawForecast(canvasIn, this.actForecastObject);
				this.drawUpdateTime(canvasIn);
			}
			if (this.actLocationObject != null) {
				this.drawPlace(canvasIn, this.actLocationObject);
			}
			break;
		case CATEGORY_CLEAN:
			//nothing to draw anymore
			break;
		default:
			break;
		}
	}
	
	/**
	 * Return an general text paint object.
	 * @param textSize
	 * @return
	 */
	private Paint getTextViewPaint(Float textSize){
		
		// The typeface is loaded from assets again on every call.
		String font = "NettoComp.ttf";
		Typeface tf = Typeface.createFromAsset(this.mContext.getAssets(),font );
		Paint paint = new Paint();
		paint.setTypeface(tf);
		paint.setTextSize(textSize);
		paint.setColor(Color.WHITE);
		paint.setAntiAlias(true);
		
		return paint;
	}
	

	/**
	 * This methode created a date object and draw the date to the given canvas
	 * 
	 * @param canvasIn canvas to draw
	 */
	private void drawDate(Canvas canvasIn) {
		
		Paint paint = getTextViewPaint((float) (canvasIn.getHeight()/30));
		
		DateFormat date = DateFormat.getDateInstance(DateFormat.FULL, Locale.getDefault());
		Date now = new Date();
		
		if(this.timeLapse){
			// The offset in minutes is converted to milliseconds so the date can roll over in
			// timelapse mode. A full day (1440) gives 86,400,000, which still fits in an int.
			now.setTime(System.currentTimeMillis()+this.timeOffset*60*1000);
		}
		
		int padding = (int) UnitConverter.dpToPx(16,mContext);
		
		if(this.isLandscape){
			padding = canvasIn.getWidth()/7;
		}
		
		float xPos = canvasIn.getWidth() - padding - paint.measureText(date.format(now));
		float yPos = (canvasIn.getHeight() / 6);

		// save textInfo
		this.dateText = new TextViewObject(xPos, yPos, paint.measureText(date.format(now)), (int) UnitConverter.spToPx(18f,mContext));

		// draw text
		canvasIn.drawText(date.format(now), xPos, yPos, paint);
	}

	/**
	 * This method draws the time to canvas.
	 * 
	 * @param canvasIn canvas for drawing
	 * @param minuteSinceMidnight 
	 */
	private void drawTime(Canvas canvasIn, int minuteSinceMidnight) {
		Typeface tf = Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL);
		
		Paint paint = new Paint();
		paint.setTypeface(tf);
		paint.setTextSize(canvasIn.getHeight() / 20);
		paint.setColor(Color.WHITE);
		paint.setAntiAlias(true);

		Time myCalendarDate = new Time();
		myCalendarDate.setToNow();
		Time mCalendar = new Time();
		// The arguments are second, minute, hour, day, month and year. The minute expression
		// equals minuteSinceMidnight % 60, so 605 gives hour 10 and minute 5. Today's date is only
		// used to fill the Time object.
		mCalendar.set(0, minuteSinceMidnight -(minuteSinceMidnight/60)*60,
				(minuteSinceMidnight/60), myCalendarDate.monthDay,
				myCalendarDate.month, myCalendarDate.year);
		int hour = mCalendar.hour;
		int minute = mCalendar.minute;

		//get time
		String time = this.getTime(hour, minute);
			
		//get position
		int padding = (int) UnitConverter.dpToPx(16,mContext);
		
		if(this.isLandscape){
			padding = canvasIn.getWidth()/7;
		}
		
		float xPos = canvasIn.getWidth() - padding - paint.measureText(time);
		// This reads dateText, which only drawDate sets, so drawDate must run before drawTime on
		// each frame or dateText is still null on the first one.
		float yPos = this.dateText.y + this.dateText.height + canvasIn.getHeight() / 35;

		// draw text
		canvasIn.drawText(time, xPos, yPos, paint);

	}

	/**
	 * To categorize the weather informations, this method writes some stats to
	 * the canvas. This shows humidity , wind, pressure
	 * 
	 * @param canvasIn the canvas to draw
	 * @param weather pass weather details object
	 */
	private void drawDetails(Canvas canvasIn, OpenWeather weather) {
		
		// Index 0 is left unused so that i can be both the array index and the 1-based column
		// number.
		int weatherIcon[] = new int[4]; 
		
		weatherIcon[1] = R.drawable.symbol_wind;
		weatherIcon[2] = R.drawable.symbol_humidity;
		weatherIcon[3] = R.drawable.symbol_pressure;
										
		//draw each of this symbol to the screen
		for (int i = 1; i <= 3; i++) {
			//get weather symbol
			Bitmap actWeatherIcon = BitmapFactory.decodeResource(mContext.getResources(), weatherIcon[i]);

			//paint object for bitmap
			Paint paintBitmap = new Paint();
			paintBitmap.setAntiAlias(true);
			paintBitmap.setFilterBitmap(true);

			//get position of the weather symbol
			Rect rectPos = new Rect();
			// In portrait mode each column is a third of the width. In landscape mode only half
			// the width is divided into three, so the icons stay smaller.
			int size = canvasIn.getWidth() / 3;
			
			if(this.isLandscape){
				size = ((canvasIn.getWidth()-(canvasIn.getWidth()/2)) / 3);
			}
			
			//size of one weather symbol
			size = (int) (size * 0.6);
			
			//padding for the weather symbols
			int padding = canvasIn.getWidth() - (size * 3);
			// The leftover width is split into six equal gaps, one on each side of each icon. With
			// width 900 the size is 300 * 0.6 = 180 and padding is (900 - 540) / 6 = 60. The
			// columns then start at 60, 360 and 660, and the last ends at 840.
			padding = padding / 6;
			
			int left = padding;
			if(i!=1){
				left = (padding + (i - 1) * size + (i - 1) *  padding * 2);
			}
			int top = (int) (canvasIn.getHeight() / 2.3 - size);
			
			if(this.isLandscape){
				top = (int) (canvasIn.getHeight() / 2.2 - size);
			}
			
			rectPos.set(left, top, left + size, top + size);

			//draw weather symbol
			canvasIn.drawBitmap(actWeatherIcon, null, rectPos, paintBitmap);
			
            //write weather data for each of this symbols
			if (i == 1) {		//wind
				//get paint object
				Paint paint = this.getTextViewPaint((float) (canvasIn.getHeight()/34));
				
				//wind conversion to kmh
				Double constKmh = 1.609344;
				// Speed is multiplied by 1.609344, and "###.##" keeps at most two decimals and
				// drops trailing zeros, so 10 becomes "16.09 kmh".
				String windSpeed = new DecimalFormat("###.##").format(weather.wind.speed * constKmh)+" kmh";
				
				//if wind orientation given, write letter
				if(weather.wind.deg!=null){
					String[] directions = new String[8];
					directions[0] = this.mContext.getString(R.string.N);
					directions[1] = this.mContext.getString(R.string.NE);
					directions[2] = this.mContext.getString(R.string.E);
					directions[3] = this.mContext.getString(R.string.SE);
					directions[4] = this.mContext.getString(R.string.S);
					directions[5] = this.mContext.getString(R.string.SW);
					directions[6] = this.mContext.getString(R.string.W);
					directions[7] = this.mContext.getString(R.string.NW);
					
					windSpeed = windSpeed + " ";
					
					// Splits 360 degrees into 16 sectors of 22.5 degrees, and pairs of sectors map
					// to the 8 labels. For example 100 degrees gives sector 4, which is E. Sectors
					// 15 and 0 both give N. A value of 360 or more gives 16 or higher and hits
					// default, so no letter is appended after the space.
					int direction = (int) (weather.wind.deg / 22.5);
					switch (direction) {
					case 15:
						windSpeed = windSpeed + directions[0];
						break;
					case 0:
						windSpeed = windSpeed + directions[0];
						break;
					case 1:
						windSpeed = windSpeed + directions[1];
						break;
					case 2:
						windSpeed = windSpeed + directions[1];
						break;
					case 3:
						windSpeed = windSpeed + directions[2];
						break;
					case 4:
						windSpeed = windSpeed + directions[2];
						break;
					case 5:
						windSpeed = windSpeed + directions[3];
						break;
					case 6:
						windSpeed = windSpeed + directions[3];
						break;
					case 7:
						windSpeed = windSpeed + directions[4];
						break;
					case 8:
						windSpeed = windSpeed + directions[4];
						break;
					case 9:
						windSpeed = windSpeed + directions[5];
						break;
					case 10:
						windSpeed = windSpeed + directions[5];
						break;
					case 11:
						windSpeed = windSpeed + directions[6];
						break;
					case 12:
						windSpeed = windSpeed + directions[6];
						break;
					case 13:
						windSpeed = windSpeed + directions[7];
						break;
					case 14:
						windSpeed = windSpeed + directions[7];
						break;
					default:
						break;
					}
				}
								
				
				float xPos = (size/2+left-paint.measureText(windSpeed)/2);
				float yPos = (top+size + ((canvasIn.getHeight() / 20)));
				
				canvasIn.drawText(windSpeed,xPos,yPos,paint);
			} else if (i == 2) { //humidity
				Paint paint = this.getTextViewPaint((float) (canvasIn.getHeight()/34));
				
				String humidity = String.valueOf(weather.main.humidity) + " %";
				
				float xPos = (size/2+left-paint.measureText(humidity)/2);
				float yPos = (top+size + ((canvasIn.getHeight() / 20)));
				
				canvasIn.drawText(humidity,xPos,yPos,paint);
				
			} else if (i == 3) { //pressure
				Paint paint = this.getTextViewPaint((float) (canvasIn.getHeight()/34));

				// The pressure value comes in hectopascals and is printed as-is with an "hPa"
				// suffix.
				String pressure = String.valueOf(weather.main.pressure) +" hPa";
				
				float xPos = (size/2+left-paint.measureText(pressure)/2);
				float yPos = (top+size + ((canvasIn.getHeight() / 20)));
				
				canvasIn.drawText(pressure,xPos,yPos,paint);
			}
		}
	}

	/**
	 * Calculates the gradient for given time of day and draws it into a new
	 * bitmap of the given size.
	 * 
	 * @param timeOfDayInMinutes
	 * @param width
	 * @param height
	 * @return bitmap containing the gradient
	 */
	private Bitmap drawRadialGradient(int timeOfDayInMinutes, int width,
			int height) {

		
		Bitmap bitmap = null;
		// A new bitmap the size of the canvas is created on every call.
		bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);

		final Canvas bitmapCanvas = new Canvas(bitmap);
		
		final GradientOrganizer.Gradient gradientColor = gradientOrganizer
				.getActualGradientForTime(timeOfDayInMinutes);
		//calculate the gradients center position 
		double positionFactor = Math.sin(timeOfDayInMinutes / (double) 1440 * Math.PI);
		// Noon puts the centre at the top edge (y 0) and midnight at the bottom edge (y height).
		int yposition = height - Math.abs((int)(height * positionFactor));
		
		//create gradien paint object
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setDither(true);
		
		//calculate the gradient for landscape mode
		if(this.isLandscape){
			// The gradient centre moves with the time of day, while the circle that is filled
			// stays centred on the canvas. CLAMP repeats the edge colour beyond the radius. The
			// landscape radius is the full width and the portrait radius is height / 1.5.
			RadialGradient radialGradient = new RadialGradient(width / 2,
					yposition, width, gradientColor.colors,
					gradientColor.positions, Shader.TileMode.CLAMP);
			
			paint.setShader(radialGradient);
			bitmapCanvas.drawCircle(width / 2, height / 2, width, paint);
		}
		else //calculate the gradient for portrait mode
		{
			RadialGradient radialGradient = new RadialGradient(width / 2,
					yposition, (int) (height / 1.5), gradientColor.colors,
					gradientColor.positions, Shader.TileMode.CLAMP);
			
			paint.setShader(radialGradient);
			bitmapCanvas.drawCircle(width / 2, height / 2, (int) (height / 1.5), paint);
		}

		return bitmap;
	}

	/**
	 * Method to write address to screen
	 * @param canvasIn
	 * @param location
	 */
	private void drawPlace(Canvas canvasIn, OpenStreet location) {

		
		// Nothing is drawn without an address object.
		if(location==null || location.address ==null){

			return;
		}
		float size = canvasIn.getHeight()/30;

			if (location != null) {

				Paint paint = this.getTextViewPaint(size);
				
				String address = "";
				
				boolean noCity = false;
				
				
				//concadinate the location information
				if (location.address.village != null && noCity==false) {
					address = address + location.address.village;
				}else if(location.address.town != null && noCity==false){
					address = address + location.address.town;
				}else if(location.address.city != null && noCity==false ){
					address = address + location.address.city;
				}else if(location.address.county != null && noCity==false ){
					address = address + location.address.county;
				}
				
				address=address+", ";
				noCity =false;
				
				// State is used before country, and only one of them is used.
				if(location.address.state != null  && noCity==false){
					address = address + location.address.state;
				}else if(location.address.country != null  && noCity==false){
					address = address + location.address.country;
				}
								
				//write address to screen
				float xPos = (canvasIn.getWidth() / 2)
						- (paint.measureText(address) / 2);
				float yPos = (canvasIn.getHeight() / 2 + (size*2));

				paint.setAlpha(200);
				
				canvasIn.drawText(address, xPos, yPos, paint);
			}

	}
	

	/**
	 * Write the temperature to the canvas.
	 * @param canvasIn
	 * @param weather
	 */
	private void drawTemp(Canvas canvasIn, OpenWeather weather) {

		// In timelapse mode the temperature and icon come from a 3 hour forecast entry.
		// setForeCastWeather also sets the cloud and storm factors, and the gradient was already
		// drawn earlier in doDraw, so those factors only show on the next frame. It is called
		// twice here, so the factors are set twice.
		if (this.timeLapse && setForeCastWeather()!=null) {
			weather = setForeCastWeather();
		}
		
		if(weather!=null){
		
			float size = canvasIn.getHeight()/5;

			Paint paint = this.getTextViewPaint(size);
			
			SharedPreferences sharedPref = PreferenceManager
					.getDefaultSharedPreferences(mContext);

			boolean celsius = sharedPref.getString("temp_unit_pref", "celsius")
					.equals("celsius");

			String temp = UnitConverter.tempToCelsius(weather.main.temp)
					+ "°";

			if (celsius) {
				temp = UnitConverter.tempToCelsius(weather.main.temp) + "°";
			} else {
				temp = UnitConverter.tempToFahrenheit(weather.main.temp) + "°";
			}

			// load resource image
			int weatherIcon = 0;

			// get matching icon from open weather to display it
			if (weather.weather.get(0).icon.equals("01d")) {
				weatherIcon = R.drawable.weather_01d;
			} else if (weather.weather.get(0).icon.equals("01n")) {
				weatherIcon = R.drawable.weather_01n;
			} else if (weather.weather.get(0).icon.equals("02d")) {
				weatherIcon = R.drawable.weather_02d;
			} else if (weather.weather.get(0).icon.equals("02n")) {
				weatherIcon = R.drawable.weather_02n;
			} else if (weather.weather.get(0).icon.equals("03d")) {
				weatherIcon = R.drawable.weather_03d;
			} else if (weather.weather.get(0).icon.equals("03n")) {
				weatherIcon = R.drawable.weather_03n;
			} else if (weather.weather.get(0).icon.equals("04d")) {
				weatherIcon = R.drawable.weather_04d;
			} else if (weather.weather.get(0).icon.equals("04n")) {
				weatherIcon = R.drawable.weather_04n;
			} else if (weather.weather.get(0).icon.equals("09d")) {
				weatherIcon = R.drawable.weather_09d;
			} else if (weather.weather.get(0).icon.equals("09n")) {
				weatherIcon = R.drawable.weather_09n;
			} else if (weather.weather.get(0).icon.equals("10d")) {
				weatherIcon = R.drawable.weather_10d;
			}else if (weather.weather.get(0).icon.equals("10n")) {
				weatherIcon = R.drawable.weather_10n;	
			}else if (weather.weather.get(0).icon.equals("11d")) {
				weatherIcon = R.drawable.weather_11d;
			}else if (weather.weather.get(0).icon.equals("11n")) {
				weatherIcon = R.drawable.weather_11n;		
			}else if (weather.weather.get(0).icon.equals("13d")) {
				weatherIcon = R.drawable.weather_13d;
			} else if (weather.weather.get(0).icon.equals("13n")) {
				weatherIcon = R.drawable.weather_13n;	
			} else if (weather.weather.get(0).icon.equals("50d")) {
				weatherIcon = R.drawable.weather_50d;
			} else if (weather.weather.get(0).icon.equals("50n")) {
				weatherIcon = R.drawable.weather_50n;
			} 
			
			if(weatherIcon!=0){
				Bitmap actWeatherIcon = BitmapFactory.decodeResource(
						mContext.getResources(), weatherIcon);

				// paint object for bitmap
				Paint paintBitmap = new Paint();
				paintBitmap.setAntiAlias(true);
				paintBitmap.setFilterBitmap(true);

				// get position of the weather symbol
				Rect rectPos = new Rect();

				int left = (int) UnitConverter.dpToPx(14,mContext);
				
				if(this.isLandscape){
					left = canvasIn.getWidth()/7;
				}
				
				// The icon is size (height / 5) square and its bottom edge sits at the vertical
				// middle of the canvas.
				int top = (int) (canvasIn.getHeight()/2 - size);

				rectPos.set(left, top, (int)(left + size), (int)(top + size));

				canvasIn.drawBitmap(actWeatherIcon, null, rectPos, paintBitmap);
			}
			
			int padding = (int) UnitConverter.dpToPx(14,mContext);
			
			if(this.isLandscape){
				padding = canvasIn.getWidth()/7;
			}
		
			float xPos = canvasIn.getWidth() - padding- paint.measureText(temp);
			float yPos = canvasIn.getHeight() / 2  - (int) UnitConverter.dpToPx(20,mContext);
	
			canvasIn.drawText(temp, xPos, yPos, paint);
		}
	}
	
	/**
	 * Write the update time to canvas.
	 * @param canvasIn
	 */
	public void drawUpdateTime(Canvas canvasIn){

		//only draw if available and we are in general application mode
		if(source !=SOURCE_APP || actUpdateTime==null || actUpdateTime.equals("")){
			return;
		}
			
			float myTimeSize = (canvasIn.getHeight() / 47);
			
			Paint timePaint = this.getTextViewPaint(myTimeSize);
			timePaint.setAlpha(60);
			
			float timexPos = UnitConverter.dpToPx(16,mContext);
			float timeyPos = canvasIn.getHeight() -myTimeSize - UnitConverter.dpToPx(16,mContext);
			
			canvasIn.drawText(this.actUpdateTime, timexPos, timeyPos, timePaint);
					
	}

	/**
	 * Categorizes the forecast for the next three days. This method writes
	 * only Max and Min temperature, depending on the preferences sets.
	 * 
	 * @param canvasIn
	 * @param weather
	 */
	private void drawForecast(Canvas canvasIn, OpenWeatherForecast weather) {

		// Entries 1..3 of the forecast list are drawn and entry 0 is skipped, so the list must
		// hold at least 4 entries.
		int weatherIcon[] = new int[4]; // number of days to draw
		for (int i = 1; i < weatherIcon.length; i++) {
			if (weather.list.get(i).weather.get(0).icon.equals("01d")) {
				weatherIcon[i] = R.drawable.weather_01d;
			} else if (weather.list.get(i).weather.get(0).icon.equals("01n")) {
				weatherIcon[i] = R.drawable.weather_01n;
			} else if (weather.list.get(i).weather.get(0).icon.equals("02d")) {
				weatherIcon[i] = R.drawable.weather_02d;
			} else if (weather.list.get(i).weather.get(0).icon.equals("02n")) {
				weatherIcon[i] = R.drawable.weather_02n;
			} else if (weather.list.get(i).weather.get(0).icon.equals("03d")) {
				weatherIcon[i] = R.drawable.weather_03d;
			} else if (weather.list.get(i).weather.get(0).icon.equals("03n")) {
				weatherIcon[i] = R.drawable.weather_03n;
			} else if (weather.list.get(i).weather.get(0).icon.equals("04d")) {
				weatherIcon[i] = R.drawable.weather_04d;
			} else if (weather.list.get(i).weather.get(0).icon.equals("04n")) {
				weatherIcon[i] = R.drawable.weather_04n;
			} else if (weather.list.get(i).weather.get(0).icon.equals("09d")) {
				weatherIcon[i] = R.drawable.weather_09d;
			} else if (weather.list.get(i).weather.get(0).icon.equals("09n")) {
				weatherIcon[i] = R.drawable.weather_09n;
			} else if (weather.list.get(i).weather.get(0).icon.equals("10d")) {
				weatherIcon[i] = R.drawable.weather_10d;
			}else if (weather.list.get(i).weather.get(0).icon.equals("10n")) {
				weatherIcon[i] = R.drawable.weather_10n;
			}else if (weather.list.get(i).weather.get(0).icon.equals("11d")) {
				weatherIcon[i] = R.drawable.weather_11d;
			}else if (weather.list.get(i).weather.get(0).icon.equals("11n")) {
				weatherIcon[i] = R.drawable.weather_11n;
			}else if (weather.list.get(i).weather.get(0).icon.equals("13d")) {
				weatherIcon[i] = R.drawable.weather_13d;
			} else if (weather.list.get(i).weather.get(0).icon.equals("13n")) {
				weatherIcon[i] = R.drawable.weather_13n;
			} else if (weather.list.get(i).weather.get(0).icon.equals("50d")) {
				weatherIcon[i] = R.drawable.weather_50d;
			} else if (weather.list.get(i).weather.get(0).icon.equals("50n")) {
				weatherIcon[i] = R.drawable.weather_50n;
			}
			
			// An unknown icon code skips the whole column, including its weekday and temperatures.
			if(weatherIcon[i]==0){
				continue;
			}

			Bitmap actWeatherIcon = BitmapFactory.decodeResource(
					mContext.getResources(), weatherIcon[i]);

			// paint object for bitmap
			Paint paintBitmap = new Paint();
			paintBitmap.setAntiAlias(true);
			paintBitmap.setFilterBitmap(true);

			// get position of the weather symbol
			Rect rectPos = new Rect();
			int size = canvasIn.getWidth() / (weatherIcon.length-1);
			
			if(this.isLandscape){
				size = ((canvasIn.getWidth()-(canvasIn.getWidth()/2)) / (weatherIcon.length-1));
			}
			
			// size of one weather symbol
			size = (int) (size * 0.6);

			// padding for the weather symbols
			int padding = canvasIn.getWidth() - (size * (weatherIcon.length-1));
			padding = padding / ((weatherIcon.length-1) * 2);

			int left = padding;
			if (i != 1) {
				left = (padding + (i - 1) * size + (i - 1) * padding * 2);
			}
			int top = (int) (canvasIn.getHeight() / 2.3 - size);
			
			if(this.isLandscape){
				top = (int) (canvasIn.getHeight() / 2.1 - size);
			}

			rectPos.set(left, top, left + size, top + size);

			canvasIn.drawBitmap(actWeatherIcon, null, rectPos, paintBitmap);

			// write weekday
			if (weather.list.get(i).dt!=null && weather.list.get(i).dt > 0) {

		 		Calendar myCal =Calendar.getInstance(); 
		 		// dt is in seconds and Calendar expects milliseconds.
		 		myCal.setTimeInMillis(weather.list.get(i).dt*1000);
		 		
		 		String weekday = myCal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault());
				
				Paint paint = this.getTextViewPaint((float) (canvasIn.getHeight() / 30));

				float xPos = (size / 2 + left - paint.measureText(weekday) / 2);
				float yPos = (top - (canvasIn.getHeight() / 65));

				canvasIn.drawText(weekday, xPos, yPos, paint);
			}
			if(weather.list.get(i)!=null && weather.list.get(i).temp!=null&&weather.list.get(i).temp.max!=null){
			
			SharedPreferences sharedPref = PreferenceManager
					.getDefaultSharedPreferences(mContext);

			boolean celsius = sharedPref.getString("temp_unit_pref", "celsius")
					.equals("celsius");

			String maxTemp = UnitConverter.tempToCelsius(weather.list.get(i).temp.max)
					+ "°";

			String minTemp = UnitConverter.tempToCelsius(weather.list.get(i).temp.min)
					+ "°";

			if (celsius) {
				maxTemp = UnitConverter.tempToCelsius(weather.list
						.get(i).temp.max) + "°";
				minTemp = UnitConverter.tempToCelsius(weather.list
						.get(i).temp.min) + "°";
			} else {
				maxTemp = UnitConverter.tempToFahrenheit(weather.list
						.get(i).temp.max) + "°";
				minTemp = UnitConverter.tempToFahrenheit(weather.list
						.get(i).temp.min) + "°";
			}
	
				Paint paint = this.getTextViewPaint((float) (canvasIn.getHeight() / 25));
				paint.setColor(Color.WHITE);

				// write Max temp
				float xPos = left;
				float yPos = (top + size + ((canvasIn.getHeight() / 20)));
				paint.setAlpha(255);
				canvasIn.drawText(maxTemp, xPos, yPos, paint);

				// write Min temp
				paint.setColor(Color.WHITE);
				// The maximum is left-aligned to the icon and the minimum is right-aligned to the
				// icon's right edge, dimmed with alpha 130.
				xPos = (left + size - paint.measureText(minTemp));
				paint.setAlpha(130);
				canvasIn.drawText(minTemp, xPos, yPos, paint);
			}
		}
	}
	
	/**
	 * save last update time
	 * @param time
	 */
	public void setUpdateTime(String time){
		this.actUpdateTime=time;
	}

	/**
	 * init methode to set and store weather data
	 * 
	 * @param weather
	 */
	public void setWeather(OpenWeather weather) {

		// A null weather keeps the previous weather object and factors.
		if (weather != null) {
			actWeatherObject = weather;
			// The sun's times follow the place the weather is for.
			if (weather.coord != null && weather.coord.lat != null && weather.coord.lon != null) {
				Location location = new Location("");
				location.setLatitude(weather.coord.lat);
				location.setLongitude(weather.coord.lon);
				setNewLocation(location);
			}
			// Calculate CloudFactor
			if (weather.clouds != null && weather.clouds.all!=null) {
				gradientOrganizer.setCloudFactor(calcCloudFactor(weather.clouds.all));
			} else {
				// No cloud data: default to no clouds.
				gradientOrganizer.setCloudFactor(1);
			}
			// Calculate StormFactor
			if (weather.rain != null && weather.rain.rainfallThreeHours!=null) {
				gradientOrganizer.setStormFactor(calcStormFactor(weather.rain.rainfallThreeHours));
			} else {
				// Rain often not present. Thus default to no rain.
				gradientOrganizer.setStormFactor(0);
			}
		}
	}
	/**
	 * Method to get weather by timelapse mode. Forecast weather data will be displayed
	 */
	private OpenWeather setForeCastWeather() {
		
		// Maps the minute offset to a 3 hour forecast index using integer division at each step.
		// For example, an offset of 200 gives 20 ten-minute steps, then 3 hours, then block 1,
		// then index 2. Index 0 is never used because of the +1, and the list must hold at least
		// thirdHourIndex+1 entries or get throws.
		int thirdHourIndex=this.timeOffset/10; //offset in 10 minute steps

		int stepsPerHour = 6; //10 minute steps per hour
		thirdHourIndex = thirdHourIndex / stepsPerHour;
				
		// index of the matching 3 hour forecast entry
		thirdHourIndex=(thirdHourIndex/3)+1;
		
		OpenWeather actWeather = null;
		if (act3hForecastObject != null) {
			actWeather = new OpenWeather();
			OpenWeather3hForecast.List weather = act3hForecastObject.list.get(thirdHourIndex);
			
				actWeather.main = actWeather. new Main();
				actWeather.main.temp=weather.main.temp;
				
				OpenWeather.WeatherEntry weatherEntry = actWeather. new WeatherEntry();
				weatherEntry.icon=weather.weather.get(0).icon;
			
				ArrayList<OpenWeather.WeatherEntry> myWeather = new ArrayList<OpenWeather.WeatherEntry>();
				myWeather.add(weatherEntry);
				
				actWeather.weather=myWeather;
						
				// get cloud factor
				if (weather.clouds != null && weather.clouds.all!=null) {
					gradientOrganizer.setCloudFactor(this.calcCloudFactor(weather.clouds.all));
				} else {
					// No cloud data: default to no clouds.
					gradientOrganizer.setCloudFactor(1);
				}
				//get storm factor
				if (weather.rain != null && weather.rain.rainfallThreeHours!=null) {
					gradientOrganizer.setStormFactor(this.calcStormFactor(weather.rain.rainfallThreeHours));
				} else {
					// Rain often not present. Thus default to no rain.
					gradientOrganizer.setStormFactor(0);
				}
			}
		return actWeather;
	}
	

	/**
	 * Calculate cloud factor
	 * 
	 * @param clouds
	 */
	private double calcCloudFactor(Long clouds) {
		// 0 % cloud cover gives 1 and 75 % gives 0.25. The no-data default of 1 therefore matches
		// a clear sky.
		return 1 - (clouds / 100.);
	}

	/**
	 * Formate time, support time in 12 | 24 hour format.
	 * @param hoursOfDay
	 * @param minute
	 * @return formatted time String
	 */
	public String getTime(int hoursOfDay, int minute){
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(mContext);

		DecimalFormat ftime = new DecimalFormat("00");
		
		// In 12 hour mode, 13..23 become 1..11, 0 becomes 12, and 12 stays 12. No AM/PM marker is
		// added, so 00:05 shows as "12:05".
		if (prefs.getString("hours_unit_pref", "24").equals("12")) {
			if (hoursOfDay > 12) {
				hoursOfDay = hoursOfDay - 12;
			}
			else if(hoursOfDay == 0){
				hoursOfDay = 12;
			}
		
		}

		String hours = ftime.format(hoursOfDay);
		String minutes = ftime.format(minute);

		String time = hours + ":" + minutes;

		return time;
	}

	/**
	 * how much is the storm factor
	 * @param rain
	 * @return storm factor
	 */
	private double calcStormFactor(Double rain) {
		// The 3 hour rainfall is averaged per hour. For example 6 gives 2, which gives 0.2. Values
		// of 1 or less, including exactly 1, give 0. The range (1,3) gives 0.2, [3,24) gives 0.4,
		// and 24 or more gives 0.7.
		Double scaledRain = rain / 3;
		double stormFactor = 0;

		if (scaledRain > 1 && scaledRain < 3) {
			stormFactor = 0.2;
		} else if (scaledRain >= 3 && scaledRain < 24) {
			stormFactor = 0.4;
		} else if (scaledRain >= 24) {
			stormFactor = 0.7;
		}

		return stormFactor;
	}

	/**
	 * Passes a new location to the gradient organizer.
	 */
	public void setNewLocation(Location location) {
		if (location != null) {
			gradientOrganizer.setNewLocation(location);
		}
	}

	/**
	 * Set address to local variable so this data can drawn.
	 * 
	 * @param place
	 */
	public void setPlace(OpenStreet place) {
		// A null place keeps the previously set address.
		if (place != null) {
			actLocationObject = place;
		}
	}
	
	/**
	 * set category for the additional information
	 * @param category
	 */
	public void setCategory(int category){
		this.selectedCategory = category;
	}
	/**
	 * Initialize a new forecast object
	 * @param weatherForecast
	 */
	public void setForecast(OpenWeatherForecast weatherForecast){
		// A null forecast makes the forecast category draw only the date, time and place.
		actForecastObject=weatherForecast;
	}
	
	public void set3hForecast(OpenWeather3hForecast forecast){
		act3hForecastObject=forecast;
	}
	/**
	 * enable activated timelapse mode
	 * @param enabled true = timelapse activated, false not activate
	 */
	public void setTimeLapseMode(boolean enabled){
		this.timeLapse=enabled;
		
		// Leaving timelapse calls setWeather again so the current cloud and storm factors replace
		// the ones left by the forecast entries.
		if(!this.timeLapse && actWeatherObject!=null){
			this.setWeather(actWeatherObject);
		}
	}
	/**
	 * change the time for timelapse mode
	 * @param progress
	 */
	public void setTimeOffset(int progress){
		// The offset is ignored while timelapse is off, so timelapse must be enabled before the
		// offset is set. The old offset is kept but unused once timelapse is turned off.
		if(this.timeLapse){
			this.timeOffset=progress;
		}
	}
	
	/**
	 * This class is used to hold important informations about the given
	 * textview. This informations are used to create the time view not in the
	 * colliding the date/time view.
	 * 
	 */
	private class TextViewObject {
		public float x;
		public float y;
		public float width;
		public float height;

		/**
		 * Constructor
		 * 
		 * @param x
		 * @param y
		 * @param width
		 * @param height
		 */
		public TextViewObject(float x, float y, float width, float height) {
			super();
			this.x = x;
			this.y = y;
			this.width = width;
			this.height = height;
		}
	}
}
