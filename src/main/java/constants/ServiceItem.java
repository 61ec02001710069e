/*
 * Mutable holder for one service offer. The named getters and setters and the Object-typed
 * address, type, value and distance aliases all read and write the same description, serviceCode,
 * tip and distanceKm fields. ServiceAdapter reads the code, tip, distance and description from it
 * to build a row.
 */
package constants;

public class ServiceItem {
    private String description;
    private String tip;
    private String state;
    private String extra;
    private String note;
    private String serviceCode;
    /**
     * Boxed Double, so it is null until set. ServiceAdapter's number formatting fails on a null
     * value.
     */
    private Double distanceKm;
    private String id;
    private String latitude;
    private String longitude;

    public Double getDistanceKm() {
        return distanceKm;
    }

    public String getNote() { return note; }

    public String getExtra() {
        return extra;
    }

    public String getState() {
        return state;
    }

    public String getDescription() {
        return description;
    }

    public String getTip() {
        return tip;
    }

    public String getServiceCode() {
        return serviceCode;
    }


    public void setDistanceKm(Double distanceKm) { this.distanceKm = distanceKm; }

    public void setNote(String note) {
        this.note = note;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setTip(String tip) {
        this.tip = tip;
    }

    public void setServiceCode(String serviceCode) { this.serviceCode = serviceCode; }

    // Main fills an offer from AppConfig's raw offer lists: address, type, value and distance are
    // the description, serviceCode, tip and distanceKm read above.
    public String getAddress() { return description; }
    public String getType() { return serviceCode; }
    public String getValue() { return tip; }
    public String getId() { return id; }
    public String getLatitude() { return latitude; }
    public String getLongitude() { return longitude; }

    /**
     * Each Object setter casts its argument. A value of the wrong type throws ClassCastException,
     * while null passes through and simply clears the field.
     */
    public void setAddress(Object address) { this.description = (String) address; }
    public void setType(Object type) { this.serviceCode = (String) type; }
    public void setValue(Object value) { this.tip = (String) value; }
    public void setDistance(Object distance) { this.distanceKm = (Double) distance; }
    public void setId(Object id) { this.id = (String) id; }
    public void setLatitude(Object latitude) { this.latitude = (String) latitude; }
    public void setLongitude(Object longitude) { this.longitude = (String) longitude; }

}
