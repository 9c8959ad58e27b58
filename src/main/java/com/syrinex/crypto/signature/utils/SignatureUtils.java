package com.syrinex.crypto.signature.utils;

import com.evintia.utils.ResourceUtils;
import com.syrinex.crypto.CryptoServiceProvider;
import com.syrinex.crypto.certificate.ca.CACertificateStoreService;
import com.syrinex.crypto.certificate.ca.exception.ChainValidityException;
import com.syrinex.crypto.certificate.data.CertificateChain;
import com.syrinex.crypto.certificate.data.PrivateKeyCertificateChain;
import com.syrinex.crypto.certificate.status.OCSPService;
import com.syrinex.crypto.certificate.status.data.CRLCertificateChain;
import com.syrinex.crypto.certificate.status.data.CertificateStatus;
import com.syrinex.crypto.certificate.status.data.CertificateStatusCertificateChain;
import com.syrinex.crypto.certificate.status.data.GoodStatus;
import com.syrinex.crypto.certificate.status.data.OCSPResponseCertificateChain;
import com.syrinex.crypto.certificate.status.data.RevokedStatus;
import com.syrinex.crypto.certificate.status.server.OCSPServerImpl;
import com.syrinex.crypto.exception.AuthorizationException;
import com.syrinex.crypto.exception.CommunicationException;
import com.syrinex.crypto.signature.SignatureService;
import com.syrinex.crypto.signature.data.SignatureCertificateChain;
import com.syrinex.crypto.signature.timestamp.TimestampService;
import com.syrinex.crypto.signature.timestamp.data.TimestampResponder;
import com.syrinex.crypto.signature.timestamp.data.TimestampTokenCertificateChain;
import com.syrinex.crypto.signature.utils.multisigner.MultiSigner;
import com.syrinex.crypto.signature.utils.multisigner.impl.MultiSignerImpl;

import java.util.Date;
import java.util.logging.Level;

import org.bouncycastle.asn1.x509.CRLReason;

/**
  This class implements some common operations on SignatureCertificateChains
*/
public class SignatureUtils{
  /**
   * Value of #checkIdentity in case of the identity is OK
   */
  public static final int IDENTITY_OK = 0;
  /**
   * Value of #checkIdentity in case of the identity has expired
   */
  public static final int IDENTITY_EXPIRED = 1;
  /**
   * Value of #checkIdentity in case of the identity has been revoked
   */
  public static final int IDENTITY_REVOKED = 2;
  /**
   * Value of #checkIdentity in case of the identity validity is unknown
   */
  public static final int IDENTITY_UNKNOWN = 3;
  /**
   * Value of #checkidentity in the case that information about the signature could not be retrieved
   */
  public static final int IDENTITY_NOT_ACCESIBLE = -1;


  /**
    * Adds a TimeStamp to a SignatureCertificateChain
    * @param tsService the TimestampService which will provide the timestamp
    * @param privKey the PrivateKeyCertificateChain used to connect to the TimestampResponders
    * @param password the password of the PrivateKeyCertificateChain object
    * @return the TimestampTokenCertificateChain with the TimeStamp of the SignatureCertificateChain
    * @throws AuthorizationException if the password is incorrect
    * @throws CommunicationException if the TimeStampResponders could not be accessed
  */
  public static TimestampTokenCertificateChain addTimestamp(SignatureCertificateChain signature, TimestampService tsService, PrivateKeyCertificateChain privKey, char[] password) throws AuthorizationException, CommunicationException{
    // Passing null TS credentials makes the responder connect with the private key chain instead.
    return addTimestamp(signature, tsService, privKey, password, null, null);
  }

  /**
    * Adds a TimeStamp to a SignatureCertificateChain
    * @param tsService the TimestampService which will provide the timestamp
    * @param tsUsername the username for accessing the TimestampService
    * @param tsPassword the password for accessing the TimestampService
    * @return the TimestampTokenCertificateChain with the TimeStamp of the SignatureCertificateChain
    * @throws AuthorizationException if the password is incorrect
    * @throws CommunicationException if the TimeStampResponders could not be accessed
  */
  public static TimestampTokenCertificateChain addTimestamp(SignatureCertificateChain signature, TimestampService tsService, String tsUsername, char[] tsPassword) throws AuthorizationException, CommunicationException{
    // Passing a null private key makes the responder authenticate with the username and password.
    return addTimestamp(signature, tsService, null, null, tsUsername, tsPassword);
  }

  /**
    * Requests a TimeStamp of a certain data
    * @param tsService the TimestampService which will provide the timestamp
    * @param privKey the PrivateKeyCertificateChain used to connect to the TimestampResponders
    * @param password the password of the PrivateKeyCertificateChain object.
    * @return the TimestampTokenCertificateChain representing the TimeStamp of the current data and the TimestampService identity information
    * @throws AuthorizationException if the password is incorrect
    * @throws CommunicationException if the TimeStampResponders could not be accessed
  */
  public static TimestampTokenCertificateChain requestTSToken(byte[] dataToTimestamp, TimestampService tsService, PrivateKeyCertificateChain privKey, char[] password) throws AuthorizationException, CommunicationException{
    return requestTSToken(dataToTimestamp, tsService, privKey, password, null, null);
  }

  /**
    * Requests a TimeStamp of a certain data
    * @param tsService the TimestampService which will provide the timestamp
    * @param tsUsername the username for accessing the TimestampService
    * @param tsPassword the password for accessing the TimestampService
    * @return the TimestampTokenCertificateChain representing the TimeStamp of the current data and the TimestampService identity information
    * @throws AuthorizationException if the password is incorrect
    * @throws CommunicationException if the TimeStampResponders could not be accessed
  */
  public static TimestampTokenCertificateChain requestTSToken(byte[] dataToTimestamp, TimestampService tsService, String tsUsername, char[] tsPassword) throws AuthorizationException, CommunicationException{
    return requestTSToken(dataToTimestamp, tsService, null, null, tsUsername, tsPassword);
  }

  /**
    * Requests a TimeStamp of a certain data
    * @param tsService the TimestampService which will provide the timestamp
    * @param privKey the PrivateKeyCertificateChain used to connect to the TimestampResponders
    * @param password the password of the PrivateKeyCertificateChain object.
    * @param tsUsername the username for accessing the TimestampService
    * @param tsPassword the password for accessing the TimestampService
    * @return the TimestampTokenCertificateChain representing the TimeStamp of the current data and the TimestampService identity information
    * @throws AuthorizationException if the password is incorrect
    * @throws CommunicationException if the TimeStampResponders could not be accessed
  */
  private static TimestampTokenCertificateChain requestTSToken(byte[] dataToTimestamp, TimestampService tsService, PrivateKeyCertificateChain privKey, char[] password, String tsUsername, char[] tsPassword) throws AuthorizationException, CommunicationException{
    // Tries the responders in the order the service returns them and stops at the first token
    // obtained. An empty responder array goes straight to the CommunicationException below.
    TimestampTokenCertificateChain tsTokenCertChain = null;
    TimestampResponder[] tsResponders = tsService.getResponders();
    int i = 0;
    // Only move on to the next responder when the current one fails
    while(i < tsResponders.length && tsTokenCertChain == null){
      TimestampResponder tsResponder = tsResponders[i];
      try{
        // A non-null username selects username and password authentication, even when a private
        // key was also given.
        if(tsUsername != null)
          tsResponder.connect(tsUsername, tsPassword);
        else
          tsResponder.connect(privKey, password);
        tsTokenCertChain = tsResponder.requestTSToken(dataToTimestamp);
      }
      catch(AuthorizationException ex){
        // A rejected credential aborts the whole search instead of trying the next responder,
        // because the same credential would be used for all of them.
        throw ex;
      }
      catch(Exception ex){
        // Any other failure is only logged, and the loop advances to the next responder.
        ResourceUtils.getLogger().log(Level.INFO, "Error al realizar firma de larga duraci\u00f3n", ex);
        i++;
      }
      finally{
        // Runs on success and on failure, so a responder is never left connected between attempts.
        if(tsResponder.isConnected())
          tsResponder.disconnect();
      }
    }
    if(tsTokenCertChain == null)
      throw new CommunicationException("No TimestampResponders available");
    return tsTokenCertChain;
  }

  private static TimestampTokenCertificateChain addTimestamp(SignatureCertificateChain signature, TimestampService tsService, PrivateKeyCertificateChain privKey, char[] password, String tsUsername, char[] tsPassword) throws AuthorizationException, CommunicationException{
    // The timestamp covers the signature value bytes, not the signed content. getSignatureDate
    // checks tokens against the same bytes.
    TimestampTokenCertificateChain tsTokenCertChain = requestTSToken(signature.getSignature(), tsService, privKey, password, tsUsername, tsPassword);
    signature.addTimestampTokenAttribute(tsTokenCertChain);
    return tsTokenCertChain;
  }

  /**
   * A refused or unreachable time-stamp service is thrown to the caller; any other failure is
   * logged here and not propagated. The signature is then returned as a simple one, or with only
   * the timestamp if just the status step failed.
   */
  private static void convertToLongTerm(SignatureCertificateChain signature, TimestampService tsService, PrivateKeyCertificateChain privKey, char[] password, String tsUsername, char[] tsPassword) throws CommunicationException, AuthorizationException{
    try{
      TimestampTokenCertificateChain tsTokenCertChain = addTimestamp(signature, tsService, privKey, password, tsUsername, tsPassword);
      OCSPService ocspService = OCSPServerImpl.getOCSPService();
      try{
        CertificateChain certToCheck = signature;
        // Walks from the signer chain up through its issuers. It stops while the chain still has
        // more than one certificate, so the root itself is never queried. For example, a chain of
        // 3 certificates gives at most 2 OCSP requests.
        while(certToCheck.getMainCertificateChain().length > 1){
          OCSPResponseCertificateChain ocspRespCertChain = ocspService.checkCertificatesStatus(new CertificateChain[]{certToCheck});
          // A status dated before the timestamp is not stored and ends the walk, so issuers above
          // it get no status either.
          if(ocspRespCertChain.getStatus(certToCheck).getStatusDate().before(tsTokenCertChain.getTimestamp()))
           break;
          signature.addCertificateStatusAttribute(ocspRespCertChain);
          certToCheck = certToCheck.getIssuerCertificateChain();
         }
      }
      catch(Exception ex){
        // An OCSP failure keeps the timestamp already added and whatever statuses were stored
        // before it.
        ex.printStackTrace();
      }
    }
    catch(CommunicationException ex){
      throw ex;
    }
    catch(AuthorizationException ex){
      throw ex;
    }
    catch(Throwable t){
      ResourceUtils.getLogger().log(Level.INFO, "Error al realizar firma de larga duraci\u00f3n, retornando firma simple", t);
    }
  }

  /**
    * Adds a timestamp and full validation data to a SignatureCertificateChain.
    * @param tsService the TimestampService which will provide the timestamp
    * @param privKey the PrivateKeyCertificateChain used to connect to the TimestampResponders
    * @param password the password of the PrivateKeyCertificateChain object.
    * @throws AuthorizationException if the password is incorrect
    * @throws CommunicationException if the TimeStampResponders could not be accessed
  */
  public static void convertToLongTerm(SignatureCertificateChain signature, TimestampService tsService, PrivateKeyCertificateChain privKey, char[] password) throws CommunicationException, AuthorizationException{
    convertToLongTerm(signature, tsService, privKey, password, null, null);
  }

  /**
    * Adds a timestamp and full validation data to a SignatureCertificateChain.
    * @param tsService the TimestampService which will provide the timestamp
    * @param username the username for accessing the TimestampService
    * @param password the password for accessing the TimestampService
    * @throws AuthorizationException if the password is incorrect
    * @throws CommunicationException if the TimeStampResponders could not be accessed
  */
  public static void convertToLongTerm(SignatureCertificateChain signature, TimestampService tsService, String username, char[] password) throws CommunicationException, AuthorizationException{
    convertToLongTerm(signature, tsService, null, null, username, password);
  }

  /**
    * Checks if a certain SignatureCertificateChain is OK.
    * @return true if the signature is OK (either the data has not been modified and the certificate is valid)
  */
  public static boolean checkIntegrity(SignatureCertificateChain signature){
    return signature.verify();
  }

  /**
   * Embedded status attributes are used first. One is accepted only if its signature verifies, its
   * signer is allowed to sign that kind of status, its chain is valid, and its date is not before
   * checkDate. Otherwise a live OCSP query is made. The result is null when that query fails with
   * CommunicationException.
   */
  private static CertificateStatus getStatusForSignatureChain(Date checkDate, SignatureCertificateChain signChain){
    // First, try to obtain information from current signChain attributes.
    // If not possible, request to the service.
    CACertificateStoreService caCertStoreService = CryptoServiceProvider.getCACertificateStoreService();
    CertificateStatusCertificateChain[] certStatusChains = signChain.getMainCertificateStatusAttribute();
    for(int k = 0; k < certStatusChains.length; k++){
      CertificateStatusCertificateChain currentCertStatus = certStatusChains[k];
      if(currentCertStatus.verify() && ((currentCertStatus instanceof OCSPResponseCertificateChain && currentCertStatus.isValidForOCSPSigning()) || (currentCertStatus instanceof CRLCertificateChain && currentCertStatus.isValidForCRLSigning()))){
        try{
          // If status information provider is OK, get certificate's status from
          // provider.
          caCertStoreService.checkChainValidity(currentCertStatus);
          CertificateStatus certStatus = currentCertStatus.getStatus(signChain);
          // If current status is posterior to the argument #checkDate, return its value
          if(certStatus.getStatusDate().after(checkDate) || certStatus.getStatusDate().equals(checkDate))
            return certStatus;
        }
        catch(ChainValidityException e){
          // If available status checker is not OK, try next.
        }
      }
    }
    // If there is no status information, request to service
    OCSPService ocspService = CryptoServiceProvider.getOCSPService();
    CertificateStatus certStatus = null;
    try{
      CertificateStatusCertificateChain certStatusChain = ocspService.checkCertificatesStatus(new CertificateChain[]{signChain});
      certStatus = certStatusChain.getStatus(signChain);
    }
    catch(CommunicationException e){
      // If no information about certificate's status is available, don't revoke.
    }
    // Null means no status information, not revocation. Callers treat it as unknown or
    // inaccessible.
    return certStatus;
  }

  /**
   * The token counts only if it verifies, covers timestampData, and is signed by a certificate
   * allowed for timestamping with a valid chain. Its signer status at the timestamp time must also
   * be good. It may instead be revoked strictly after the timestamp, but only with revocation
   * reason cessationOfOperation.
   */
  private static boolean isTSTokenValid(TimestampTokenCertificateChain tsToken, byte[] timestampData){
    if(tsToken.verify() &&
       tsToken.checkTimestampedData(timestampData) && tsToken.isValidForTimestamping()){
      try{
        CACertificateStoreService caCertStoreService = CryptoServiceProvider.getCACertificateStoreService();
        caCertStoreService.checkChainValidity(tsToken);
        // The signer status is evaluated at the moment the token claims, not at the current time.
        CertificateStatus certStatus = getStatusForSignatureChain(tsToken.getTimestamp(), tsToken);
        if(certStatus == null)
          return false;
        else{
          if(certStatus instanceof GoodStatus)
            return true;
          else if(certStatus instanceof RevokedStatus){
            RevokedStatus revStatus = (RevokedStatus)certStatus;
            if(revStatus.getRevocationTime().after(tsToken.getTimestamp()) && revStatus.getRevocationReason() == CRLReason.cessationOfOperation)
              return true;
            else
              return false;
          }
          else
            return false;
        }
      }
      catch(ChainValidityException e){
        return false;
      }
    }
    else
      return false;
  }

  /**
    * Returns the signature date, which is the earliest timestamp of all valid timestamp tokens. If no timestamp tokens
    * are available, the current date is returned
  */
  public static Date getSignatureDate(SignatureCertificateChain signature){
    // Starts at the current time, so only valid tokens dated earlier can lower it. A token dated
    // in the future is ignored, and with no valid token the result is now.
    Date result = new Date();
    TimestampTokenCertificateChain[] tsTokens = signature.getTimestampTokenAttributes();
    for(int i = 0; i < tsTokens.length; i++){
      TimestampTokenCertificateChain currentTSToken = tsTokens[i];
      boolean isTSTokenValid = isTSTokenValid(currentTSToken, signature.getSignature());
      if(isTSTokenValid){
        if(currentTSToken.getTimestamp().before(result)){
          result = currentTSToken.getTimestamp();
        }
      }
    }
    return result;
  }

  /**
    * Checks the identity of an SignatureCertificateChain. The validity shall be checked at the signature date:
    * if a trusted timestamp token is available, it shall be checked at its timestamp date, else the current date shall be
    * assumed.
    * @return one of the IDENTITY_XXX constants of this class (the SignatureCertificateChain identity is OK, it has expired, has been revoked
    * or its validity is unknown) or #IDENTITY_NOT_ACCESIBLE if information about SignatureCertificateChain identity is not available now.
  */
  public static int checkIdentity(SignatureCertificateChain signature){
    // Expiry is checked first, so an expired identity reports IDENTITY_EXPIRED even when it is
    // also revoked.
    Date signatureDate = getSignatureDate(signature);
    if(!signature.checkValidity(signatureDate))
      return IDENTITY_EXPIRED;
    CertificateStatus certStatus = getStatusForSignatureChain(signatureDate, signature);
    // No status from embedded attributes or from the OCSP service is reported as
    // IDENTITY_NOT_ACCESIBLE, not as revoked.
    if(certStatus == null)
      return IDENTITY_NOT_ACCESIBLE;
    else{
      if(certStatus instanceof GoodStatus)
        return IDENTITY_OK;
      else if(certStatus instanceof RevokedStatus){
        RevokedStatus revStatus = (RevokedStatus)certStatus;
        // Only a revocation strictly after the signature date keeps the identity OK. A revocation
        // at exactly that instant counts as revoked.
        if(revStatus.getRevocationTime().after(signatureDate))
          return IDENTITY_OK;
        else
          return IDENTITY_REVOKED;
      }
      else
        return IDENTITY_UNKNOWN;
    }
  }

  /**
   * Gets a new multi-signer instance for a given SignatureService
   * @param signService the SignatureService to use
   * @param tsService the TimestampService to use for long-term signatures. Can be <code>null</code>
   * @return the created MultiSigner
   */
  public static MultiSigner getMultiSigner(SignatureService signService, TimestampService tsService){
    return new MultiSignerImpl(signService, tsService);
  }
}
