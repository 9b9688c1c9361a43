package interfaces.heweather.com.interfacesmodule.bean;

/** Replacement for the HeWeather SDK's Lang (not served by any registry): the language of a lookup. */
public enum Lang {
    /**
     * The SDK's Lang lists many more languages.
     */
    ENGLISH("en");

    private final String code;

    Lang(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
