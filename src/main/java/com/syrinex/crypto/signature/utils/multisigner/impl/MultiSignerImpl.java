/*
 * Runs a multi-signing job on worker threads that it starts and coordinates. initialize stores the
 * key and credentials, starts one timestamp thread per responder and one OCSP thread, and prepares
 * the signer runnable. sign must come after initialize, and each call starts a fresh signer
 * thread. Workers report each content index back through processCompleted or processError, and
 * sign polls the resulting processed count before returning the signer's result. finalize asks the
 * timestamp and OCSP runnables to stop.
 */
package com.syrinex.crypto.signature.utils.multisigner.impl;

import com.evintia.common.GenericBase;
import com.syrinex.crypto.certificate.data.PrivateKeyCertificateChain;
import com.syrinex.crypto.exception.CommunicationException;
import com.syrinex.crypto.signature.SignatureService;
import com.syrinex.crypto.signature.content.data.Content;
import com.syrinex.crypto.signature.data.SignedData;
import com.syrinex.crypto.signature.timestamp.TimestampService;
import com.syrinex.crypto.signature.timestamp.data.TimestampResponder;
import com.syrinex.crypto.signature.utils.multisigner.MultiSigner;
import com.syrinex.crypto.signature.utils.multisigner.MultiSignerListener;
import com.syrinex.crypto.signature.utils.multisigner.SignedListener;

import java.security.UnrecoverableKeyException;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

public class MultiSignerImpl extends GenericBase implements MultiSigner{
  SignatureService signService;
  TimestampService tsService;
  List signedElements;
  List timestampedElements;
  List tsRespsActive;
  SignatureRunnable signRunnable;
  OCSPRunnable ocspRunnable;
  /**
   * Changed only inside the synchronized report methods but read without a lock by the polling
   * loop in sign, hence volatile.
   */
  volatile int processed;
  PrivateKeyCertificateChain privKey;
  char[] password;
  String tsUsername;
  char[] tsPassword;
  MultiSignerListener multiSignerListener;
  SignedListener signedListener;
  private Collection completedSignedData;

  /**
   * Constructor.
   * @param signService the SignatureService to use
   * @param tsService the TimestampService to use for long-term signatures. Can be <code>null</code>
  */
  public MultiSignerImpl(SignatureService signService, TimestampService tsService){
    this.signService = signService;
    this.tsService = tsService;
    // signedElements is handed to the signer and to every timestamp runnable, and
    // timestampedElements to every timestamp runnable and to the OCSP runnable, so these
    // synchronized lists are the hand-off points between threads.
    signedElements = Collections.synchronizedList(new LinkedList());
    timestampedElements = Collections.synchronizedList(new LinkedList());
    // Copy-on-write so that sign can read its size and finalize can iterate it while
    // removeTSRunnable is called from other threads.
    tsRespsActive = new CopyOnWriteArrayList();
    // Holds only the results of the current sign call, because sign clears it first;
    // getBlockCompletedSignedData returns this same list, not a copy.
    completedSignedData = Collections.synchronizedList(new LinkedList());
  }

  public SignatureService getSignatureService(){
    return signService;
  }

  public TimestampService getTimestampService(){
    return tsService;
  }

  public PrivateKeyCertificateChain getPrivKey(){
    return privKey;
  }

  public char[] getPrivKeyPassword(){
    return password;
  }

  public String getTSUsername(){
    return tsUsername;
  }

  public char[] getTSPassword(){
    return tsPassword;
  }

  public void initialize(PrivateKeyCertificateChain privKey, char[] password, String tsUsername, char[] tsPassword) throws UnrecoverableKeyException, CommunicationException{
    this.privKey = privKey;
    this.password = password;
    this.tsUsername = tsUsername;
    this.tsPassword = tsPassword;
    // Runs before any thread is started, so if it throws, initialize leaves no workers running.
    privKey.changePassword(password, password);
    // Pre-sized to one null entry: if getResponders throws (including when tsService is null) or
    // returns null, exactly one timestamp runnable is still started, with a null responder.
    TimestampResponder[] tsResps = new TimestampResponder[1];
    try {
        tsResps = tsService.getResponders();
    }
    catch(Throwable t){
      getLogger().log(Level.INFO, "Error al preparar firma de larga duración, se retornará siempre firma simple", t);
    }
    if(tsResps == null)
        tsResps = new TimestampResponder[1];
    for(int i = 0; i < tsResps.length; i++){
      TimestampResponder tsResp = tsResps[i];
      TimestampRunnable tsRunnable = new TimestampRunnable(this, signedElements, timestampedElements, tsResp);
      tsRespsActive.add(tsRunnable);
      Thread tsThread = new Thread(tsRunnable);
      // Threads are named "TS 0", "TS 1" and so on, one per responder.
      tsThread.setName(new StringBuffer("TS ").append(i).toString());
      tsThread.start();
    }
    // Built here but not started; each sign call runs it on a new thread.
    signRunnable = new SignatureRunnable(this, signedElements, this.signService, privKey, password);
    // Only an internal key gives the OCSP runnable a chain to check; with null it fetches no
    // status and only reports completions.
    if(privKey.isInternal())
      ocspRunnable = new OCSPRunnable(this, timestampedElements, privKey);
    else
      ocspRunnable = new OCSPRunnable(this, timestampedElements, null);
    Thread ocspThread = new Thread(ocspRunnable);
    ocspThread.setName("OCSP");
    ocspThread.start();
  }

  public void initialize(PrivateKeyCertificateChain privKey, char[] password) throws UnrecoverableKeyException, CommunicationException{
    initialize(privKey, password, null, null);
  }

  public void removeTSRunnable(TimestampRunnable tsRunnable){
    tsRespsActive.remove(tsRunnable);
  }


  public void setSignedListener(SignedListener signedListener){
      this.signedListener = signedListener;
  }

  /**
   * Synchronized with processError so listeners see one report at a time and increments of
   * processed do not interleave.
   */
  public synchronized void processCompleted(int init, int end, SignedData[] signedDatas){
    if(multiSignerListener != null){
      try{
        multiSignerListener.completed(init, end, signedDatas);
      }
      catch(Throwable t){
        getLogger().log(Level.WARNING, "Could not inform listener about signature completion", t);
      }
    }
    // Gets only init and the first element, which covers every result when each report holds a
    // single one, as OCSPRunnable's reports do.
    if(signedListener != null){
        try{
            signedListener.completed(init, signedDatas[0]);
        }
        catch(Throwable t){
            getLogger().log(Level.WARNING, "Could not inform listener about signature completion", t);

        }
    }
    for(int i = 0; i <signedDatas.length;i++){
        completedSignedData.add(signedDatas[i]);
    }
    // sign() waits until this count equals the number of contents, so every index must be reported
    // exactly once, whether completed or failed; it is counted once its results are added.
    processed += (end - init);
  }

  /**
   * Listener failures are ignored here so the range is still counted and sign can finish.
   */
  public synchronized void processError(int init, int end){
    try{
      if(multiSignerListener != null)
        multiSignerListener.error(init, end);
    }
    catch(Throwable t){
    }
    if(signedListener != null){
        for(int i = init; i< end; i++){
            try{
                signedListener.error(i);
            }
            catch(Throwable t){
            }
        }

    }
    
    processed += (end - init);
  }

  public SignedData[] sign(Content[] content, MultiSignerListener multiSignerListener){
     
    completedSignedData.clear();         
    this.multiSignerListener = multiSignerListener;
    // Reset before the signer thread starts, so reports from this call count from zero.
    processed = 0;
    
    // A failure here is logged and signing still goes ahead.
    try{
      ocspRunnable.init();
    }
    catch(Throwable t){
      getLogger().log(Level.INFO, "Error al realizar firma de larga duración, retornando firma simple", t);
    }
    signRunnable.setContentToSign(content);
    Thread signerThread = new Thread(signRunnable);
    signerThread.setName("Signer");
    signerThread.start();

    
    // Polls once a second. With 3 contents it exits after three single-index reports raise
    // processed to 3; with an empty array it returns at once.
    while(processed != content.length){
      try{
        Thread.sleep(1000);
        // If every timestamp runnable has removed itself, no further reports are expected, so the
        // signer is interrupted and whatever result it holds is returned.
        if(tsRespsActive.size() == 0){
          signerThread.interrupt();
          break;
        }
      }
      catch(InterruptedException ex){
        getLogger().log(Level.WARNING, "Thread de firma múltiple interrumpido");
      }
    }
    return signRunnable.getResult();
  }

  public SignedData[] sign(Content[] content){
    return sign(content, null);
  }
  
  /**
   * Only sets stop flags; it neither waits for the threads to end nor touches the signer thread.
   */
  public void finalize() {
    Iterator tsRespIt = tsRespsActive.iterator();
    while(tsRespIt.hasNext()){
      TimestampRunnable tsRunnable = (TimestampRunnable)tsRespIt.next();
      tsRunnable.finish();
    }
    ocspRunnable.finish();
  }
  
  public Collection getBlockCompletedSignedData(){
    return completedSignedData;
  }
}
