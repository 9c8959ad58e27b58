package com.syrinex.crypto.signature.data.impl;

import com.syrinex.crypto.certificate.ca.CACertificateStoreService;
import com.syrinex.crypto.certificate.ca.exception.ChainValidityException;
import com.syrinex.crypto.certificate.ca.server.CACertificateStoreServerImpl;
import com.syrinex.crypto.certificate.data.CertificateChain;
import com.syrinex.crypto.certificate.status.OCSPService;
import com.syrinex.crypto.certificate.status.data.CRLCertificateChain;
import com.syrinex.crypto.certificate.status.data.CertificateStatus;
import com.syrinex.crypto.certificate.status.data.CertificateStatusCertificateChain;
import com.syrinex.crypto.certificate.status.data.GoodStatus;
import com.syrinex.crypto.certificate.status.data.OCSPResponseCertificateChain;
import com.syrinex.crypto.certificate.status.data.RevokedStatus;
import com.syrinex.crypto.certificate.status.server.OCSPServerImpl;
import com.syrinex.crypto.exception.BadFormatException;
import com.syrinex.crypto.exception.CommunicationException;
import com.syrinex.crypto.signature.data.SignatureCertificateChain;
import com.syrinex.crypto.signature.data.TimestampedSignatureCertificateChain;
import com.syrinex.crypto.signature.timestamp.data.TimestampTokenCertificateChain;
import com.syrinex.crypto.signature.timestamp.data.impl.HashLink;

import java.math.BigInteger;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;

import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.ocsp.UnknownStatus;
import org.bouncycastle.tsp.TimeStampTokenInfo;

/**
 * Implementación de la interfaz {@link TimestampedSignatureCertificateChain}.
 * 
 */
public class TimestampedSignatureCertificateChainImpl
  extends SignatureCertificateChainImpl
  implements TimestampedSignatureCertificateChain
{
  /**
   * Returned by the three hash getters when there is no hash link; every such call gets this same
   * 20-byte array.
   */
  private static final byte[] EMPTY_HASH = new byte[20];
  private SignatureCertificateChain timestampChain;
  /**
   * Uses the default time zone and locale, so the field getters below report the timestamp in the
   * JVM's zone.
   */
  private Calendar timestampCalendar = Calendar.getInstance();
  private BigInteger timestampSerialNumber;
  private HashLink hashLink;
  
  /**
   * Preparar el par de cadenas de certificados, a partir del objeto de firma retornado por BouncyCastle.
   */
  public TimestampedSignatureCertificateChainImpl( X509Certificate[] signerCertChain, SignerInformation mainSignerInfo,
      X509Certificate[] timestampCertChain, SignerInformation tsaSignerInfo, TimeStampTokenInfo tokenInfo )
  {
    super(signerCertChain, mainSignerInfo);
    timestampChain = new SignatureCertificateChainImpl(timestampCertChain, tsaSignerInfo);
    timestampCalendar.setTime(tokenInfo.getGenTime());
    timestampSerialNumber = tokenInfo.getSerialNumber();

    // extraer hash de la firma del token
    try {
      // If this throws NullPointerException, hashLink stays null and the hash getters fall back to
      // EMPTY_HASH.
      hashLink = new HashLink(tsaSignerInfo.getUnsignedAttributes());
    } catch (NullPointerException npe) {
      // no hacer nada, esto significa que el token no tiene timestamp Attribute
    }    
  }
  
  /**
   * Obtener cadena de certificados del token de timestamping.
   * 
   * @return SignatureCertificateChain cadena de certificados del token de timestamping.
   */
  public SignatureCertificateChain getTimestampChain()
  {
    return timestampChain;
  }
  
  /**
   * Obtener la fecha completa en la que se hizo el timestamping de la firma.
   * 
   * @return Date fecha del timestamping de la firma.
   * @see java.util.Calendar
   */
  public Date getTimestampDate()
  {
    return timestampCalendar.getTime();
  }

  /**
   * Obtener el año del timestamping de la firma.
   * 
   * @return int el año del timestamping de la firma.
   */
  public int getTimestampYear()
  {
    return timestampCalendar.get(Calendar.YEAR);
  }

  /**
   * Obtener el mes del timestamping de la firma.
   * 
   * @return int el mes del timestamping de la firma.
   */
  public int getTimestampMonth()
  {
    // Calendar months start at 0, so January is 0 and December is 11.
    return timestampCalendar.get(Calendar.MONTH);
  }

  /**
   * Obtener el día del timestamping de la firma.
   * 
   * @return int el día del timestamping de la firma.
   */
  public int getTimestampDay()
  {
    return timestampCalendar.get(Calendar.DAY_OF_MONTH);
  }
  
  /**
   * Obtener la hora del timestamping de la firma, en base 12.
   * 
   * @return int la hora del timestamping de la firma.
   */
  public int getTimestampHour()
  {
    // HOUR runs 0 to 11 with no AM/PM marker, so 13:05 gives 1.
    return timestampCalendar.get(Calendar.HOUR);
  }

  /**
   * Obtener el minuto del timestamping de la firma.
   * 
   * @return int el minuto del timestamping de la firma.
   */
  public int getTimestampMinute()
  {
    return timestampCalendar.get(Calendar.MINUTE);
  }

  /**
   * Obtener el segundo en el que se hizo el timestamping de la firma.
   * 
   * @return int el segundo del timestamping de la firma.
   */
  public int getTimestampSecond()
  {
    return timestampCalendar.get(Calendar.SECOND);
  }

  /**
   * Obtener la representación en base decimal del número de serie del token.
   * 
   * @return el String con el número de serie del token.
   */
  public String getTimeStampSerialNumber()
  {
    return timestampSerialNumber.toString();
  }

  /**
   * Obtener el hash anterior contenido en el token de timestamping.
   * 
   * @return byte[] con el hash anterior contenido en el token de timestamping.
   */
  public byte[] getPreviousHash()
  {
    if ( hashLink == null ) {
      return EMPTY_HASH;
    }
    return hashLink.getPreviousHash();
  }

  /**
   * Obtener el hash actual contenido en el token de timestamping.
   * 
   * @return byte[] con el hash actual contenido en el token de timestamping.
   */
  public byte[] getCurrentHash()
  {
    if ( hashLink == null ) {
      return EMPTY_HASH;
    }
    return hashLink.getCurrentHash();
  }

  /**
   * Obtener el siguiente hash contenido en el token de timestamping.
   * 
   * @return byte[] con el siguiente hash contenido en el token de timestamping.
   */
  public byte[] getNextHash()
  {
    if ( hashLink == null ) {
      return EMPTY_HASH;
    }
    return hashLink.getNextHash();
  }
  
	/**
	 * Obtener el estatus del certificado del firmante en una fecha.
	 * 
	 * @param checkDate fecha en la que se verificará el certificado.
	 * @param signChain cadena de certificados de alguna firma.
	 * @return CertificateStatus estatus del certificado firmante o null
	 * si no fue posible conseguir el estatus.
	 */
  protected CertificateStatus getStatusForSignatureChain( Date checkDate, SignatureCertificateChain signChain )
  {
    CACertificateStoreService caCertStoreService = CACertificateStoreServerImpl.getCACertificateStoreService();

    // buscar alguna prueba de estatus (OCSP o CRL) de la firma con fecha igual o posterior a la dada
    CertificateStatusCertificateChain[] certStatusChains = signChain.getMainCertificateStatusAttribute();
    for( int k = 0; k < certStatusChains.length; k++ )
    {
      CertificateStatusCertificateChain currentCertStatus = certStatusChains[k];
      if( currentCertStatus.verify() )
      {
        // && binds tighter than ||, so OCSP responses need OCSP signing rights and CRLs need CRL
        // signing rights.
        if( currentCertStatus instanceof OCSPResponseCertificateChain && currentCertStatus.isValidForOCSPSigning() ||
            currentCertStatus instanceof CRLCertificateChain && currentCertStatus.isValidForCRLSigning() )
        {
          try
          {
            caCertStoreService.checkChainValidity(currentCertStatus);
            CertificateStatus certStatus = currentCertStatus.getStatus(signChain);
            // A proof counts only if its status date is on or after checkDate. The first such
            // proof in array order wins.
            if( certStatus.getStatusDate().after(checkDate) || certStatus.getStatusDate().equals(checkDate) )
            {
              return certStatus;
            }
          }
          catch( ChainValidityException ex )
          {
            // no hacer nada, probar con el siguiente
          }
        }
      }
    }

    // no hay pruebas de estatus válidas, consultar el servidor OCSP
    OCSPService ocspService = OCSPServerImpl.getOCSPService();
    // The OCSP answer is returned without comparing its date to checkDate. A
    // CommunicationException leaves the result null.
    CertificateChain[] certsToCheck = new CertificateChain[1];
    certsToCheck[0] = signChain;
    CertificateStatus certStatus = null;
    try
    {
      CertificateStatusCertificateChain certStatusChain = ocspService.checkCertificatesStatus( certsToCheck );
      certStatus = certStatusChain.getStatus(signChain);
    }
    catch( CommunicationException ex )
    {
      // certStatus = null
    }
    return certStatus;
  }

  /**
   * Verificar si un tokens es válido en relación a los datos firmados.
   * 
   * @param tsToken token de timestamping a verificar.
   * @param timestampData datos sobre los que se hizo el timestamping.
   * @return boolean si el token de timestamping es válido. False indica que es inválido y no
   * hubo forma de comprobarlo o no es válido y no se tiene posibilidad de confiar en los datos firmados.
   */
  private boolean isTimestampTokenValid( TimestampTokenCertificateChain tsToken, byte[] timestampData )
  {
    // True only for a verified token over the given data, with a valid chain, and either a good
    // status or a cessationOfOperation revocation after the token time.
    if( tsToken.verify() )
    {
      // comprobar que el token de timestamp se hizo sobre los datos dados
      if( tsToken.checkTimestampedData(timestampData) && tsToken.isValidForTimestamping() )
      {
        // comprobar la cadena y el estatus del certificado del token en la fecha del timestamping
        try
        {
          CACertificateStoreService caCertStoreService = CACertificateStoreServerImpl.getCACertificateStoreService();          
          caCertStoreService.checkChainValidity(tsToken);            
          
          // The token's own certificate status is checked as of the moment the token was issued.
          CertificateStatus certStatus = getStatusForSignatureChain( tsToken.getTimestamp(), tsToken );
          if( certStatus == null )
          {
            return false;
          }
          if( certStatus instanceof GoodStatus )
          {
            return true;
          }
          else if( certStatus instanceof RevokedStatus )
          {
            // Revocation must fall strictly after the token time; a revocation at the same instant
            // fails.
            RevokedStatus revStatus = (RevokedStatus) certStatus;
              
            // si el certificado fue revocado con razon neutral (cessationOfOperation) y se firmo antes de la revocacion OK
            if( revStatus.getRevocationTime().after(tsToken.getTimestamp()) &&
                revStatus.getRevocationReason() == CRLReason.cessationOfOperation )
            {
              return true;
            }
            return false;
          }
          else
          {
            return false;
          }
        }
        catch( ChainValidityException ex )
        {
          return false;
        }
      }
    }
    return false;
  }


  /**
   * Verificar el estado del certificado firmante de la firma principal.
   * 
   * @return CertificateStatus con el estatus del certificado del firmante de la firma principal.
   */
  @Override
  public org.bouncycastle.ocsp.CertificateStatus checkMainCertificateStatus()
    throws BadFormatException, ChainValidityException, CommunicationException
  {  
    // Starts at the current time and moves back to the earliest timestamp of any valid token, so
    // the signer is checked at the oldest proven signing time. With no valid token, it is checked
    // as of now.
    Date result = new Date();
    TimestampTokenCertificateChain[] tsTokens = getTimestampTokenAttributes();
    for( int i = 0; i < tsTokens.length; i++ )
    {
      TimestampTokenCertificateChain currentTSToken = tsTokens[i];
      
      // Each token is checked against this signature's value, so tokens made over other data are
      // skipped.
      boolean isTSTokenValid = isTimestampTokenValid( currentTSToken, getSignature() );
      if( isTSTokenValid )
      {
        if( currentTSToken.getTimestamp().before(result) )
        {
          result = currentTSToken.getTimestamp(); 
        }
      }
    }
    
    // A null status (no usable proof and no OCSP answer) and any status other than good or revoked
    // both end as UnknownStatus.
    CertificateStatus certStatus = getStatusForSignatureChain( result, this );
    if( certStatus instanceof GoodStatus )
    {
      return new com.syrinex.crypto.certificate.status.GoodStatus();
    }
    else if( certStatus instanceof RevokedStatus )
    {
      RevokedStatus revStatus = (RevokedStatus) certStatus;
      return new org.bouncycastle.ocsp.RevokedStatus(revStatus.getRevocationTime(), revStatus.getRevocationReason());
    }
    return new UnknownStatus();
  }  
}
