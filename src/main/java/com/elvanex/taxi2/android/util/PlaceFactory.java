/*
 * Builds Place objects from Streets and GeoObjects, and a notification title from an Order's
 * places. Variants without coordinates use Float.MIN_VALUE for latitude and longitude, which
 * DistanceMeter treats as no position. GeoObject display names of the form "name (address)" are
 * split into a title and an address.
 */
package com.elvanex.taxi2.android.util;

import com.elvanex.taxi2.android.Taxi2App;
import com.elvanex.taxi2.android.api.model.GeoObject;
import com.elvanex.taxi2.android.api.model.Order;
import com.elvanex.taxi2.android.api.model.Place;
import com.elvanex.taxi2.android.api.model.Street;
import com.elvanex.taxi2.android.api.model.StreetHouse;

import java.util.ArrayList;

public final class PlaceFactory {

    private PlaceFactory() {
    }

    /**
     * With one place the title is undefinedRoute followed by that place in parentheses; with more,
     * only the first and last are shown, so places A, B, C give "A - C".
     */
    public static String createOrderNotificationTitle(Order order, String undefinedRoute) {
        ArrayList<Place> places = order.getPlaces();
        if (places.isEmpty())
            return "";

        String title;
        if (places.size() == 1) {
            Place firstPlace = places.get(0);

            String firstTitle = firstPlace.getFormattedTitle();
            title = String.format("%s (%s)", undefinedRoute, firstTitle);
        } else {
            Place firstPlace = places.get(0);
            String firstTitle = firstPlace.getFormattedTitle();
            Place lastPlace = places.get(places.size() - 1);
            String lastTitle = lastPlace.getFormattedTitle();
            title = String.format("%s - %s", firstTitle, lastTitle);
        }

        return title;
    }

    public static Place createPlace(Street street, float latitude, float longitude, String number, String address) {

        String street_name = street.getName();
        int index_open = street_name.indexOf('(');
        int index_close = street_name.indexOf(')');

        // Only the first '(' and first ')' count. A street named "Main (North)" yields null unless
        // the address contains "North", so callers must handle a null result; with a null address
        // the check is skipped.
        if (index_open >= 0 && index_close > index_open && address != null){
            String place = street_name.substring(index_open + 1, index_close);
            Taxi2App.log("Search: place = " + place);

            if (!address.contains(place)){
                return null;
            }
        }

        Place result = new Place(latitude, longitude, null, street.getDisplayName(), street.getName(), false);
        result.setCityPort(street.getCityPort());
        // The number is kept only when it equals one of the street's house strings exactly;
        // otherwise the Place has no number.
        if (number != null){
            ArrayList<StreetHouse> houses = street.getHousesList();

            for (StreetHouse house : houses) {
                if (number.equals(house.getHouse())) {
                    result.setNumber(number);
                    break;
                }
            }
        }

        return result;
    }

    public static Place createPlace(Street street) {
        // Street places built here have no coordinates, so no distance is shown for them.
        Place result = new Place(Float.MIN_VALUE, Float.MIN_VALUE, null, street.getDisplayName(), street.getName(), false);
        result.setCityPort(street.getCityPort());

        return result;
    }

    public static Place createPlace(GeoObject object) {
        String address = object.getDisplayName();
        String title = null;

        String formattedName = address;
        int openBracket = formattedName.indexOf('(');
        int closeBracket = formattedName.indexOf(')');
        // A name like "ab Station (Central)" becomes title "Station" and address "Central".
        if (openBracket >= 0 && closeBracket > openBracket) {
            title = formattedName.substring(0, openBracket).trim();
            int spaceIndex = title.indexOf(' ');
            // Only a leading word of one or two characters is dropped; "Old Station" keeps all of
            // it, since its first space is at index 3.
            if (spaceIndex == 1 || spaceIndex == 2) {
                title = title.substring(spaceIndex + 1);
            }
            address = formattedName.substring(openBracket + 1, closeBracket);
        }

        // Without a bracket pair the title stays null and the address is the whole display name.
        Place result = new Place(Float.MIN_VALUE, Float.MIN_VALUE, title, address, object.getName(), false);
        result.setCityPort(object.getCityPort());

        return result;
    }

    /**
     * Splits the display name the same way as the variant above, but the Place gets the given
     * coordinates.
     */
    public static Place createPlace(GeoObject object, float latitude, float longitude) {
        String address = object.getDisplayName();
        String title = null;

        String formattedName = address;
        int openBracket = formattedName.indexOf('(');
        int closeBracket = formattedName.indexOf(')');
        if (openBracket >= 0 && closeBracket > openBracket) {
            title = formattedName.substring(0, openBracket).trim();
            int spaceIndex = title.indexOf(' ');
            if (spaceIndex == 1 || spaceIndex == 2) {
                title = title.substring(spaceIndex + 1);
            }
            address = formattedName.substring(openBracket + 1, closeBracket);
        }

        Place result = new Place(latitude, longitude, title, address, object.getName(), false);
        result.setCityPort(object.getCityPort());

        return result;
    }

}
