/*
 * An EventBase with two type values for switching the display on or off.
 */
package es.garriren.netip.entities.events;

public class DisplayEvent extends EventBase {

    public static final String TYPE_ON="on";
    public static final String TYPE_OFF="off";
}
