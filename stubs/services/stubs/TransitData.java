/*
 * Stand-in data for the stand-in services (TransitServer, ShadowGeocoder): a few gmu shuttle
 * routes around the Fairfax campus and the lametro-rail lines 801-806, each direction running all
 * day at a fixed headway with a fixed time between stops. Not real schedules.
 */
package stubs;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class TransitData {

    static final class Place {
        final String id;
        final String name;
        final double lat;
        final double lon;

        Place(String id, String name, double lat, double lon) {
            this.id = id;
            this.name = name;
            this.lat = lat;
            this.lon = lon;
        }
    }

    static final class Line {
        final String agency;
        final String tag;
        final String title;
        final int headwayMinutes;
        final int minutesBetweenStops;
        // each direction: its tag, its title, then its stop ids in order
        final String[][] directions;

        Line(String agency, String tag, String title, int headwayMinutes, int minutesBetweenStops,
                String[]... directions) {
            this.agency = agency;
            this.tag = tag;
            this.title = title;
            this.headwayMinutes = headwayMinutes;
            this.minutesBetweenStops = minutesBetweenStops;
            this.directions = directions;
        }

        /** Minutes past the hour pattern at which a vehicle of direction d is at stop index i. */
        int phaseMinutes(int d, int i) {
            return d * 3 + i * minutesBetweenStops;
        }
    }

    static final Map<String, Place> STOPS = new LinkedHashMap<String, Place>();
    /** Records of the Parse stop table: the gmu stops, and one whose stop_id is not a number. */
    static final List<Place> STOP_TABLE = new ArrayList<Place>();
    /** Places the geocoder knows beside the stops. */
    static final List<Place> PLACES = new ArrayList<Place>();
    static final List<Line> LINES = new ArrayList<Line>();

    private static void stop(String id, String name, double lat, double lon) {
        STOPS.put(id, new Place(id, name, lat, lon));
    }

    private static String[] dir(String tag, String title, String... stopIds) {
        String[] d = new String[stopIds.length + 2];
        d[0] = tag;
        d[1] = title;
        System.arraycopy(stopIds, 0, d, 2, stopIds.length);
        return d;
    }

    private static String[] reverse(String tag, String title, String[] forward) {
        String[] d = new String[forward.length];
        d[0] = tag;
        d[1] = title;
        for (int i = 2; i < forward.length; i++) {
            d[i] = forward[forward.length + 1 - i];
        }
        return d;
    }

    private static void line(String agency, String tag, String title, int headway, int between,
            String[] forward, String reverseTag, String reverseTitle) {
        LINES.add(new Line(agency, tag, title, headway, between, forward,
                reverse(reverseTag, reverseTitle, forward)));
    }

    static {
        stop("1001", "Sandy Creek Transit Center", 38.8297, -77.3090);
        stop("1002", "Johnson Center", 38.8304, -77.3075);
        stop("1003", "Fenwick Library", 38.8318, -77.3074);
        stop("1004", "Presidents Park", 38.8355, -77.3080);
        stop("1005", "Rappahannock River Lane", 38.8339, -77.3125);
        stop("1006", "Field House", 38.8280, -77.3145);
        stop("1007", "West Campus", 38.8305, -77.3230);
        stop("1008", "Fairfax City Hall", 38.8462, -77.3064);
        stop("1009", "Vienna Metro", 38.8778, -77.2717);
        STOP_TABLE.addAll(STOPS.values());
        STOP_TABLE.add(new Place("VK1", "Visitor Kiosk", 38.8301, -77.3085));

        stop("80101", "Downtown Long Beach", 33.7682, -118.1927);
        stop("80105", "Willowbrook / Rosa Parks", 33.9283, -118.2378);
        stop("80122", "Pico Station", 34.0407, -118.2662);
        stop("80211", "7th Street / Metro Center", 34.0486, -118.2588);
        stop("80201", "North Hollywood", 34.1686, -118.3767);
        stop("80213", "Pershing Square", 34.0491, -118.2515);
        stop("80214", "Union Station", 34.0560, -118.2345);
        stop("80301", "Redondo Beach", 33.8945, -118.3692);
        stop("80312", "Norwalk", 33.9139, -118.1040);
        stop("80401", "Atlantic", 34.0334, -118.1543);
        stop("80415", "Sierra Madre Villa", 34.1477, -118.0814);
        stop("80501", "Wilshire / Western", 34.0620, -118.3090);
        stop("80601", "Culver City", 34.0279, -118.3888);
        stop("80605", "Expo Park / USC", 34.0182, -118.2854);

        PLACES.add(new Place(null, "George Mason University", 38.8315, -77.3080));
        PLACES.add(new Place(null, "Fairfax", 38.8462, -77.3064));
        PLACES.add(new Place(null, "Vienna", 38.8796, -77.2711));
        PLACES.add(new Place(null, "Los Angeles", 34.0522, -118.2437));

        line("gmu", "cs", "Campus Shuttle", 10, 2,
                dir("cs_cw", "Clockwise", "1001", "1006", "1005", "1004", "1003", "1002"),
                "cs_ccw", "Counterclockwise");
        line("gmu", "m2m", "Mason to Metro", 20, 6,
                dir("m2m_north", "Vienna Metro", "1001", "1002", "1008", "1009"),
                "m2m_south", "Sandy Creek");
        line("gmu", "wc", "West Campus", 15, 3,
                dir("wc_west", "West Campus", "1001", "1006", "1007"),
                "wc_east", "Sandy Creek");

        line("lametro-rail", "801", "Metro Blue Line", 12, 4,
                dir("801_0", "7th Street / Metro Center", "80101", "80105", "80122", "80211"),
                "801_1", "Downtown Long Beach");
        line("lametro-rail", "802", "Metro Red Line", 10, 4,
                dir("802_0", "Union Station", "80201", "80211", "80213", "80214"),
                "802_1", "North Hollywood");
        line("lametro-rail", "803", "Metro Green Line", 12, 5,
                dir("803_0", "Norwalk", "80301", "80105", "80312"),
                "803_1", "Redondo Beach");
        line("lametro-rail", "804", "Metro Gold Line", 12, 6,
                dir("804_0", "Sierra Madre Villa", "80401", "80214", "80415"),
                "804_1", "Atlantic");
        line("lametro-rail", "805", "Metro Purple Line", 10, 3,
                dir("805_0", "Union Station", "80501", "80211", "80213", "80214"),
                "805_1", "Wilshire / Western");
        line("lametro-rail", "806", "Metro Expo Line", 12, 4,
                dir("806_0", "7th Street / Metro Center", "80601", "80605", "80122", "80211"),
                "806_1", "Culver City");
    }

    static Line line(String agency, String tag) {
        for (Line line : LINES) {
            if (line.agency.equals(agency) && line.tag.equals(tag)) {
                return line;
            }
        }
        return null;
    }

    /** Metres between two points on the earth. */
    static double metres(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    static List<Place> stopsAndPlaces() {
        List<Place> all = new ArrayList<Place>(STOPS.values());
        all.addAll(PLACES);
        return all;
    }

    /** The stops and places whose name matches the query: exact names first, then contained. */
    static List<Place> findPlaces(String query) {
        List<Place> all = stopsAndPlaces();
        List<Place> exact = new ArrayList<Place>();
        List<Place> partial = new ArrayList<Place>();
        String q = query.trim().toLowerCase();
        for (Place place : all) {
            String name = place.name.toLowerCase();
            if (name.equals(q)) {
                exact.add(place);
            } else if (!q.isEmpty() && name.contains(q)) {
                partial.add(place);
            }
        }
        exact.addAll(partial);
        return exact;
    }
}
