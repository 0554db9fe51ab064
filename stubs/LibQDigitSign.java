/*
 * Stand-in for libqdigitsign, the native qdigitsign library: stubs/qdigitsign.c hands each native
 * method of QDigitSignWrapper on to this class. A context keeps the options set on it; context 0
 * the library-wide ones (LOG_FILE, LOG_LEVEL, OID_MAP_FILE). The key comes from the PKCS#11 token
 * through SunPKCS11; CMS (.p7m, and a PDF's byte range) is BouncyCastle's, PDF is PDFBox's.
 * Options not acted on are kept and change nothing: CADES/XADES, HASH_ALGO (it signs SHA-256),
 * timestamps, proxy, TCP_TIMEOUT, revocation, CACERT_DIR, CONFIG_FILE, ATR_LIST_FILE, remote
 * signature, graphometric data, image, description, licensee and product key.
 */
import static com.garneno.jqdigitsign.QDigitSign.*;

import java.io.*;
import java.nio.file.Files;
import java.security.*;
import java.security.cert.X509Certificate;
import java.util.*;
import java.util.stream.*;
import javax.xml.stream.*;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.*;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.*;
import org.apache.pdfbox.pdmodel.interactive.annotation.*;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.*;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.bouncycastle.asn1.cms.*;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.*;
import org.bouncycastle.cms.jcajce.*;
import org.bouncycastle.operator.jcajce.*;

public class LibQDigitSign {
	private static final Map<Long, Map<Integer, Object>> contexts = new HashMap<>(Map.of(0L, new HashMap<>()));
	private static final Properties oids = new Properties();
	private static final String[] LEVELS = {"", "ERROR", "WARNING", "MESSAGE", "DEBUG"};
	private static long last = 0;

	public static long init() {
		contexts.put(++last, new HashMap<>());
		return last;
	}

	public static long setInt(long context, int option, int value) {
		contexts.get(context).put(option, value);
		return 0;
	}

	public static long setString(long context, int option, String value) {
		contexts.get(context).put(option, value);
		if (context == 0 && option == QDIGITSIGN_OPT_OID_MAP_FILE) {
			oids.clear();
			try (Reader in = new FileReader(value)) {
				oids.load(in);
			} catch (IOException e) {
				log(LOG_TYPE_ERROR, "file OID non trovato: " + value);
				return QDIGITSIGN_ERROR_FILE_NOT_FOUND;
			}
		}
		return 0;
	}

	public static long cleanup(long context) {
		if (context == 0) {
			contexts.get(0L).clear();
			oids.clear();
		} else {
			contexts.remove(context);
		}
		return 0;
	}

	public static long sign(long context) {
		Map<Integer, Object> o = contexts.get(context);
		return run("firma", () -> {
			String input = get(o, QDIGITSIGN_OPT_INPUTFILE, null);
			byte[] data = read(input);
			int type = get(o, QDIGITSIGN_OPT_INPUTFILE_TYPE, QDIGITSIGN_FILETYPE_PLAINTEXT);
			boolean pdf = type == QDIGITSIGN_FILETYPE_PDF || type == QDIGITSIGN_FILETYPE_AUTO && isPdf(data);
			String output = get(o, QDIGITSIGN_OPT_OUTPUTFILE, input + (pdf ? ".pdf" : ".p7m"));
			Provider token;
			KeyStore keys;
			try {
				File module = Stream.of(System.getProperty("java.library.path").split(File.pathSeparator))
						.map(dir -> new File(dir, System.mapLibraryName(get(o, QDIGITSIGN_OPT_PKCS11, ""))))
						.filter(File::isFile).findFirst().orElseThrow();
				token = Security.getProvider("SunPKCS11").configure("--name=qdigitsign\nlibrary=" + module.getAbsolutePath()
						+ "\nslotListIndex=" + get(o, QDIGITSIGN_OPT_SLOT, 0));
				keys = KeyStore.getInstance("PKCS11", token);
				keys.load(null, get(o, QDIGITSIGN_OPT_PIN, "").toCharArray());
			} catch (Exception e) {
				throw new Failure(QDIGITSIGN_ERROR_INVALID_P11, "token PKCS#11 non disponibile: " + e);
			}
			try {
				String alias = get(o, QDIGITSIGN_OPT_ALIAS, null);
				for (String a : Collections.list(keys.aliases())) {
					if (alias == null && keys.isKeyEntry(a)) alias = a;
				}
				if (alias == null || !keys.isKeyEntry(alias)) throw new Failure(QDIGITSIGN_ERROR_INVALID_ALIAS, "alias non trovato: " + alias);
				log(LOG_TYPE_DEBUG, "firma di " + input + " con la chiave " + alias);
				X509Certificate cert = (X509Certificate) keys.getCertificate(alias);
				CMSSignedDataGenerator cms = new CMSSignedDataGenerator();
				cms.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
						.build(new JcaContentSignerBuilder("SHA256withRSA").setProvider(token).build((PrivateKey) keys.getKey(alias, null)), cert));
				cms.addCertificate(new JcaX509CertificateHolder(cert));
				if (pdf) {
					signPdf(o, data, output, cms);
				} else {
					Files.write(new File(output).toPath(), cms.generate(new CMSProcessableByteArray(data), !get(o, QDIGITSIGN_OPT_DETACHED, 0).equals(1)).getEncoded());
				}
				log(LOG_TYPE_MESSAGE, "firma scritta in " + output);
			} finally {
				((AuthProvider) token).logout();
			}
		});
	}

	private static void signPdf(Map<Integer, Object> o, byte[] data, String output, CMSSignedDataGenerator cms) throws Exception {
		try (PDDocument doc = Loader.loadPDF(data); OutputStream out = new FileOutputStream(output)) {
			PDSignature signature = new PDSignature();
			signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
			signature.setSubFilter(COSName.getPDFName(get(o, QDIGITSIGN_OPT_PDF_SUBFILTER, QDIGITSIGN_PDF_SUBFILTER_PKCS_DETACHED)));
			signature.setName(get(o, QDIGITSIGN_OPT_PDF_NAME, null));
			signature.setReason(get(o, QDIGITSIGN_OPT_PDF_REASON, null));
			signature.setLocation(get(o, QDIGITSIGN_OPT_PDF_LOCATION, null));
			signature.setSignDate(Calendar.getInstance());
			SignatureOptions options = new SignatureOptions();
			options.setPage(get(o, QDIGITSIGN_OPT_PDF_PAGE, 1) - 1);
			doc.addSignature(signature, options);
			if (o.containsKey(QDIGITSIGN_OPT_PDF_WIDTH) && o.containsKey(QDIGITSIGN_OPT_PDF_HEIGHT)) {
				List<PDSignatureField> fields = doc.getSignatureFields();
				showBox(doc, fields.get(fields.size() - 1).getWidgets().get(0), o);
			}
			ExternalSigningSupport external = doc.saveIncrementalForExternalSigning(out);
			external.setSignature(cms.generate(new CMSProcessableByteArray(external.getContent().readAllBytes()), false).getEncoded());
		}
	}

	private static void showBox(PDDocument doc, PDAnnotationWidget widget, Map<Integer, Object> o) throws IOException {
		int width = get(o, QDIGITSIGN_OPT_PDF_WIDTH, 0), height = get(o, QDIGITSIGN_OPT_PDF_HEIGHT, 0);
		widget.setRectangle(new PDRectangle(get(o, QDIGITSIGN_OPT_PDF_LEFT, 0), get(o, QDIGITSIGN_OPT_PDF_BOTTOM, 0), width, height));
		PDAppearanceStream appearance = new PDAppearanceStream(doc);
		appearance.setBBox(new PDRectangle(width, height));
		appearance.setResources(new PDResources());
		try (PDPageContentStream text = new PDPageContentStream(doc, appearance)) {
			text.beginText();
			text.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 10);
			text.setLeading(12);
			text.newLineAtOffset(4, height - 14);
			int[][] lines = {{QDIGITSIGN_OPT_PDF_NAME_LABEL, QDIGITSIGN_OPT_PDF_NAME},
					{QDIGITSIGN_OPT_PDF_REASON_LABEL, QDIGITSIGN_OPT_PDF_REASON}, {QDIGITSIGN_OPT_PDF_LOCATION_LABEL, QDIGITSIGN_OPT_PDF_LOCATION}};
			for (int[] line : lines) {
				text.showText(get(o, line[0], "") + " " + get(o, line[1], ""));
				text.newLine();
			}
			text.endText();
		}
		PDAppearanceDictionary appearances = new PDAppearanceDictionary();
		appearances.setNormalAppearance(appearance);
		widget.setAppearance(appearances);
	}

	public static long verify(long context) {
		Map<Integer, Object> o = contexts.get(context);
		return run("verifica", () -> {
			byte[] data = read(get(o, QDIGITSIGN_OPT_INPUTFILE, null));
			List<CMSSignedData> signatures = new ArrayList<>();
			if (isPdf(data)) {
				try (PDDocument doc = Loader.loadPDF(data)) {
					for (PDSignature signature : doc.getSignatureDictionaries()) {
						signatures.add(new CMSSignedData(new CMSProcessableByteArray(signature.getSignedContent(data)), signature.getContents()));
					}
				}
			} else {
				CMSSignedData p7m;
				try {
					p7m = new CMSSignedData(data);
				} catch (CMSException e) {
					throw new Failure(QDIGITSIGN_ERROR_INVALID_FILE, "file non firmato");
				}
				if (p7m.getSignedContent() == null) {
					String plaintext = get(o, QDIGITSIGN_OPT_INPUTFILE_PLAINTEXT, null);
					if (plaintext == null) throw new Failure(QDIGITSIGN_ERROR_DETACHED_PKCS7, "firma detached senza file in chiaro");
					p7m = new CMSSignedData(new CMSProcessableByteArray(read(plaintext)), data);
				}
				signatures.add(p7m);
			}
			if (signatures.isEmpty()) throw new Failure(QDIGITSIGN_ERROR_INVALID_FILE, "nessuna firma nel file");
			String output = get(o, QDIGITSIGN_OPT_OUTPUTFILE, "output.xml");
			try (Writer file = new FileWriter(output)) {
				XMLStreamWriter xml = XMLOutputFactory.newInstance().createXMLStreamWriter(file);
				xml.writeStartDocument();
				xml.writeStartElement("report");
				for (CMSSignedData cms : signatures) {
					for (SignerInformation signer : cms.getSignerInfos()) {
						X509CertificateHolder cert = (X509CertificateHolder) cms.getCertificates().getMatches(signer.getSID()).iterator().next();
						Attribute time = signer.getSignedAttributes().get(CMSAttributes.signingTime);
						xml.writeEmptyElement("signature");
						xml.writeAttribute("subject", subject(cert.getSubject()));
						boolean valid;
						try {
							valid = signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert));
						} catch (CMSException e) {
							valid = false;
						}
						xml.writeAttribute("valid", String.valueOf(valid));
						xml.writeAttribute("signingTime", Time.getInstance(time.getAttrValues().getObjectAt(0)).getDate().toInstant().toString());
					}
				}
				xml.writeEndDocument();
				xml.close();
			}
			log(LOG_TYPE_MESSAGE, "report scritto in " + output);
		});
	}

	private static String subject(X500Name name) {
		return Stream.of(name.getRDNs()).flatMap(rdn -> Stream.of(rdn.getTypesAndValues()))
				.map(a -> oids.getProperty(a.getType().getId(), a.getType().getId()) + "=" + IETFUtils.valueToString(a.getValue()))
				.collect(Collectors.joining(", "));
	}

	private static byte[] read(String path) throws Exception {
		if (path == null || !new File(path).isFile()) throw new Failure(QDIGITSIGN_ERROR_FILE_NOT_FOUND, "file non trovato: " + path);
		return Files.readAllBytes(new File(path).toPath());
	}

	private static boolean isPdf(byte[] data) {
		return new String(Arrays.copyOf(data, 4)).equals("%PDF");
	}

	@SuppressWarnings("unchecked")
	private static <T> T get(Map<Integer, Object> o, int option, T otherwise) {
		return (T) o.getOrDefault(option, otherwise);
	}

	private interface Job {
		void run() throws Exception;
	}

	private static class Failure extends Exception {
		final long code;

		Failure(long code, String message) {
			super(message);
			this.code = code;
		}
	}

	private static long run(String job, Job body) {
		try {
			body.run();
			return 0;
		} catch (Failure f) {
			log(LOG_TYPE_ERROR, job + ": " + f.getMessage());
			return f.code;
		} catch (Exception e) {
			log(LOG_TYPE_ERROR, job + ": " + e);
			return QDIGITSIGN_ERROR_UNEXPECTED;
		}
	}

	static void log(int level, String message) {
		Map<Integer, Object> library = contexts.get(0L);
		Object file = library.get(QDIGITSIGN_OPT_LOG_FILE);
		if (file == null || level > get(library, QDIGITSIGN_OPT_LOG_LEVEL, LOG_TYPE_ERROR)) return;
		try (Writer out = new FileWriter(file.toString(), true)) {
			out.write(new Date() + " " + LEVELS[level] + " " + message + "\n");
		} catch (IOException e) {
			// a log that cannot be written changes nothing
		}
	}
}
