package es.garriren.netip.service_tasks.rabbit_mq;

import es.garriren.netip.controllers.ConnectivityController;
import es.garriren.netip.entities.Config;
import es.garriren.netip.entities.config.ConfigQueueManager;
import es.garriren.netip.utils.Constants;
import es.garriren.netip.utils.Logger;
import es.garriren.netip.utils.Settings;

import java.util.Locale;

/**
 * Rabbit MQ
 * 
 *
 */
public class RabbitMQ implements ConnectivityController.ConnectivityControllerInterface, Settings.SettingsObserver, Config.ConfigInterface {

	private static RabbitMQ rabbitMQ = null;
	
	//-----------[Variables]
	private String	licenseApplied 		= "";
	
	private RabbitMQThread thread = null;
	
	private boolean starting = false;
	
	private ConfigQueueManager configQueueManagerApplied = null;
	
	//-----------[Constructors]
	
	private RabbitMQ() {
	}
	
	public static void initialize() {
		
		if (rabbitMQ == null) {
			
			rabbitMQ = new RabbitMQ();
			Logger.i(rabbitMQ, "init", "Launching instance");
			try {
				
				ConnectivityController.getInstance().addToService(rabbitMQ);
				rabbitMQ.updateDeviceNetwork(ConnectivityController.getInstance().getDeviceNetworkConnected());
			} catch (Exception e) {
				
				e.printStackTrace();
			}
			Settings.addObserver(rabbitMQ);
			
			Config.addObserver(rabbitMQ);
			
		} else {
			
			Logger.w(rabbitMQ, "init", "instance just running.");
		}
	}
	
	//-----------[Methods]
	
	private synchronized void _start() {
		
		if (this.thread == null && !this.starting) {
			
			this.starting = true;
			
			new Thread("RABBIT_MQ_START") {
				
				@Override
				public void run() {
					
					synchronized (RabbitMQ.this) {
						
						if (starting && thread == null) {
							
							Logger.d(RabbitMQ.this, "_start", "launching instance");
					
					//----[save queue manager in use]
							configQueueManagerApplied = Config.getInstance().getQueueManager();
							
							thread = new RabbitMQThread();
							thread.start();
						}
						starting = false;
					}
				}
				
			}.start();
		} else {
			
			Logger.d(this, "_start", "instance just running.");
		}
	}
	
	private synchronized void _close() {
		
		this.starting = false;
		
		if (this.thread != null) {
			
			if (this.thread.isAlive()) {
				try {
					
					thread.close();
					thread.join();
				} catch (Exception e) {
					
					Logger.e(this, "_close", "error closing thread", e);
				}
			}
			this.thread = null;
			Logger.i(this, "_close", "Thread closed.");
		} else {
			
			Logger.i(this, "_close", "Thread not running previously.");
		}
	}
	
	@Override
	public String toString() {
		
		return (String.format(Locale.getDefault(), "{%s.[running=%b,hash=%d]}",
			this.getClass().getSimpleName(),
			this.thread != null && this.thread.isAlive(),
			this.hashCode()));
	}

	@Override
	public void updateDeviceNetwork(ConnectivityController.DeviceNetwork deviceNetwork) {
		
		if (deviceNetwork == null) {
			
			_close();
		} else {
			
			_start();
		}
	}

	@Override
	public void updateSettingsValues(final Object $object) {
		
		if ($object instanceof es.garriren.netip.utils.Settings.QueueConfig) {
			
			_close();
			_start();
		}
		if ($object instanceof es.garriren.netip.utils.Settings.CoreConfig && !licenseApplied.equals(Constants.LICENSE)) {
			
			licenseApplied = Constants.LICENSE;
			_close();
			if (licenseApplied == null) {
				
				licenseApplied = "";
			}
			
			if (licenseApplied.length() > 0) {
				
				_start();
			}
		}
	}

	@Override
	public void updateConfig(Config $config) {
		
		ConfigQueueManager configQueueManager;
		if ($config == null) {
			
			configQueueManager = Config.getInstance().getQueueManager();
		} else {
			
			configQueueManager = $config.getQueueManager();
		}
		
		//----[if new values is diferrent]
		if (!configQueueManager.equals(configQueueManagerApplied)) {
			
			Logger.i(this, "updateConfig", "Updating config Queue Manager info. Previous: " + configQueueManagerApplied + ". Next: " + configQueueManager);
			
			//----[then restart connection queue manager]
			_close();
			_start();
		}
	}
}
