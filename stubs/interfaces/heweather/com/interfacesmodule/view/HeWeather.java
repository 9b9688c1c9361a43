package interfaces.heweather.com.interfacesmodule.view;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import interfaces.heweather.com.interfacesmodule.bean.Lang;
import interfaces.heweather.com.interfacesmodule.bean.basic.Basic;
import interfaces.heweather.com.interfacesmodule.bean.search.Search;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Replacement for the HeWeather SDK's city search (not served by any registry): only the members
 * this app calls. getSearch asks the app's backend (fit_v2 endpoint, method "weather_search",
 * content {"Location","Group","Number","Lang"}) and expects {"code":0,"data":{"basic":[{"location",
 * "cid"}]}}, data also as a JSON string. The result comes on a background thread.
 */
public class HeWeather {

    static final String URL = "http://eu.api.example/fit_v2/index.php/Api/api";

    public interface OnResultSearchBeansListener {
        void onError(Throwable throwable);

        void onSuccess(Search search);
    }

    /**
     * The SDK sends the search to HeWeather's own service under the app's account key; this stub
     * needs no key and posts to the backend at URL instead.
     */
    public static void getSearch(Context context, final String location, final String group, final int number,
                                 final Lang lang, final OnResultSearchBeansListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Search search;
                try {
                    search = search(location, group, number, lang);
                } catch (Exception e) {
                    listener.onError(e);
                    return;
                }
                listener.onSuccess(search);
            }
        }).start();
    }

    private static Search search(String location, String group, int number, Lang lang) throws Exception {
        JSONObject content = new JSONObject();
        content.put("Location", location);
        content.put("Group", group);
        content.put("Number", number);
        content.put("Lang", lang.getCode());
        JSONObject body = new JSONObject();
        body.put("method", "weather_search");
        body.put("time", System.currentTimeMillis());
        body.put("content", content.toString());

        HttpURLConnection conn = (HttpURLConnection) new URL(URL).openConnection();
        conn.setConnectTimeout(4500);
        conn.setReadTimeout(4500);
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        OutputStream out = conn.getOutputStream();
        out.write(body.toString().getBytes("UTF-8"));
        out.close();
        if (conn.getResponseCode() != 200) {
            throw new Exception("HTTP " + conn.getResponseCode());
        }
        InputStream in = conn.getInputStream();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[1024];
        for (int n; (n = in.read(b)) > 0; ) {
            buf.write(b, 0, n);
        }
        in.close();

        JSONObject reply = new JSONObject(buf.toString("UTF-8"));
        if (reply.getInt("code") != 0) {
            throw new Exception("code " + reply.getInt("code"));
        }
        Object data = reply.get("data");
        JSONObject dataJson = data instanceof JSONObject ? (JSONObject) data : new JSONObject(data.toString());
        JSONArray array = dataJson.getJSONArray("basic");
        List<Basic> basic = new ArrayList<Basic>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            basic.add(new Basic(o.optString("location"), o.optString("cid")));
        }
        if (basic.isEmpty()) {
            throw new Exception("no city found");
        }
        return new Search(basic);
    }
}
