/*
 * Gson target for an OpenWeatherMap forecast in three-hour steps, shaped like the sample reply and
 * request below. city describes the location and list holds one List entry per step; cnt gives the
 * number of entries, and the sample's 40 steps of 3 hours cover 120 hours. Only keys with matching
 * fields are read.
 */
package com.drarorio.android.daylight_gradient.drarorio_data;

import com.google.gson.annotations.SerializedName;

/* OpenWeather3hForecast
 http://api.openweathermap.org/data/2.5/forecast?id=2821704&units=metric&APPID=YOUR_APP_ID
{"cod":"200",
"message":0.0699,
"city":{"id":2821704,"name":"Ilten","coord":{"lon":9.90158,"lat":52.5189},
"country":"","population":0}, "cnt":40,
"list":[
    {"dt":1479927600,"main":{"temp":7.26,"temp_min":1.88,"temp_max":7.26,
        "pressure":966.14,"sea_level":1041.95,"grnd_level":966.14,"humidity":77,
        "temp_kf":5.38},
        "weather":[{"id":500,"main":"Rain","description":"light rain","icon":"10d"}],
        "clouds":{"all":88},"wind":{"speed":2.56,"deg":139.003},
        "rain":{"3h":0.76},"sys":{"pod":"d"},"dt_txt":"2016-11-23 15:00:00"},
    {"dt":1479938400,"main":{"temp":7.34,"temp_min":3.6,"temp_max":7.34,
       "pressure":966.96,"sea_level":1042.62,"grnd_level":966.96,"humidity":87,
       "temp_kf":3.74},"weather":[{"id":500,"main":"Rain","description":"light rain",
       "icon":"10n"}],"clouds":{"all":88},"wind":{"speed":3.08,"deg":147.001},
       "rain":{"3h":0.04},"sys":{"pod":"n"},"dt_txt":"2016-11-23 18:00:00"},
    {"dt":1479949200,"main":{"temp":2.89,"temp_min":2.89,"temp_max":2.89,
       "pressure":967.84,"sea_level":1044.21,"grnd_level":967.84,"humidity":75,
       "temp_kf":0},"weather":[{"id":600,"main":"Snow","description":"light snow",
       "icon":"13n"}],"clouds":{"all":92},"wind":{"speed":3.07,"deg":129.5},
       "rain":{},"sys":{"pod":"n"},"dt_txt":"2016-11-23 21:00:00"},
    {"dt":1479960000,"main":{"temp":2.26,"temp_min":2.26,"temp_max":2.26,
      "pressure":967.75,"sea_level":1044.23,"grnd_level":967.75,"humidity":72,
        "temp_kf":0},"weather":[{"id":600,"main":"Snow","description":"light snow",
        "icon":"13n"}],"clouds":{"all":92},"wind":{"speed":3.17,"deg":108.503},
        "rain":{"3h":0.01},"sys":{"pod":"n"},"dt_txt":"2016-11-24 00:00:00"},
    {"dt":1479970800,"main":{"temp":0.85,"temp_min":0.85,"temp_max":0.85,
        "pressure":966.51,"sea_level":1043.37,"grnd_level":966.51,"humidity":86,
        "temp_kf":0},"weather":[{"id":600,"main":"Snow","description":"light snow",
        "icon":"13d"}],"clouds":{"all":56},"wind":{"speed":2.47,"deg":88.5},
        "rain":{"3h":0.26},"sys":{"pod":"d"},"dt_txt":"2016-11-24 03:00:00"},...
 */
/* request by coordinates:
 http://api.openweathermap.org/data/2.5/forecast?
 lat=" + lat + "
 &lon=" + long + "
 &units=" + unit + "
 &mode=json
 &APPID=" + ofkey;
 */
public class OpenWeather3hForecast {

    /**
     * The inner class named List shadows java.util.List inside this class, so the collection type
     * is written out in full here and in List.weather.
     */
    public java.util.List<List> list;
    public City city;
    public String cod;
    /**
     * message is numeric in the sample (0.0699) and Gson reads it into this String as "0.0699";
     * cod already arrives as the string "200".
     */
    public String message;
    public Integer cnt;

    public class Coord {
        public Double lat;
        public Double lon;
    }

    public class City {
        public Long id;
        public String name;
        public Coord coord;
        public String country;
        public Long population;
    }

    public class List {
        /**
         * Unix time of the step in seconds; consecutive sample entries differ by 10800 seconds,
         * that is three hours, and dt_txt carries the time as text.
         */
        public Long dt;
        public Main main;
        public java.util.List<Weather> weather;
        public Clouds clouds;
        public Wind wind;
        /**
         * rain is null when the key is missing, and an empty "rain":{} as in the third sample
         * entry gives a Rain object whose rainfallThreeHours is null.
         */
        public Rain rain;
        public String dt_txt;
    }

    public class Main {
        /**
         * With units=metric, as in the sample request, temperatures are degrees Celsius; temp_kf
         * is kept as sent.
         */
        public Double temp;
        public Double temp_min;
        public Double temp_max;
        public Double pressure;
        public Double sea_level;
        public Double grnd_level;
        public Double humidity;
        public Double temp_kf;

    }

    public class Weather {
        public Long id;
        public String main;
        public String description;
        public String icon;
    }

    public class Clouds {
        /**
         * Cloud cover in percent, 88 in the first sample entry.
         */
        public Long all;
    }

    public class Wind {
        public Double speed;
        public Double deg;
        public Double gust;
    }

    public class Rain {
        /**
         * Maps the "3h" key, e.g. 0.76 in the first sample entry.
         */
        @SerializedName("3h")
        public Double rainfallThreeHours;
    }

    public class Sys {
        public String pod;
    }
}
