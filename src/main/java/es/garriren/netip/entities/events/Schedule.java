/*
 * A plain holder for a schedule id and name.
 */
package es.garriren.netip.entities.events;

public class Schedule {
    public long id;
    public String name;
}
