/*
 * Holds the shared event schedule, which Gson parses from JSON text, from a JSON file path, or
 * from media/events.json when nothing is passed. reload keeps the current instance when the SHA-1
 * digest of the text is unchanged. Otherwise it replaces the instance and appends a fallback event
 * from the "default_no_events" condition. It then starts a temp-directory cleanup thread plus one
 * notification thread per observer. The query methods pick the event of each kind that is active
 * at the current formatted time and weekday; for regular and display events the lowest priority
 * value wins.
 */
package es.garriren.netip.entities;

import android.os.Build;

import com.google.gson.Gson;

import es.garriren.netip.entities.events.AdvertisingEvent;
import es.garriren.netip.entities.events.DisplayEvent;
import es.garriren.netip.entities.events.Event;
import es.garriren.netip.entities.events.EventBase;
import es.garriren.netip.entities.events.Playlist;
import es.garriren.netip.entities.events.RebootEvent;
import es.garriren.netip.entities.events.Resource;
import es.garriren.netip.entities.events.Schedule;
import es.garriren.netip.entities.events.ScreenSaver;
import es.garriren.netip.entities.events.Zone;
import es.garriren.netip.utils.Constants;
import es.garriren.netip.utils.FileUtils;
import es.garriren.netip.utils.Internet;
import es.garriren.netip.utils.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Events {

    //region Instance

    private static final ConcurrentLinkedQueue<EventsInterface> observers = new ConcurrentLinkedQueue<>();

    public interface EventsInterface {
        void updateEvents(Events events);
    }

    public static void addObserver(EventsInterface o) {
        if (  observers.contains( o) ) {
            Logger.d( Events.class, "addObserver", o + " just exists" );
            return;
        }

        observers.add(o);
        Logger.d( Events.class, "addObserver", o + " added" );
    }

    public static void removeObserver(EventsInterface o) {
        Logger.d( "Events", "removeObserver", o + ( observers.remove(o) ? " removed" : " no remove, no exists" ) );
    }

    /**
     * The cleanup thread and the observer threads run concurrently, and each reads eventsSingle
     * when it executes, not when it was started.
     */
    private static void notifyObservers() {

        Logger.i( Events.class, "notifyObservers", "start" );

        new RunCheckHtmlTempDirectory().start();

        for ( EventsInterface o : observers ) {
            new RunNotify( o ).start();
        }

        Logger.i( Events.class, "notifyObservers", " finish" );

    }

    /**
     * Null until a load succeeds, and again after clear or a failed parse.
     */
    private static Events eventsSingle;
    //endregion

    //region Attr
    private Event[] events;
    /**
     * Gson fills these from JSON keys equal to the field names, such as reboot_events; missing
     * keys stay null.
     */
    private RebootEvent[] reboot_events;
    private AdvertisingEvent[] advertising_events;
    private Map<String, String> conditions;
    private DisplayEvent[] display_events;
    private Map<String, Playlist> playlists;
    private long timestamp;
    private Schedule schedule;
    private ScreenSaver screensaver;
    /**
     * SHA-1 digest of the text this instance came from, overwritten after every parse.
     */
    private String hash;
    //endregion

    //region SingleTon

    public static Events getInstance() {
        // Loads lazily from the default file; if that load fails this returns null, and observers
        // have already been notified.
        return eventsSingle == null ? reload() : eventsSingle;
    }

    /**
     * With a null instance, the cleanup thread started by notifyObservers removes the whole html
     * temp directory.
     */
    public static void clear() {
        eventsSingle = null;
        notifyObservers();
    }

    public static Events reload() {
        return reload( null );
    }

    /**
     * Unlike Config, the default file counts if it merely exists, and every failure to find or
     * read it calls clear, which notifies observers even when nothing was loaded. A parse failure
     * sets the instance to null but still falls through to notification and returns null.
     */
    public static Events reload( String strData ) {

        FileUtils fileUtils = new FileUtils();

        if ( strData == null || strData.length() == 0 ) {
            Logger.d( Events.class, "reload", "Events data no received, check default file." );
            File file = fileUtils.getFile( "media" + File.separator + "events.json" );
            if ( file != null && file.exists() ) {
                strData = file.getAbsolutePath();
            }

            if ( strData == null || strData.length() == 0 ) {
                Logger.e( Events.class, "reload", "Events data empty" );
                clear();
                return null;
            }
        }

        // Only text starting with "{" or "[" is parsed directly; other strings, including JSON
        // with leading whitespace, are read as file paths.
        if ( !strData.startsWith("{") && !strData.startsWith("[") ) {

            try {

                strData = fileUtils.getFileData( new File( strData ) );

            } catch ( Exception e ) {
                Logger.e( Events.class, "reload", "Error reading events config", e );
                strData = null;
            }

            if ( strData == null || strData.length() == 0 ) {
                Logger.e( Events.class, "reload", "Can't read events from file: " + strData );
                clear();
                return null;
            }

        }

        String sha1 = "";

        try {

            sha1 = fileUtils.getCheckSum( Internet.DIGEST_METHODS.DIGEST_METHOD_SHA1, strData );

        } catch ( Exception e ) {
            Logger.e( Events.class, "reload", "Error getting events hash", e );
        }

        // Returns without notifying and without appending the fallback event again; the kept
        // instance already has it.
        if ( eventsSingle != null && eventsSingle.hash.equals( sha1 ) ) {
            return eventsSingle;
        }

        try {

            eventsSingle = new Gson().fromJson( strData, Events.class );
            Logger.i( Events.class, "reload", "Events reloaded." );

        } catch ( Exception e ) {

            Logger.e( Events.class, "reload", "Loading events.", e );
            eventsSingle = null;

        }

        if ( eventsSingle != null ) {
            eventsSingle.hash = sha1;
        }

        // Keeps the value of key "default_no_events", the same result as a direct get on the map.
        String urlDefault = null;
        if ( eventsSingle != null && eventsSingle.conditions != null && eventsSingle.conditions.size() > 0 ) {
            for ( String key : eventsSingle.conditions.keySet() ) {
                if ( urlDefault == null && key.equals( "default_no_events" ) ) {
                    urlDefault = eventsSingle.conditions.get( key );
                }
            }
        }

        // Example: three parsed events plus this condition give a four-element array with the
        // fallback last. The fallback gets only a one-element URL array as its last load argument.
        // With no events key the array starts empty, so the fallback becomes the only event.
        if ( urlDefault != null ) {
            Logger.i( Events.class, "reload", "Loading default playlist [" + urlDefault + "]." );
            if ( eventsSingle.events == null ) {
                eventsSingle.events = new Event[0];
            }
            Event[] newEvents = new Event[ eventsSingle.events.length + 1 ];
            System.arraycopy( eventsSingle.events, 0, newEvents, 0, eventsSingle.events.length );
            Event eventDefault = new Event().load( null, null, null, null, null, null, null, null, new String[]{ urlDefault } );
            newEvents[newEvents.length - 1] = eventDefault;
            eventsSingle.events = newEvents;
        }

        // Also reached after a parse failure, so observers may receive null.
        notifyObservers();

        return eventsSingle;
    }

    private Events() {
    }
    //endregion

    //region getsEvent
    public Event getEventNow(){

        if ( events == null || events.length == 0 ) {
            return null;
        }

        // Time is compared as text in the Constants format. day is Calendar.DAY_OF_WEEK minus one,
        // so Sunday is "0" and Saturday "6".
        String now = Constants.SIMPLE_DATE_FORMAT.format( new Date() );
        String day = String.valueOf( Calendar.getInstance().get( Calendar.DAY_OF_WEEK ) - 1 );

        List<Event> activeEvents = new ArrayList<>();
        for ( Event e : events ) {
            if ( e.isActiveInTime( now, day ) ) {
                activeEvents.add( e );
            }
        }

        // Both branches sort ascending by priority and are stable, so the smallest value wins and
        // ties keep array order. List.sort and Comparator.comparingInt need API level 24 (Android
        // N).
        if ( activeEvents.size() > 1 ) {
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ) {
                activeEvents.sort( Comparator.comparingInt( EventBase::getPriority ) );
            } else {
                Collections.sort( activeEvents, ( o1, o2 ) -> o1.getPriority() - o2.getPriority() );
            }
        }

        return ( activeEvents.size() > 0 ) ? activeEvents.get( 0 ): null ;
    }

    /**
     * Scans the whole array without stopping, so when ids repeat the last match is returned; a
     * negative id gives null.
     */
    Event getEvent(  long id ) {

        if ( id < 0 || events == null || events.length <= 0 ) {
            return null;
        }

        Event event = null;
        for ( Event e : events ) {
            if ( e.getId() == id ) {
                event = e;
            }
        }

        return event;
    }

    public DisplayEvent getDisplayEventNow() {

        if ( display_events == null || display_events.length == 0 ) {
            return null;
        }

        String now = Constants.SIMPLE_DATE_FORMAT.format( new Date() );
        String day = String.valueOf( Calendar.getInstance().get( Calendar.DAY_OF_WEEK ) - 1 );

        List<DisplayEvent> activeDisplayEvents = new ArrayList<>();
        for ( DisplayEvent e : display_events ) {
            if ( e.isActiveInTime( now, day ) ) {
                activeDisplayEvents.add( e );
            }
        }

        if ( activeDisplayEvents.size() > 1 ) {
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ) {
                activeDisplayEvents.sort( Comparator.comparingInt( EventBase::getPriority ) );
            } else {
                Collections.sort(activeDisplayEvents, ( o1, o2 ) -> o1.getPriority() - o2.getPriority() );
            }
        }

        return ( activeDisplayEvents.size() > 0 ) ? activeDisplayEvents.get( 0 ): null ;

    }

    /**
     * No priority is applied here: the first active reboot event in array order is returned.
     */
    public RebootEvent getRebootEventNow() {

        if ( reboot_events == null || reboot_events.length == 0 ) {
            return null;
        }

        String now = Constants.SIMPLE_DATE_FORMAT.format( new Date() );
        String day = String.valueOf( Calendar.getInstance().get( Calendar.DAY_OF_WEEK ) - 1 );

        for ( RebootEvent rebootEvent : reboot_events ) {

            if ( rebootEvent.isActiveInTime( now, day ) ) {
                return rebootEvent;
            }

        }

        return null;

    }

    public boolean hasDisplayEvents() {
        return ( display_events != null && display_events.length > 0 );
    }

    public boolean hasRebootEvents() {
        return ( reboot_events != null && reboot_events.length > 0 );
    }

    public AdvertisingEvent[] getAdvertisingEventsList() {
        return advertising_events;
    }

    public RebootEvent[] getRebootEventsList() {
        return reboot_events;
    }
    //endregion

    //region getsPlaylist

    public Playlist getPlaylist( String nameOrUrl) {
        return ( playlists == null ) ? null : playlists.get( nameOrUrl );
    }

    public String getPlaylistFromCondition( String Condition ){
        return ( conditions == null ) ? null : conditions.get( Condition );
    }

    public Set<String> getConditions() {
        // Returns null rather than an empty set; the returned set is a live view of the map's
        // keys.
        return ( conditions == null || conditions.size() == 0 ) ? null : conditions.keySet();
    }

    //endregion

    public Schedule getSchedule(){
        return schedule;
    }

    public ScreenSaver getScreensaver() {
        return screensaver == null ? new ScreenSaver() : screensaver;
    }

    private static class RunNotify extends Thread {

        private final EventsInterface oReference;

        private RunNotify( EventsInterface o ) {
            super("EVENT_NOTIFY_" + o.toString() );
            oReference = o;
        }

        @Override
        public void run() {
            // Reads eventsSingle when the thread runs, so the observer may see the result of a
            // later reload or clear.
            oReference.updateEvents( eventsSingle );
        }

    }

    /**
     * With no events loaded, this removes the whole temp directory. Otherwise it removes entries
     * whose names refer to a playlist, zone or resource that no longer exists, then deletes the
     * directory if it ends up empty.
     */
    private static class RunCheckHtmlTempDirectory extends Thread {

        private RunCheckHtmlTempDirectory() {
            super("Events.CheckHtmlTempDirectory");
        }

        @Override
        public void run() {

            FileUtils fileUtils = new FileUtils();

            File hmtlTempPath = fileUtils.getFile( Constants.DIRECTORY_HTML_TEMP );

            if ( hmtlTempPath == null || !hmtlTempPath.exists() ) {
                return;
            }

            if ( eventsSingle == null ) {
                Logger.w( this, "run", "No events loaded, clear temporary for html" );
                fileUtils.removeRecursive( hmtlTempPath );
                return;
            }

            File[] list = hmtlTempPath.listFiles();

            // Example: "PL12Z3R45" names playlist 12, zone type 3 and resource 45. Names that
            // don't match the whole pattern are left alone.
            Pattern pattern = Pattern.compile( "^PL(\\d+)Z(\\d+)R(\\d+)$" );
            Matcher matcher;

            Playlist playlist;

            if ( list != null && list.length > 0 ) {

                for ( File f : list ) {

                    matcher = pattern.matcher( f.getName() );
                    if ( !matcher.find() ) {
                        continue;
                    }

                    try {

                        long loPlayList = Long.parseLong( matcher.group( 1 ) );
                        int loZone = Integer.parseInt( matcher.group( 2 ) );
                        long loResource = Long.parseLong( matcher.group( 3 ) );

                        // Playlists may be keyed by the bare number or by "content_" plus the
                        // number, so both keys are tried before the entry is removed.
                        playlist = eventsSingle.getPlaylist( loPlayList + "" );
                        if ( playlist == null ) {
                            playlist = eventsSingle.getPlaylist( "content_" + loPlayList );
                            if ( playlist == null ) {
                                Logger.i( this, "run", "No found playlist for identifier " + f.getName() + ", remove temporary" );
                                fileUtils.removeRecursive( f );
                                continue;
                            }
                        }

                        Zone zoneToReview = null;

                        Zone[] zones = playlist.getZones();
                        if ( zones != null && zones.length > 0 ) {

                            for ( Zone zone : zones ) {
                                // The zone digits are compared with the zone's type, and only the
                                // first zone of that type is checked.
                                if ( zone.getType() == loZone ) {
                                    zoneToReview = zone;
                                    break;
                                }
                            }

                        }

                        if ( zoneToReview == null ) {
                            Logger.i( this, "run", "No found zone identifier " + f.getName() + ", remove temporary" );
                            fileUtils.removeRecursive( f );
                            continue;
                        }

                        boolean resourceFound = false;

                        if ( zoneToReview.getResourcesLength() > 0 ) {

                            for ( Resource resource : zoneToReview.getResources() ) {

                                if ( resource.getId() == loResource ) {
                                    resourceFound = true;
                                    break;
                                }

                            }

                        }

                        if ( resourceFound ) {
                            continue;
                        }

                        Logger.i( this, "run", "No found resource identifier " + f.getName() + ", remove temporary" );
                        fileUtils.removeRecursive( f );

                    } catch ( Exception e) {
                        Logger.w( this, "run", "Evaluating temporary folder " + f.getName() );
                    }

                }

            }

            // The directory is listed again after removals, so it is deleted only when nothing is
            // left in it.
            list = hmtlTempPath.listFiles();

            if ( list == null || list.length == 0 ) {

                if ( !hmtlTempPath.delete() ) {
                    Logger.w( this, "run", "Temporary " + hmtlTempPath.getAbsolutePath() + " can't be deleted." );
                }

            }

        }

    }

}
