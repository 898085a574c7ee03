/*
 * Holds a latitude and a longitude, both 0 by default, with no accessors.
 */
package es.garriren.netip.entities.config;

@SuppressWarnings({"UnusedDeclaration", "NullableProblems"})
public class ConfigHtmlTemplate {
    private float latitude = 0;
    private float longitude = 0;

}
