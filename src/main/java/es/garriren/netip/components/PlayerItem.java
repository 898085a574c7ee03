package es.garriren.netip.components;

import es.garriren.netip.controllers.AdvertisingController;
import es.garriren.netip.controllers.PlayerController;
import es.garriren.netip.entities.Events;
import es.garriren.netip.entities.SynchronizeData;
import es.garriren.netip.entities.WatchingNow;
import es.garriren.netip.entities.events.AdvertisingEvent;
import es.garriren.netip.entities.events.Event;
import es.garriren.netip.entities.events.Playlist;
import es.garriren.netip.entities.events.Zone;
import es.garriren.netip.utils.Logger;
import es.garriren.netip.utils.Utilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlayerItem implements PlayerController.ItemPlayerInterface {

    private final PlayerController.PLAY_MODE mode;
    private final PlayerController playerController;
    private PlayerPlaylist[] playlistList;
    private PlayerPlaylist playlistNow;
    private int indexActual = 0;
    private boolean finished = false;
    /**
     * Reference actual data
     */
    private final Map<PlayerController.ITEM_EXTRA_KEYS,Object> extras;

    public PlayerItem (Playlist[] array, PlayerController.PLAY_MODE mode, Map<PlayerController.ITEM_EXTRA_KEYS,Object> extras, PlayerController playerController) {
        this.mode = mode;
        // A null map is replaced by an empty one, so later lookups of extras never need a null
        // check on the map itself.
        this.extras = (extras!=null? extras : new HashMap<>());
        this.playerController = playerController;

        // The item is registered with the synchronize data before any playlist is built, so the
        // sync data already refers to this item when each playlist receives it.
        SynchronizeData syncData = (SynchronizeData)this.extras.get(PlayerController.ITEM_EXTRA_KEYS.SYNC_DATA);
        if (syncData!=null) {
            syncData.setItem(this);
            Logger.d(this, "Constructor", "Add Item to SynchronizeData.");
        }

        if (array!=null && array.length!=0) {
            ArrayList<PlayerPlaylist> list = new ArrayList<>();

            /// filtramos sin zonas ni recursos...
            Logger.d(this, "Constructor", "filter playlist with no zones neither resources");
            int num;
            for (Playlist p : array) {
                // A playlist is kept only if its non-null zones hold at least one resource or
                // background. For example, two zones with 3 resources and one non-empty background
                // count 4, so the playlist is kept.
                if (p!=null && p.getZones()!=null && p.getZones().length>0) {
                    num = 0;
                    for (Zone z : p.getZones()) {
                        if (z!=null) {
                            num += z.getResourcesLength();
                            if (z.getBackground()!=null && z.getBackground().length()>0) {
                                num++;
                            }
                        }
                    }
                    if (num>0) {
                        list.add(new PlayerPlaylist(this, p, this.playerController.getDisplayInterface(), this.playerController.getVideoConfig(), this.mode, (String) this.extras.get(PlayerController.ITEM_EXTRA_KEYS.CONDITION), (SynchronizeData) this.extras.get(PlayerController.ITEM_EXTRA_KEYS.SYNC_DATA)));
                    }
                }
            }
            Logger.i(this, "Constructor", "Loading '"+this.mode+"' with "+list.size()+" playlistList.");
            // When no playlist survives the filter, playlistList stays null and start() only shows
            // the no-events image.
            if (list.size()>0) {
                playlistList = list.toArray(new PlayerPlaylist[0]);
            }
        }
    }

    public PlayerController.PLAY_MODE getMode() {
        return this.mode;
    }
    public PlayerPlaylist getPlaylistNow() {
        return playlistNow;
    }

    public void setIndexActual(int pos) {
        int end = (playlistList==null? 0: playlistList.length-1);
        // Out-of-range positions fall back to 0. With 4 playlists, 0 to 3 are kept, while 5 or -1
        // become 0. Without a list, only 0 is accepted.
        indexActual = (pos<0 || pos>end? 0 : pos);
    }

    /**
     * Se lanza la playlist actual.
     */
    public void start () {
        // This is cleared first, so a stop() that runs while this method is executing sets it back
        // to true and is detected below.
        finished = false;
        if (playlistList==null || playlistList.length==0) {
            Logger.w(this, "start", "Starting '"+this.mode+"' with no playlist list loaded, left.");
            if (this.playerController.getDisplayInterface()!=null) {
                this.playerController.getDisplayInterface().showImageNoEvents(true);
            }
            //TODO: Revisar, de momento solo indica por el display que se muestre el mensaje de no eventos
        } else {
            if (this.playerController.getDisplayInterface()!=null) {
                this.playerController.getDisplayInterface().showImageNoEvents(false);
            }
            // La posición actual se define fuera y debe estar bien, pero si no...
            if (indexActual<0 || indexActual>=playlistList.length) {
                indexActual = 0;
            }
            // recuperamos la indicada actual
            playlistNow = playlistList[indexActual];
            // comprobamos si está en pausa por sincronía...
            // comprobamos si estaba en sincronía... y si justo este momento se ha parado las sincronías...
            if (playlistNow.isPaused() && playlistNow.isSynchronized()) {
                // A paused synchronized playlist is not resumed. It is stopped, and the next one
                // is taken, wrapping around: with 3 playlists and index 2, the next index is 0.
                Logger.d(this, "start", "Come back to synchronize playlist, not restore, jump to next.");
                playlistNow.stop(false);
                indexActual = (indexActual +1) % (playlistList.length);
                playlistNow = playlistList[indexActual];
            }
            // Loop mode is set only for a single playlist that is not paused, in events or screen
            // saver mode, with no happy hour advertising. In every other case playlistEnd still
            // runs, so happy hours can be inserted between rounds.
            if (!playlistNow.isPaused() && playlistList.length==1 && (this.mode == PlayerController.PLAY_MODE.MODE_EVENTS || this.mode== PlayerController.PLAY_MODE.MODE_SCREEN_SAVER)) {
                if (AdvertisingController.getInstance().getAdvertisingNum(AdvertisingEvent.TYPE.happy_hour)<=0) {
                    Logger.i(this, "start", "Only one playlist, mode "+this.mode +", no " + "synchronization and no HAPPY HOUR, Assign to play in loop");
                    playlistNow.setModeLoop(true);
                }
            }
            // stop() was called during the steps above, so the chosen playlist is not launched.
            if (finished) {
                return;
            }
            playlistNow.start();
        }
    }

    public void stop () {
        stop(false);
    }

    public void stop (boolean pause) {
        // Marked finished before stopping, so input forwarding and getNextPlaylist are already
        // disabled while the playlist stops.
        finished = true;
        if (playlistNow!=null) {
            playlistNow.stop(pause);
        }
    }

    public void synchronizeStart (String idRequest) {
        if (playlistNow!=null) {
            playlistNow.synchronizeStart(idRequest);
        }
    }

    public WatchingNow getWatchingNow () {
        return (playlistNow==null? null : playlistNow.getWatchingNow());
    }

    /**
     * Se ejecuta al reescalar la resolución, pero solamente implica a la lista actual
     */
    public void updateVideo (int[] actual, int[] resource, int[] offset, PlayerController.VideoConfig video) {
        // <1> comprobamos si cambia la resolución
        if (playlistList!=null && indexActual>=0 && indexActual<playlistList.length) {
            PlayerPlaylist playlist = playlistList[indexActual];
            if (playlist!=null) {
                // [w][h][fps] +> ajustamos las variables de recurso y actual a las de la playlist si vienen vacías...
                if (actual==null) {
                    // Missing sizes default to the playlist size at 60 fps. If both arrays are
                    // missing, the scale factor is 1.
                    actual = new int[]{playlist.getWidth(), playlist.getHeight(), 60};
                    Logger.w(this, "updateVideo", "reassign act ["+actual[0]+","+actual[1]+","+actual[2]+"]");
                }
                if (resource==null) {
                    resource = new int[]{playlist.getWidth(), playlist.getHeight(), 60};
                    Logger.w(this, "updateVideo", "reassign res ["+resource[0]+","+resource[1]+","+resource[2]+"]");
                }
                // The factor is resource over actual. For example, 1920 / 1280 gives 1.5. The
                // offset difference is the video offset minus the given one: 100 - 40 gives 60.
                float x = (float)(resource[0])/actual[0];
                float y = (float)(resource[1])/actual[1];
                int dx = (video.getOffsetX() - offset[0]);
                int dy = (video.getOffsetY() - offset[1]);
                Logger.i(this, "updateVideo", "item ["+this+"][factor:"+x+","+y+"][diffOffset:"+dx+","+dy+"] launch item.rescale");
                playlist.rescale(video, dx, dy, x, y);
            }
        }
    }

    /**
     * Ejecutamos para enviar el barcode recibido a la playlist actual.
     */
    public void runBarcode (String data) {
        // Input is dropped after stop() or before any playlist has been chosen.
        if (!finished && playlistNow!=null) {
            playlistNow.runBarcode(data);
        }
    }

    /**
     * Ejecutamos para enviar los datos recibidos a los eventos.
     */
    public void runUDP_data (String data) {
        if (!finished && playlistNow!=null) {
            playlistNow.runUDP_data(data);
        }
    }

    /**
     * Ejecutamos para enviar los datos recibidos a los eventos.
     */
    public String[] runHTTP_data (String data) {
        if (!finished && playlistNow!=null) {
            return playlistNow.runHTTP_data(data);
        }
        // Returns null when the item is stopped or has no current playlist.
        return null;
    }

    /**
     * Ejecutamos para enviar los datos recibidos a los eventos.
     */
    public void runSerialInput_data (String data) {
        if (!finished && playlistNow!=null) {
            playlistNow.runSerialInput_data(data);
        }
    }

    /**
     * Indicamos a todas las zonas que dejen el video pausado con primer fotograma.
     * Adecuado para el cambio de zonas en monturas.
     */
    public void alienZones() {
        if (!finished && playlistNow!=null) {
            playlistNow.alienZones();
        }
    }

    /* funciones de la interfaz */

    /**
     * Indica cual es al siguiente item a cargar, para poder fusionar y que sea más fluido el play
     * @return PlayerPlaylist con la siguiente lista a cargar.
     */
    @Override
    public PlayerPlaylist getNextPlaylist() {
        // The next index wraps to the first playlist: with 3 playlists and index 2, it returns
        // index 0. Returns null once the item is stopped.
        return (finished? null : playlistList[((indexActual +1) % (playlistList.length))]);
    }

    /**
     * Importante, cuando finaliza una playlist se lanza la siguiente
     */
    @Override
    public void playlistEnd() {
        new Utilities().showLogMemory("playlistEndReached Timeout ["+this+"].");
        // The previous playlist is kept so it is stopped or paused only after the new one has
        // started.
        PlayerPlaylist past = playlistNow;
        // si la siguiente supera el maximo es que ha finalizado la reproducción de todos los elementos de las listas
        indexActual++;
        // Every playlist in the round has been played.
        if (indexActual>=playlistList.length) {
            // reseteamos en caso de que no haya más que hacer...
            indexActual = 0;
            // Si hay algún happy hour para este modo, lo creamos y lanzamos
            if (this.mode == PlayerController.PLAY_MODE.MODE_EVENTS) {
                List<String> listString = new ArrayList<>();
                // At the end of a round both interleaved and at-the-end happy hours are collected.
                // An id returned by both is added twice.
                addHappyHour(AdvertisingEvent.HAPPY_TYPE.interleaved, listString);
                addHappyHour(AdvertisingEvent.HAPPY_TYPE.at_the_end, listString);
                if (listString.size()>0) {
                    // Hemos sumado el happy, más de una lista a reproducir
                    Logger.i(this, "playlistEnd", "Generated happy at the end of list: "+listString.size());
                    Map<PlayerController.ITEM_EXTRA_KEYS, Object> extras = new HashMap<>();
                    extras.put(PlayerController.ITEM_EXTRA_KEYS.ADVERTISING_TYPE, AdvertisingEvent.TYPE.happy_hour.toString());
                    // Returns with indexActual already reset to 0 and playlistNow unchanged, so
                    // the next start() begins the round from the first playlist.
                    PlayerController.RUN(listString.toArray(new String[0]), PlayerController.PLAY_MODE.MODE_ADVERTISING, extras);
                    // leave without load more!
                    return;
                } else {
                    // de momento no hay list, hemos de hacer el reset de la primera...
                    playlistNow = playlistList[indexActual];
                    Logger.i(this, "playlistEnd", "Assign first list: " + playlistNow);
                }
            } else if (this.mode == PlayerController.PLAY_MODE.MODE_SCREEN_SAVER) {
                // hacemos el reset de la primera...
                playlistNow = playlistList[indexActual];
                Logger.i(this, "playlistEnd", "Assign first screensaver list: " + playlistNow);
            } else {
                /// se chequeo si hay que parar, si es el caso salimos....
                Logger.i(this, "playlistEnd", "Go out interruption and go in replace.");
                // In modes other than events and screen saver, the item plays one round only. The
                // previous item is restored only if no replace event happened in the last 500 ms.
                // The screen saver list is preferred over the event list.
                if (System.currentTimeMillis()-this.playerController.getLastReplaceEvent()>500) {
                    // pongo como actual el que corresponda
                    this.playerController.setItemActual((this.playerController.getListScreenSaver()!=null? this.playerController.getListScreenSaver(): this.playerController.getListEvent()));
                    Logger.i(this, "playlistEnd", "Start previous ["+this.playerController.getItemActual()+"]");
                    if (this.playerController.getItemActual()!=null) {
                        this.playerController.getItemActual().start();
                    }
                    if (this.playerController.getDisplayInterface()!=null) {
                        this.playerController.getDisplayInterface().executeActionLauncher();
                    }
                } else {
                    Logger.w(this, "playlistEnd", "Replace Event detected just before 500ms !!!");
                }
                // paramos la interrupción si es este item...
                Logger.i(this, "playlistEnd", "Stop interruption ["+this.playerController.getListInterrupt()+"]");
                // Compared by reference, so only this very instance is stopped and cleared as the
                // interrupt.
                if (this.playerController.getListInterrupt()!=null && this.playerController.getListInterrupt()==this) {
                    this.playerController.getListInterrupt().stop();
                    this.playerController.setListInterrupt(null);
                }
                if (this.playerController.getDisplayInterface()!=null) {
                    this.playerController.getDisplayInterface().executeActionLauncher();
                }
                return;
            }
        } else if (this.mode == PlayerController.PLAY_MODE.MODE_EVENTS && AdvertisingController.getInstance().getAdvertisingNum(AdvertisingEvent.TYPE.happy_hour, AdvertisingEvent.HAPPY_TYPE.interleaved.toString())>0)  {
            // comprobamos si hay que crear un happy interleaved...
            List<String> listString = new ArrayList<>();
            // Between playlists, only interleaved happy hours are checked. On return, indexActual
            // already points to the next playlist while playlistNow still holds the finished one.
            addHappyHour(AdvertisingEvent.HAPPY_TYPE.interleaved, listString);
            if (listString.size()>0) {
                // Hemos sumado el happy, más de una lista a reproducir
                Logger.i(this, "playlistEnd", "Generated happy interleaved list: "+listString.size());
                Map<PlayerController.ITEM_EXTRA_KEYS, Object> extras = new HashMap<>();
                extras.put(PlayerController.ITEM_EXTRA_KEYS.ADVERTISING_TYPE, AdvertisingEvent.TYPE.happy_hour.toString());
                PlayerController.RUN(listString.toArray(new String[0]), PlayerController.PLAY_MODE.MODE_ADVERTISING, extras);
                // leave without load more!
                return;
            } else {
                // de momento no hay list, cargamos la siguiente...
                playlistNow = playlistList[indexActual];
                Logger.i(this, "playlistEnd", "Assign next list: "+playlistNow);
            }
        } else {
            playlistNow = playlistList[indexActual];
            Logger.i(this, "playlistEnd", "Assign next list: "+playlistNow);
        }
        // si está en la misma tras el HAPPY HOUR todo bien.
        if (past!=null && past.equals(playlistNow)) {
            Logger.i(this, "playlistEnd", "Previous and real playlist equals, RESTART.");
            // parada automática de la misma playlist...
            past.stop(false);
            // puede que ya no haya más HAPPY, hemos de hacer loop...
            if (AdvertisingController.getInstance().getAdvertisingNum(AdvertisingEvent.TYPE.happy_hour)==0) {
                if (playlistNow!=null) {
                    playlistNow.setModeLoop(true);
                }
                Logger.i(this, "playlistEnd", "No more HAPPY HOUR and only one playlist, mode loop activated.");
            }
        }
        Logger.i(this, "playlistEnd", "Launch playlist loaded >> "+playlistNow);
        if (playlistNow!=null) {
            playlistNow.start();
        }

        // algún cambio de propiedades, refrescamos
        if (this.playerController.getDisplayInterface()!=null) {
            this.playerController.getDisplayInterface().executeActionLauncher();
        }
        if (past==null) {
            Logger.i(this, "playlistEnd", "No previous playlist loaded.");
        } else if (!past.equals(playlistNow)) {
            // With a time share, the previous playlist is paused instead of stopped.
            if (getTimeShare()==null) {
                Logger.i(this, "playlistEnd", "Stop playlist previous >> "+past);
                past.stop(false);
            } else {
                Logger.i(this, "playlistEnd", "Time Share detected, Pause playlist previous >> "+past);
                past.stop(true);
            }
        }
        // algún cambio de propiedades, refrescamos
        if (this.playerController.getDisplayInterface()!=null) {
            // Cambio de playlist en item
            this.playerController.getDisplayInterface().executeActionLauncher();
        }
        Logger.i(this, "playlistEnd", "End of function.");
    }
    private void addHappyHour(AdvertisingEvent.HAPPY_TYPE type, List<String> happyList) {
        String[] list = AdvertisingController.getInstance().getHappyHourNow(type);
        if (list!=null) {
            int num = 0;
            for (String idplay : list) {
                // Ids unknown to Events are skipped. The rest are appended in the order received.
                if (Events.getInstance().getPlaylist(idplay) != null) {
                    happyList.add(idplay);
                    num++;
                }
            }
            if (num>0) {
                Logger.i(this, "getHappyHour", "Added happy ("+type+") list: "+num);
            }
        }
    }

    /**
     * Get Time Share data or NULL of don't exist.
     * @return TimeShare value or NULL.
     */
    @Override
    public Event.TimeShare getTimeShare() {
        // Null when the extras carry no time share.
        return ((Event.TimeShare)(this.extras.get(PlayerController.ITEM_EXTRA_KEYS.TIME_SHARE)));
    }

    /**
     * Add an extra time share in milliseconds to the other playlists.
     * @param ownPlaylistId Playlist of caller.
     * @param extraMillis Extra in milliseconds to add.
     */
    @Override
    public void addTimeShareExtraToOthers(long ownPlaylistId, long extraMillis) {
        if (playlistList!=null) {
            for (PlayerPlaylist playlist : playlistList) {
                // al resto de playlist les añadimos el extra
                if (playlist.getId() != ownPlaylistId) {
                    playlist.setTimeShareExtra(extraMillis);
                }
            }
        }
    }

    @Override
    public String toString() {
        StringBuilder names = new StringBuilder();
        if (playlistList!=null) {
            for (PlayerPlaylist playlist : playlistList) {
                if (names.length()>0) {
                    names.append(",");
                }
                names.append(playlist.getName());
            }
        }
        return ("{" + this.getClass().getName() + " ["+this.mode+"] " + "[NOW:"+(playlistNow!=null? playlistNow.getName() : "NO_PLAYLIST")+"[LIST:"+names.toString()+"]}");
    }

    @Override
    public PlayerItem getItem () {
        return this;
    }
}
