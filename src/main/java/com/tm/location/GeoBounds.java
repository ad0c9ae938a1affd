package com.tm.location;

/**
 * A box around a centre point, in degrees, and the test whether a position lies in it.
 */
public class GeoBounds {

    /**
     * True when the position is at most radiusLat from the centre's latitude and radiusLon from
     * its longitude.
     */
    public static boolean isWithin(double lat, double lon, Bounds bounds) {
        return Math.abs(lat - bounds.centerLat) <= bounds.radiusLat
                && Math.abs(lon - bounds.centerLon) <= bounds.radiusLon;
    }

    public static class Bounds {
        public double centerLat = -1;
        public double centerLon = -1;
        public double radiusLat = -1;
        public double radiusLon = -1;

        public Bounds withCenterLat(double centerLat) {
            this.centerLat = centerLat;
            return this;
        }

        public Bounds withCenterLon(double centerLon) {
            this.centerLon = centerLon;
            return this;
        }

        public Bounds withRadiusLat(double radiusLat) {
            this.radiusLat = radiusLat;
            return this;
        }

        public Bounds withRadiusLon(double radiusLon) {
            this.radiusLon = radiusLon;
            return this;
        }

        /**
         * All four values set (-1 is unset).
         */
        public boolean isValid() {
            return centerLat != -1 && centerLon != -1 && radiusLat != -1 && radiusLon != -1;
        }

        public String describe() {
            return "bnd{" + centerLat + "|" + centerLon + "|" + radiusLat + "|" + radiusLon + "}";
        }

        @Override
        public String toString() {
            return describe();
        }
    }
}
