/*
 * Background loop that takes signatures queued in the shared timestampedElements list, attaches
 * OCSP responses for the configured certificate chain, and reports each signature back to the
 * MultiSignerImpl. Each pass drains the whole queue, fetches one set of responses for that batch
 * and adds the same responses to every signature in it. When the queue is empty it sleeps two
 * seconds before polling again. It stops once finish has been called.
 */
package com.syrinex.crypto.signature.utils.multisigner.impl;

import com.evintia.common.GenericBase;
import com.syrinex.crypto.certificate.data.CertificateChain;
import com.syrinex.crypto.certificate.status.OCSPService;
import com.syrinex.crypto.certificate.status.data.OCSPResponseCertificateChain;
import com.syrinex.crypto.certificate.status.server.OCSPServerImpl;
import com.syrinex.crypto.exception.CommunicationException;
import com.syrinex.crypto.signature.data.SignatureCertificateChain;
import com.syrinex.crypto.signature.data.SignedData;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;

public class OCSPRunnable extends GenericBase implements Runnable{
  OCSPService ocspService;
  List timestampedElements;
  CertificateChain certChainToCheck;
  /**
   * Set from another thread by finish and checked at the top of each pass, so the loop ends after
   * its current sleep or batch.
   */
  volatile boolean finish;
  MultiSignerImpl multiSigner;
  /**
   * Counts elements handled; reset by init and at the start of run.
   */
  int processed;

  public OCSPRunnable(MultiSignerImpl multiSigner, List timestampedElements, CertificateChain certChainToCheck){
    this.timestampedElements = timestampedElements;
    this.ocspService = OCSPServerImpl.getOCSPService();
    this.certChainToCheck = certChainToCheck;
    this.multiSigner = multiSigner;
  }

  public OCSPRunnable(MultiSignerImpl multiSigner, List timestampedElements){
    this(multiSigner, timestampedElements, null);
  }

  public void finish(){
    finish = true;
  }

  public List getSignedDatas(){
    List result = null;
    // Locks the synchronized list's own monitor so draining is atomic with respect to producers.
    // Returns null, not an empty list, when nothing is queued.
    synchronized(timestampedElements){
      if(timestampedElements.size() > 0){
        result = new LinkedList();
        while(timestampedElements.size() > 0)
          result.add(timestampedElements.remove(0));
      }
    }
    return result;
  }

  public List getOCSPResponses() throws CommunicationException{
    List result = new LinkedList();
    CertificateChain certToCheck = certChainToCheck;
    // Walks up the issuer chain and queries once per level except the last. Example: a
    // 3-certificate chain gives queries at lengths 3 and 2 and stops at 1, yielding two responses.
    while(certToCheck.getMainCertificateChain().length > 1){
      OCSPResponseCertificateChain ocspRespCertChain = null;
      try{
        ocspRespCertChain = ocspService.checkCertificatesStatus(new CertificateChain[]{certToCheck});
      }
      catch(Throwable t){
        getLogger().log(Level.WARNING, "Could not retrieve OCSP response, leaving signature without it", t);
      }
      // A failed query leaves null in its slot; run skips nulls when attaching.
      result.add(ocspRespCertChain);
      certToCheck = certToCheck.getIssuerCertificateChain();
    }
    return result;
  }

  public void init(){
    processed = 0;
  }

  public void run(){
    processed = 0;
    while(!finish){
      List signedDatas = null;
      // Cleared only after the whole batch succeeds, so any throwable makes the finally block
      // report each drained element as an error.
      boolean error = true;
      try{
        signedDatas = getSignedDatas();
        if(signedDatas == null)
          Thread.sleep(2000);
        else{
          // Without a chain to check, a drained batch is reported as completed with no status
          // attached.
          if(certChainToCheck != null){
            List ocspResps = getOCSPResponses();
            Iterator signedDatasIt = signedDatas.iterator();
            while(signedDatasIt.hasNext()){
              IndexedSignedData signedData = (IndexedSignedData)signedDatasIt.next();
              SignatureCertificateChain signature = signedData.getSignature();
              Iterator ocspRespsIt = ocspResps.iterator();
              while(ocspRespsIt.hasNext()){
                OCSPResponseCertificateChain ocspRespCertChain = (OCSPResponseCertificateChain)ocspRespsIt.next();
                if(ocspRespCertChain != null)
                  signature.addCertificateStatusAttribute(ocspRespCertChain);
              }
            }
          }
        }
        error = false;
      }
      catch(Throwable ex){
        getLogger().log(Level.WARNING, "Error obteniendo información de estado", ex);
      }
      finally{
        // Each drained element is reported exactly once as the single range [index, index+1),
        // which is what sign counts toward its total. An empty-queue pass reports nothing.
        if(signedDatas != null){
          if(error){
            Iterator signedDatasIt = signedDatas.iterator();
            while(signedDatasIt.hasNext()){
              IndexedSignedData signedData = (IndexedSignedData)signedDatasIt.next();
              multiSigner.processError(signedData.getIndex(), signedData.getIndex() + 1);
            }
          }
          else{

              Iterator signedDatasIt = signedDatas.iterator();
              while(signedDatasIt.hasNext()){
                IndexedSignedData signedData = (IndexedSignedData)signedDatasIt.next();
                SignedData[] signedDatasArray = new SignedData[1];
                signedDatasArray[0] = signedData.getSignedData(); 
                multiSigner.processCompleted(signedData.getIndex(), signedData.getIndex() + 1, signedDatasArray);
              }
            
          }
          processed += signedDatas.size();
        }
      }
    }
  }
}
