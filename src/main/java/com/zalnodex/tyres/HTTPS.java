/*
 * Same client as HTTP, but reopen opens TLS connections; request building, parsing and redirects
 * are inherited.
 */
package com.zalnodex.tyres;

import java.io.IOException;
import java.util.Map;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class HTTPS extends HTTP {
	/**
	 * Hides HTTP.defaultPort rather than overriding it, so the copy constructor sets 443 itself.
	 */
	public static final int defaultPort = 443;
	public static final String urlProtocolSpec = "https://";
	
	public HTTPS() {
		super(null, 0);
	}
	
	public HTTPS(String host, int port) {
		super(host, port);
	}
	
	public HTTPS(String host, int port, Map initCookies) {
		super(host, port, initCookies);
	}
	
	/**
	 * Copies rhs's target and response state, then targets 443 when defaultPort is true.
	 */
	public HTTPS(HTTP rhs, boolean defaultPort) {
		super(rhs);
		if(defaultPort)
			this.port = HTTPS.defaultPort;
	}
	
	/**
	 * Same reuse rule as HTTP.reopen; a new connection completes its TLS handshake here so
	 * failures surface before any request is written.
	 */
	protected void reopen() throws IOException {
        if(socket != null
            && (socket.isClosed() || socket.isInputShutdown() || socket.isOutputShutdown()
                || (getHeader(headerConnection) != null))) {
                socket.close();
            socket = null;
        }
        if(socket == null) {
            SSLSocketFactory sf = (SSLSocketFactory)SSLSocketFactory.getDefault();
            SSLSocket sock = (SSLSocket)sf.createSocket(host, port);
            sock.setUseClientMode(true);
            sock.setWantClientAuth(false);
            SSLParameters params = sock.getSSLParameters();
            params.setEndpointIdentificationAlgorithm("HTTPS");	// the certificate must name the host
            sock.setSSLParameters(params);
            sock.startHandshake();
            socket = sock;
            in = socket.getInputStream();
            out = socket.getOutputStream();
        }
    }
	
	protected String typeProtocol() {
		return HTTPS.urlProtocolSpec;
	}

}
