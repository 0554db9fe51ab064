/*
 * Drives the signing library through its public API: the two helpers set options on a fresh Signer
 * or Verifier and return either the result code or the XML report text. The tests cover the PDF
 * run of main, loading an OID map, enveloped and detached .p7m signatures with their failure
 * codes, and log filtering. The tests that set library-wide options end by calling
 * QDigitSign.cleanup().
 */
package com.garneno.jqdigitsign;

import static com.garneno.jqdigitsign.QDigitSign.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.*;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.*;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class QDigitSignTest {
	@TempDir
	Path dir;

	/**
	 * Signs dir/a.txt with the "bit4ipki" PKCS#11 module and returns the library code, where 0
	 * means success; detached 1 leaves the content out of the signature and 0 embeds it. No output
	 * file is set, and the verify calls expect the result at a.txt.p7m.
	 */
	private long sign(String pin, int detached) {
		Signer signer = QDigitSign.getSigner();
		signer.setOption(QDIGITSIGN_OPT_PKCS11, "bit4ipki");
		signer.setOption(QDIGITSIGN_OPT_PIN, pin);
		signer.setOption(QDIGITSIGN_OPT_DETACHED, detached);
		signer.setOption(QDIGITSIGN_OPT_INPUTFILE, dir + "/a.txt");
		return signer.sign();
	}

	/**
	 * The input and plaintext arguments must start with "/" because they are appended to dir as
	 * strings. The helper checks that the code equals nRet and returns whatever verify wrote into
	 * the builder.
	 */
	private String verify(String input, String plaintext, long nRet) {
		Verifier verifier = QDigitSign.getVerifier();
		verifier.setOption(QDIGITSIGN_OPT_INPUTFILE, dir + input);
		verifier.setOption(QDIGITSIGN_OPT_OUTPUTFILE, dir + "/report.xml");
		if (plaintext != null) verifier.setOption(QDIGITSIGN_OPT_INPUTFILE_PLAINTEXT, dir + plaintext);
		StringBuilder report = new StringBuilder();
		assertEquals(nRet, verifier.verify(report));
		return report.toString();
	}

	@Test
	void mainSignsAndVerifiesThePdf() throws Exception {
		// The report check below expects the SERIALNUMBER name, so the OID map is copied into the
		// working directory before main runs.
		Files.copy(Path.of("../OID.txt"), Path.of("OID.txt"), StandardCopyOption.REPLACE_EXISTING);
		try (PDDocument pdf = new PDDocument()) {
			pdf.addPage(new PDPage());
			pdf.save("libreria di FirmaDigitale v2.pdf");
		}
		// main signs the file saved above, writes the result under the same name plus ".pdf", and
		// writes its report to output.xml.
		QDigitSign.main(null);
		try (PDDocument pdf = Loader.loadPDF(Path.of("libreria di FirmaDigitale v2.pdf.pdf").toFile())) {
			assertEquals(300, pdf.getSignatureFields().get(0).getWidgets().get(0).getRectangle().getWidth());
		}
		assertTrue(Files.readString(Path.of("output.xml")).contains("SERIALNUMBER=TINIT-VRDNNA80A41F839X, CN=Anna Verdi\" valid=\"true\""));
	}

	@Test
	void oidMap() {
		assertEquals(QDIGITSIGN_ERROR_FILE_NOT_FOUND, QDigitSign.setOption(QDIGITSIGN_OPT_OID_MAP_FILE, "nessuno.txt"));
		assertEquals(0, QDigitSign.setOption(QDIGITSIGN_OPT_OID_MAP_FILE, "../OID.txt"));
		QDigitSign.cleanup();
	}

	@Test
	void p7m() throws Exception {
		Files.writeString(dir.resolve("a.txt"), "documento");
		Files.writeString(dir.resolve("b.txt"), "altro");
		assertEquals(0, sign("12345678", 0));
		assertTrue(verify("/a.txt.p7m", null, 0).contains("valid=\"true\""));
		// A wrong PIN fails at the token login with INVALID_P11, so a.txt.p7m still holds the
		// enveloped signature.
		assertEquals(QDIGITSIGN_ERROR_INVALID_P11, sign("0000", 0));
		assertEquals(0, sign("12345678", 1));
		assertTrue(verify("/a.txt.p7m", "/a.txt", 0).contains("valid=\"true\""));
		// A detached signature checked against other content still returns 0; only the report
		// marks it invalid.
		assertTrue(verify("/a.txt.p7m", "/b.txt", 0).contains("valid=\"false\""));
		verify("/a.txt.p7m", null, QDIGITSIGN_ERROR_DETACHED_PKCS7);
		verify("/a.txt", null, QDIGITSIGN_ERROR_INVALID_FILE);
	}

	@Test
	void logLevel() throws Exception {
		QDigitSign.setOption(QDIGITSIGN_OPT_LOG_FILE, dir + "/log.log");
		QDigitSign.setOption(QDIGITSIGN_OPT_LOG_LEVEL, LOG_TYPE_MESSAGE);
		// a.txt does not exist yet, so this attempt fails and logs an ERROR. The later successful
		// sign logs at MESSAGE, and the MESSAGE level keeps DEBUG lines out of the log.
		assertEquals(QDIGITSIGN_ERROR_FILE_NOT_FOUND, sign("12345678", 0));
		Files.writeString(dir.resolve("a.txt"), "documento");
		assertEquals(0, sign("12345678", 0));
		QDigitSign.cleanup();
		String lines = Files.readString(dir.resolve("log.log"));
		assertTrue(lines.contains("ERROR") && lines.contains("MESSAGE") && !lines.contains("DEBUG"), lines);
	}
}
