/*
 * Runs a worker loop that takes signed elements from the front of the signedElements list and
 * moves them to timestampedElements. When a responder is set, each signature gets a timestamp
 * token first. When the list is empty the loop sleeps for one second and polls again. It stops
 * only when finish() is called or something is thrown. On a throw, the element in hand goes back
 * onto signedElements and the worker removes itself from the multiSigner. The responder is
 * disconnected in every case.
 */
package com.syrinex.crypto.signature.utils.multisigner.impl;

import com.evintia.common.GenericBase;
import com.syrinex.crypto.exception.AuthorizationException;
import com.syrinex.crypto.exception.CommunicationException;
import com.syrinex.crypto.signature.data.SignatureCertificateChain;
import com.syrinex.crypto.signature.timestamp.data.TimestampResponder;
import com.syrinex.crypto.signature.timestamp.data.TimestampTokenCertificateChain;

import java.security.UnrecoverableKeyException;
import java.util.List;
import java.util.logging.Level;

public class TimestampRunnable extends GenericBase implements Runnable {

    TimestampResponder tsResp;
    List signedElements;
    List timestampedElements;
    /**
     * Volatile so a finish() call from another thread is seen by the loop. The flag is checked
     * only between elements, so after finish() the loop can still handle one element or finish a
     * one-second sleep.
     */
    volatile boolean finish = false;
    MultiSignerImpl multiSigner;

    /**
     * constructor
     * @param timestampedElements Lista con los IndexedSignedDatas sellados
     * puede lanzarse en varias intancias del proceso de sellado en paralelo
     */
    public TimestampRunnable(MultiSignerImpl multiSigner, List signedElements, List timestampedElements, TimestampResponder tsResp) {
        this.tsResp = tsResp;
        this.signedElements = signedElements;
        this.timestampedElements = timestampedElements;
        this.multiSigner = multiSigner;
    }

    /**
     * Removes the head while holding the list's lock, so parallel workers never take the same
     * element. Returns null when the list is empty.
     */
    public IndexedSignedData getSignedData() {
        IndexedSignedData result = null;
        synchronized (signedElements) {
            if (signedElements.size() > 0) {
                result = (IndexedSignedData) signedElements.remove(0);
            }
        }
        return result;
    }

    public void finish() {
        finish = true;
    }

    /**
     * Does nothing without a responder. When a timestamp username is set, it logs in with that
     * username and password; otherwise it uses the signer's private key and key password.
     */
    public void connect() throws AuthorizationException, CommunicationException, UnrecoverableKeyException {
        if (tsResp != null) {
            if (multiSigner.getTSUsername() != null) {
                tsResp.connect(multiSigner.getTSUsername(), multiSigner.getTSPassword());
            } else {
                tsResp.connect(multiSigner.getPrivKey(), multiSigner.getPrivKeyPassword());
            }
        }
    }

    public void run() {
        IndexedSignedData signedData = null;
        try {
            while (!finish) {
                //protect from concurrent access...
                signedData = getSignedData();
                if (signedData == null) {
                    Thread.sleep(1000);
                    //seems that the content is not still signed. wait
                    continue;
                }
                // With no responder, elements pass to timestampedElements without a timestamp
                // token.
                if (tsResp != null) {
                    if (!tsResp.isConnected()) {
                        connect();
                    }
                    SignatureCertificateChain signature = signedData.getSignature();
                    // The token is requested over the signature value and then attached to that
                    // signature as an attribute.
                    TimestampTokenCertificateChain tsToken = tsResp.requestTSToken(signature.getSignature());
                    signature.addTimestampTokenAttribute(tsToken);
                }
                timestampedElements.add(signedData);
            }
        } catch (Throwable ex) {
            String responderUrl = "null";
            if (tsResp != null) {
                responderUrl = tsResp.getURL();
            }
            getLogger().log(Level.WARNING, new StringBuffer("Error en sellado de tiempo ").append(responderUrl).toString(), ex);
            if (signedData != null) {
                // Appended at the end of the list, so another worker can retry this element later.
                signedElements.add(signedData);
            }
            // This worker then ends, because the catch is outside the loop.
            multiSigner.removeTSRunnable(this);
        } finally {
            if (tsResp != null) {
                tsResp.disconnect();
            }
        }
    }
}
