/*
 * Collects the text of every news:title element under an urlset root, at any depth, as a pair of
 * that text and an empty description.
 */
package es.garriren.netip.utils.rss_parsers;

import android.util.Pair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parse xml content for an urlset.
 */
public class UrlSetReader extends AbstractReader {

    @Override
    public List<Pair<String, String>> read(XmlPullParser parser) throws XmlPullParserException, IOException {
        List<Pair<String, String>> entries = new ArrayList<>();

        parser.require(XmlPullParser.START_TAG, ns, "urlset");
        // Unlike the RSS reader, this scan ignores nested end tags, so elements such as url or
        // news:news do not stop it. Only a closing tag named urlset, compared ignoring case, ends
        // the scan.
        while (parser.next() != XmlPullParser.END_TAG || !parser.getName().equalsIgnoreCase("urlset")) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                // Namespace processing is switched off by NetipXmlParser, so the prefix is part of
                // the element name and news:title matches literally.
                if (parser.getName().equalsIgnoreCase("news:title")) {
                    entries.add(readEntry(parser));
                }
            }
        }
        return entries;
    }

    // Processes title tags in the feed.
    private Pair<String, String> readEntry(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, "news:title");
        String title = readText(parser);
        parser.require(XmlPullParser.END_TAG, ns, "news:title");
        return new Pair<>(title, "");
    }
}
