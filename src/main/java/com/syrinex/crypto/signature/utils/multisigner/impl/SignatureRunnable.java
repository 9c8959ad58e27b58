/*
 * Signs each element of a content batch with one private key and password, on the thread that
 * calls run(). setContentToSign must be called first: it sets the content and sizes the result
 * array, and run() reads both. Each signed element is wrapped with its index and signature and
 * added to the signedElements list given at construction. A failure on one element is logged and
 * reported to the multiSigner, and the loop goes on with the next element.
 */
package com.syrinex.crypto.signature.utils.multisigner.impl;

import com.evintia.common.GenericBase;
import com.syrinex.crypto.certificate.data.PrivateKeyCertificateChain;
import com.syrinex.crypto.signature.SignatureService;
import com.syrinex.crypto.signature.content.data.Content;
import com.syrinex.crypto.signature.data.SignatureCertificateChain;
import com.syrinex.crypto.signature.data.SignedData;

import java.util.List;
import java.util.logging.Level;

public class SignatureRunnable extends GenericBase implements Runnable {

    List signedElements;
    Content[] content;
    SignedData[] result;
    SignatureService signService;
    PrivateKeyCertificateChain privKey;
    char[] password;
    MultiSignerImpl multiSigner;

    /**
     * Crea una nueva instancia
     * @param privKey clave privada y certificados del firmante
     * @param password clave de la clave privada
     */
    public SignatureRunnable(MultiSignerImpl multiSigner, List signedElements, SignatureService signService,
            PrivateKeyCertificateChain privKey, char[] password) {
        this.signedElements = signedElements;
        this.signService = signService;
        this.privKey = privKey;
        this.password = password;
        this.multiSigner = multiSigner;
    }

    /**
     * Replaces any earlier result array with one null slot per element, so result[i] always
     * matches content[i].
     */
    public void setContentToSign(Content[] content) {
        this.content = content;
        result = new SignedData[content.length];
    }

    /**
     * firma todos los elementos de content
     * @see Runnable#run()
     */
    public void run() {
        for (int i = 0; i < content.length; i++) {
            try {
                SignedData signedData;
                // Content that is already SignedData is reused as it is, so the new signature is
                // added to it rather than to a fresh container.
                if (content[i] instanceof SignedData) {
                    signedData = (SignedData) content[i];
                } else {
                    signedData = signService.initSignedData(content[i]);
                }
                // Stored before signing, so result[i] holds the container even if
                // addSimpleSignature later throws; the catch then clears it.
                result[i] = signedData;
                SignatureCertificateChain signature = signedData.addSimpleSignature(privKey, password);
                //anyade el elemento al listado
                IndexedSignedData indexedSignedData = new IndexedSignedData(i, signedData, signature);
                signedElements.add(indexedSignedData);
            } catch (Exception ex) {
                getLogger().log(Level.WARNING, new StringBuffer("Error firmando el elemento # ").append(i).append(" del bloque de firmas múltiples").toString(), ex);
                //notify about the signature error in the content[i] element
                multiSigner.processError(i, i + 1);
                // A null slot in the result marks this element as failed.
                result[i] = null;
            }
        }
    }

    public SignedData[] getResult() {
        return result;
    }
}
