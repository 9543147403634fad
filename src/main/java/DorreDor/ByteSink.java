/*
 * Receives length bytes of data, starting at offset.
 */
package DorreDor;

interface ByteSink {
   void write(byte[] data, int offset, int length);
}
