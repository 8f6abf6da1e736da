import java.util.Hashtable;

/**
 * The game's texts, read once (on first use) from the UTF-8 resource "/strings.txt". Each line
 * is key=value; "\n" (backslash, n) in a value stands for a line break. Blank lines, lines
 * starting with '#' and lines without '=' are skipped. A missing resource gives an empty table.
 */
public class Strings {

    /** Key to text; null until the resource has been read. */
    private static Hashtable table;

    /**
     * Returns the text for key, or the key itself when there is none (never null).
     */
    public static String get(String key) {
        String value = (String) load().get(key);
        return (value != null) ? value : key;
    }

    /**
     * True when the resource defines key.
     */
    public static boolean contains(String key) {
        return load().containsKey(key);
    }

    /**
     * Returns the table, reading and parsing "/strings.txt" the first time.
     */
    private static synchronized Hashtable load() {
        if (table != null) {
            return table;
        }
        table = new Hashtable();
        String text;
        try {
            text = new String(GraphicsHelper.readResource("/strings.txt"), "UTF-8");
        } catch (Exception e) {
            return table;
        }

        /* Parse key=value lines */
        int start = 0;
        int length = text.length();
        while (start < length) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = length;
            }
            String line = text.substring(start, end);
            start = end + 1;
            if (line.length() > 0 && line.charAt(line.length() - 1) == '\r') {
                line = line.substring(0, line.length() - 1);
            }
            int equals = line.indexOf('=');
            if (line.length() == 0 || line.charAt(0) == '#' || equals <= 0) {
                continue;
            }
            String key = line.substring(0, equals).trim();
            String value = line.substring(equals + 1);
            StringBuffer decoded = new StringBuffer(value.length());
            for (int i = 0; i < value.length(); i++) {
                char c = value.charAt(i);
                if (c == '\\' && i + 1 < value.length() && value.charAt(i + 1) == 'n') {
                    decoded.append('\n');
                    i++;
                } else {
                    decoded.append(c);
                }
            }
            table.put(key, decoded.toString());
        }
        return table;
    }
}
