package com.syrinex.crypto.certificate.status.server;

import com.evintia.common.GenericBase;
import com.syrinex.crypto.exception.CommunicationException;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import org.bouncycastle.ocsp.OCSPReq;
import org.bouncycastle.ocsp.OCSPResp;

/**
 * Implementación básica del servidor (responder) de OCSP
 */
public class OCSPResponder extends GenericBase {

	String name;
	URL url;
	boolean realTime;
	
	public OCSPResponder(String name, URL url) {
		// Responders are treated as real-time unless stated otherwise.
		this(name, url, true);
	}
	
	public OCSPResponder(String name, URL url, boolean realTime) {
		this.name = name;
		this.url = url;
		this.realTime = realTime;
	}
	
	/**
	 * Nombre que identifica al Responder
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * La url utilizada para acceder al OCSP
	 */
	public URL getURL() {
		return url;
	}
	
	/**
	 * Obtiene la respuesta del servidor a una petición OCSP
	 * 
	 * @param ocspReq petición
	 */
	public OCSPResp getOCSPResponse(OCSPReq ocspReq) throws CommunicationException {
		try {
			
			URLConnection urlConn = url.openConnection();
			urlConn.setDoInput(true);
			// Enabling output turns the request into an HTTP POST with the DER-encoded request as
			// its body.
			urlConn.setDoOutput(true);
			urlConn.setRequestProperty("Content-Type", "application/ocsp-request");
			// Getting the output stream already opens the connection, so the later connect() has
			// no further effect.
			urlConn.getOutputStream().write(ocspReq.getEncoded());
			urlConn.connect();
			// An HTTP error status makes getInputStream throw IOException, which ends up as
			// CommunicationException.
			return new OCSPResp(urlConn.getInputStream());
		} catch (IOException ioEx) {
			// The cause is logged before it is rethrown, so callers that catch it still leave a
			// trace.
			CommunicationException commEx = new CommunicationException("Error accediendo al servidor OCSP", ioEx);
			getLogger().throwing(getClass().getName(), "getOCSPResponse", commEx);
			throw commEx;
		}
	}
	
	/**
	 * Este OCSPServer responde en tiempo real (true) o no (false).
	 */
	public boolean isRealTime() {
		return realTime;
	}
	
}
