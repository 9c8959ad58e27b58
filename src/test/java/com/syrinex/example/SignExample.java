package com.syrinex.example;

import com.syrinex.crypto.CryptoServiceProvider;
import com.syrinex.crypto.certificate.data.PrivateKeyCertificateChain;
import com.syrinex.crypto.signature.SignatureService;
import com.syrinex.crypto.signature.data.SignatureCertificateChain;
import com.syrinex.crypto.signature.data.SignedData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The README's example, a caller of the library: signs a file in S/MIME with the first key of an
 * UBER key store, saves it, reads it back, verifies it and writes the verification as HTML.
 *
 * <pre>
 * SignExample STORE_FILE FILE_TO_SIGN   (the stand-in server's demo store: "demo-store" / "demo-key")
 * </pre>
 *
 * It writes target/FILE_TO_SIGN.eml and target/FILE_TO_SIGN-verification.html. The verification
 * asks the OCSP service of crypto.properties, so the stand-in server must be running.
 */
public class SignExample {

	public static void main(String[] args) throws Exception {
		String storeFile = args.length > 0 ? args[0] : "target/demo-store.uber";
		File toSign = new File(args.length > 1 ? args[1] : "README.md");
		File signedFile = new File("target", toSign.getName() + ".eml");
		File htmlFile = new File("target", toSign.getName() + "-verification.html");

		// 1. The signer: the first private key and its chain in the key store.
		PrivateKeyCertificateChain signer = CryptoServiceProvider
				.getCertificateStoreService("demo-store", storeFile).getPrivateKeyCertificateChains()[0];
		System.out.println("Signer: " + signer.getSubjectCommonName());

		// 2. Sign the file (S/MIME) and save the signed message.
		SignatureService signService = CryptoServiceProvider.getSignatureService("Example Vendor", "EXAMPLE-1");
		SignedData signedData = signService.initSignedData(toSign.getPath());
		signedData.addSimpleSignature(signer, "demo-key".toCharArray());
		try (OutputStream out = new FileOutputStream(signedFile)) {
			signService.saveSignedData(signedData, out);
		}
		System.out.println("Signed: " + signedFile);

		// 3. Read it back (.eml: S/MIME) and verify each signature.
		SignedData read = signService.readSignedData(signedFile.getPath());
		for (SignatureCertificateChain signature : read.getSignatures()) {
			System.out.println("Signature by " + signature.getSubjectCommonName() + " verifies: " + signature.verify());
		}

		// 4. The verification report: integrity and identity of each signer, as HTML.
		try (OutputStream out = new FileOutputStream(htmlFile)) {
			signService.verifyToHTML(read, out, null);
		}
		System.out.println("Verification: " + htmlFile);
	}
}
