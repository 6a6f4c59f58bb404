/*
 * Wraps the first result of a Geocoder lookup and builds display strings from its parts, trimming
 * each one. The address is picked once in the constructor, so all getters read the same result,
 * and each getter checks for a missing address before reading it.
 */
package com.app.fap.librairies;

import android.location.Address;

import java.util.List;

/**
 * Reads the parts of the first address a Geocoder found. Every getter gives "" when the list is
 * null or empty or the part is missing.
 */
public class AddressTools {

    private final Address address;

    public AddressTools(List<Address> addresses) {
        // Only the first result is kept; later results are ignored.
        this.address = (addresses != null && !addresses.isEmpty()) ? addresses.get(0) : null;
    }

    /**
     * The street line: number and street (e.g. "12 Rue de la Paix"), or else the first part of
     * the first address line, before its first comma.
     */
    public String getAdressLine() {
        if (address == null)
            return "";
        String street = address.getThoroughfare();
        if (!GenericTools.isNullOrEmpty(street)) {
            String number = address.getSubThoroughfare();
            return GenericTools.isNullOrEmpty(number) ? street.trim() : number.trim() + " " + street.trim();
        }
        // getMaxAddressLineIndex is -1 when the address has no lines, so getAddressLine(0) is only
        // read when at least one line exists.
        String line = address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : null;
        if (GenericTools.isNullOrEmpty(line))
            return "";
        int comma = line.indexOf(',');
        // Example: the line "5 Avenue Foch, 75116 Paris, France" gives "5 Avenue Foch"; a line
        // with no comma is returned whole.
        return (comma >= 0 ? line.substring(0, comma) : line).trim();
    }

    public String getPostalCode() {
        if (address == null || address.getPostalCode() == null)
            return "";
        return address.getPostalCode().trim();
    }

    /**
     * The city and the country, e.g. "Paris, France"; either alone when the other is missing.
     */
    public String getCityAndCountry() {
        if (address == null)
            return "";
        String city = address.getLocality();
        String country = address.getCountryName();
        StringBuilder builder = new StringBuilder();
        if (!GenericTools.isNullOrEmpty(city))
            builder.append(city.trim());
        if (!GenericTools.isNullOrEmpty(country)) {
            // The separator is added only when a city came first, so a lone country has no leading
            // comma.
            if (builder.length() > 0)
                builder.append(", ");
            builder.append(country.trim());
        }
        return builder.toString();
    }
}
