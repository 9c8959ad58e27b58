package com.syrinex.crypto.certificate.server;

import com.evintia.common.GenericBase;
import com.evintia.utils.XmlUtils;
import com.syrinex.crypto.certificate.CertificateService;
import com.syrinex.crypto.certificate.data.CertificateChain;
import com.syrinex.crypto.exception.BadFormatException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.transform.TransformerException;

/**
 * Certificate service: HTML view of a chain (its XML export through the bundled
 * xsl/certificate.xsl) and .p7b export.
 */
public class CertificateServerImpl extends GenericBase implements CertificateService {

	/**
	 * Writes the HTML view of the chain and closes the target.
	 */
	public void exportToHTML(CertificateChain chain, OutputStream target) throws IOException,
			BadFormatException {
		// exportToXML closes its target, so the XML goes to a buffer first.
		ByteArrayOutputStream xml = new ByteArrayOutputStream();
		chain.exportToXML(xml);
		InputStream xsl = CertificateServerImpl.class.getResourceAsStream("xsl/certificate.xsl");
		if (xsl == null) {
			throw new IOException("Missing resource xsl/certificate.xsl");
		}
		try {
			XmlUtils.transform(new ByteArrayInputStream(xml.toByteArray()), xsl, target, null, null);
		}
		catch (TransformerException ex) {
			throw new BadFormatException("Cannot transform the certificate chain to HTML", ex);
		}
		finally {
			xsl.close();
			target.close();
		}
	}

	/**
	 * Writes the chain as a .p7b (CMS SignedData with the certificates only). The target is left
	 * open: callers may write it into a zip entry.
	 */
	public void writeCertificateChain(CertificateChain chain, OutputStream target) throws IOException {
		target.write(chain.getEncoded());
		target.flush();
	}

}
