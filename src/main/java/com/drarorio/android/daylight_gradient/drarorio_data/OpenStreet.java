/*
 * Gson target for an OpenStreetMap reverse geocoding reply; field names match the JSON keys
 * exactly, so snake_case names such as display_name and country_code must stay as written, and
 * keys without a field are ignored.
 */
package com.drarorio.android.daylight_gradient.drarorio_data;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

// mirrors the reverse geocoding response of OpenStreetMap
public class OpenStreet {

    public String    licence;
    public String    osm_type;
    public String    display_name;
    public Long      place_id;
    public Long      osm_id;
    public Double    lat;
    public Double    lon;
    public Address   address;

    public class Address {
        public String village;
        public String town;
        public String state;
        public String suburb;
        public String city;
        public String county;
        public String continent;
        public String postcode;
        public String country;
        public String country_code;

        public String toString() {
            String string = "OpenStreet: "  +  ToStringBuilder.reflectionToString(this,
                    ToStringStyle.MULTI_LINE_STYLE) + "\n";
            return string;
        }

    }

    /**
     * Delegates to address, whose toString lists its fields one per line through reflection; the
     * top-level fields are not printed.
     */
    public String toString() {
        String string = "OpenStreet: " + address.toString() + "\n";
        return string;
    }
} /* eof OpenStreet */
