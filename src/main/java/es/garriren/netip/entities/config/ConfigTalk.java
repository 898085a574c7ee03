/*
 * Port and timeout settings with defaults for unset values: ports 10000 and 10001, 50 to reach the
 * host, 60000 for reading, 1000 for echo reads, and 10000 between echoes.
 */
package es.garriren.netip.entities.config;

@SuppressWarnings({"UnusedDeclaration", "NullableProblems"})
public class ConfigTalk {
	private Integer port;
	private Integer secure_port;
	private Integer timeout_reach_host;
	private Integer timeout_reading;
	private Long timeout_reading_echo;
	private Long timeout_between_echo;
	
	public int getPort() {
		return port == null ? 10000 : port;
	}
	
	public int getSecurePort() {
		return secure_port == null ? 10001 : secure_port;
	}

	public int getTimeoutReachHost() {
		return timeout_reach_host == null ? 50 : timeout_reach_host;
	}
	
	public int getTimeoutReading() {
		return timeout_reading == null ? 60000 : timeout_reading;
	}
	
	public long getTimeoutReadingEcho() {
		return timeout_reading_echo == null ? 1000 : timeout_reading_echo;
	}
	
	public long getTimeoutBetweenEcho() {
		return timeout_between_echo == null ? 10000 : timeout_between_echo;
	}
	
	@SuppressWarnings({"CastToConcreteClass", "IfCanBeSwitch"})
	@Override
	public boolean equals(final Object o) {
		if (!(o instanceof ConfigTalk)) {
			return false;
		}
		
		final ConfigTalk out = (ConfigTalk) o;
		
		// Compares getter results rather than raw fields, so an unset value equals one set to its
		// default; for example, port null and port 10000 compare equal.
		return
			out.getPort() == getPort() &&
			out.getSecurePort() == getSecurePort() &&
			out.getTimeoutReachHost() == getTimeoutReachHost() &&
			out.getTimeoutReading() == getTimeoutReading() &&
			out.getTimeoutReadingEcho() == getTimeoutReadingEcho() &&
			out.getTimeoutBetweenEcho() == getTimeoutBetweenEcho()
		;
	}
}
