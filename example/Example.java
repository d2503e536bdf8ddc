import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import com.ge.dsp.common.security.SSLSocketFactoryImpl;

/**
 * Prints the protocol, cipher suite and server subject of a TLS session to host and port args.
 */
public class Example {
	public static void main(String[] args) throws Exception {
		try (SSLSocket socket = (SSLSocket) new SSLSocketFactoryImpl().createSocket(args[0], Integer.parseInt(args[1]))) {
			// Handshakes first so a failure throws here rather than getSession returning an
			// invalid session.
			socket.startHandshake();
			SSLSession session = socket.getSession();
			System.out.println(session.getProtocol() + " " + session.getCipherSuite() + " " + session.getPeerPrincipal());
		}
	}
}
