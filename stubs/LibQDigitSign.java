/*
 * Stand-in for libqdigitsign, the native qdigitsign library, which is not to be had here:
 * stubs/qdigitsign.c hands each native method of QDigitSignWrapper on to this class.
 * A context keeps the options set on it; context 0 keeps the library-wide ones, of which
 * LOG_FILE, LOG_LEVEL and OID_MAP_FILE are acted on.
 */
import static com.garneno.jqdigitsign.QDigitSign.*;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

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

    static void log(int level, String message) {
        Map<Integer, Object> library = contexts.get(0L);
        Object file = library.get(QDIGITSIGN_OPT_LOG_FILE);
        if (file == null || level > (Integer) library.getOrDefault(QDIGITSIGN_OPT_LOG_LEVEL, LOG_TYPE_ERROR)) return;
        try (Writer out = new FileWriter(file.toString(), true)) {
            out.write(new Date() + " " + LEVELS[level] + " " + message + "\n");
        } catch (IOException e) {
            // a log that cannot be written changes nothing
        }
    }
}
