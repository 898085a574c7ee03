/*
 * Keeps one UDP broadcast Server thread running on the configured broadcast port, restarting it
 * when the port or the connected network name changes. initialize creates the singleton and
 * registers it for config updates, and startServer also registers it for connectivity updates.
 * Both update paths go through restart, which compares the stored port and network name against
 * current values and runs stopServer then startServer on any difference. stopServer zeroes the
 * stored port and name, so isRunning then reports false. The static accessors read the singleton
 * and are synchronized on the class.
 */
package es.garriren.netip.service_tasks;

import es.garriren.netip.controllers.ConnectivityController;
import es.garriren.netip.entities.Config;
import es.garriren.netip.service_tasks.server_actions.DataConnection;
import es.garriren.netip.service_tasks.server_broadcast.Server;
import es.garriren.netip.utils.Logger;

/**
 *
 * Singleton UDP broadcast server, restarted when the broadcast port or the network changes
 *
 */
public class ServerBroadcast implements ConnectivityController.ConnectivityControllerInterface, Config.ConfigInterface {

	/**
	 * Set once by initialize; any later call only logs a warning.
	 */
	private static ServerBroadcast server = null; // Singleton instance
	private Server threadServer;
	private int broadcast_port;
	private String networkName = "";
	
	public static void initialize() {
		if (server == null) {
			Logger.i(ServerBroadcast.class, "initialize", "Initializing");
			server = new ServerBroadcast();
			Config.addObserver(server);
		} else {
			Logger.w(ServerBroadcast.class, "initialize", "Previously initialized > " + server);
		}
	}
	
	public static synchronized void sendMessage(DataConnection connection) {
		if (server.threadServer == null) {
			Logger.w(ServerBroadcast.class, "sendMessage", "No message send, empty server thread.");
			return;
		}
		server.threadServer.sendMessage(connection);
	}
	
	public static synchronized boolean isRunning() {
		// True only when a port above zero is stored and the thread is alive, so it turns false as
		// soon as stopServer runs, even before the old thread ends.
		if (server.broadcast_port > 0 && server.threadServer != null && server.threadServer.isAlive()) {	
			return true;
		} else {
			return false;
		}
	}
	
	public static synchronized int getPort() {
		return server.broadcast_port;
	}
	
	// Only create singleton instance
	private ServerBroadcast() {}

	/*
	 * Check if config is the same and whether or not I need to restart the server
	 */
	private void restart() {
		
		if (Config.getInstance() == null) {
			Logger.w(this, "restart", "Config Instance is null !!");
			return;
		}
		
		String networkName = ConnectivityController.getInstance().getDeviceNetworkConnected(true).getName();

		String causes = "";
		// Builds a log message naming each difference, for example "Port 0 != 5000". An empty
		// message means nothing changed and the server is left alone.
		if (this.broadcast_port != Config.getInstance().getCore().getBroadcastPort()) {
			causes = "Port " + this.broadcast_port + " != " + Config.getInstance().getCore().getBroadcastPort();
		}
		if (!this.networkName.equals(networkName)) {
			causes += (causes.length() > 0 ? " and " : "") + "Network Name " + this.networkName + " != " + networkName;
		}
		
		if (causes.length() > 0) {
			Logger.i(this, "restart", "Restart ok, found difference in " + causes);
			stopServer();
			startServer();
		} else {
			Logger.i(this, "restart", "No differences found, no restart service.");
		}
	}
	
	/*
	 * Start the server thread unless it is already running
	 */
	private void startServer() {

		// Without a config, nothing is started and no connectivity listener is added.
		if (Config.getInstance() == null) return;
		
		// Add event and configuration listener
		ConnectivityController.getInstance().addToService(this);

		// Refresh config fields
		this.broadcast_port = Config.getInstance().getCore().getBroadcastPort();

		try {
			// On failure, the marker "[EXCEPTION]" is stored, and later restarts compare the
			// current name against that marker.
			this.networkName = ConnectivityController.getInstance().getDeviceNetworkConnected(true).getName();
		} catch (Exception ex) {
			this.networkName = "[EXCEPTION]";
			ex.printStackTrace();
		}

		// Check running server
		if (this.threadServer != null && this.threadServer.isAlive() && !this.threadServer.isStopping()) {
			Logger.d(this, "startServer", "Server is running.");
			return;
		}
		
		// Create server thread
		this.threadServer = new Server();

		// Launch server
		this.threadServer.start();

		Logger.i(ServerBroadcast.this, "startServer",
				"Thread for listen server udp start at port " +
						this.broadcast_port + " and network " + this.networkName + ".");
	}

	/*
	 * Stop the server thread and reset its fields
	 */
	private void stopServer() {
		// Clearing these makes the next restart see a difference and makes isRunning return false.
		this.broadcast_port = 0;
		this.networkName = "";
		
		// remove event and configuration listener
		ConnectivityController.getInstance().removeFromService(this);
		
		// Stop server
		if (this.threadServer == null) {
			Logger.d(this, "stopServer", "server not running.");
			return;
		} else {
			if (this.threadServer.isAlive()) {
				Logger.i(this, "stopServer", "Thread udp calling for stop.");
				// Only cancel is requested; the reference is dropped without waiting for the
				// thread to finish.
				this.threadServer.cancel();
			}
			
			this.threadServer = null;
		}

		Logger.i(this, "stopServer", "Thread for listen server udp stop.");
	}
	
	// --- Refresh because it's changed for connectivity controller
	@Override
	public void updateDeviceNetwork(ConnectivityController.DeviceNetwork deviceNetwork) {
		this.restart();
	}

	// --- Refresh because it's changed for config
	@Override
	public void updateConfig(Config config) {
		// A missing config or core, or a port of zero or below, stops the server instead of
		// restarting it.
		if (config == null || config.getCore() == null || config.getCore().getBroadcastPort() <= 0) {
			Logger.i(this, "updateConfig",
					"New port is not available (" +
					(config != null && config.getCore() != null
								? config.getCore().getBroadcastPort() : "null") + "), stop server.");
			this.stopServer();
		} else {
			this.restart();
		}
	}

	@Override
	public String toString() {
		// The port is shown as "none" while it is zero.
		return 
				"{" + this.getClass().getSimpleName() + ".[" +
					"port:" + (this.broadcast_port > 0? this.broadcast_port:"none") +
					",network:" + this.networkName + 
				"]}";
	}
}
