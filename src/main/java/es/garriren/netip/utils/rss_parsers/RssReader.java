/*
 * Reads an RSS document, with the parser standing on its root element, into a list of
 * title/description pairs, one pair per item. read walks the root's children. It descends into
 * each channel to collect that channel's items, also accepts items placed directly under the root,
 * and hands every other element to skip. readEntry builds one pair from an item's title and
 * description using readTitle and readDescription. Those two read the text with readText and then
 * require the parser to stand on the matching closing tag.
 */
package es.garriren.netip.utils.rss_parsers;

import android.util.Pair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parse rss xml content.
 */
public class RssReader extends AbstractReader {

    @Override
    public List<Pair<String, String>> read(XmlPullParser parser) throws XmlPullParserException, IOException {
        List<Pair<String, String>> entries = new ArrayList<>();

        parser.require(XmlPullParser.START_TAG, ns, "rss");
        // The loop ends at the root's own END_TAG because each child element is consumed entirely
        // (by the channel loop, readEntry or skip) before the next iteration. Text, whitespace and
        // other non-start events are passed over by the continue.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            switch (name) {
                case "channel": {
                    parser.require(XmlPullParser.START_TAG, ns, "channel");
                    // This inner loop stops at </channel>, and the outer loop's next() then moves
                    // past that tag. Non-item children of the channel, such as its own title, are
                    // skipped so that they never become entries.
                    while (parser.next() != XmlPullParser.END_TAG) {
                        if (parser.getEventType() != XmlPullParser.START_TAG) {
                            continue;
                        }
                        name = parser.getName();
                        if (name.equals("item")) {
                            entries.add(readEntry(parser));
                        } else {
                            skip(parser);
                        }
                    }
                } break;
                case "item": {
                    entries.add(readEntry(parser));
                } break;
                default: {
                    // A null name in require only checks that the event is a START_TAG before the
                    // unknown element is skipped.
                    parser.require(XmlPullParser.START_TAG, ns, null);
                    skip(parser);
                } break;
            }
        }
        return entries;
    }

    private Pair<String, String> readEntry(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, ns, "item");
        // Both start as null, so an item with no title or no description yields a pair with null
        // in that slot. If a tag is repeated inside one item, the last value read wins.
        String title = null;
        String description = null;
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            switch (name) {
                case "title": title = readTitle(parser); break;
                case "description": description = readDescription(parser); break;
                // Unknown children of an item, such as link or pubDate, are skipped whole so that
                // the loop's next END_TAG is the item's own closing tag.
                default: skip(parser); break;
            }
        }
        return new Pair<>(title, description);
    }

    // Processes title tags in the feed.
    private String readTitle(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, "title");
        String title = readText(parser);
        parser.require(XmlPullParser.END_TAG, ns, "title");
        return title;
    }

    // Processes description tags in the feed.
    private String readDescription(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, "description");
        String description = readText(parser);
        parser.require(XmlPullParser.END_TAG, ns, "description");
        return description;
    }
}
