package es.garriren.netip.service_tasks.server_tcp;

import android.util.Base64;

import com.google.gson.Gson;

import es.garriren.netip.controllers.AndroidController;
import es.garriren.netip.entities.Config;
import es.garriren.netip.entities.TrustManagerAll;
import es.garriren.netip.entities.config.ConfigTalk;
import es.garriren.netip.interfaces.DisplayInterface;
import es.garriren.netip.service_tasks.server_actions.DataConnection;
import es.garriren.netip.service_tasks.server_actions.ServerActions;
import es.garriren.netip.utils.ConcurrentList;
import es.garriren.netip.utils.Constants;
import es.garriren.netip.utils.Logger;
import es.garriren.netip.utils.Settings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Scanner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

class TalkSocket extends Thread {

	private boolean modeServer =  false;
	private transient ConfigTalk configTalk;
	private transient InputStream is;
	private transient OutputStream os;
	private transient Socket socket;
	private int numReadWSError = 0;
	private final int MAX_NUM_READ_WS_ERROR = 5;
	private final TalkSocketInfo info = new TalkSocketInfo();
	private final TalkSocketStatistics statistics = new TalkSocketStatistics();
	private final transient EchoCheck echoCheck = new EchoCheck();
	
	TalkSocket(DataConnection dataConnection) throws Exception, ThrowableHandshake {
		super();
		String ip = dataConnection.getExtra("ip", "");
		if (ip.length() == 0) {
			Logger.e(this, "CONSTRUCTOR", "no target ip, do nothing.");
			throw new Exception("No target IP, do nothing.");
		}

		info.idSource = dataConnection.isReply() ? dataConnection.getTargets()[0] : dataConnection.getSource();
		if (info.idSource == null || info.idSource.length() == 0) {
			Logger.e(this, "CONSTRUCTOR", "no target identifier, do nothing.");
			throw new Exception("No target identifier, do nothing.");
		}

		int port = 0;

		// Check socket port
		try {
			port = Integer.parseInt(dataConnection.getExtra("port_secure", "UNKNOWN"));
			if (port > 0) {
				// Create SSLSocket
				TrustManager[] trustAllCerts = new TrustManager[]{
					new TrustManagerAll()
				};

				SSLContext sc = SSLContext.getInstance("TLS");
				sc.init(null, trustAllCerts, new SecureRandom());
				SSLSocketFactory factory = sc.getSocketFactory();

				socket = factory.createSocket(ip, port);

				dataConnection.setResult("SECURE");
				Logger.i(this, "CONSTRUCTOR", "Established secure connection to " + ip + ":" + port + ". Next step, make handshake.");
			}
		} catch (Exception e) {
			Logger.e(this, "CONSTRUCTOR", "Error establishing secure connection " + ip + ":" + port, e);
			port = 0;
		}

		if (port == 0) {
			// Create socket
			try {
				port = Integer.parseInt(dataConnection.getExtra("port_standard", "0"));
				if (port > 0) {
					socket = new Socket(ip, port);
					dataConnection.setResult("STANDARD");

					Logger.i(this, "CONSTRUCTOR", "Established standard connection to " + ip + ":" + port + ". Next step, make handshake.");
				}
			} catch (Exception e) {
				Logger.e(this, "CONSTRUCTOR", "Error establishing standard connection " + ip + ":" + port, e);
				throw new Exception("Can't establish connection with " + ip);
			}
		}
		if (port == 0) {
			Logger.e(this, "CONSTRUCTOR", "Can't get port for connect to " + ip);
			throw new Exception("Can't get port for connect to " + ip);
		} else {
			String keyHandshake = (Constants.PLAYER_ID + "." + Constants.LICENSE + "." + Long.toString(System.currentTimeMillis(), 36) + ".0000000000000000").substring(0,16);
			// Creo el header del handshake añadiendo la información de la licencia actual
			String handshake = "GET /" + info.idSource + "/" + Constants.PLAYER_ID + "/" + Constants.VERSION_NAME + "/" + Constants.LICENSE + " HTTP/1.1\r\n" +
					"Host: " + ip + ":" + port + "\r\n" +
					"Sec-WebSocket-Key: " + Base64.encodeToString(keyHandshake.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP) + "\r\n" +
					"Sec-WebSocket-Version: 13\r\n" +
					"Connection: Upgrade\r\n" +
					"Upgrade: WebSocket\r\n\r\n";

			// Envío el header del handshake
			socket.getOutputStream().write(handshake.getBytes(StandardCharsets.UTF_8));
			socket.getOutputStream().flush();


			String response = new Scanner(socket.getInputStream(), StandardCharsets.UTF_8.name()).useDelimiter("\r\n\r\n").next();
			if (response == null || response.length() == 0) {
				Logger.e(this, "CONSTRUCTOR", "Empty handshake response.");
				throw new ThrowableHandshake("Empty handshake response with " + ip);
			} else if (response.startsWith("DISCARD.")) {
				Logger.e(this, "CONSTRUCTOR", "Handshake result: " + response);
				throw new ThrowableHandshake(response);
			}

			Logger.d(this, "CONSTRUCTOR", "Handshake response received: " + response);

			if (!response.toLowerCase(Locale.getDefault()).contains("connection: upgrade") || !response.toLowerCase(Locale.getDefault()).contains("upgrade: websocket")) {
				Logger.e(this, "CONSTRUCTOR", "No upgrade protocol received.");
				throw new ThrowableHandshake("No upgrade protocol.");
			}
			Pattern p = Pattern.compile("Sec-WebSocket-Accept: (.*)");
			Matcher m = p.matcher(response);
			if (!m.find()) {
				Logger.e(this, "CONSTRUCTOR", "No socket accept received.");
				throw new ThrowableHandshake("No Socket accept header received.");
			}

			Logger.i(this, "CONSTRUCTOR", "Connect with " + ip + ":" + port + ", dataConnection=" + dataConnection);

			setSocket(socket);
		}
	}

	private static class ThrowableHandshake extends Throwable {
		ThrowableHandshake(String message) {
			super(message);
		}
	}

	TalkSocket(String idSource, Socket socket) throws Exception {
		super();

		String loggerName = "CONSTRUCTOR(" + idSource + ")";

		info.idSource = idSource;

		if (info.idSource ==  null || info.idSource.length() == 0) {
			Logger.e(this, loggerName, "no target identifier, do nothing.");
			throw new Exception("No target identifier, do nothing.");
		}

		// Sabemos que hemos sido iniciados desde el servidor
		modeServer =  true;

		try {
			Logger.i(this, loggerName, "from Socket [" + socket.getInetAddress().getHostAddress() + "]");
		} catch (Exception e) {
			Logger.e(this, loggerName, "Error getting info from socket", e);
		}

		setSocket(socket);
	}

	private void setSocket(Socket socket) throws Exception {
		this.socket = socket;
		is = this.socket.getInputStream();
		os = this.socket.getOutputStream();

		info.nameSource = this.socket.getInetAddress().getCanonicalHostName();
		info.ipSource = this.socket.getInetAddress().getHostAddress();

		String connectedMessage = String.format(Locale.getDefault(), "Socket received >> IP:%s, name:%s, ID:%s", info.ipSource, info.nameSource, info.idSource);

		showToastMessage(connectedMessage);

		Logger.d(this, "setSocket", connectedMessage);

		configTalk = Config.getInstance().getTalk();

		start();
	}

	String getIdSource() {
		return info.idSource;
	}

	String getAddress() {
		return info.ipSource;
	}

	String getIdentifier() {
		return info.identifier;
	}

	private void showToastMessage(String message) {
		if (Settings.getInstance().isModeDebug()) {
			DisplayInterface displayInterface = AndroidController.getDisplayInterface();
			if (displayInterface != null) {
				displayInterface.showToastMessage(message, 0);
			}
		}
	}

	boolean isConnected() {
		String loggerName = "isConnected[" + info.idSource + "]";
		if (socket == null || !socket.isConnected() || socket.isInputShutdown()) {
			Logger.w(this, loggerName, "is not connected.");
		} else {
			boolean result = true;
			try {
				if (!InetAddress.getByName(socket.getInetAddress().getHostAddress()).isReachable(configTalk.getTimeoutReachHost())) {
					result = false;
				}
			} catch (Exception ex) {
				Logger.w(this, loggerName, "can not check if is connected.");
				return false;
			}

			if (result) {
				Logger.i(this, loggerName, "Connected");
				return true;
			} else {
				Logger.w(this, loggerName, "is not connected.");
			}
		}
		return false;
	}

	public boolean isModeServer() {
		return modeServer;
	}

	public void close() {
		String loggerName = "close[" + info.idSource + "]";

		// Elimina el socket de la lista de disponibles para su uso
		TalkService.getInstance().remove(this);

		if (socket == null) {
			Logger.w(this, loggerName, "This socket has been closed before.");
		} else {
			if (is != null) {
				try {
					is.close();
				} catch (Exception ex) {
					Logger.e(this, loggerName, "Closing input stream.");
				}
				is = null;
			}
			if (os != null) {
				try {
					os.close();
				} catch (Exception ex) {
					Logger.e(this, loggerName, "Closing output stream.");
				}
				os = null;
			}
			if (socket != null) {
				try {
					socket.close();
				} catch (Exception ex) {
					Logger.w(this, loggerName, "Closing socket.", ex);
				}
				socket = null;
			}
			showToastMessage("Socket closed: " + info.idSource);
		}
	}

	@Override
	public void run() {
		prepareSocket();

		try {
			readingSocket();
		} catch (Exception e) {
			e.printStackTrace();
		}

		close();
	}

	private void prepareSocket() {
		String loggerName = "prepareSocket[" + info.idSource + "]";

		try {
			socket.setKeepAlive(false);
			socket.setTcpNoDelay(true);
		} catch (Exception ex) {
			Logger.w(this, loggerName, "Preparing timeout " + configTalk.getTimeoutReading() + "ms.", ex);
		}
	}

	private void readingSocket() {
		String loggerName = "readSocket[" + info.idSource + "]";

		Logger.d(this, loggerName, "Begin to listen");

		boolean keepConnected = true;

		while (keepConnected) {
			try {
				String message = readPacket();

				evaluateMessage(message);

				// Parece que ha ido bien, reseteo el número para permitir mensajes esporádicos
				if (numReadWSError > 0) {
					numReadWSError = 0;
				}
				continue;
			} catch (SocketTimeoutException ex) {
				Logger.w(this, loggerName, "Timeout, check connection alive.");

				if (isConnected()) {
					// No se ha desconectado el socket, lo dejo vivo
					continue;
				}
			} catch (SocketException ex) {
				Logger.w(this, loggerName, "Error with socket, go out and close.", ex);
			} catch (IOException ex) {
				Logger.w(this, loggerName, "Error with entrance and exit, go out and close socket", ex);
			} catch (ReadWSException ex) {
				if (!isConnected()) {
					keepConnected = false;
				}
				Logger.w(this, loggerName, "Error reading websocket packet (" + (++numReadWSError) + "), " + (numReadWSError <= MAX_NUM_READ_WS_ERROR ? "continue" : "reach max messages, exit") + ".", ex);
				if (numReadWSError <= MAX_NUM_READ_WS_ERROR) {
					continue;
				}
			} catch (Throwable th) {
				if (th instanceof ThrowableUpdatePath) {
					info.idSource =  ((ThrowableUpdatePath)th).getIdentifier();
					
					// Actualizar loggerName
					loggerName = "readSocket[" + info.idSource + "]";
					
					// Seguimos escuchando el socket
					continue;
				} else if (!(th instanceof ThrowableFinish) && isConnected()) {
					Logger.w(this, loggerName, "Error listening.", th);
					continue;
				}
			}
			keepConnected = false;
		}

		Logger.w(this, loggerName, "Finish listen");
	}

	private String readPacket() throws IOException, ReadWSException {
		byte[] mask = new byte[4];
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] rBuffer;
		boolean fin;
		do {
			rBuffer = new byte[2];
			int readed = is.read(rBuffer);
			if (readed != 2) throw new ReadWSException("1. Wrong data read length: " + readed + " instead of 2");

			// Obtenemos el fin del mensaje
			fin = (rBuffer[0] & 0x80) > 0;

			// Obtenemos si existe máscara
			boolean maskFlag = (rBuffer[1] & 0x80) > 0;

			// Obtenemos la longitud del mensaje
			long msgLen = rBuffer[1] & 0x7f;
			if (msgLen == 126) {
				// Si es 126 -> los siguientes 2 bytes indican el tamaño del mensaje
				rBuffer = new byte[2];
				readed = is.read(rBuffer);
				if (readed != 2) throw new ReadWSException("2. Wrong data read length: " + readed + " instead of 2");
				msgLen = ((rBuffer[0] & 0xFF) << 8) | (rBuffer[1] & 0xFF);
			} else if (msgLen == 127) {
				// Si es 127, los siguientes 8 bytes indican el tamaño del mensaje
				rBuffer = new byte[8];
				readed = is.read(rBuffer);
				if (readed != 8) throw new ReadWSException("3. Wrong data read length: " + readed + " instead of 8");
				ByteBuffer byteBuffer = ByteBuffer.wrap(rBuffer).order(ByteOrder.BIG_ENDIAN);
				msgLen = byteBuffer.getLong();
			}

			// Obtenemos el resto del segmento
			if (maskFlag) {
				// Si viene máscara lo siguiente es
				readed = is.read(mask);
				if (readed != 4) throw new ReadWSException("4. Wrong mask read length: " + readed + " instead of 4");
			}
			if (maskFlag) {
				for (int i = 0; i < msgLen; i++) {
					byte encoded = (byte) is.read();
					bos.write(encoded ^ mask[i & 0x3]);
				}
			} else {
				for (int i = 0; i < msgLen; i++) {
					byte encoded = (byte) is.read();
					bos.write(encoded);
				}
			}
		} while (!fin);

		return new String(bos.toByteArray(), Constants.CHARSET);
	}

	private static class ReadWSException extends Exception {
		ReadWSException(String message) {
			super(message);
		}
	}

	private void evaluateMessage(String message) throws Throwable {
		String loggerName = "evaluateMessage[" + getIdSource() + "]";

		if (message == null) {
			return;
		}
		
		if (message.equalsIgnoreCase("exit")) {
			Logger.d(this, loggerName, "Receive EXIT message.");
			throw new ThrowableFinish();
		} else if (message.toLowerCase(Locale.getDefault()).startsWith("update_path=")) {
			throw new ThrowableUpdatePath(message.substring(12));
		} else if (message.trim().length() > 0) {
			Logger.d(this, loggerName, message);
			DataConnection dataReceived;

			try {
				dataReceived = new Gson().fromJson(message, DataConnection.class).initialize();
			} catch (Exception e) {
				Logger.e(this, loggerName, "Wrong DataConnection parse from: " + message, e);
				return;
			}

			statistics.addMessageReceived(dataReceived.getAction());

			if (dataReceived.getActionAsACTIONS() == DataConnection.ACTIONS.ACTION_ECHO_REPLY ||
					dataReceived.getActionAsACTIONS() == DataConnection.ACTIONS.echo_reply) {
				replyReceived(dataReceived.getRequestId());
			} else if (dataReceived.isReply()) {
				switch (dataReceived.getActionAsACTIONS()) {
				case ACTION_ECHO:
				case ACTION_ECHO_REPLY:
				case echo:
				case echo_reply:
					replyReceived(dataReceived.getRequestId());
					break;
				default:
					Logger.i(this, loggerName, "RESPONSE RECEIVED: " + dataReceived);
					break;
				}
			} else {
				if (dataReceived.getActionAsACTIONS() == DataConnection.ACTIONS.ACTION_ECHO ||
						dataReceived.getActionAsACTIONS() == DataConnection.ACTIONS.echo) {
					statistics.addEchoReceived();
				}
				DataConnection resultDataConnection = new ServerActions().executeAction(dataReceived, ServerActions.ACTION_FROM.TALK_SOCKET);
				
				if (resultDataConnection != null) {
					sendMessage(new Gson().toJson(resultDataConnection));
				}
			}
		}
	}

	private static class ThrowableFinish extends Throwable {
		ThrowableFinish() {
			super("MESSAGE EXIT RECEIVED");
		}
	}

	private static class ThrowableUpdatePath extends Throwable {
		private final String[] path;

		ThrowableUpdatePath(String path) {
			super("UPDATE PATH " + path);
			this.path = path.split("/"); 
		}

		public String getIdentifier() {
			return path[0];
		}
		
		public String getVersion() {
			return path.length > 1 ? path[1] : ""; 
		}
		
		public String getLicense () {
			return path.length > 1 ? path[2] : "";
		}
	}

	private byte[] mask(byte[] message) {
		Random rnd = new Random();

		// Obtenemos la máscara
		byte[] masks = modeServer ? new byte[0] : new byte[]{(byte)rnd.nextInt(256), (byte)rnd.nextInt(256), (byte)rnd.nextInt(256), (byte)rnd.nextInt(256)};

		// Obtenemos la longitud del mensaje
		int msgLen = message.length;
		int masksLen = masks.length;

		final int header;

		// Ciframos el mensaje cambiando los bytes
		if (masksLen > 0) {
			for (int i = 0; i < msgLen; i++) {
				message[i] = (byte) (message[i] ^ masks[i % masksLen]);
			}
		}

		byte[] encoded;

		// Añadimos los datos de conexión al mensaje
		if (msgLen <= 125) {
			// Método 1 para codificar la longitud
			header = 2;
			encoded = new byte[2+masksLen+msgLen];
			System.arraycopy(message, 0, encoded, 2 + masksLen, msgLen);
			encoded[1] = (byte) msgLen;
		} else if (msgLen <= 65535) {
			// Método 2 para codificar la longitud
			header = 4;
			encoded = new byte[4+masksLen+msgLen];
			encoded[1] = 126;
			encoded[2] = (byte) (msgLen >> 8);
			encoded[3] = (byte) msgLen;
			System.arraycopy(message, 0, encoded, 4 + masksLen, msgLen);
		} else {
			// Método 3 para codificar la longitud
			header = 10;
			encoded = new byte[10+masksLen+msgLen];
			encoded[1] = 127;
			byte[] lengthByte = ByteBuffer.allocate(8).putLong(msgLen).order(ByteOrder.BIG_ENDIAN).array();
			System.arraycopy(lengthByte, 0, encoded, 2, lengthByte.length);
			System.arraycopy(message, 0, encoded, 10 + masksLen, msgLen);
		}

		// Para texto: bit FIN activo y opcode 1 (texto)
		encoded[0] = (byte)0x81;

		// Indico que hay máscara en el segundo byte
		if (masksLen > 0) {
			encoded[1] = (byte) (encoded[1]+(byte)0x80);
			System.arraycopy(masks, 0, encoded, header, masksLen);
		}

		return encoded;
	}

	synchronized boolean sendMessage(String message) {
		String loggerName = "sendMessage[" + info.idSource + "]";
		try {
			Logger.i(this, loggerName, message);
			
			os.write(mask((message + "\n").getBytes(Constants.CHARSET)));
			os.flush();
			statistics.addMessageSend();
			return true;
		} catch (Exception ex) {
			Logger.e(this, loggerName, "error sending message [" + message + "]", ex);
			return false;
		}
	}

	protected void echoCheck() {
		String loggerName = "echoCheck(" + info.idSource + ")";

		long limitTime = configTalk.getTimeoutReadingEcho();
		int numEchoLost = 0;
		for (Map.Entry<String, Long> entry : echoCheck.echoControl.entrySet()) {
			if (System.currentTimeMillis() - entry.getValue() > limitTime) {
				Logger.m(this, loggerName, "ECHO lost : " + (System.currentTimeMillis() - entry.getValue()) + " > " + limitTime);
				numEchoLost++;	
			}
		}
		
		if (numEchoLost > 0) {
			echoCheck.numLost += numEchoLost;
			Logger.w(this, loggerName, numEchoLost + " echo(s) has/have been lost");
			
			if (echoCheck.numLost >= echoCheck.NUM_MAX_LOST) {
				showToastMessage(numEchoLost + " echo(s) has/have been lost, accumulated " + echoCheck.numLost + ". Connection close.");
				close();
				return;
			}
		}
		echoCheck.numLost = 0;

		// Envío una nueva petición de ECHO y guardo el momento del envío
		DataConnection dataConnection = new DataConnection().initialize(true).setTargets(new String[] {info.idSource}).setAction(DataConnection.ACTIONS.ACTION_ECHO).setData(String.valueOf(System.currentTimeMillis()));

		try {
			sendMessage(new Gson().toJson(dataConnection));
			getStatistics().addEchoSend();
			Logger.d(this, loggerName, "ECHO launched");
		} catch (Exception e) {
			Logger.e(this, loggerName, "Error with ECHO", e);
		}
		echoCheck.echoControl.put(dataConnection.getRequestId(), System.currentTimeMillis());
	}

	private void replyReceived(String requestId) {
		String loggerName = "replyReceived(" + info.idSource + "," + requestId + ")";

		statistics.addEchoReplyReceived();

		try {
			Long time = echoCheck.echoControl.remove(requestId);

			Logger.d(this, loggerName, "ECHO REPLY received " + (time == null ? "[identifier removed previously]" : System.currentTimeMillis() - time) + "ms");

			// El reply recibido hace antiguo algunos echo pendientes, los elimino
			int countRemoved = 0;
			for (Iterator<String> iterator = echoCheck.echoControl.keySet().iterator(); iterator.hasNext(); ) {
				String key = iterator.next();
				int compare = key.compareTo(requestId);
				if (compare < 0) {
					Logger.m(this, loggerName, "-- echo control remove " + key + " - " + requestId + " < 0");
					echoCheck.echoControl.remove(key);
					++countRemoved;
				}
			}
			if (countRemoved > 0) {
				Logger.w(this, loggerName, countRemoved + " old echo control removed.");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public TalkSocketInfo getInfo() {
		return info;
	}
	
	public TalkSocketStatistics getStatistics() {
		return statistics;
	}
	
	public String toJSON() {
		try {
			return String.format(Locale.getDefault(), "{\"mode_server\":%s,\"info\":%s,\"statistics\":%s}", modeServer, new Gson().toJson(info), new Gson().toJson(statistics));
		} catch (Exception ex) {
			Logger.e(this, "toJSON", "Error parsing.");
			return "{\"message\":\"Error parsing\"}";
		}
	}

	@Override
	public String toString() {
		return "{" + this.getClass().getSimpleName() + ".[info:" + new Gson().toJson(info) + ",messages:{send:" + statistics.messagesSend.count + ",received:" + statistics.messagesReceived.count + "}]}";
	}

	@SuppressWarnings("unused")
	private static class TalkSocketInfo {
		private final String identifier = "SCK_" + Long.toString(System.currentTimeMillis(), 24).toUpperCase();
		private String idSource;
		private String ipSource;
		private String nameSource;
		
		private TalkSocketInfo() {
			super();
			idSource = "";
			ipSource = "";
			nameSource = "";
		}
	}
	
	public static class TalkSocketStatistics {
		
		private final TalkSocketStatisticsInfo messagesSend = new TalkSocketStatisticsInfo();
		private final TalkSocketStatisticsInfo messagesReceived = new TalkSocketStatisticsInfo();
		private final TalkSocketStatisticsInfo echoSend = new TalkSocketStatisticsInfo();
		private final TalkSocketStatisticsInfo echoReplyReceived = new TalkSocketStatisticsInfo();
		private final TalkSocketStatisticsInfo echoReceived = new TalkSocketStatisticsInfo();

		private float averageEchoAndReply = 0;
		private final ConcurrentList<Long> echoReplyTimeList = new ConcurrentList<>();
		private final ConcurrentMap<String,TalkSocketStatisticsInfo> mapReceived = new ConcurrentHashMap<>();

		private void addMessageSend() {
			messagesSend.inc();
		}

		private void addMessageReceived(String action) {
			messagesReceived.inc();
			TalkSocketStatisticsInfo statisticsMessageInfo = mapReceived.get(action);
			if (statisticsMessageInfo == null) {
				statisticsMessageInfo = new TalkSocketStatisticsInfo();
				mapReceived.put(action, statisticsMessageInfo);
			}
			statisticsMessageInfo.count++;
			statisticsMessageInfo.last = System.currentTimeMillis();
		}

		private void addEchoSend() {
			echoSend.inc();
		}

		private void addEchoReplyReceived() {
			echoReplyReceived.inc();
			echoReplyReceived.last = System.currentTimeMillis();
			new ThreadCalculateAverage(echoReplyTimeList, this, echoReplyReceived.last - echoSend.last).start();
		}
		
		private void addEchoReceived() {
			echoReceived.inc();
		}
		
		public float getDelayAverage() {
			return averageEchoAndReply;
		}

		private static class ThreadCalculateAverage extends Thread {
			private final ConcurrentList<Long> list;
			private final TalkSocketStatistics statistics;
			
			ThreadCalculateAverage(ConcurrentList<Long> list, TalkSocketStatistics statistics, long delay) {
				super("CALCULATE_" + delay);
				this.list = list;
				this.statistics = statistics;
				this.list.add(delay);
			}
			
			@Override
			public void run() {
				int num = 0;
				long average = 0L;
				for (long n : list) {
					++num; 
					average += n;
				}
				if (list.size() > 20) {
					list.remove(0);
				}
				
				statistics.averageEchoAndReply = average / (float)num; 
			}
		}

		private static class TalkSocketStatisticsInfo {
			private int count = 0;
			private long last = 0L;

			private void inc() {
				++count;
				last = System.currentTimeMillis();
			}
		}
	}
	
	private static class EchoCheck {
		private final ConcurrentMap<String,Long> echoControl = new ConcurrentHashMap<>();
		private int numLost = 0;
		private final int NUM_MAX_LOST = 3;
	}
}
