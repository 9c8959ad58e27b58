/*
 * Finds the timestamp responders for a named service and sends activation and subscription
 * requests to an administration server over HTTP. The two-argument constructor reads the
 * administration base URL and fetches the responder list as XML. On success it stores the list in
 * user Preferences with a renewal date one month ahead. If the fetch fails, it falls back to that
 * stored list while the date is still in the future. Activation sends a document signed with the
 * caller's key and expects an "<OK/>" reply, and subscription queries parse an XML reply with the
 * nested SAX handlers.
 */
package com.syrinex.crypto.signature.timestamp.server;

import com.evintia.common.xml.BasicContentHandler;
import com.evintia.utils.DateTimeUtils;
import com.syrinex.crypto.certificate.CertificateService;
import com.syrinex.crypto.certificate.data.CertificateChain;
import com.syrinex.crypto.certificate.data.PrivateKeyCertificateChain;
import com.syrinex.crypto.certificate.server.CertificateServerImpl;
import com.syrinex.crypto.cipher.CipherService;
import com.syrinex.crypto.cipher.server.CipherServerImpl;
import com.syrinex.crypto.exception.AuthorizationException;
import com.syrinex.crypto.exception.CommunicationException;
import com.syrinex.crypto.exception.RemoteSevereException;
import com.syrinex.crypto.exception.ServiceNotAvailableException;
import com.syrinex.crypto.signature.SignatureService;
import com.syrinex.crypto.signature.data.SignedData;
import com.syrinex.crypto.signature.server.SignatureServerImpl;
import com.syrinex.crypto.signature.timestamp.TimestampService;
import com.syrinex.crypto.signature.timestamp.data.TimestampResponder;
import com.syrinex.crypto.signature.timestamp.data.TimestampSuscriptionInfo;
import com.syrinex.crypto.signature.timestamp.data.impl.HttpURLConnTimestampResponder;
import com.syrinex.crypto.signature.timestamp.data.impl.TimestampSuscriptionInfoImpl;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.UnrecoverableKeyException;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.prefs.Preferences;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.io.IOUtils;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class TimestampServerImpl extends TimestampServer {

	/**
	 * Sent as the partnerName query parameter by the activation and subscription requests; only
	 * the two-argument constructor sets it.
	 */
	String partnerName;
	String tsServiceName;
	
	/**
	 * Base URL that every administration path is appended to, and half of the Preferences cache
	 * key; the one-argument constructor leaves it null.
	 */
	String urlAdmin;

	/**
	 * Returned as is by doGetResponders; stays null if neither the web load nor the cache load
	 * succeeds.
	 */
	TimestampResponder[] responders;

	/**
	 * Makes no network or cache access: exactly one responder is installed, and partnerName and
	 * urlAdmin stay null.
	 */
	public TimestampServerImpl(String tsServiceName) throws ServiceNotAvailableException {
		this.tsServiceName = tsServiceName;
		this.responders = new TimestampResponder[1];
		// Either of these two exact names selects the test responder; any other name, including an
		// unknown one, gets the other fixed responder.
		if (tsServiceName.equals("Syrinex Test - Timestamp Service") || tsServiceName.equals("Test")) {
			this.responders[0] = new HttpURLConnTimestampResponder("http://test.timestamp-vendor.example/tsa/notary", this);
		} else {
			this.responders[0] = new HttpURLConnTimestampResponder("http://www.tsa-provider.example/tsa/notary", this);
		}
	}

	public TimestampServerImpl(String partnerName, String tsServiceName) throws ServiceNotAvailableException {
		this.partnerName = partnerName;
		this.tsServiceName = tsServiceName;

		// urlAdmin must be set before loadResponders, because both the list URL and the cache key
		// are built from it.
		this.urlAdmin = getStringProp("timestamp");

		loadResponders();
	}

	/**
	 * Any failure while writing is only logged, so a constructor never fails because of caching; a
	 * null responders array writes nothing.
	 */
	protected void setRespondersInCache() {
		if (responders != null) {
			try {
				//hash_del_servidor.numero_de_caracteres.hash_del_servicio.numero_de_caracteres
				Preferences preferences = Preferences.userNodeForPackage(TimestampServerImpl.class);
				// For example, urlAdmin "abc" (hashCode 96354, length 3) and service name "x"
				// (hashCode 120, length 1) give the key "96354.3.120.1".
				String prefName = new StringBuffer().append(this.urlAdmin.hashCode()).append(".").append(this.urlAdmin.length()).append(".").append(this.tsServiceName.hashCode()).append(".").append(this.tsServiceName.length()).toString();

				Calendar calendar = Calendar.getInstance();

				// The calendar starts at the current time; keepRespondersInCache moves it forward
				// before storing it.
				keepRespondersInCache(prefName, calendar, preferences);

				// Flushes the entries to the backing store so that a later process can read them
				// in loadRespondersFromCache.
				preferences.sync();
			} catch (Exception ex) {
				getLogger().log(Level.WARNING, "Error guardando TSResponders en cache", ex);
			}
		}
	}

	/**
	 * Under prefName it writes a ".date" renewal entry, a ".numTSResps" count and one ".tsRespN"
	 * URL for each index from 0 to count-1, in array order.
	 */
	private void keepRespondersInCache(String prefName, Calendar calendar, Preferences preferences) {
		// Mutates the caller's calendar; Calendar clamps the day, so the 31st of a month followed
		// by a 30-day month becomes the 30th.
		calendar.add(Calendar.MONTH, 1);
		preferences.put(new StringBuffer().append(prefName).append(".date").toString(), DateTimeUtils.getStringDate("yyyy-MM-dd", calendar.getTime()));
		preferences.putInt(new StringBuffer().append(prefName).append(".numTSResps").toString(), responders.length);
		for (int i = 0; i < responders.length; i++) {
			preferences.put(new StringBuffer().append(prefName).append(".tsResp").append(i).toString(), responders[i].getURL());
		}
	}

	/**
	 * The cache is written only after a successful web load and read only when the web load
	 * returns false. A ServiceNotAvailableException skips the cache entirely and leaves the
	 * constructor.
	 */
	protected void loadResponders() throws ServiceNotAvailableException {
		if (loadRespondersFromWeb()) {
			setRespondersInCache();
		} else {
			loadRespondersFromCache();
		}
	}

	/**
	 * Returns true only when the renewal date is later than today, the count is positive and every
	 * indexed URL is present; otherwise it returns false and responders keeps its old value.
	 */
	protected boolean loadRespondersFromCache() {
		try {
			Preferences preferences = Preferences.userNodeForPackage(TimestampServerImpl.class);
			// Must build the same key as setRespondersInCache, or the stored entries are never
			// found.
			String prefName = new StringBuffer().append(this.urlAdmin.hashCode()).append(".").append(this.urlAdmin.length()).append(".").append(this.tsServiceName.hashCode()).append(".").append(this.tsServiceName.length()).toString();

			String date = preferences.get(new StringBuffer().append(prefName).append(".date").toString(), null);
			if (date != null) {
				String currentDate = DateTimeUtils.getStringDate("yyyy-MM-dd",
						new Date());
				// si la fecha de renovacion es mayor que el dia actual pues
				// consideramos que no hace falta renovar
				if (date.compareTo(currentDate) > 0) {
					int nTSResps = preferences.getInt(new StringBuffer().append(prefName).append(".numTSResps").toString(), 0);
					// A missing count defaults to 0, which is treated the same as having no cache,
					// as is a list stored with no responders.
					if (nTSResps == 0)
						return false;

					List<TimestampResponder> centrosInt = new LinkedList<TimestampResponder>();
					List<TimestampResponder> centrosExt = new LinkedList<TimestampResponder>();
					TimestampResponder[] cachedResponders = new TimestampResponder[nTSResps];

					for (int i = 0; i < nTSResps; i++) {
						String urlTSResp = preferences.get(new StringBuffer().append(prefName).append(".tsResp").append(i).toString(), null);
						// One missing URL abandons the whole cached list instead of returning part
						// of it.
						if (urlTSResp == null)
							return false;

						// URLs that contain this domain fragment form one group and all others
						// form the second group.
						if (urlTSResp.indexOf(".tsa-provider.example") != -1) {
							centrosInt.add(new HttpURLConnTimestampResponder(urlTSResp, this));
						} else {
							centrosExt.add(new HttpURLConnTimestampResponder(urlTSResp, this));
						}
					}
					// Each group is shuffled on its own, and the non-matching group goes first.
					// For example, cached [A matching, B, C] loads as [B, C, A] or [C, B, A].
					Collections.shuffle(centrosExt);
					Collections.shuffle(centrosInt);
					List<TimestampResponder> centros = new LinkedList<TimestampResponder>(centrosExt);
					centros.addAll(centrosInt);
					// cachedResponders is exactly nTSResps long, so toArray fills and returns it.
					this.responders = centros.toArray(cachedResponders);
					return true;
				}
			}
		} catch (Exception ex) {
			getLogger().log(Level.WARNING, "Error leyendo TSResponders de cache", ex);
		}
		return false;
	}

	/**
	 * Returns true after a successful parse and throws when the server names the service unknown.
	 * Any other error is only logged and returns false, so loadResponders falls back to the cache.
	 */
	protected boolean loadRespondersFromWeb() throws ServiceNotAvailableException {
		try {
			// ISO-8859-1 form encoding turns spaces into '+', so "My Service" is sent as
			// "My+Service".
			URL url = new URL(new StringBuffer().append(this.urlAdmin).append("/tsgestion/respondersList.jsp?tsServiceName=").append(URLEncoder.encode(this.tsServiceName, "ISO-8859-1")).toString());
			HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
			urlConn.setRequestMethod("GET");

			SAXParserFactory factory = SAXParserFactory.newInstance();
			// no resolver entidades externas de la respuesta remota
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser saxParser = factory.newSAXParser();
			XMLReader xmlReader = saxParser.getXMLReader();
			// The server is passed twice: once as the owner and once as the TimestampService that
			// is handed to each responder the handler builds.
			TSServiceContentHandler contentHandler = new TSServiceContentHandler(this, this);

			xmlReader.setContentHandler(contentHandler);

			InputSource inputSource = new InputSource(urlConn.getInputStream());

			xmlReader.parse(inputSource);

			// Checked only after the whole document is parsed, so a not-found marker wins even if
			// TS_RESP elements also appear.
			if (contentHandler.getNotFound()) {
				throw new ServiceNotAvailableException(new StringBuffer().append("El servicio de sello de tiempo con nombre '").append(this.tsServiceName).append("' no existe").toString());
			}
			// An empty list still returns true, and the resulting zero count is later treated by
			// loadRespondersFromCache as no cache.
			this.responders = new TimestampResponder[contentHandler
					.getResponders().size()];
			contentHandler.getResponders().toArray(this.responders);

			return true;
		} catch (ServiceNotAvailableException ex) {
			// Rethrown here so that the generic catch below cannot turn it into a logged false.
			throw ex;
		} catch (Exception ex) {
			getLogger().log(Level.WARNING, "Error en loadResponders", ex);
		}
		return false;
	}

	protected String doGetServiceName() {
		return this.tsServiceName;
	}

	protected String doGetPartnerName() {
		return this.partnerName;
	}

	protected TimestampResponder[] doGetResponders()
			throws CommunicationException {
		return this.responders;
	}

	/**
	 * Signs the input with the private key, then POSTs a zip with two entries: "cert.p7b" holding
	 * the signer's chain, and "datos_cifrados.cslc" holding the signed data encrypted for chain.
	 */
	protected void doAskForActivation(PrivateKeyCertificateChain privKeyChain,
			char[] password, CertificateChain chain, InputStream in,
			String originalDocumentName) throws UnrecoverableKeyException,
			CommunicationException, IOException {

		SignatureService signService =  new SignatureServerImpl();
		SignedData signedData = signService.initSignedData(in,
				originalDocumentName);

		signedData.addSimpleSignature(privKeyChain, password);

		// The signed data is buffered in memory first because it must be encrypted before it is
		// written into the second zip entry.
		java.io.ByteArrayOutputStream bOut = new java.io.ByteArrayOutputStream();
		signService.saveSignedData(signedData, bOut);

		String response = null;

		try {
			String partnerName = URLEncoder.encode(this.partnerName, "ISO-8859-1");
			String serviceName = URLEncoder.encode(this.tsServiceName, "ISO-8859-1");
			URL url = new URL(new StringBuffer().append(this.urlAdmin).append("/tsgestion/createAltaCifrado.do?partnerName=").append(partnerName).append("&serviceName=").append(serviceName).toString());
			HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
			urlConn.setRequestMethod("POST");
			urlConn.setDoInput(true);
			urlConn.setDoOutput(true);

			java.util.zip.ZipOutputStream zipOut = new java.util.zip.ZipOutputStream(urlConn.getOutputStream());

			java.util.zip.ZipEntry zipEntry = new java.util.zip.ZipEntry("cert.p7b");
			zipOut.putNextEntry(zipEntry);
			CertificateService certService =  new CertificateServerImpl();
			certService.writeCertificateChain(privKeyChain, zipOut);

			CipherService cipherService =  new CipherServerImpl();
			java.io.ByteArrayInputStream bIn = new java.io.ByteArrayInputStream(
					bOut.toByteArray());

			zipEntry = new java.util.zip.ZipEntry("datos_cifrados.cslc");
			zipOut.putNextEntry(zipEntry);
			cipherService.encrypt(bIn, "datos_firmados.slc",
					new CertificateChain[] { chain }, zipOut);

			// Closing the zip writes its central directory and closes the request body, which must
			// finish before the reply is read.
			zipOut.close();

			// getOutputStream has already opened the connection, so this call adds nothing.
			urlConn.connect();

			java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream(
					100);
			IOUtils.copy(urlConn.getInputStream(), b);
			response = b.toString();
		} catch (Exception ex) {
			// Every failure inside the block, including signing output, zipping and encryption,
			// reaches the caller as a CommunicationException with the original cause.
			throw new CommunicationException(
					"Error enviando solicitud de alta al servidor.", ex);
		}

		// After trimming, the reply must be exactly "<OK/>"; anything else, including an HTML
		// error page, raises RemoteSevereException.
		if (!response.trim().equals("<OK/>"))
			throw new RemoteSevereException(
					"Se ha producido un error en el servidor al procesar la solicitud de alta");
	}

	/**
	 * Same protocol as the encrypted variant, but the signed data is streamed straight into the
	 * request body to a different path, with no zip or encryption.
	 */
	protected void doAskForActivation(PrivateKeyCertificateChain privKeyChain,
			char[] password, InputStream in, String originalDocumentName)
			throws UnrecoverableKeyException, CommunicationException,
			IOException {

		SignatureService signService =  new SignatureServerImpl();
		SignedData signedData = signService.initSignedData(in,
				originalDocumentName);

		signedData.addSimpleSignature(privKeyChain, password);

		String response = null;

		try {
			String partnerName = URLEncoder.encode(this.partnerName, "ISO-8859-1");
			String serviceName = URLEncoder.encode(this.tsServiceName, "ISO-8859-1");
			URL url = new URL(new StringBuffer().append(this.urlAdmin).append("/tsgestion/slcRead.do?partnerName=").append(partnerName).append("&serviceName=").append(serviceName).toString());
			HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
			urlConn.setRequestMethod("POST");
			urlConn.setDoInput(true);
			urlConn.setDoOutput(true);

			signService.saveSignedData(signedData,
					urlConn.getOutputStream());

			urlConn.connect();

			java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream(
					100);
			IOUtils.copy(urlConn.getInputStream(), b);
			response = b.toString();
		} catch (Exception ex) {
			throw new CommunicationException(
					"Error enviando soliciutd de alta al servidor.", ex);
		}

		if (!response.trim().equals("<OK/>"))
			throw new RemoteSevereException(
					"Se ha producido un error en el servidor al procesar la solicitud de alta");
	}

	/**
	 * Builds a short text document stamped with the current time and signs it through the
	 * four-argument overload under the name "solAlta.txt".
	 */
	protected void doAskForActivation(PrivateKeyCertificateChain privKeyChain,
			char[] password) throws UnrecoverableKeyException,
			CommunicationException {

		try {
			String now = DateTimeUtils.getStringDate("yyyy-MM-dd HH:mm:ss", new Date());

			String solAlta = "Solicitud de alta generada el dia:" + now;
			java.io.ByteArrayInputStream bIn = new java.io.ByteArrayInputStream(
					solAlta.getBytes());

			doAskForActivation(privKeyChain, password, bIn, "solAlta.txt");
		} catch (UnrecoverableKeyException ex) {
			throw ex;
		} catch (CommunicationException ex) {
			throw ex;
		} catch (Exception ex) {
			// The two checked types pass through unchanged; anything else, such as an IOException
			// from signing, is rethrown through buildIllegalStateException.
			throw buildIllegalStateException(ex);
		}
	}

	/**
	 * The partner and service names travel in the query string, while the credentials travel in a
	 * form-encoded POST body.
	 */
	protected TimestampSuscriptionInfo doGetSuscriptionInfo(String username,
			char[] password) throws CommunicationException,
			AuthorizationException {

		try {
			String partnerName = URLEncoder.encode(this.partnerName, "ISO-8859-1");
			String serviceName = URLEncoder.encode(this.tsServiceName, "ISO-8859-1");
			// String.valueOf sends a null username as the text "null"; a null password fails in
			// new String and ends up as a CommunicationException.
			String encUsername = URLEncoder.encode(String.valueOf(username), "ISO-8859-1");
			String encPassword = URLEncoder.encode(new String(password), "ISO-8859-1");
			URL url = new URL(new StringBuffer().append(this.urlAdmin).append("/tsgestion/getSuscriptionInfoUsernamePassword.do?partnerName=").append(partnerName).append("&serviceName=").append(serviceName).toString());
			HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
			urlConn.setRequestMethod("POST");
			urlConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=ISO-8859-1");
			urlConn.setDoInput(true);
			urlConn.setDoOutput(true);

			// For example, username "a b" and password "x&y" give "USERNAME=a+b&PASSWORD=x%26y".
			String formData = new StringBuffer().append("USERNAME=").append(encUsername).append("&PASSWORD=").append(encPassword).toString();
			java.io.OutputStream formOut = urlConn.getOutputStream();
			formOut.write(formData.getBytes("ISO-8859-1"));
			formOut.close();

			SAXParserFactory factory = SAXParserFactory.newInstance();
			// no resolver entidades externas de la respuesta remota
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser saxParser = factory.newSAXParser();
			XMLReader xmlReader = saxParser.getXMLReader();
			TSSuscriptionInfoContentHandler contentHandler = new TSSuscriptionInfoContentHandler(this);

			xmlReader.setContentHandler(contentHandler);

			InputSource inputSource = new InputSource(urlConn.getInputStream());

			xmlReader.parse(inputSource);

			// An ERROR element anywhere in the reply wins over any subscription data it also
			// carries.
			if (contentHandler.getRemoteError())
				throw new RemoteSevereException(
						"Se ha producido un error en el servidor al consultar la informaci\u00f3n de suscripci\u00f3n");

			TimestampSuscriptionInfo result = contentHandler
					.getSuscriptionInfo();

			// Null when the reply has no SUSCRIPTION_INFO element or a NOT_SUSCRIBED element came
			// after it.
			if (result == null)
				throw new AuthorizationException(
						"No tiene ninguna suscripcion activa con este servicio");

			return result;
		} catch (Exception ex) {
			// Exceptions already of the declared types are rethrown as they are; parser, I/O and
			// runtime errors are wrapped with the original as the cause.
			if (ex instanceof CommunicationException) {
				throw (CommunicationException) ex;
			} else if (ex instanceof AuthorizationException) {
				throw (AuthorizationException) ex;
			} else {
				throw new CommunicationException(
						"Error al establecer la conexi\u00f3n", ex);
			}
		}
	}

	/**
	 * Works in two requests: a GET fetches a session id, which is trimmed and signed as content
	 * with no document name. A POST then sends the signed id with the session cookie from the
	 * first reply.
	 */
	protected TimestampSuscriptionInfo doGetSuscriptionInfo(
			PrivateKeyCertificateChain privKeyChain, char[] password)
			throws UnrecoverableKeyException, CommunicationException,
			AuthorizationException {

		SignatureService signService =  new SignatureServerImpl();
		SignedData signedData;
		String sessionCookie;

		try {
			URL url = new URL(new StringBuffer().append(this.urlAdmin).append("/tsgestion/sessionId.jsp").toString());
			HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
			urlConn.setRequestMethod("GET");

			java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
			IOUtils.copy(urlConn.getInputStream(), b);
			
			signedData = signService.initSignedData(
					new java.io.ByteArrayInputStream(b.toString().trim().getBytes()), null);

			signedData.addSimpleSignature(privKeyChain, password);

			// Read from the same connection as the session id, so the cookie and the signed id
			// belong to the same server session.
			sessionCookie = urlConn.getHeaderField("Set-Cookie");
		} catch (UnrecoverableKeyException ukEx) {
			throw ukEx;
		} catch (IOException ioEx) {
			throw new CommunicationException(
					"Error recuperando el Id de sesi\u00F3n del servidor.", ioEx);
		}

		try {
			String partnerName = URLEncoder.encode(this.partnerName, "ISO-8859-1");
			String serviceName = URLEncoder.encode(this.tsServiceName, "ISO-8859-1");
			URL url = new URL(new StringBuffer().append(this.urlAdmin).append("/tsgestion/getSuscriptionInfo.do?partnerName=").append(partnerName).append("&serviceName=").append(serviceName).toString());
			HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
			urlConn.setRequestMethod("POST");
			// Sends back the session cookie so that the POST is handled in the session whose id
			// was signed.
			urlConn.setRequestProperty("Cookie", sessionCookie);
			urlConn.setDoInput(true);
			urlConn.setDoOutput(true);

			signService.saveSignedData(signedData,
					urlConn.getOutputStream());

			urlConn.connect();

			SAXParserFactory factory = SAXParserFactory.newInstance();
			// no resolver entidades externas de la respuesta remota
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser saxParser = factory.newSAXParser();
			XMLReader xmlReader = saxParser.getXMLReader();
			TSSuscriptionInfoContentHandler contentHandler = new TSSuscriptionInfoContentHandler(
					this);

			xmlReader.setContentHandler(contentHandler);

			InputSource inputSource = new InputSource(urlConn.getInputStream());

			xmlReader.parse(inputSource);

			if (contentHandler.getRemoteError())
				throw new RemoteSevereException(
						"Se ha producido un error en el servidor al consultar la informaci\u00f3n de suscripci\u00f3n");

			TimestampSuscriptionInfo result = contentHandler
					.getSuscriptionInfo();

			if (result == null)
				throw new AuthorizationException(
						"No tiene ninguna suscripcion activa con este servicio");

			return result;
		} catch (Exception ex) {
			if (ex instanceof CommunicationException) {
				throw (CommunicationException) ex;
			} else if (ex instanceof AuthorizationException) {
				throw (AuthorizationException) ex;
			} else {
				throw new CommunicationException(
						"Error al establecer la conexi\u00f3n", ex);
			}
		}
	}

	/**
	 * Start tags create or clear the subscription object and set the error flag, and end tags copy
	 * tag text into the current object.
	 */
	static class TSSuscriptionInfoContentHandler extends BasicContentHandler {

		final TimestampServerImpl timestampServer;

		TimestampSuscriptionInfoImpl tsSuscrInfo;
		boolean remoteError;

		TSSuscriptionInfoContentHandler(TimestampServerImpl timestampServer) {
			this.timestampServer = timestampServer;

			this.tsSuscrInfo = null;
			this.remoteError = false;
		}

		public TimestampSuscriptionInfo getSuscriptionInfo() {
			return tsSuscrInfo;
		}

		public boolean getRemoteError() {
			return remoteError;
		}

		public void doStartElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			// localName is empty when the parser is not namespace-aware, which is the
			// SAXParserFactory default, so qName is used instead.
			String eName = localName;
			if ("".equals(eName))
				eName = qName;

			// Each SUSCRIPTION_INFO start replaces any earlier object, so the last one in the
			// document is the one returned.
			if (eName.equals("SUSCRIPTION_INFO")) {
				tsSuscrInfo = new TimestampSuscriptionInfoImpl();
			} else if (eName.equals("ERROR")) {
				this.remoteError = true;
			} else if (eName.equals("NOT_SUSCRIBED")) {
				tsSuscrInfo = null;
			}
		}

		protected void doEndElement(String namespaceURI, String localName,
				String qName) {
			String eName = localName;
			if ("".equals(eName))
				eName = qName;
			try {
				// Dates are parsed as yyyy-MM-dd and counts as int; a malformed number throws
				// NumberFormatException, which ends the parse.
				if (eName.equals("NAME"))
					tsSuscrInfo.setName(getTagContents());
				else if (eName.endsWith("BEGIN"))
					tsSuscrInfo.setBegin(DateTimeUtils.getDate("yyyy-MM-dd", getTagContents()));
				else if (eName.equals("END"))
					tsSuscrInfo.setEnd(DateTimeUtils.getDate ("yyyy-MM-dd", getTagContents()));
				else if (eName.equals("MAX_TOKENS"))
					tsSuscrInfo.setMaxTimestampTokens(Integer
							.parseInt(getTagContents()));
				else if (eName.equals("AVAILABLE_TOKENS"))
					tsSuscrInfo.setAvailableTimestampTokens(Integer
							.parseInt(getTagContents()));
				else if (eName.equals("RENEWAL"))
					tsSuscrInfo.setType(Integer.parseInt(getTagContents()));
			} catch (ParseException pEx) {
				// ParseException is checked and cannot leave doEndElement, so it is rethrown as
				// the unchecked exception built by the server.
				throw timestampServer.buildIllegalStateException(pEx);
			}
		}
	}

	/**
	 * Collects the service name, its description and one responder per TS_RESP element, in
	 * document order, and flags ENOTARY_NOT_FOUND.
	 */
	static class TSServiceContentHandler extends BasicContentHandler {

		final TimestampServerImpl timestampServer;

		String name;
		String descr;
		List responders;
		boolean notFound;

		/**
		 * Handed to each responder built from a TS_RESP element.
		 */
		TimestampService tsService;

		TSServiceContentHandler(
				TimestampServerImpl timestampServer,
				TimestampService tsService) {
			this.timestampServer = timestampServer;

			this.name = "";
			this.descr = "";
			this.responders = new LinkedList();
			this.notFound = false;
			this.tsService = tsService;
		}

		public String getName() {
			return name;
		}

		public String getDescription() {
			return descr;
		}

		public List getResponders() {
			return responders;
		}

		public boolean getNotFound() {
			return notFound;
		}

		public void doStartElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			String eName = localName;
			if ("".equals(eName))
				eName = qName;

			if (eName.equals("ENOTARY_NOT_FOUND")) {
				notFound = true;
			}
		}

		protected void doEndElement(String namespaceURI, String localName,
				String qName) {
			String eName = localName;
			if ("".equals(eName))
				eName = qName;

			if (eName.equals("NAME"))
				this.name = getTagContents();
			else if (eName.endsWith("DESCRIPTION"))
				this.descr = getTagContents();
			else if (eName.equals("TS_RESP")) {
				// The text of each TS_RESP element is used as the responder URL.
				TimestampResponder tsResp = new HttpURLConnTimestampResponder(
						getTagContents(), tsService);
				this.responders.add(tsResp);
			}
		}
	}
}
