/*
 * Stand-in for Google's transit Directions (part of TransitServer), computed from TransitData:
 * walk to the stop nearest the origin, ride a line that serves both ends, walk to the destination.
 * Where walking is shorter, or no line serves both ends, the trip is a walk alone.
 */
package stubs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;
import java.util.Map;

final class Directions {
    private static final double WALK_METRES_PER_MINUTE = 80;

    static String answer(Map<String, String> params) throws JSONException {
        // Only "lat,lng" text parses here: an address fails in parseDouble and a missing parameter
        // fails in split, where the Directions API geocodes addresses and answers INVALID_REQUEST.
        String[] origin = params.get("origin").split(",");
        String[] destination = params.get("destination").split(",");
        double oLat = Double.parseDouble(origin[0]), oLon = Double.parseDouble(origin[1]);
        double dLat = Double.parseDouble(destination[0]), dLon = Double.parseDouble(destination[1]);
        boolean departing = params.containsKey("departure_time");
        // With neither time given this fails in parseLong; the Directions API takes a missing time
        // as now.
        long time = Long.parseLong(departing ? params.get("departure_time") : params.get("arrival_time"));

        // the ride whose walks at both ends add up to the least
        double directWalk = TransitData.metres(oLat, oLon, dLat, dLon);
        double bestWalk = directWalk;
        TransitData.Line bestLine = null;
        int bestD = 0, bestI = 0, bestJ = 0;
        // The mode parameter is never read, so every answer is a transit ride or a walk.
        for (TransitData.Line line : TransitData.LINES) {
            for (int d = 0; d < line.directions.length; d++) {
                String[] stops = line.directions[d];
                for (int i = 2; i < stops.length; i++) {
                    for (int j = i + 1; j < stops.length; j++) {
                        TransitData.Place board = TransitData.STOPS.get(stops[i]);
                        TransitData.Place alight = TransitData.STOPS.get(stops[j]);
                        double walk = TransitData.metres(oLat, oLon, board.lat, board.lon)
                                + TransitData.metres(alight.lat, alight.lon, dLat, dLon);
                        if (walk < bestWalk) {
                            bestWalk = walk;
                            bestLine = line;
                            bestD = d;
                            bestI = i;
                            bestJ = j;
                        }
                    }
                }
            }
        }

        JSONArray steps = new JSONArray();
        JSONArray warnings = new JSONArray();
        long start, end;
        if (bestLine == null) {
            long walkSeconds = walkSeconds(directWalk);
            start = departing ? time : time - walkSeconds;
            end = start + walkSeconds;
            steps.put(walk("Walk to destination", oLat, oLon, dLat, dLon));
            warnings.put("No line serves both places: walking directions only.");
        } else {
            String[] stops = bestLine.directions[bestD];
            TransitData.Place board = TransitData.STOPS.get(stops[bestI]);
            TransitData.Place alight = TransitData.STOPS.get(stops[bestJ]);
            long walkIn = walkSeconds(TransitData.metres(oLat, oLon, board.lat, board.lon));
            long walkOut = walkSeconds(TransitData.metres(alight.lat, alight.lon, dLat, dLon));
            long headway = bestLine.headwayMinutes * 60L;
            long ride = (bestJ - bestI) * bestLine.minutesBetweenStops * 60L;
            long departure, arrival;
            if (departing) {
                long atStop = time + walkIn;
                departure = atStop + Math.floorMod(bestLine.phaseMinutes(bestD, bestI - 2) * 60L - atStop, headway);
                arrival = departure + ride;
            } else {
                long latest = time - walkOut;
                arrival = latest - Math.floorMod(latest - bestLine.phaseMinutes(bestD, bestJ - 2) * 60L, headway);
                departure = arrival - ride;
            }
            start = departure - walkIn;
            end = arrival + walkOut;
            steps.put(walk("Walk to " + board.name, oLat, oLon, board.lat, board.lon));
            double rideMetres = 0;
            for (int k = bestI; k < bestJ; k++) {
                TransitData.Place a = TransitData.STOPS.get(stops[k]);
                TransitData.Place b = TransitData.STOPS.get(stops[k + 1]);
                rideMetres += TransitData.metres(a.lat, a.lon, b.lat, b.lon);
            }
            String headsign = TransitData.STOPS.get(stops[stops.length - 1]).name;
            JSONObject transit = step("TRANSIT", bestLine.title + " towards " + headsign, rideMetres, ride,
                    board.lat, board.lon, alight.lat, alight.lon);
            transit.put("transit_details", new JSONObject()
                    .put("headsign", headsign)
                    .put("num_stops", bestJ - bestI)
                    .put("departure_stop", stopJson(board))
                    .put("arrival_stop", stopJson(alight))
                    .put("departure_time", new JSONObject().put("value", departure))
                    .put("arrival_time", new JSONObject().put("value", arrival))
                    .put("line", new JSONObject().put("short_name", bestLine.title).put("name", bestLine.title)));
            steps.put(transit);
            steps.put(walk("Walk to destination", alight.lat, alight.lon, dLat, dLon));
        }

        JSONObject leg = new JSONObject()
                .put("start_address", address(oLat, oLon))
                .put("end_address", address(dLat, dLon))
                .put("departure_time", new JSONObject().put("value", start))
                .put("arrival_time", new JSONObject().put("value", end))
                .put("duration", measure(minutesText(end - start), end - start))
                .put("steps", steps);
        JSONObject route = new JSONObject().put("legs", new JSONArray().put(leg)).put("warnings", warnings);
        return new JSONObject().put("status", "OK").put("routes", new JSONArray().put(route)).toString();
    }

    private static long walkSeconds(double metres) {
        return Math.round(metres / WALK_METRES_PER_MINUTE * 60);
    }

    private static JSONObject walk(String instructions, double lat1, double lon1, double lat2, double lon2)
            throws JSONException {
        double metres = TransitData.metres(lat1, lon1, lat2, lon2);
        return step("WALKING", instructions, metres, walkSeconds(metres), lat1, lon1, lat2, lon2);
    }

    private static JSONObject step(String mode, String instructions, double metres, long seconds,
            double lat1, double lon1, double lat2, double lon2) throws JSONException {
        return new JSONObject()
                .put("travel_mode", mode)
                .put("html_instructions", instructions)
                .put("distance", measure(String.format(Locale.US, "%.1f mi", metres / 1609.344), Math.round(metres)))
                .put("duration", measure(minutesText(seconds), seconds))
                .put("start_location", new JSONObject().put("lat", lat1).put("lng", lon1))
                .put("end_location", new JSONObject().put("lat", lat2).put("lng", lon2));
    }

    private static JSONObject measure(String text, long value) throws JSONException {
        return new JSONObject().put("text", text).put("value", value);
    }

    private static String minutesText(long seconds) {
        long minutes = Math.max(1, Math.round(seconds / 60.0));
        return minutes + (minutes == 1 ? " min" : " mins");
    }

    private static JSONObject stopJson(TransitData.Place stop) throws JSONException {
        return new JSONObject().put("name", stop.name)
                .put("location", new JSONObject().put("lat", stop.lat).put("lng", stop.lon));
    }

    /** The name of the stop or place within 200 m, else the coordinates. */
    private static String address(double lat, double lon) {
        String nearest = String.format(Locale.US, "%.5f, %.5f", lat, lon);
        double best = 200;
        for (TransitData.Place place : TransitData.stopsAndPlaces()) {
            double metres = TransitData.metres(lat, lon, place.lat, place.lon);
            if (metres < best) {
                best = metres;
                nearest = place.name;
            }
        }
        return nearest;
    }
}
