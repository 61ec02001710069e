package utils;

/**
 * Great-circle distance on a spherical Earth (haversine).
 */
public final class DistanceCalculator {
    private static final double EARTH_RADIUS_M = 6371000;

    /**
     * Metres between (lat1, lon1) and (lat2, lon2), all in degrees.
     */
    public static double calculateDistance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * EARTH_RADIUS_M * Math.asin(Math.sqrt(a));
    }
}
