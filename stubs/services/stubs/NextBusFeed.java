/*
 * Stand-in for the NextBus XML feed (part of TransitServer): routeList, routeConfig and
 * predictions for a stop id, computed from TransitData and the current time.
 */
package stubs;

import java.util.Map;

final class NextBusFeed {

    static String answer(Map<String, String> params) {
        String command = params.get("command");
        String agency = params.get("a");
        StringBuilder body = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n<body copyright=\"Stand-in data\">\n");
        if ("routeList".equals(command)) {
            int count = 0;
            for (TransitData.Line line : TransitData.LINES) {
                if (line.agency.equals(agency)) {
                    body.append("<route tag=\"").append(esc(line.tag)).append("\" title=\"").append(esc(line.title)).append("\"/>\n");
                    count++;
                }
            }
            if (count == 0) {
                return error(body, "Agency parameter \"a=" + agency + "\" is not valid.");
            }
        } else if ("routeConfig".equals(command)) {
            // Without r this answers an error, where NextBus's routeConfig lists every route of
            // the agency.
            TransitData.Line line = TransitData.line(agency, params.get("r"));
            if (line == null) {
                return error(body, "Could not get route \"" + params.get("r") + "\" for agency " + agency);
            }
            routeConfig(body, line);
        } else if ("predictions".equals(command)) {
            // A routeTag parameter is ignored here, so every route of the agency at the stop is
            // predicted; NextBus limits the answer to that route.
            if (!predictions(body, agency, params.get("stopId"), System.currentTimeMillis() / 1000)) {
                return error(body, "Could not get stop \"" + params.get("stopId") + "\" for agency " + agency);
            }
        } else {
            return error(body, "Command \"" + command + "\" is not valid.");
        }
        return body.append("</body>\n").toString();
    }

    private static String error(StringBuilder body, String message) {
        return body.append("<Error shouldRetry=\"false\">").append(esc(message)).append("</Error>\n</body>\n").toString();
    }

    /** Each direction lists the route's stops again under its own tags, as stopId_direction. */
    private static void routeConfig(StringBuilder body, TransitData.Line line) {
        // No color, oppositeColor, bounding-box or path data is written here, though NextBus's
        // routeConfig carries them.
        body.append("<route tag=\"").append(esc(line.tag)).append("\" title=\"").append(esc(line.title)).append("\">\n");
        for (int d = 0; d < line.directions.length; d++) {
            for (int i = 2; i < line.directions[d].length; i++) {
                TransitData.Place stop = TransitData.STOPS.get(line.directions[d][i]);
                body.append("<stop tag=\"").append(stop.id).append('_').append(d).append("\" title=\"").append(esc(stop.name))
                        .append("\" lat=\"").append(stop.lat).append("\" lon=\"").append(stop.lon)
                        .append("\" stopId=\"").append(stop.id).append("\"/>\n");
            }
        }
        for (int d = 0; d < line.directions.length; d++) {
            body.append("<direction tag=\"").append(esc(line.directions[d][0])).append("\" title=\"")
                    .append(esc(line.directions[d][1])).append("\" name=\"").append(esc(line.directions[d][1]))
                    .append("\" useForUI=\"true\">\n");
            for (int i = 2; i < line.directions[d].length; i++) {
                body.append("<stop tag=\"").append(line.directions[d][i]).append('_').append(d).append("\"/>\n");
            }
            body.append("</direction>\n");
        }
        body.append("</route>\n");
    }

    /** One <predictions> per route of the agency serving the stop; false where none does. */
    static boolean predictions(StringBuilder body, String agency, String stopId, long nowSeconds) {
        TransitData.Place stop = TransitData.STOPS.get(stopId);
        boolean found = false;
        for (TransitData.Line line : TransitData.LINES) {
            if (stop == null || !line.agency.equals(agency)) {
                continue;
            }
            StringBuilder directions = new StringBuilder();
            for (int d = 0; d < line.directions.length; d++) {
                for (int i = 2; i < line.directions[d].length; i++) {
                    if (line.directions[d][i].equals(stopId)) {
                        directions.append("<direction title=\"").append(esc(line.directions[d][1])).append("\">\n");
                        long headway = line.headwayMinutes * 60L;
                        long first = Math.floorMod(line.phaseMinutes(d, i - 2) * 60L - nowSeconds, headway);
                        for (int k = 0; k < 3; k++) {
                            long seconds = first + k * headway;
                            directions.append("<prediction epochTime=\"").append((nowSeconds + seconds) * 1000)
                                    .append("\" seconds=\"").append(seconds).append("\" minutes=\"").append(seconds / 60)
                                    .append("\" isDeparture=\"false\" dirTag=\"").append(esc(line.directions[d][0]))
                                    .append("\" vehicle=\"").append(line.tag).append(k).append("\" block=\"")
                                    .append(line.tag).append('-').append(d).append("\"/>\n");
                        }
                        directions.append("</direction>\n");
                    }
                }
            }
            if (directions.length() > 0) {
                found = true;
                body.append("<predictions agencyTitle=\"").append(esc(agency)).append("\" routeTitle=\"").append(esc(line.title))
                        .append("\" routeTag=\"").append(esc(line.tag)).append("\" stopTitle=\"").append(esc(stop.name))
                        .append("\" stopTag=\"").append(stop.id).append("\">\n").append(directions).append("</predictions>\n");
            }
        }
        return found;
    }

    static String esc(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }
}
