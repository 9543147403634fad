/*
 * Declares callbacks for writing counts, text, names, values, entries, records, flag arrays,
 * strings, pairs, elements, byte data, attributes and an end marker, each returning nothing.
 */
package DorreDor;

public interface OutputWriter {

	public void writeCount(int ct);

	public void writeText(int i, String s);

	public void writeName(int i, String s);

	public void writeValue(int i, String s);

	public void writeEntry(String type, int set, String key);

	public void writeRecord(int i, long length, int recSize, byte[] dim);

	public void writeFlags(String prop, boolean[] values);

	public void writeString(String value);

	public void writePair(String pa1, String pa2);

	public void writeElement(String name, String type, String value, String start, String end, boolean count);

	public void writeBytes(byte[] dim, String type, String mode, String op, boolean[] value);

	public void writeAttribute(String pa1, int pa2, String pa3);

	public void writeEnd(int i);

}
