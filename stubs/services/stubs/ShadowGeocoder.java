/*
 * Stand-in for the device's geocoder (Robolectric's gives no answer to the synchronous
 * getFromLocationName): answers the names of TransitData's stops and places, and null where none
 * matches, as a device's geocoder may. robolectric.properties installs it for every test and for the
 * start command.
 */
package stubs;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@Implements(Geocoder.class)
public class ShadowGeocoder {

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) {
        List<Address> addresses = new ArrayList<Address>();
        // A null name throws NullPointerException in findPlaces here; Android's Geocoder throws
        // IllegalArgumentException.
        for (TransitData.Place place : TransitData.findPlaces(locationName)) {
            if (addresses.size() == maxResults) {
                break;
            }
            Address address = new Address(Locale.US);
            address.setFeatureName(place.name);
            address.setAddressLine(0, place.name);
            address.setLatitude(place.lat);
            address.setLongitude(place.lon);
            addresses.add(address);
        }
        return addresses.isEmpty() ? null : addresses;
    }
}
