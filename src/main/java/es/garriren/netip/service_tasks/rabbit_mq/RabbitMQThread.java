/*
 * Keeps one RabbitMQ subscription open on a queue named after the license, and reconnects it after
 * any failure. start builds or reuses a ConnectionFactory from the queue-manager config. It then
 * opens a connection and channel, declares the queue and attaches a RabbitMQConsumer. Any
 * exception goes to closeConnection, which tears the channel and connection down and, unless
 * close() has set finish, starts a thread that waits a growing delay and calls start again.
 * rabbitPublish sends through the same channel under a lock, and join polls isAlive until close()
 * has run and teardown has finished.
 */
package es.garriren.netip.service_tasks.rabbit_mq;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.Consumer;

import es.garriren.netip.controllers.ConnectivityController;
import es.garriren.netip.entities.Config;

import es.garriren.netip.entities.config.ConfigQueueManager;
import es.garriren.netip.utils.Constants;
import es.garriren.netip.utils.Logger;

import java.security.SecureRandom;
import java.util.Locale;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.SSLContext;

class RabbitMQThread implements RabbitMQPublish {
    /**
     * Status moves from IDLE to FACTORY in setUpConnection, to CONNECTED once basicConsume
     * succeeds, and back to IDLE in closeConnection; isAlive reads it.
     */
    private static final int RABBIT_STATUS_IDLE = 0;
    private static final int RABBIT_STATUS_FACTORY = 1;
    private static final int RABBIT_STATUS_CONNECTED = 2;
    /**
     * The reconnect delay grows by timeToWaitStep on each restart up to this cap: 500 ms, then
     * 1000 ms, and so on, reaching 10000 ms on the twentieth restart and staying there.
     */
    private static final long timeToWaitMax = 1000 * 10;
    private static final long timeToWaitStep = 500;

    /**
     * rabbitPublish holds this lock, so only one publish uses the channel at a time.
     */
    private final Object trafficLightPublish = new Object();

    private String queueName = null;
    private String uriConnection = "";
    /**
     * Only close() sets this; once it is true, closeConnection schedules no restart and start
     * disconnects instead of connecting.
     */
    private boolean finish = false;
    private int status = RABBIT_STATUS_IDLE;
    private long timeToWait = 0;

    private Connection connection;
    private Channel channelId;
    private Consumer consumer;
    private ConnectionFactory factory;

    /**
     * finish is set before teardown so that the closeConnection call below does not schedule
     * another restart.
     */
    void close(){
        this.finish = true;
        this.closeConnection();
    }

    private void closeConnection(){
        ConnectivityController.DeviceNetwork deviceConnected;
        try{
            deviceConnected = ConnectivityController.getInstance().getDeviceNetworkConnected();
        }catch (Exception e){
            Logger.e(this, "closeConnection", "Getting device network status.", e);
            deviceConnected = null;
        }

        // When no network do nothing.
        if(deviceConnected != null) {
            try {
                // The channel is closed before its connection; a timeout here is logged on its
                // own, and the connection is still closed afterwards.
                if (this.channelId != null && this.channelId.isOpen()) {
                    this.channelId.close();
                }
            } catch (TimeoutException to) {
                Logger.e(this, "closeConnection", "Closing canal ID TIME_OUT");
            } catch (Exception e) {
                Logger.e(this, "closeConnection", "Closing canal ID", e);
            }

            try {
                if (this.connection != null && this.connection.isOpen()) {
                    this.connection.close();
                }
            } catch (Exception e) {
                Logger.e(this, "closeConnection", "Closing connection", e);
            }
        }

        // These fields are reset whether or not the network was found; putting status back to IDLE
        // is what lets isAlive turn false after close().
        this.queueName = null;
        this.consumer = null;
        this.status = RABBIT_STATUS_IDLE;

        if(!this.finish){
            // The restart runs on a new thread, so the start call whose catch block got here
            // returns first; the thread sleeps the backoff delay and then calls start again.
            new Thread("RABBIT_MQ_RESTART") {
                @Override
                public void run() {
                    if(timeToWait < timeToWaitMax){
                        timeToWait += timeToWaitStep;
                        if(timeToWait > timeToWaitMax){
                            timeToWait = timeToWaitMax;
                        }
                    }
                    try {
                        Thread.sleep(timeToWait);
                    } catch (Exception e) {
                        Logger.e(this.getName(), "run", "Error sleeping", e);
                    }
                    RabbitMQThread.this.start();
                }
            }.start();
        }
    }

    /**
     * The factory is built once and reused on every reconnect, so the config read here is not read
     * again. If building fails this returns null, newConnection in start throws, and the normal
     * retry path runs.
     */
    private ConnectionFactory setUpConnection(){
        final ConfigQueueManager queueManager = Config.getInstance().getQueueManager();
        this.status = RABBIT_STATUS_FACTORY;

        if(this.factory == null) {
            final String protocol = queueManager.getProtocol();
            final boolean useSecure = queueManager.isUseSecure();
            final String user = queueManager.getUser();
            final String password = queueManager.getPass();
            final String host = queueManager.getHost();
            final int port = queueManager.getPort();
            final String virtualHost = queueManager.getVirtual();

            try {
                final StringBuilder sb = new StringBuilder();
                // A password such as abc is logged as ***, giving text like
                // [true]user:***@host:5671/vhost; if the password is null, toCharArray throws and
                // the catch builds a text with [PASS] in its place.
                final char[] charArray = password.toCharArray();

                // Mask every character of the password for the log.
                for (final char c : charArray) {
                    sb.append('*');
                }

                this.uriConnection =
                        String.format(Locale.getDefault(), "[%s]%s:%s@%s:%d%s", useSecure, user, sb, host, port, virtualHost);
            } catch (Exception e) {
                Logger.w(this, "setUpConnection", "Error while making message.");
                this.uriConnection = '(' + (useSecure ? "S" : "U") + ')'
                        + protocol + "://" + user + ":[PASS]@" + host + ":" + port + virtualHost;
            }

            try {
                this.factory = new ConnectionFactory();

                if (useSecure) {
                    Logger.i(this, "setUpConnection", "Using TLS with default certificate verification.");
                    final SSLContext sslContext = SSLContext.getInstance("TLS");
                    // Null key and trust managers make the context use the platform's default
                    // trust store to check the server certificate.
                    sslContext.init(null, null, new SecureRandom());
                    this.factory.useSslProtocol(sslContext);
                }
                this.factory.setUsername(user);
                this.factory.setPassword(password);
                this.factory.setVirtualHost(virtualHost);
                this.factory.setHost(host);
                this.factory.setPort(port);

                // Built-in recovery is off because reconnection is driven by closeConnection and
                // its restart thread.
                this.factory.setAutomaticRecoveryEnabled(false);

                Logger.i(this, "setUpConnection", "Factory created > " + this.uriConnection);
            }catch(Exception e){
                Logger.e(this, "setUpConnection", "ERROR making factory > " + this.uriConnection, e);
                this.factory = null;
            }
        }else{
            Logger.i(this, "setUpConnection", "Previous factory established > " + this.uriConnection);
        }
        return this.factory;
    }

    /**
     * This is the entry point for the first connection and for every restart; it names the queue
     * player_ followed by the license value.
     */
    public void start(){
        this.queueName = "player_" + Constants.LICENSE;

        if(this.finish){
            // Si termino rabbit no añado el canal
            this.closeConnection();
            return;
        }

        try{
            this.connection = this.setUpConnection().newConnection();
            this.channelId = this.connection.createChannel();
            // The queue is not durable and not exclusive, and the broker deletes it once its last
            // consumer goes away.
            this.channelId.queueDeclare(this.queueName, false, false, true, null);

            this.consumer = new RabbitMQConsumer(this.channelId, this);
            // With autoAck true, the broker counts each delivery as acknowledged as soon as it is
            // sent.
            this.channelId.basicConsume(this.queueName, true, this.consumer);
            this.status = RABBIT_STATUS_CONNECTED;

            Logger.i(this, "start", "Connected to " + this.queueName);
        }catch(Exception ex){
            Logger.e(this, "start", "error managing subscription [finish:" + this.finish + "].", ex);
            // Cerrar cuando se intenta reiniciar pero no es posible el restablecimiento de conexión.
            this.queueName = null;
            this.closeConnection();
        }
    }

    /**
     * This is true while running, and after close() it stays true until closeConnection has set
     * status back to IDLE.
     */
    boolean isAlive(){
        return !this.finish || this.status != RABBIT_STATUS_IDLE;
    }

    /**
     * Blocks the caller by polling isAlive every 500 ms, so it returns only after close() and its
     * teardown.
     */
    void join(){
        Logger.d(this, "join", "start");
        while(this.isAlive()){
            try{
                Thread.sleep(500);
            } catch (Exception e) {
                Logger.e(this, "join", "error sleeping", e);
            }
        }
        Logger.d(this, "join", "finish");
    }

    @Override
    public void rabbitPublish(final String key, final String message) {
        // Cuando está en medio de la publicación, no debe comprobar el canal
        synchronized (this.trafficLightPublish){
            // finish is checked inside the lock, so a publish after close() is dropped silently.
            if(this.finish) return;

            byte[] bytes;
            try{
                bytes = message.getBytes(Constants.CHARSET);
            }catch(Exception e){
                Logger.w(this, "rabbitPublish", "Can't get bytes of message with charset " + Constants.CHARSET + ", use get bytes without charset.");
                bytes = message.getBytes();
            }

            try {
                // Expiration is a per-message TTL in milliseconds, given as a string; a message
                // nobody consumes is discarded after 10 s.
                AMQP.BasicProperties basicProperties = new AMQP.BasicProperties.Builder().expiration("10000").build();

                // The default exchange "" routes the message straight to the queue whose name
                // equals key.
                this.channelId.basicPublish("", key, basicProperties, bytes);
            } catch (Exception e) {
                Logger.e(this, "rabbitPublish", "Error when try to publish message " + message, e);
            }
        }
    }
}
