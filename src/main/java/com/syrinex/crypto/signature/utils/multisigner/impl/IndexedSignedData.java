/*
 * Pairs a signed result with its signature chain and with the position of its content in the array
 * given to sign. OCSPRunnable uses that index to report the result for exactly that position.
 */
package com.syrinex.crypto.signature.utils.multisigner.impl;

import com.syrinex.crypto.signature.data.SignatureCertificateChain;
import com.syrinex.crypto.signature.data.SignedData;

public class IndexedSignedData {

  int index;
  SignedData signedData;
  SignatureCertificateChain signature;

  public IndexedSignedData(int index, SignedData signedData, SignatureCertificateChain signature){
    this.index = index;
    this.signedData = signedData;
    this.signature = signature;
  }
  public SignedData getSignedData(){
    return signedData;
  }
  public int getIndex(){
    return index;
  }
  public SignatureCertificateChain getSignature(){
    return signature;
  }
}
