/*
 * Adds nothing to IYAMA; the same driver under another class name.
 */
package es.garriren.netip.controllers.display_drivers;

public class IIYAMA extends IYAMA {
}
