/*
 * Declares void callbacks that write values, columns, flags, symbols, byte data and plain strings.
 */
package DorreDor;

public interface ValueWriter {

	void writeValue(String reference, int recordSize, String position);

	void writeColumn(String colValue, int index, String endPoint);

	void writeFlags(String operation, int length, boolean[] initLength);

	public void writeSymbol(String symbol, int identifierValue, String endPoint);


   public void writeData(String operation, byte [] data, boolean length);

	void write(String value);

}
