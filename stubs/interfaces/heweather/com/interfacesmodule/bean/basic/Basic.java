package interfaces.heweather.com.interfacesmodule.bean.basic;

/** Replacement for the HeWeather SDK's Basic (not served by any registry): one city found, its name and id. */
public class Basic {

    private final String location;
    private final String cid;

    public Basic(String location, String cid) {
        this.location = location;
        this.cid = cid;
    }

    public String getLocation() {
        return location;
    }

    public String getCid() {
        return cid;
    }
}
