package es.garriren.netip.entities;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

import es.garriren.netip.entities.events.Event;
import es.garriren.netip.utils.Constants;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class EventsTest {

    private static String event(int id, int priority, String extra) {
        return "{\"id\":" + id + ",\"priority\":" + priority + ",\"playlists\":[\"p" + id + "\"]" + extra + "}";
    }

    private static long active(String... events) {
        Event e = Events.reload("{\"events\":[" + String.join(",", events) + "]}").getEventNow();
        return e == null ? -1 : e.getId();
    }

    @Test
    public void eventSelectionByDateWeekDayHourAndPriority() {
        String yesterday = Constants.TODAY_FORMATTED(-1), tomorrow = Constants.TODAY_FORMATTED(1);
        String day = String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1);
        String otherDays = "0123456".replace(day, "");
        // dates: ended yesterday, starts tomorrow, running since yesterday until tomorrow
        assertEquals(-1, active(event(1, 1, ",\"end_date\":\"" + yesterday + " 23:59\""), event(2, 1, ",\"start_date\":\"" + tomorrow + " 00:00\"")));
        assertEquals(3, active(event(3, 1, ",\"start_date\":\"" + yesterday + " 00:00\",\"end_date\":\"" + tomorrow + " 00:00\"")));
        // week days and hours
        assertEquals(5, active(event(4, 1, ",\"week_days\":\"" + otherDays + "\""), event(5, 9, ",\"week_days\":\"" + day + "\"")));
        assertEquals(7, active(event(6, 1, ",\"range_hour_start\":\"24:00\""), event(7, 9, ",\"range_hour_start\":\"00:00\",\"range_hour_end\":\"23:59\"")));
        // the lowest priority value wins, ties keep the file order
        assertEquals(9, active(event(8, 5, ""), event(9, 2, ""), event(10, 2, "")));
        // a once event plays once a day, then the loop event under it takes over
        Events events = Events.reload("{\"events\":[" + event(11, 1, ",\"type\":\"once\"") + "," + event(12, 5, ",\"type\":\"bucle\"") + "]}");
        assertEquals(11, events.getEventNow().getId());
        assertEquals(12, events.getEventNow().getId());
        assertEquals(12, events.getEventNow().getId());
        // the default event of the conditions plays when nothing else does; no events at all gives none
        events = Events.reload("{\"events\":[" + event(13, 1, ",\"start_date\":\"" + tomorrow + "\"") + "],\"conditions\":{\"default_no_events\":\"fallback\"}}");
        assertArrayEquals(new String[]{"fallback"}, events.getEventNow().getPlaylistList());
        assertArrayEquals(new String[]{"fallback"}, Events.reload("{\"conditions\":{\"default_no_events\":\"fallback\"}}").getEventNow().getPlaylistList());
        assertNull(Events.reload("{\"events\":[]}").getEventNow());
    }

    @Test
    public void displayEventsRankByPriorityRebootEventsByOrder() {
        Events events = Events.reload("{\"display_events\":[{\"type\":\"on\",\"priority\":5},{\"type\":\"off\",\"priority\":1},{\"type\":\"on\",\"end_date\":\"2000-01-01\",\"priority\":0}],"
                + "\"reboot_events\":[{\"type\":\"a\",\"priority\":5},{\"type\":\"b\",\"priority\":1}]}");
        assertEquals("off", events.getDisplayEventNow().getType());
        assertEquals("a", events.getRebootEventNow().getType());
    }

    @Test
    public void timeShareSplitsTheCycleByPercent() {
        Event.TimeShare share = new Gson().fromJson("{\"cycle_duration\":100000,\"percents\":{\"content_1\":25}}", Event.TimeShare.class)
                .init(new String[]{"content_1", "content_2"});
        assertEquals(25000, share.getDurationForPlaylist(1));
        assertEquals(75000, share.getDurationForPlaylist(2));
        assertEquals(Event.TimeShare.MODE_REDUCE_EXTRA_NEXT_PLAY, share.getMode());
        // without a cycle each playlist gets 5 minutes, shared equally
        share = new Gson().fromJson("{}", Event.TimeShare.class).init(new String[]{"content_1", "content_2", "content_3"});
        assertEquals(900000, share.getCycleDuration());
        assertEquals(300000, share.getDurationForPlaylist(3));
    }
}
