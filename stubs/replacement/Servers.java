// Starts the replacement servers (stand-ins for the app's backend and chat server) on 127.0.0.1.
package replacement;

import java.io.IOException;

/**
 * Starts the replacement backend (ApiServer) and chat server (ChatRelay) on 127.0.0.1 over one
 * Store, and publishes their addresses as the System properties that Urls.baseurl,
 * Constant.chat_server/chat_server_port and Constant.PRONUNCIATION_URL read.
 */
public class Servers {

	/**
	 * Starts both servers on free ports once per JVM. The guard is the "app.baseurl" property,
	 * since Robolectric sandboxes load this class again in their own class loaders.
	 */
	public static synchronized void ensureStarted() {
		if (System.getProperty("app.baseurl") != null) return;
		try {
			start(0, 0);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	static String start(int httpPort, int chatPort) throws IOException {
		ApiServer api = new ApiServer(httpPort);
		ChatRelay chat = new ChatRelay(api.s, chatPort);
		String http = "http://127.0.0.1:" + api.port();
		System.setProperty("app.chat.host", "127.0.0.1");
		System.setProperty("app.chat.port", String.valueOf(chat.port()));
		System.setProperty("app.tts.url", http + "/tts?q=");
		System.setProperty("app.tts.apk", http + "/files/googletts.apk");
		System.setProperty("app.baseurl", http + "/interface?version=5&platform=3&");
		return "-Dapp.baseurl=" + System.getProperty("app.baseurl") + " -Dapp.chat.host=127.0.0.1 -Dapp.chat.port=" + chat.port()
				+ " -Dapp.tts.url=" + System.getProperty("app.tts.url");
	}

	/** Usage: Servers [httpPort=8080] [chatPort=3456]; prints the settings that point the app at them. */
	public static void main(String[] args) throws IOException {
		System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, args.length > 1 ? Integer.parseInt(args[1]) : 3456));
	}
}
