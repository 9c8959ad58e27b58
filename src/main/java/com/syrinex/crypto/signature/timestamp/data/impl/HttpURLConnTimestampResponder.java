package com.syrinex.crypto.signature.timestamp.data.impl;

import com.syrinex.crypto.certificate.data.PrivateKeyCertificateChain;
import com.syrinex.crypto.exception.AuthorizationException;
import com.syrinex.crypto.exception.BadFormatException;
import com.syrinex.crypto.exception.CommunicationException;
import com.syrinex.crypto.exception.RemoteSevereException;
import com.syrinex.crypto.signature.SignatureService;
import com.syrinex.crypto.signature.data.SignedData;
import com.syrinex.crypto.signature.server.SignatureServerImpl;
import com.syrinex.crypto.signature.timestamp.TimestampService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.UnrecoverableKeyException;
import java.util.logging.Level;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponse;

/**
 * Implements a TimestampResponder which connects with its server using an HttpURLConnection,
 * and thus using simple HTTP.
 *
 */
public class HttpURLConnTimestampResponder extends BasicTimestampResponder {

    /** Session Id used by the server. */
    private String sessionCookie = null;

    /**
     * Constructs a timestamp responder for which communication operations will
     * be performed against the TSA referenced by {@code url}.
     *
     * Note that this  constructor does not open any communication channel.
     * A further call to {@code connect()} is needed to achieve that.
     *
     * @param url the URL where the TSA associated with this responder is located.
     * @param tsService reference to the TSService to which this responder is bound.
     */
    public HttpURLConnTimestampResponder(String url, TimestampService tsService) {
        super(url, tsService);
    }

    /**
     * Logs into the TSA by signing the session content obtained from it with the
     * user's certificate and sending the signed data back.
     *
     * @param privKeyChain the certificate chain whose certificate matches the one at the TSA.
     * @param password   user's certificate password.
     *
     * @throws CommunicationException If an error is detected connecting to the service.
     * @throws UnrecoverableKeyException If the certificate content could not be used
     * 					to access user's certificate.
     * @throws AuthorizationException If the data provided is not associated to a valid user
     * 					in the server.
     */
    public void connect(PrivateKeyCertificateChain privKeyChain, char[] password)
                throws CommunicationException, UnrecoverableKeyException,
                    AuthorizationException {
        SignatureService signService = new SignatureServerImpl();
        SignedData signedData = null;
        String response = null;
        try {
            URL url = new URL(getURL() + "/sessionId.jsp");
            HttpURLConnection urlConn = (HttpURLConnection)url.openConnection();
            urlConn.setRequestProperty("Pragma", "no-cache");
            urlConn.setRequestMethod("GET");
            InputStream content = urlConn.getInputStream();
            signedData = signService.initSignedData(content, null);
            signedData.addSimpleSignature(privKeyChain, password);
            this.sessionCookie = urlConn.getHeaderField("Set-Cookie");
        } catch (IOException ioEx) {
            getLogger().log(Level.INFO, "Error connecting to TSU " + getURL(),
                                        ioEx);
            throw new CommunicationException("Error recuperando el Id de sesión del servidor.", ioEx);
        }
        try {
            // Encode with ISO-8859-1
            String encPartnerName = URLEncoder.encode(this.tsService.getPartnerName(), "ISO-8859-1");
            String encServiceName = URLEncoder.encode(this.tsService.getServiceName(), "ISO-8859-1");
            getLogger().info("Going to connect with certificate to TSU " + getURL());
            URL url = new URL(getURL() + "/slcRead.do?partnerName=" + encPartnerName +
                              "&serviceName=" + encServiceName);

            HttpURLConnection urlConn = (HttpURLConnection)url.openConnection();
            urlConn.setRequestMethod("POST");
            urlConn.setRequestProperty("Cookie", sessionCookie);
            urlConn.setDoInput(true);
            urlConn.setDoOutput(true);
            signService.saveSignedData(signedData, urlConn.getOutputStream());

            urlConn.connect();
            getLogger().finest("Connection established");

            ByteArrayOutputStream bOut = new ByteArrayOutputStream();

            IOUtils.copy(urlConn.getInputStream(), bOut);
            response = bOut.toString().trim();
            getLogger().finer("TSU response = " + response);
        } catch (Exception ex) {
            getLogger().log(Level.INFO, "Error connecting to TSU " + getURL(),
                                        ex);
            throw new CommunicationException("Error al establecer la conexión ", ex);
        }
        if (response.equals("<OK/>")) {
            this.connected = true;
        } else if (response.equals("<NOT_AUTHENTICATED/>") ||
                   response.equals("<NOT_AUTHORIZATED/>")) {
            throw new AuthorizationException("El usuario no está autorizado a utilizar el servicio de sellado de tiempo");
        } else {
            throw new CommunicationException("Se ha producido un error en el servidor al establecer la conexión");
        }
    }

    /**
     * Performs a login operation over the TSA, using the provided user/password data.
     *
     * @param username user's name.
     * @param password user's password.
     *
     * @throws CommunicationException If an error is detected connecting to the service end-point.
     * @throws AuthorizationException If the user is not valid in the TSA.
     */
    public void connect(String username, char[] password)
                throws CommunicationException, AuthorizationException {
        String response = null;
        URL url = null;
        try {
            // Encode the paras with ISO-8859-1
            String encPartnerName = URLEncoder.encode(this.tsService.getPartnerName(), "ISO-8859-1");
            String encServiceName = URLEncoder.encode(this.tsService.getServiceName(), "ISO-8859-1");
            String encUsername = URLEncoder.encode(String.valueOf(username), "ISO-8859-1");
            String encPassword = URLEncoder.encode(new String(password), "ISO-8859-1");
            getLogger().info("Going to connect with username/password to TSU " + getURL());
            url = new URL(getURL() + "/connectUsernamePassword.do?partnerName=" + encPartnerName +
                          "&serviceName=" + encServiceName);
            HttpURLConnection urlConn = (HttpURLConnection)url.openConnection();
            urlConn.setRequestProperty("Pragma", "no-cache");

            // The credentials go in the POST body, not in the URL
            urlConn.setRequestMethod("POST");
            urlConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=ISO-8859-1");
            urlConn.setDoOutput(true);
            urlConn.getOutputStream().write(("USERNAME=" + encUsername + "&PASSWORD=" + encPassword).getBytes("ISO-8859-1"));

            ByteArrayOutputStream bOut = new ByteArrayOutputStream();

            IOUtils.copy(urlConn.getInputStream(), bOut);
            getLogger().finest("Connection established");

            response = bOut.toString().trim();
            this.sessionCookie = urlConn.getHeaderField("Set-Cookie");
            getLogger().finer("TSU response = " + response);
        } catch (Exception ex) {
            getLogger().log(Level.INFO, "Error connecting to TSU " + getURL(),
                                        ex);
            throw new CommunicationException("Error al establecer la conexión (" + getURL() + ")",
                                             ex);
        }
        if (response.equals("<OK/>")) {
            this.connected = true;
        } else if (response.equals("<NOT_AUTHENTICATED/>") ||
                   response.equals("<NOT_AUTHORIZATED/>")) {
            throw new AuthorizationException("El usuario no está autorizado a utilizar el servicio de sellado de tiempo (" +
                                             response + ").\nURL:" + getURL());
        } else {
            throw new RemoteSevereException("Se ha producido un error en el servidor al establecer la conexión");
        }
    }

    /**
     * Closes the communication channel associated with this TimestampAuthority,
     * and thus canceling any authentication previously done.
     *
     */
    public void disconnect() {
        this.connected = false;
        try {
            URL url = new URL(getURL() + "/finishTSUSession.do");
            HttpURLConnection urlConn = (HttpURLConnection)url.openConnection();
            urlConn.setRequestMethod("GET");
            urlConn.setRequestProperty("Cookie", this.sessionCookie);
            ByteArrayOutputStream bOut = new ByteArrayOutputStream(100);
            IOUtils.copy(urlConn.getInputStream(), bOut);
        } catch (Exception ex) {
            getLogger().log(Level.INFO, "Error desconectando del servicio de Timestamping", ex);
        }
    }

    /**
     * Returns the TS response from the TSA after sending the TS request
     * to it through an HTTP POST.
     *
     * @param tsRequest request to be sent as a timestamp request.
     *
     * @return the TS response returned by the TSA.
     * @throws CommunicationException If an error is detected connecting to the server
     *  	or sending the request.
     * @throws BadFormatException If there is a problem with the format of data contained
     * 					in the signature response.
     */
    protected TimeStampResponse getTimeStampResponse(TimeStampRequest tsRequest)
                throws CommunicationException, BadFormatException {
        TimeStampResponse tsResp = null;
        HttpURLConnection urlConn = null;
        try {
            // Encode the paras with ISO-8859-1
            String encPartnerName = URLEncoder.encode(this.tsService.getPartnerName(), "ISO-8859-1");
            String encServiceName = URLEncoder.encode(this.tsService.getServiceName(), "ISO-8859-1");
            getLogger().fine("Going to get TS response from TSU " + getURL());
            URL url = new URL(getURL() + "/readTSReq.do?partnerName=" + encPartnerName +
                              "&serviceName=" + encServiceName);
            urlConn = (HttpURLConnection)url.openConnection();

            urlConn.setRequestMethod("POST");
            urlConn.setRequestProperty("Cookie", this.sessionCookie);
            urlConn.setDoInput(true);
            urlConn.setDoOutput(true);
            urlConn.getOutputStream().write(tsRequest.getEncoded());

            urlConn.connect();
            getLogger().finest("Connection established");
        } catch (Exception ex) {
            getLogger().log(Level.INFO, "Error getting TSToken from TSU " +
                                        getURL(), ex);
            throw new CommunicationException(ex);
        }
        try {
            tsResp = new TimeStampResponse(urlConn.getInputStream());
        } catch (Exception ex) {
            throw new BadFormatException(ex);
        }
        try {
            getLogger().finer("TS time = " +
                              tsResp.getTimeStampToken().getTimeStampInfo().getGenTime());
        } catch (Throwable t) {
            getLogger().log(Level.INFO,
                            "TS token obtained but no time could be read from it",
                            t);
        }
        return tsResp;
    }
}
