package es.garriren.netip.utils.rss_parsers;

import android.util.Pair;

import java.io.IOException;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Base of the feed readers: the parser arrives on the root START_TAG.
 */
public abstract class AbstractReader {

    // Namespaces are not processed.
    protected static final String ns = null;

    public abstract List<Pair<String, String>> read(XmlPullParser parser) throws XmlPullParserException, IOException;

    /**
     * Text of the current tag; leaves the parser on its END_TAG.
     */
    protected String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }

    /**
     * Skips the current START_TAG with everything nested in it.
     */
    protected void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG: depth--; break;
                case XmlPullParser.START_TAG: depth++; break;
            }
        }
    }
}
