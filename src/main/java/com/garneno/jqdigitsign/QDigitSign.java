/*
 * Exposes the native signing library to Java as integer option identifiers, error codes, and
 * file-type, hash and log-level constants, plus static helpers. Global options go through the
 * static setOption overloads straight to the native global setters. getSigner and getVerifier hand
 * out objects that each hold their own native context for per-operation options. Booleans travel
 * as 1 or 0 through the integer setter. The main method shows one full call order: set global
 * options, configure and run a Signer, clean it up, run a Verifier, then release global state with
 * cleanup.
 */
package com.garneno.jqdigitsign;

public class QDigitSign {
	/**
	 * The private constructor keeps the class from being instantiated outside itself, since it
	 * holds only constants and static methods.
	 */
	private QDigitSign() {}

	public final static int major = 1;
	public final static int minor = 0;
	public final static int build = 3;
	public final static int revision = 2;

	/**
	 * Option identifiers go as the first argument of every setOption overload, whether global,
	 * Signer or Verifier; the overload the caller picks decides whether the value is sent as an
	 * int, a string or a boolean mapped to 1/0.
	 */
	public final static int QDIGITSIGN_OPT_PKCS11 = 1;
    public final static int QDIGITSIGN_OPT_SLOT = 2;
    public final static int QDIGITSIGN_OPT_PIN = 3;
    public final static int QDIGITSIGN_OPT_ALIAS = 4;
    public final static int QDIGITSIGN_OPT_CADES = 5;
    public final static int QDIGITSIGN_OPT_XADES = 5; // alias
    public final static int QDIGITSIGN_OPT_DETACHED = 6;
    public final static int QDIGITSIGN_OPT_INPUTFILE = 7;
    public final static int QDIGITSIGN_OPT_OUTPUTFILE = 8;
    public final static int QDIGITSIGN_OPT_INPUTFILE_TYPE = 9;
    public final static int QDIGITSIGN_OPT_TSA_URL = 10;
    public final static int QDIGITSIGN_OPT_TSA_USERNAME = 11;
    public final static int QDIGITSIGN_OPT_TSA_PASSWORD = 12;
    public final static int QDIGITSIGN_OPT_VERIFY_REVOCATION = 13;
    public final static int QDIGITSIGN_OPT_LOG_LEVEL = 14;
    public final static int QDIGITSIGN_OPT_LOG_FILE = 15;
    public final static int QDIGITSIGN_OPT_INPUTFILE_PLAINTEXT = 16;
    public final static int QDIGITSIGN_OPT_CACERT_DIR = 17;
    public final static int QDIGITSIGN_OPT_PDF_SUBFILTER = 18;
    public final static int QDIGITSIGN_OPT_CONFIG_FILE = 19;

    public final static int QDIGITSIGN_OPT_PROXY = 20;
    public final static int QDIGITSIGN_OPT_PROXY_PORT = 21;
    public final static int QDIGITSIGN_OPT_PROXY_USRPASS = 22;
    public final static int QDIGITSIGN_OPT_OID_MAP_FILE = 23;
    public final static int QDIGITSIGN_OPT_TCP_TIMEOUT = 24;

    public final static int QDIGITSIGN_OPT_PDF_REASON = 25;
    public final static int QDIGITSIGN_OPT_PDF_NAME = 26;
    public final static int QDIGITSIGN_OPT_PDF_LOCATION = 27;

    public final static int QDIGITSIGN_OPT_PDF_PAGE = 28;
    public final static int QDIGITSIGN_OPT_PDF_LEFT = 29;
    public final static int QDIGITSIGN_OPT_PDF_BOTTOM = 30;
    public final static int QDIGITSIGN_OPT_PDF_WIDTH = 31;
    public final static int QDIGITSIGN_OPT_PDF_HEIGHT = 32;
    public final static int QDIGITSIGN_OPT_PDF_IMAGEPATH = 33;
    public final static int QDIGITSIGN_OPT_PDF_GRAPHOMETRIC_DATA = 34;
    public final static int QDIGITSIGN_OPT_PDF_GRAPHOMETRIC_DATA_VER = 35;
    public final static int QDIGITSIGN_OPT_ATR_LIST_FILE = 36;
    public final static int QDIGITSIGN_OPT_HASH_ALGO = 37;

    public final static int QDIGITSIGN_OPT_LICENSEE = 38;
    public final static int QDIGITSIGN_OPT_PRODUCTKEY = 39;

    /**
     * Identifiers 40 to 46 form the RS group; 47 to 49 are not assigned, so the next group starts
     * at 50.
     */
    public final static int QDIGITSIGN_OPT_RS_OTP_PIN = 40;
    public final static int QDIGITSIGN_OPT_RS_HSMTYPE = 41;
    public final static int QDIGITSIGN_OPT_RS_TYPE_OTP_AUTH = 42;
    public final static int QDIGITSIGN_OPT_RS_USERNAME = 43;
    public final static int QDIGITSIGN_OPT_RS_PASSWORD = 44;
    public final static int QDIGITSIGN_OPT_RS_CERTID = 45;
    public final static int QDIGITSIGN_OPT_RS_SERVICE_URL = 46;

    public final static int QDIGITSIGN_OPT_PDF_DESCRIPTION = 50;
    public final static int QDIGITSIGN_OPT_PDF_NAME_LABEL = 51;
    public final static int QDIGITSIGN_OPT_PDF_REASON_LABEL = 52;
    public final static int QDIGITSIGN_OPT_PDF_LOCATION_LABEL = 53;

	/**
	 * Standard PDF SubFilter names, passed as strings with QDIGITSIGN_OPT_PDF_SUBFILTER.
	 */
	public final static String QDIGITSIGN_PDF_SUBFILTER_PKCS_DETACHED = "adbe.pkcs7.detached";
	public final static String QDIGITSIGN_PDF_SUBFILTER_ETSI_CADES = "ETSI.CAdES.detached";
	
	/**
	 * Error codes add a small index to the base 0x84000000, so INVALID_SIGOPT is base + 8. Bit 31
	 * is set, so as Java ints they are negative: 0x84000001 is -2080374783, and widening to long
	 * keeps that negative value.
	 */
	public final static int QDIGITSIGN_ERROR_BASE = 0x84000000;
    public final static int QDIGITSIGN_ERROR_UNEXPECTED = 0x84000001;
    public final static int QDIGITSIGN_ERROR_FILE_NOT_FOUND = 0x84000002;
    public final static int QDIGITSIGN_ERROR_DETACHED_PKCS7 = 0x84000003;
    public final static int QDIGITSIGN_ERROR_CERT_REVOKED = 0x84000004;
    public final static int QDIGITSIGN_ERROR_INVALID_FILE = 0x84000005;
    public final static int QDIGITSIGN_ERROR_INVALID_P11 = 0x84000006;
    public final static int QDIGITSIGN_ERROR_INVALID_ALIAS = 0x84000007;
    public final static int QDIGITSIGN_ERROR_INVALID_SIGOPT = 0x84000008;

    /**
     * Values for QDIGITSIGN_OPT_INPUTFILE_TYPE, as main does with QDIGITSIGN_FILETYPE_AUTO (8).
     */
    public final static int QDIGITSIGN_FILETYPE_PLAINTEXT = 0;
    public final static int QDIGITSIGN_FILETYPE_P7M = 1;
    public final static int QDIGITSIGN_FILETYPE_PDF = 2;
    public final static int QDIGITSIGN_FILETYPE_M7M = 3;
    public final static int QDIGITSIGN_FILETYPE_TSR = 4;
    public final static int QDIGITSIGN_FILETYPE_TST = 5;
    public final static int QDIGITSIGN_FILETYPE_TSD = 6;
    public final static int QDIGITSIGN_FILETYPE_XML = 7;
    public final static int QDIGITSIGN_FILETYPE_AUTO = 8;
 
    public final static int QDIGITSIGN_ALGO_SHA1 = 1;
    public final static int QDIGITSIGN_ALGO_SHA256 = 2;
    public final static int QDIGITSIGN_ALGO_SHA512 = 3;
    public final static int QDIGITSIGN_ALGO_MD5 = 4;

    /**
     * Log levels run from 1 to 4; main sets QDIGITSIGN_OPT_LOG_LEVEL to the literal 4, the value
     * of LOG_TYPE_DEBUG.
     */
    public final static int LOG_TYPE_ERROR = 1;
    public final static int LOG_TYPE_WARNING = 2;
    public final static int LOG_TYPE_MESSAGE = 3;
    public final static int LOG_TYPE_DEBUG = 4;
	
    public final static int TYPE_OCSP = 1;
    public final static int TYPE_CRL = 2;

	/**
	 * Sets a library-wide option with an int value and returns the native result unchanged; main
	 * treats any non-zero result as an error.
	 */
	public static long setOption(int option, int value) {
		return QDigitSignWrapper.qdigitsign_set_int(option, value);
	}

	public static long setOption(int option, String value) {
		return QDigitSignWrapper.qdigitsign_set_string(option, value);		
	}

	/**
	 * Booleans are encoded as 1 for true and 0 for false and sent through the same native integer
	 * setter as the int overload.
	 */
	public static long setOption(int option, boolean value) {
		return QDigitSignWrapper.qdigitsign_set_int(option, value ? 1 : 0);		
	}
	
	/**
	 * Releases library-wide native state; main calls it last, after the Signer has been cleaned up
	 * and the Verifier has run.
	 */
	public static void cleanup() {
		QDigitSignWrapper.qdigitsign_cleanup();
	}

    /**
     * Each call creates a fresh Signer, which allocates its own native context in its constructor;
     * main releases it with Signer.cleanup once signing is done.
     */
    public static Signer getSigner() {
        return new Signer();
    }

    public static Verifier getVerifier() {
        return new Verifier();
    }

	/**
	 * A complete run: set the OID map file, log file and log level globally; give a Signer a PDF
	 * with a signature box of 300 by 300 at left 100, bottom 100 plus its labels; sign and clean
	 * up; then verify the output and collect the XML report.
	 */
	public static void main(String[] args) {
        long nRet = setOption(QDigitSign.QDIGITSIGN_OPT_OID_MAP_FILE, "OID.txt");
        if (nRet != 0) System.out.println("errore OID: " + nRet);

        setOption(QDigitSign.QDIGITSIGN_OPT_LOG_FILE, "log.log");
        setOption(QDigitSign.QDIGITSIGN_OPT_LOG_LEVEL, 4);

        Signer signer = QDigitSign.getSigner();
        signer.setOption(QDIGITSIGN_OPT_PKCS11, "bit4ipki");    
        // QDIGITSIGN_OPT_XADES has the same value 5 as QDIGITSIGN_OPT_CADES, so this sets that
        // option to 1.
        signer.setOption(QDIGITSIGN_OPT_XADES, 1);    
        signer.setOption(QDIGITSIGN_OPT_PIN, "12345678");    
        signer.setOption(QDIGITSIGN_OPT_INPUTFILE, "libreria di FirmaDigitale v2.pdf");    
        signer.setOption(QDIGITSIGN_OPT_INPUTFILE_TYPE, QDIGITSIGN_FILETYPE_AUTO);
        signer.setOption(QDIGITSIGN_OPT_VERIFY_REVOCATION, 0);
        signer.setOption(QDIGITSIGN_OPT_PDF_BOTTOM, 100);
        signer.setOption(QDIGITSIGN_OPT_PDF_LEFT, 100);
        signer.setOption(QDIGITSIGN_OPT_PDF_WIDTH, 300);
        signer.setOption(QDIGITSIGN_OPT_PDF_HEIGHT, 300);
        signer.setOption(QDIGITSIGN_OPT_PDF_NAME, "Anna Verdi");
        signer.setOption(QDIGITSIGN_OPT_PDF_NAME_LABEL, "Signed By:");
        signer.setOption(QDIGITSIGN_OPT_PDF_REASON_LABEL, "Reason:");
        signer.setOption(QDIGITSIGN_OPT_PDF_REASON, "Signature");
        signer.setOption(QDIGITSIGN_OPT_PDF_LOCATION_LABEL, "Location:");
        signer.setOption(QDIGITSIGN_OPT_PDF_LOCATION, "Naples");
        nRet = signer.sign();
        if (nRet != 0) System.out.println("errore nella firma digitale: " + nRet);
        signer.cleanup();

        Verifier verifier = QDigitSign.getVerifier();
        verifier.setOption(QDigitSign.QDIGITSIGN_OPT_INPUTFILE, "libreria di FirmaDigitale v2.pdf.pdf");
        StringBuilder xmlRet = new StringBuilder();
        // verify appends the XML report to xmlRet and returns 0 only when both the native check
        // and the read of the report file succeed.
        nRet = verifier.verify(xmlRet);
        if (nRet != 0) System.out.println("errore nella verifica della firma digitale: " + nRet);
        QDigitSign.cleanup();
	}
}
