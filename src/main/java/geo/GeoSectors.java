package geo;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

/**
 * City sectors read from a GeoJSON FeatureCollection of Polygon and MultiPolygon features.
 */
public class GeoSectors {
    private List<JsonObject> features = new ArrayList<>();

    /**
     * Replaces the sectors. Malformed text throws, and the previous sectors stay.
     */
    public void loadSectors(String geojson) {
        List<JsonObject> loaded = new ArrayList<>();
        for (JsonElement feature : JsonParser.parseString(geojson).getAsJsonObject().getAsJsonArray("features")) {
            loaded.add(feature.getAsJsonObject());
        }
        features = loaded;
    }

    /**
     * Properties of the first sector that holds the point, or null. GeoJSON positions are
     * [longitude, latitude].
     */
    public JsonObject findSector(double latitude, double longitude) {
        for (JsonObject feature : features) {
            JsonObject geometry = feature.getAsJsonObject("geometry");
            JsonArray coordinates = geometry.getAsJsonArray("coordinates");
            List<JsonArray> rings = new ArrayList<>();
            if ("Polygon".equals(geometry.get("type").getAsString())) {
                for (JsonElement ring : coordinates) rings.add(ring.getAsJsonArray());
            } else if ("MultiPolygon".equals(geometry.get("type").getAsString())) {
                for (JsonElement polygon : coordinates)
                    for (JsonElement ring : polygon.getAsJsonArray()) rings.add(ring.getAsJsonArray());
            }
            // Ray casting, even-odd over every ring, so holes and separate parts count right.
            boolean inside = false;
            for (JsonArray ring : rings) {
                for (int i = 0, j = ring.size() - 1; i < ring.size(); j = i++) {
                    double xi = ring.get(i).getAsJsonArray().get(0).getAsDouble(), yi = ring.get(i).getAsJsonArray().get(1).getAsDouble();
                    double xj = ring.get(j).getAsJsonArray().get(0).getAsDouble(), yj = ring.get(j).getAsJsonArray().get(1).getAsDouble();
                    if ((yi > latitude) != (yj > latitude) && longitude < (xj - xi) * (latitude - yi) / (yj - yi) + xi) {
                        inside = !inside;
                    }
                }
            }
            if (inside) {
                return feature.getAsJsonObject("properties");
            }
        }
        return null;
    }
}
