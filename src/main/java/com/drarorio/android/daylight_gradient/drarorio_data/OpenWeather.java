/*
 * Gson target for an OpenWeatherMap current weather reply shaped like the sample below; each
 * nested JSON object gets an inner class whose fields match its keys by name. Keys without a field
 * are skipped, and a missing object leaves its field null.
 */
package com.drarorio.android.daylight_gradient.drarorio_data;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/* sample data
{"coord":{"lon":9.93,"lat":52.59},
"sys":{"country":"DE","sunrise":1478280124,"sunset":1478310748},
"weather":[{"id":803,"main":"Clouds","description":"broken clouds","icon":"04n"},
{"id":500,"main":"Rain","description":"light rain","icon":"10n"}],
"base":"stations",
"main":{"temp":281.552,"temp_min":281.552,"temp_max":281.552,
"pressure":1013.84,"sea_level":1023.21,"grnd_level":1013.84,"humidity":92},
"wind":{"speed":3.96,"deg":283.006},
"rain":{"3h":0.51},
"clouds":{"all":80},
"dt":1478282196,
"id":2820680,
"name":"Steinhude",
"cod":200}

 */
public class OpenWeather {

    public Sys sys;
    public Coord coord;
    public Wind wind;
    public Rain rain;
    public Clouds clouds;
    public Main main;
    /**
     * weather is an array because the service can report several conditions at once, as in the
     * sample's Clouds and Rain entries.
     */
    public List<WeatherEntry> weather;

    public String base;
    public Long dt;
    public Long id;
    public String name;
    /**
     * Gson also reads a JSON number into a String field, so "cod":200 becomes "200".
     */
    public String message;
    public String cod;

    // these embedded classes are for imitating the JSON structure
    public class Sys {
        public String country;
        /**
         * Unix time in seconds, as is dt.
         */
        public Long sunrise;
        public Long sunset;
    }

    public class Coord {
        public Double lon;
        public Double lat;
        public String toString() {
            String string = "WeatherObject.Coord: " + ToStringBuilder.reflectionToString(this,
                    ToStringStyle.MULTI_LINE_STYLE) + "\n";
            return string;
        }
    }

    public class Wind {
        public Double speed;
        public Double deg;
        public Double gust;
        public String toString() {
            String string = "WeatherObject.Wind: " + ToStringBuilder.reflectionToString(this,
                    ToStringStyle.MULTI_LINE_STYLE) + "\n";
            return string;
        }
    }

    public class Rain {
        /**
         * "3h" is not a valid Java name, so SerializedName maps it onto rainfallThreeHours; the
         * sample gives 0.51.
         */
        @SerializedName("3h")
        public Double rainfallThreeHours;
        public String toString() {
            String string = "WeatherObject.Rain: " + ToStringBuilder.reflectionToString(this,
                    ToStringStyle.MULTI_LINE_STYLE) + "\n";
            return string;
        }
    }

    public class Clouds {
        public Long all;
        public String toString() {
            String string = "WeatherObject.Clouds: " + ToStringBuilder.reflectionToString(this,
                    ToStringStyle.MULTI_LINE_STYLE) + "\n";
            return string;
        }
    }

    public class WeatherEntry {
        public Long id;
        public String main;
        public String description;
        public String icon;
        public String toString() {
            String string = "WeatherObject.WeatherEntry: " + ToStringBuilder.reflectionToString(this,
                    ToStringStyle.MULTI_LINE_STYLE) + "\n";
            return string;
        }
    }

    public class Main {
        public Double temp;
        public Double temp_min;
        public Double temp_max;
        public Double pressure;
        public Double sea_level;
        public Double grnd_level;
        /**
         * humidity arrives as an integer, 92 in the sample, and is read into this Double as 92.0.
         */
        public Double humidity;
        public String toString() {
            String string = "WeatherObject.Main: " + ToStringBuilder.reflectionToString(this,
                    ToStringStyle.MULTI_LINE_STYLE) + "\n";
            return string;
        }
    }

    // just for storing in the database
    public  long databaseId;

    /**
     * Reflection lists the top-level fields one per line; nested objects appear through their own
     * toString, so Sys, which has none, shows only its default identity text.
     */
    public String toString() {
        String string = "WeatherObject: " + ToStringBuilder.reflectionToString(this,
                ToStringStyle.MULTI_LINE_STYLE) + "\n";
        return string;
    }

}
