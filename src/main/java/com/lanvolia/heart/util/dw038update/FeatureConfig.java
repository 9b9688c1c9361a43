/*
 * Reads one feature flag from an XML resource into static state that isFeatureEnabled returns.
 * init opens the resource's parser and checks that the root element is wearable_config. It then
 * visits each later start tag, and a bool element whose first attribute is name="mt2511_feature"
 * sets the flag from its text. The two private helpers move the parser forward to the next start
 * tag. Until init sets it, the flag is false.
 */
package com.lanvolia.heart.util.dw038update;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.util.Log;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * FeatureConfig loads the mt2511 feature flag status from an XML resource.
 *
 * <p>
 * FeatureConfig provides {@link #init(Context, int)} to do initialization.
 * After initialization, FeatureConfig provides {@link #isFeatureEnabled} to
 * get the status of the feature flag.
 */
public class FeatureConfig {

    /**
     * Left unchanged when parsing fails before a matching entry is reached, so a failed init keeps
     * the previous value.
     */
    private static boolean featureEnabled;

    private static boolean secondFeatureEnabled;
    private static boolean thirdFeatureEnabled;

    private static boolean fourthFeatureEnabled;

    public static boolean isFeatureEnabled() {
        return featureEnabled;
    }

    /**
     * Parser, resource and number errors are logged rather than thrown, and the parser is closed
     * in finally whenever it was obtained.
     */
    public static void init(Context context, int resourceId) {
        Log.d("[2511]AppManager/FeatureConfig", "init resID =" + resourceId);
        // A resource ID of 0 means there is no resource, so the flag is cleared without parsing.
        if (resourceId == 0) {
            featureEnabled = false;
            return;
        }

        XmlResourceParser xmlParser = null;
        try {
            xmlParser = context.getResources().getXml(resourceId);
            // Throws, caught below, if the root element is not wearable_config, leaving the flag
            // as it was.
            FeatureConfig.expectStartTag(xmlParser, "wearable_config");
            while (true) {
                FeatureConfig.skipToStartTag(xmlParser);

                String tagName = xmlParser.getName();
                // At END_DOCUMENT the parser reports no name, so the loop ends here.
                if (tagName == null) {
                    return;
                }
                // Only the first attribute of each element is checked for "name".
                String key = xmlParser.getAttributeName(0);
                String value = xmlParser.getAttributeValue(0);
                String text = null;
                // Text is read only when the event right after the start tag is text, so an empty
                // element such as <bool name="mt2511_feature"/> gives null text and sets the flag
                // false.
                if (xmlParser.next() == XmlPullParser.TEXT) {
                    text = xmlParser.getText();
                }
                Log.d("[2511]AppManager/FeatureConfig", "tag: " + tagName
                        + " value: " + value + " - " + text);

                // Element#Name,Attribute#Name,Attribute#Value.
                if ("name".equalsIgnoreCase(key)) {
                    if ("bool".equals(tagName)) {
                        if ("mt2511_feature".equalsIgnoreCase(value)) {
                            // Text "true" or "TRUE" sets true, while any other text, including "
                            // true " with spaces, sets false. A later duplicate entry overwrites
                            // an earlier one.
                            featureEnabled = "true".equalsIgnoreCase(text);
                            continue;
                        }
                    } else if ("int".equals(tagName)) {
                        // int entries are ignored.
                        continue;
                    } else if ("string".equals(tagName)) {
                        // string entries are ignored.
                        continue;
                    }
                }
            }
        } catch (XmlPullParserException e) {
            Log.e("[2511]AppManager/FeatureConfig", "init caught ", e);
        } catch (NumberFormatException e) {
            Log.e("[2511]AppManager/FeatureConfig", "init caught ", e);
        } catch (Resources.NotFoundException e) {
            Log.e("[2511]AppManager/FeatureConfig", "init caught ", e);
        } catch (IOException e) {
            Log.e("[2511]AppManager/FeatureConfig", "init caught ", e);
        } finally {
            if (xmlParser != null) {
                xmlParser.close();
            }
        }
    }

    /**
     * Always advances at least one event, then stops on the next start tag or at the end of the
     * document.
     */
    private static final void skipToStartTag(
            XmlPullParser parser) throws IOException, XmlPullParserException {
        for (int eventType = parser.next(); eventType != XmlPullParser.START_TAG
                && eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
        }
    }

    /**
     * Advances to the first start tag and throws if the document ends first or if the tag's name
     * differs from type, which is compared case-sensitively.
     */
    private static final void expectStartTag(XmlPullParser parser,
            String type) throws IOException, XmlPullParserException {
        int eventType;
        for (eventType = parser.next(); eventType != XmlPullParser.START_TAG
                && eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
        }
        if (eventType != XmlPullParser.START_TAG) {
            throw new XmlPullParserException("No start tag found");
        }
        String name = parser.getName();
        if (!name.equals(type)) {
            throw new XmlPullParserException("Unexpected start tag: found " + name
                    + ", expected " + type);
        }
    }
}
