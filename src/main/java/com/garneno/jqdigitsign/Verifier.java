/*
 * Wraps one native verification context and returns the report, which the native side writes to an
 * XML file, to the caller as text. setOption remembers the output-file path so verify knows where
 * to read. If none was set, verify points the native side at output.xml in the working directory
 * before running.
 */
package com.garneno.jqdigitsign;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class Verifier {
	private long context;
    private String xmlOutputFile = null;

	Verifier() {
		context = QDigitSignWrapper.qdigitsign_verify_init();
	}
	
	public long setOption(int option, int value) {
		return QDigitSignWrapper.qdigitsign_verify_set_int(context, option, value);
	}

	public long setOption(int option, String value) {
        // The path is kept so verify can read the report back, and it is still forwarded to the
        // native setter below.
        if (option == QDigitSign.QDIGITSIGN_OPT_OUTPUTFILE) {
            xmlOutputFile = value;
        }
        return QDigitSignWrapper.qdigitsign_verify_set_string(context, option, value);        
	}

	public long setOption(int option, boolean value) {
		return QDigitSignWrapper.qdigitsign_verify_set_int(context, option, value ? 1 : 0);		
	}
	
    /**
     * Returns the native code if it is non-zero, -2 if the report file cannot be read, and 0 after
     * appending the whole file to sb in chunks of up to 1000 characters.
     */
    public long verify(StringBuilder sb) {
        File file;
        if (xmlOutputFile == null) {
            file = new File("output.xml");
            // Going through setOption also stores the absolute path in xmlOutputFile, so a later
            // verify on this object takes the else branch and reads the same file.
            setOption(QDigitSign.QDIGITSIGN_OPT_OUTPUTFILE, file.getAbsolutePath());
        } else {
            file = new File(xmlOutputFile);
        }
        
        long nRet = QDigitSignWrapper.qdigitsign_verify_verify(context);
        if (nRet != 0) return nRet;
        
        FileReader fr = null;
        try {
            fr = new FileReader(file);
            char [] buf = new char[1000];
            int n = 0;
            while ( (n = fr.read(buf)) > 0 ) {
                sb.append(buf, 0, n);
            }
            fr.close();
        } 
        catch (IOException ex) { 
            System.out.println("Verify Exception" + ex); 
            return -2;
        }
        
        return 0;
    }
}
