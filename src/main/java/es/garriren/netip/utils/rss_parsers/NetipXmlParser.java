package es.garriren.netip.utils.rss_parsers;

import android.util.Pair;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Convert a Xml source (stream) in a list of title/description pairs (an urlset of news or an RSS feed).
 */
public class NetipXmlParser {

    /**
     * Parse the xml source received and devolve a the result in the correspondent tuples.
     * @param in the source with the text to parse.
     * @return a list of titles/description parsed from source received.
     * @throws XmlPullParserException if a problem occurs while parsing.
     * @throws IOException if a problem occurs while parsing.
     */
    public List<Pair<String, String>> parse(InputStream in) throws XmlPullParserException, IOException {
        // The stream is closed in the finally block on every path, including parse errors and
        // unrecognised roots, so callers must not reuse it.
        try {
            XmlPullParser parser = Xml.newPullParser();
            // With namespace processing off, prefixed names such as "news:title" reach the readers
            // as literal tag names.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
            // Moves to the root element, whose name picks the reader below.
            parser.nextTag();

            switch (parser.getName()) {
                case "rss": return (new RssReader()).read(parser);
                case "urlset": return (new UrlSetReader()).read(parser);
                // Any other root gives an empty list, not an error.
                default: return new ArrayList<>();
            }
        } finally {
            in.close();
        }
    }
}
