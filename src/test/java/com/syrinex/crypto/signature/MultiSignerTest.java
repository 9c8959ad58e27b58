/*
 * Runs batch signing through a MultiSigner built with no time-stamp service over a mix of CMS and
 * MIME contents, then checks the returned signatures and the reports sent to both listener kinds.
 * signAll fixes the call order: initialize with the signer's key, which must start two new worker
 * threads, then register the per-item listener, sign with the block listener, and finalize, after
 * which those threads must have stopped. The Recorder turns every report into an "ok i" or "error
 * i" string so the tests can compare reports as sets, without depending on their order.
 */
package com.syrinex.crypto.signature;

import static org.junit.Assert.*;

import com.syrinex.crypto.CryptoServiceProvider;
import com.syrinex.crypto.certificate.data.PrivateKeyCertificateChain;
import com.syrinex.crypto.signature.content.data.Content;
import com.syrinex.crypto.signature.data.SignedData;
import com.syrinex.crypto.signature.utils.SignatureUtils;
import com.syrinex.crypto.signature.utils.multisigner.MultiSigner;
import com.syrinex.crypto.signature.utils.multisigner.MultiSignerListener;
import com.syrinex.crypto.signature.utils.multisigner.SignedListener;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Batch signing without a time-stamp service. */
public class MultiSignerTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	static SignatureService signService;
	static PrivateKeyCertificateChain signer;

	@BeforeClass
	public static void setUp() throws Exception {
		signService = CryptoServiceProvider.getSignatureService("Batch Vendor", "BATCH-1");
		signer = TestSigners.open(TestSigners.newStore(tmp.getRoot(), "Batch Signer"));
	}

	/** Records every report: "ok i" / "error i" from both listener kinds. */
	static class Recorder implements MultiSignerListener, SignedListener {
		/**
		 * Synchronized lists, so adds made from several threads cannot corrupt them.
		 */
		final List<String> blocks = Collections.synchronizedList(new ArrayList<String>());
		final List<String> items = Collections.synchronizedList(new ArrayList<String>());

		/**
		 * Expands a block report over its half-open range: completed(0, 3, ...) adds "ok 0", "ok
		 * 1" and "ok 2", so blocks gets one entry per index reported.
		 */
		public void completed(int init, int end, SignedData[] signedDatas) {
			for (int i = init; i < end; i++) {
				blocks.add("ok " + i);
			}
		}

		public void error(int init, int end) {
			for (int i = init; i < end; i++) {
				blocks.add("error " + i);
			}
		}

		public void completed(int index, SignedData signedData) {
			items.add("ok " + index);
		}

		public void error(int index) {
			items.add("error " + index);
		}
	}

	/**
	 * Even indices give a CMS content and odd ones a MIME content named "c" plus the index, so
	 * content(0) and content(1) produce the CMS and S/MIME results asserted later.
	 */
	static Content content(int i) throws Exception {
		byte[] data = ("content " + i + "\r\n").getBytes();
		return i % 2 == 0
				? CryptoServiceProvider.getCMSContentService().buildCMSContent(new ByteArrayInputStream(data))
				: CryptoServiceProvider.getMIMEContentService().buildMIMEContent(new ByteArrayInputStream(data), "c" + i);
	}

	/**
	 * Collects the live threads named "TS 0" or "OCSP"; signAll diffs two snapshots so threads
	 * that already existed before initialize are not counted.
	 */
	static Set<Thread> workers() {
		Set<Thread> result = new HashSet<Thread>();
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().equals("TS 0") || t.getName().equals("OCSP")) {
				result.add(t);
			}
		}
		return result;
	}

	/** Signs the contents with a fresh MultiSigner, which it then finalizes. */
	static SignedData[] signAll(Content[] contents, Recorder recorder, MultiSigner multiSigner)
			throws Exception {
		Set<Thread> before = workers();
		multiSigner.initialize(signer, TestSigners.KEY_PW.toCharArray());
		Set<Thread> started = workers();
		started.removeAll(before);
		assertEquals(2, started.size());
		multiSigner.setSignedListener(recorder);
		SignedData[] result = multiSigner.sign(contents, recorder);
		// finalize is called directly to stop the workers; each started thread then has 5 seconds
		// to end before the test fails with its name.
		multiSigner.finalize();
		for (Thread t : started) {
			t.join(5000);
			assertFalse(t.getName() + " still running", t.isAlive());
		}
		return result;
	}

	@Test
	public void signsEachContentAndReportsEachIndexOnce() throws Exception {
		MultiSigner multiSigner = SignatureUtils.getMultiSigner(signService, null);
		Recorder recorder = new Recorder();
		SignedData[] result = signAll(new Content[] { content(0), content(1), content(2) }, recorder,
				multiSigner);
		assertEquals(3, result.length);
		for (SignedData sd : result) {
			SignatureServiceTest.assertVerifies(sd, 1);
		}
		assertEquals("CMS", result[0].getEnvelopeFormatName());
		assertEquals("S/MIME", result[1].getEnvelopeFormatName());
		Set<String> expected = new HashSet<String>(java.util.Arrays.asList("ok 0", "ok 1", "ok 2"));
		assertEquals(3, recorder.blocks.size());
		assertEquals(expected, new HashSet<String>(recorder.blocks));
		// Each index must be reported once to each listener: three entries that, as a set, equal
		// the three "ok" strings, so a duplicate or missing report fails.
		assertEquals(3, recorder.items.size());
		assertEquals(expected, new HashSet<String>(recorder.items));
		assertEquals(3, multiSigner.getBlockCompletedSignedData().size());
	}

	@Test
	public void contentThatCannotBeSignedIsReportedAsError() throws Exception {
		// An anonymous Content with an empty body is neither of the kinds built by content(i), so
		// index 1 must fail while its neighbours still sign.
		Content unknown = new Content() {
		};
		Recorder recorder = new Recorder();
		SignedData[] result = signAll(new Content[] { content(0), unknown, content(2) }, recorder,
				SignatureUtils.getMultiSigner(signService, null));
		assertNull(result[1]);
		SignatureServiceTest.assertVerifies(result[2], 1);
		assertEquals(new HashSet<String>(java.util.Arrays.asList("ok 0", "error 1", "ok 2")),
				new HashSet<String>(recorder.items));
		// Every index still gets one block report, whether ok or error.
		assertEquals(3, recorder.blocks.size());
	}
}
