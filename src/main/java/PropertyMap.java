/*
 * Parses text of key=value pairs, each ended by '|', into a Hashtable, and returns values as
 * Integer or String. The constructor parses once, and parse() rebuilds the table from the same
 * source text.
 */
import java.util.Hashtable;

public class PropertyMap {
    private String source;
    private Hashtable entries;

    public PropertyMap(String source) {
        this.source = source;
        this.entries = new Hashtable();
        this.parse();
    }

    public void parse() {
        this.entries.clear();
        char[] data = this.source.toCharArray();
        int beginIndex = 0;

        // Text after the last '|' is ignored, so "a=1|b=2" keeps only a. A segment without '=' is
        // dropped, only the first '=' splits a segment, and a repeated key keeps its last value.
        for(int c = 0; c < data.length; ++c) {
            if (data[c] == '|') {
                String currentSegment = this.source.substring(beginIndex, c);
                char[] segArray = currentSegment.toCharArray();

                for(int idx = 0; idx < segArray.length; ++idx) {
                    if (segArray[idx] == '=') {
                        String entryKey = currentSegment.substring(0, idx);
                        String entryValue = currentSegment.substring(idx + 1, currentSegment.length());
                        this.entries.put(entryKey, entryValue);
                        break;
                    }
                }

                beginIndex = c + 1;
            }
        }

    }

    public boolean hasKey(String key) {
        return this.entries.containsKey(key);
    }

    public Object getValue(String key, int valueType) {
        if (this.hasKey(key)) {
            // Type 0 parses an int and returns null if the text is not a valid number. Type 1
            // returns the raw string. Any other type, or a missing key, returns null.
            switch(valueType) {
                case 0:
                    try {
                        return new Integer(Integer.parseInt((String)this.entries.get(key)));
                    } catch (Exception e) {
                        return null;
                    }
                case 1:
                    return this.entries.get(key);
            }
        }

        return null;
    }
}
