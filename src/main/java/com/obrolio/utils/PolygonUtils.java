package com.obrolio.utils;

import com.obrolio.entities.datatypes.DtGps;

import java.util.ArrayList;

/**
 * Utility methods for polygon related operations.
 */
public class PolygonUtils {

    /**
     * Return true if gps point is inside polygon.
     * 
     * @param gps
     *            Geografical point.
     * 
     * @param polygon
     *            Polygon.
     * 
     * @return bool
     */
    public static boolean isPointInPolygon(DtGps gps, ArrayList<DtGps> polygon) {
        boolean isInside = false;
        if (gps == null || polygon == null) {
            return isInside;
        }
        int polygonSize = polygon.size();
        int i = 0;
        int crossingsCount = 0;

        // Ray casting: the point is inside when the ray crosses an odd number of edges. Fewer than
        // two points gives zero or self edges, so the result is false.
        while (i < polygonSize) {
            // edge from the current point to the next one, the last point connects to the first
            int j = i + 1 >= polygonSize ? 0 : i + 1;
            if (crossesEdge(gps, polygon.get(i), polygon.get(j))) {
                crossingsCount++;
            }
            i++;
        }
        if (crossingsCount % 2 == 1) {
            isInside = true;
        }
        return isInside;
    }

    /**
     * Return true if a ray from the point crosses the edge defined with two points.
     * 
     * @param gps
     *            Geografical point.
     * 
     * @param pt1
     *            Point 1 from line.
     * 
     * @param pt2
     *            Point 2 from line.
     * 
     * @return boolean
     */
    private static boolean crossesEdge(DtGps gps, DtGps pt1, DtGps pt2) {
        double lon = gps.getLongitude();
        double lat = gps.getLatitude();

        double lon1 = pt1.getLongitude();
        double lat1 = pt1.getLatitude();
        double lon2 = pt2.getLongitude();
        double lat2 = pt2.getLatitude();

        // Orders the edge endpoints so that lat1 <= lat2. The range check and the slopes below
        // rely on this order.
        if (lat1 > lat2) {
            lon1 = pt2.getLongitude();
            lat1 = pt2.getLatitude();
            lon2 = pt1.getLongitude();
            lat2 = pt1.getLatitude();
        }

        // The point's longitude is shifted into 0..360 and the edge longitudes are brought within
        // 180 degrees of it, so edges spanning the 180 meridian or longitude zero compare on one
        // scale. For example, -179 becomes 181 for a point at 179.
        if (lon < 0.0) {
            lon = lon + 360.0;
        }
        if (lon1 - lon > 180.0) {
            lon1 = lon1 - 360.0;
        } else if (lon1 - lon < -180.0) {
            lon1 = lon1 + 360.0;
        }
        if (lon2 - lon > 180.0) {
            lon2 = lon2 - 360.0;
        } else if (lon2 - lon < -180.0) {
            lon2 = lon2 + 360.0;
        }

        // A point level with a vertex is nudged up slightly, so a ray through a shared vertex is
        // not counted for both adjacent edges.
        if (lat == lat1 || lat == lat2) {
            lat = lat + 0.00000001;
        }

        // A point above, below or east of the edge's extent cannot have its ray cross the edge.
        if ((lat > lat2) || (lat < lat1) || (lon > Math.max(lon1, lon2))) {
            return false;
        }
        // The point is west of both endpoints while inside the latitude span, so the ray must
        // cross the edge.
        if (lon < Math.min(lon1, lon2)) {
            return true;
        }

        // Compares the slope from the lower endpoint to the point with the edge's own slope. A
        // steeper or equal slope means the point lies west of the edge. A vertical line takes
        // Float.MAX_VALUE as its slope.
        double red = 0;
        if (lon1 != lon) {
            red = (lat - lat1) / (lon - lon1);
        } else {
            red = Float.MAX_VALUE;
        }

        double blue = 0;
        if (lon1 != lon2) {
            blue = (lat2 - lat1) / (lon2 - lon1);
        } else {
            blue = Float.MAX_VALUE;
        }

        if (red >= blue) {
            return true;
        }
        return false;
    }

    /**
     * Converts polygon string to polygon point list.
     * 
     * @param polygonString
     *            Polygon definition as string.
     * 
     * @return ArrayList<DtGps>
     */
    public static ArrayList<DtGps> parsePolygon(String polygonString) {
        String polygonStr = polygonString;
        if (polygonString.startsWith("POLYGON")) {
            polygonStr = polygonString.replace("POLYGON((", "").replace("))", "");
        }

        ArrayList<DtGps> polygon = new ArrayList<DtGps>();

        // Expects "lon lat" pairs separated by commas, with exactly one space inside each pair. A
        // space after a comma gives an empty first token and a wrong parse. A missing part throws
        // ArrayIndexOutOfBoundsException.
        String[] points = polygonStr.split(",");
        for (String point : points) {
            String[] coord = point.split(" ");
            DtGps gps = new DtGps();
            gps.setLatitude(Double.parseDouble(coord[1]));
            gps.setLongitude(Double.parseDouble(coord[0]));
            polygon.add(gps);

        }
        return polygon;
    }
}
