package com.garneno.jqdigitsign;

import static com.garneno.jqdigitsign.QDigitSign.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class QDigitSignTest {
    @TempDir
    Path dir;

    @Test
    void oidMap() throws Exception {
        assertEquals(QDIGITSIGN_ERROR_FILE_NOT_FOUND, QDigitSign.setOption(QDIGITSIGN_OPT_OID_MAP_FILE, dir + "/OID.txt"));
        Files.writeString(dir.resolve("OID.txt"), "2.5.4.3=CN\n");
        assertEquals(0, QDigitSign.setOption(QDIGITSIGN_OPT_OID_MAP_FILE, dir + "/OID.txt"));
        QDigitSign.cleanup();
    }
}
