import java.util.ArrayList;

/**
 * An ordered list of String key/value pairs: the content of one testbed message.
 */
public class KeyValueList {
	private final ArrayList<String> keys = new ArrayList<String>();
	private final ArrayList<String> values = new ArrayList<String>();

	/** Append a pair at the end of the list. */
	public void addPair(String key, String value) {
		keys.add(key);
		values.add(value);
	}

	/** @return the index of the pair with this key, or -1 */
	public int lookupKey(String key) {
		return keys.indexOf(key);
	}

	/** @return the value of the pair with this key, or null where there is none */
	public String getValue(String key) {
		int i = lookupKey(key);
		return i < 0 ? null : values.get(i);
	}

	public String keyAt(int index) {
		return keys.get(index);
	}

	public String valueAt(int index) {
		return values.get(index);
	}

	public int size() {
		return keys.size();
	}

	public void setValue(int index, String value) {
		values.set(index, value);
	}

	/** Remove the pair with this key, if there is one. */
	public void removePair(String key) {
		int i = lookupKey(key);
		if (i >= 0) {
			keys.remove(i);
			values.remove(i);
		}
	}
}
