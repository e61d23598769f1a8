/*
 * Gson target for a daily OpenWeatherMap forecast like the sample below, one List entry per day,
 * with cnt entries (1 in the sample). Unlike OpenWeather3hForecast, each entry holds pressure,
 * humidity, wind speed and direction directly, and clouds and rain are plain numbers rather than
 * objects, so neither class can parse the other's reply.
 */
package com.drarorio.android.daylight_gradient.drarorio_data;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/*
{"city":{"id":2820680,"name":"Steinhude",
"coord":{"lon":9.93,"lat":52.59},"country":"","population":0},
"cod":"200","message":0.0141,"cnt":1,
"list":
	[{"dt":1479488400,
	"temp":{"day":7,"min":5.55,"max":8.35,"night":5.55,"eve":8.35,"morn":7},
	"pressure":1014.65,"humidity":83,
	"weather":[{"id":803,"main":"Clouds","description":"broken clouds","icon":"04d"}],
	"speed":0.63,"deg":207,"clouds":88,"rain":0.69}]}
	*/

public class OpenWeatherForecast {

    public City city;
    public java.util.List<List> list;
    public String cod;
    public String message;
    public Integer cnt;


    public class City {
        public Long id;
        public String name;
        public Coord coord;
        public String country;
        public Long population;
    }

    public class Coord {
        public Double lon;
        public Double lat;
    }

    public class List {
        public Long dt;
        /**
         * Six readings for the day, keyed day, min, max, night, eve and morn.
         */
        public Temp temp;
        public Double pressure;
        public Integer humidity;
        public java.util.List<Weather> weather;
        public Double speed;
        public Double deg;
        public Integer clouds;
        public Double rain;
    }

    public class Temp {
        public Double day;
        public Double min;
        public Double max;
        public Double night;
        public Double eve;
        public Double morn;
    }

    public class Weather {
        public Long id;
        public String main;
        public String description;
        public String icon;
    }

    /**
     * Prints the top-level fields via reflection; city and the list entries show only their
     * default toString.
     */
    public String toString() {
        String string = "WeatherObject: " + ToStringBuilder.reflectionToString(this,
                ToStringStyle.MULTI_LINE_STYLE) + "\n";
        return string;
    }

}
