/*
 * Hands out the library's service objects through static factory methods. Class initialisation
 * first registers BouncyCastle as a JCE provider if it is absent, and later lookups by the "BC"
 * name and the "UBER" store type rely on that. Most getters build a new instance on each call,
 * while the CA store, OCSP and content services come from their own static accessors. Store
 * detection scans the file system roots and records roots found missing in a shared static set, so
 * later scans skip them. For each remaining root that holds a store file at a fixed relative path,
 * it builds a store service, getting the password by running a helper program on that drive.
 */
package com.syrinex.crypto;

import com.evintia.utils.ResourceUtils;
import com.syrinex.crypto.certificate.CertificateService;
import com.syrinex.crypto.certificate.CertificateStoreService;
import com.syrinex.crypto.certificate.ca.CACertificateStoreService;
import com.syrinex.crypto.certificate.ca.server.CACertificateStoreServerImpl;
import com.syrinex.crypto.certificate.enrollment.server.CertificateStoreEnrollmentServerImpl;
import com.syrinex.crypto.certificate.server.CertificateServerImpl;
import com.syrinex.crypto.certificate.status.OCSPService;
import com.syrinex.crypto.certificate.status.server.OCSPServerImpl;
import com.syrinex.crypto.cipher.CipherService;
import com.syrinex.crypto.cipher.server.CipherServerImpl;
import com.syrinex.crypto.exception.ServiceNotAvailableException;
import com.syrinex.crypto.pdf.PDFSignatureService;
import com.syrinex.crypto.pdf.SignedDataToPDFService;
import com.syrinex.crypto.pdf.server.PDFSignatureServerImpl;
import com.syrinex.crypto.pdf.server.SignedDataToPDFServerImpl;
import com.syrinex.crypto.signature.SignatureService;
import com.syrinex.crypto.signature.content.CMSContentService;
import com.syrinex.crypto.signature.content.DOMContentService;
import com.syrinex.crypto.signature.content.HTMLMIMEContentService;
import com.syrinex.crypto.signature.content.MIMEContentService;
import com.syrinex.crypto.signature.content.server.CMSContentServerImpl;
import com.syrinex.crypto.signature.content.server.DOMContentServerImpl;
import com.syrinex.crypto.signature.content.server.HTMLMIMEContentServerImpl;
import com.syrinex.crypto.signature.content.server.MIMEContentServerImpl;
import com.syrinex.crypto.signature.server.SignatureServerImpl;
import com.syrinex.crypto.signature.timestamp.TimestampService;
import com.syrinex.crypto.signature.timestamp.server.TimestampServerImpl;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class CryptoServiceProvider {
  
	/**
	 * Absolute paths of roots that did not exist during an earlier scan. Nothing in this class
	 * removes entries, so a root that appears later is still skipped until the class is loaded
	 * again.
	 */
	private static HashSet unavailableRoots;

	static {
		try {
			// Registering only when no provider with that name exists avoids adding a second
			// BouncyCastle instance when another part of the program has already added one.
			if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
				Security.addProvider(new BouncyCastleProvider());
			}
		}
		catch (Exception ex) {
			// A failure here is printed and class initialisation still completes, so later lookups
			// by the "BC" provider name may then fail.
			ex.printStackTrace();
		}
    // Created after the provider block so the set exists even when registration throws.
    unavailableRoots = new HashSet();

	}

	public static CertificateService getCertificateService() {
		return new CertificateServerImpl();
	}

	public static CipherService getCipherService() {
		return new CipherServerImpl();
	}

	public static SignatureService getSignatureService(String vendor,String softwareCode)
			throws ServiceNotAvailableException {
		// Delegates to buildSignatureService, which only constructs a SignatureServerImpl with the
		// same vendor and software code.
		return buildSignatureService(vendor,softwareCode);
	}

	protected static SignatureService buildSignatureService(String vendor, String softwareCode) throws ServiceNotAvailableException {
		return new SignatureServerImpl(vendor, softwareCode);
	}

	public static TimestampService getTimestampService(String partnerName,
			String serviceName) throws ServiceNotAvailableException {
		return new TimestampServerImpl(partnerName, serviceName);
	}

	public static CertificateStoreService getCertificateStoreService(
			String storePassword, String storeFileName)
			throws UnrecoverableKeyException, IOException {
		// Any GeneralSecurityException, including UnrecoverableKeyException because it is a
		// subclass, is printed here and null is returned. Only an IOException reaches the caller,
		// so callers must check for null.
		try {
			return new CertificateStoreEnrollmentServerImpl(storePassword,
					storeFileName, "UBER", BouncyCastleProvider.PROVIDER_NAME);
		}
		catch (GeneralSecurityException ex) {
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * Opens a store of the given type (e.g. PKCS12) through the JDK's own key store for that type
	 * when the JDK has one (PKCS12, JKS), else through BouncyCastle (UBER).
	 */
	public static CertificateStoreService getCertificateStoreService(String storePassword,
			String storeFileName, String storeType) throws IOException, GeneralSecurityException {
		// The provider name comes from the highest-priority installed provider that offers the
		// requested store type. An unknown type throws KeyStoreException before any store file is
		// touched.
		return new CertificateStoreEnrollmentServerImpl(storePassword, storeFileName, storeType,
				KeyStore.getInstance(storeType).getProvider().getName());
	}

	public static CertificateStoreService[] detectCertificateStores() {
		return detectCertificateStores(null);
	}

	public static CertificateStoreService[] detectCertificateStores(char[] externalPassword) {
		// On Windows each root is a drive such as "E:\"; on Unix-like systems there is usually one
		// root, "/".
		File [] roots = File.listRoots();
		List certStoreSrvList = new LinkedList();
		for (int i = 0; i < roots.length; i++) {
			// Roots whose path starts with A or B, and roots already recorded as missing, are
			// skipped before exists() probes the device.
			if (roots[i].getAbsolutePath().startsWith("A")
					|| roots[i].getAbsolutePath().startsWith("B") ||
          unavailableRoots.contains(roots[i].getAbsolutePath())) {
				continue;
			}
      if (roots[i].exists()==false) {
         // Recording the missing root means the next scan skips it at the check above.
         unavailableRoots.add(roots[i].getAbsolutePath());
         continue;
      }
			// The store path is the root's absolute path plus a fixed relative path, so root "E:\"
			// gives "E:\PlugAndSign/jre/bin/appmgmts.dll".
			File storeFile = new File(roots[i].getAbsolutePath()+
                                 "PlugAndSign/jre/bin/appmgmts.dll");
			if (storeFile.exists()) {
				// substring(0, 1) takes the drive letter, for example "E" from "E:\". The password
				// may be null when the helper program fails, and it is passed on unchanged.
				certStoreSrvList.add(new CertificateStoreEnrollmentServerImpl(
						readDrivePassword(roots[i].getAbsolutePath().substring(0,
								1)), storeFile.getAbsolutePath()));
			}
		}
		
		// Stores appear in the order File.listRoots returned their roots. The array is empty when
		// no root holds a store file.
		CertificateStoreService[] result = new CertificateStoreService[certStoreSrvList.size()];
		certStoreSrvList.toArray(result);
		return result;
	}

	public static CACertificateStoreService getCACertificateStoreService() {
		return CACertificateStoreServerImpl.getCACertificateStoreService();
	}

	public static OCSPService getOCSPService() {
		return OCSPServerImpl.getOCSPService();
	}

	/**
	 * Runs a helper executable from the given drive with the drive letter as its argument. One
	 * read takes at most 20 bytes of the helper's standard output, and a fixed suffix is appended.
	 * Any exception is logged and null is returned. This includes a read that returns -1 at end of
	 * stream, because the String constructor throws on a negative length.
	 */
	private static String readDrivePassword(String drive) {
		try {
			String exeName = drive
					+ ":/PlugAndSign/jre/bin/jpicpl16.exe";
			exeName+= " "+drive;
			Process proc = Runtime.getRuntime().exec(exeName);
			byte[] out = new byte[20];
			int read = proc.getInputStream().read(out);
			// Bytes are decoded with the platform default charset, and only the count returned by
			// that single read is used.
			String readStr = new String(out, 0, read);
			return readStr + "ef5h" + "13tg";
		}
		catch (Exception ex) {
      ResourceUtils.getLogger().severe(ex.getMessage());
			return null;
		}
	}

	/**
	 * The four content services are obtained from their own static accessors, not built with new.
	 */
	public static CMSContentService getCMSContentService() {
		return CMSContentServerImpl.getCMSContentService();
	}

	public static MIMEContentService getMIMEContentService() {
		return MIMEContentServerImpl.getMIMEContentService();
	}

	public static HTMLMIMEContentService getHTMLMIMEContentService() {
		return HTMLMIMEContentServerImpl.getHTMLMIMEContentService();
	}

	public static DOMContentService getDOMContentService() {
		return DOMContentServerImpl.getDOMContentService();
	}

	public static PDFSignatureService getPDFSignatureService(SignatureService signService) {
    // The PDF service wraps the given signature service. The overload below also passes a language
    // through.
    return new PDFSignatureServerImpl(signService);
  }

  public static PDFSignatureService getPDFSignatureService(SignatureService signService, String language) {
    return new PDFSignatureServerImpl(signService, language);
  }

  public static SignedDataToPDFService getSignedDataToPDFService(String language) {
    // A new instance is built for each call, using the given language.
    return new SignedDataToPDFServerImpl(language);
  }

  

}
