package es.garriren.netip.service_tasks.rabbit_mq;

import com.google.gson.Gson;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;
import com.rabbitmq.client.ShutdownSignalException;

import es.garriren.netip.service_tasks.server_actions.DataConnection;
import es.garriren.netip.utils.Constants;
import es.garriren.netip.utils.FileUtils;
import es.garriren.netip.utils.Internet;
import es.garriren.netip.utils.Logger;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

class RabbitMQConsumer extends DefaultConsumer {

	private final Timer timerSHA1;
	private final ConcurrentLinkedQueue<String> sha1List;

	private final RabbitMQPublish rabbitMQPublish;

	RabbitMQConsumer(Channel channel, RabbitMQPublish rabbitMQPublish) {
		super(channel);
		this.rabbitMQPublish = rabbitMQPublish;
		this.timerSHA1 = new Timer("RABBIT_TIMER_REMOVE_SHA1_PACKAGE");
		this.sha1List = new ConcurrentLinkedQueue<>();
	}

	@Override
	public void handleShutdownSignal(String consumerTag, ShutdownSignalException sig) {
		Logger.w(
			this,
			"shutdown",
			"[tag:" + consumerTag + "]" + "[ex:" + sig.getMessage() + "]"
		);
		this.timerSHA1.cancel();
	}

	@Override
	public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) {
		String message = new String(body, Constants.CHARSET);

		Logger.i(
			this,
			"handleDelivery",
			"[TAG:" + consumerTag + "]" + "[BODY:" + message.trim() + "]"
		);

		// Duplicated Handler
		FileUtils fileUtils          = new FileUtils();
		String    sha1RabbitPackage  = fileUtils.getCheckSum(Internet.DIGEST_METHODS.DIGEST_METHOD_SHA1, message);

		if (this.sha1List.contains(sha1RabbitPackage)) {

			Logger.d(
				this,
				"handleDelivery",
				"SHA1 rabbit package received duplicated, discard"
			);

			return;
		}

		this.timerSHA1.schedule(new TaskRemoveSHA1(sha1RabbitPackage), 1000);
		
		DataConnection[] list;

		try {
			// Check JSON type (Array or single)
			if (message.startsWith("[")) {
				list = new Gson().fromJson(message, DataConnection[].class);
			} else {
				list = new DataConnection[]{ new Gson().fromJson(message, DataConnection.class) };
			}

			for (DataConnection dataConnection : list) {
				if (dataConnection.getSource().length() == 0) dataConnection.setSource("RABBIT_" + Long.toString(System.currentTimeMillis(), 36));

				dataConnection.initialize();
			}
		} catch (Exception e) {
			Logger.e(this, "handleDelivery", "Error preparing action received.", e);
			return;
		}

		Logger.i(this, "handleDelivery", "[" + list.length + "] loaded actions.");

		RabbitMQExecute rabbitMQExecute = new RabbitMQExecute(list, rabbitMQPublish);
		rabbitMQExecute.start();
	}


	private class TaskRemoveSHA1 extends TimerTask {

		private final String SHA1;

		TaskRemoveSHA1(String sha1) {
			sha1List.add(this.SHA1 = sha1);
		}

		@Override
		public void run() {

			// Remove
			sha1List.remove(SHA1);

			try {
				Logger.d(this, "RemoveSHA1", "Removed " + this.SHA1 + ", " + sha1List.size() + " rest ");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
