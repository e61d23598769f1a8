package com.drarorio.android.daylight_gradient.drarorio_data;

// mirrors the "searchresults" -> "place" structure of the geocoding response
public class GeoCodingOpenStreet {

    /**
     * Gson fills fields by name, so a field must match its JSON key to be read.
     */
    public GeoCodingEntry searchresults;

    public class GeoCodingEntry {
        public GeoCodingSubEntry place;
    }

    public class GeoCodingSubEntry {
        public String display_name;
        public Long place_id;
        public Long   osm_id;
        public Double lat;
        public Double lon;
    }
}
