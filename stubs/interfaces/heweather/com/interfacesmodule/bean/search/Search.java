package interfaces.heweather.com.interfacesmodule.bean.search;

import interfaces.heweather.com.interfacesmodule.bean.basic.Basic;

import java.util.List;

/** Replacement for the HeWeather SDK's Search (not served by any registry): the cities a search found. */
public class Search {

    private final List<Basic> basic;

    public Search(List<Basic> basic) {
        this.basic = basic;
    }

    public List<Basic> getBasic() {
        return basic;
    }
}
