/*
 * Plain holder for a module's id, filesize, version, name, code and hash.
 */
package es.garriren.netip.entities.config;

public class ConfigModulesItem {
	private long id, filesize, version;
	private String name, code, hash;
}
