package com.syrinex.crypto.signature.utils.multisigner;

import com.syrinex.crypto.certificate.data.PrivateKeyCertificateChain;
import com.syrinex.crypto.exception.CommunicationException;
import com.syrinex.crypto.signature.SignatureService;
import com.syrinex.crypto.signature.content.data.Content;
import com.syrinex.crypto.signature.data.SignedData;
import com.syrinex.crypto.signature.timestamp.TimestampService;

import java.security.UnrecoverableKeyException;
import java.util.Collection;

/**
  Interface that defines the services for multiple signing. <br>
  Abstraction over SignatureSpis
  */
public interface MultiSigner{
  /**
   * Gets the associated SignatureService
  */
  public SignatureService getSignatureService();

  /**
   * Gets the associated TimestampService
  */
  public TimestampService getTimestampService();


  /**
   * In MultiSignerImpl this collection is cleared at the start of each sign call and filled as
   * items complete. It can therefore be read while signing is still in progress.
   */
  public Collection getBlockCompletedSignedData();
  
  /**
   * Initializes this MultiSigner
   * @param privKey the PrivateKeyCertificateChain which will sign each data in sign() method
   * @param password the password of the PrivateKeyCertificateChain
   * @throws UnrecoverableKeyException if the password is not correct
   * @throws CommunicationException if an error occurs accessing to the TimestampResponders
  */
  public void initialize(PrivateKeyCertificateChain privKey, char[] password) throws UnrecoverableKeyException, CommunicationException;

  /**
   * Initializes this MultiSigner using TSA authentication
   * @param privKey the PrivateKeyCertificateChain which will sign each data in sign() method
   * @param password the password of the PrivateKeyCertificateChain
   * @param tsUsername the username to use in TimestampService
   * @param tsPassword the password to use in TimestampService
   * @throws UnrecoverableKeyException if the password is not correct
   * @throws CommunicationException if an error occurs accessing to the TimestampResponders
  */
  public void initialize(PrivateKeyCertificateChain privKey, char[] password, String tsUsername, char[] tsPassword) throws UnrecoverableKeyException, CommunicationException;

  /**
   * Signs multiple data. All data is signed and added long-term data, if available, in parallel. The timestamp tokens shall be retrieved concurrently,
   * and the OCSP request shall be sent at the maximum rate possible.
   * @param data the Content of data to sign
   * @return an array of SignedData (in the same order as the data Content provided as argument)
  */
  public SignedData[] sign(Content[] data);

  /**
   * In MultiSignerImpl this listener is told about each item by its index, with one SignedData per
   * completion, and about each failed index on its own.
   */
  public void setSignedListener(SignedListener signedListener);
  /**
   * Multiple signing method that receives notification in a set of signatures is finished
   * @param data the Content of data to sign
   * @param listener the listener of signing progress. It's not mandatory you must to implement
   * @return an array of SignedData (in the same order as the data Content provided as argument)
  */
  public SignedData[] sign(Content[] data, MultiSignerListener listener);

  /**
   * In implementations this also overrides Object.finalize, so it may be invoked by garbage
   * collection as well as directly. It stops the worker threads started by initialize.
   */
  public void finalize();

}
