package DorreDor;

import java.util.zip.DataFormatException;

/**
 * The last bytes inflated, for back references.
 */
class SlidingWindow {
  private final byte[] data;
  private int position, filled;

  SlidingWindow(int size) {
    data = new byte[size];
  }

  void add(int b) {
    data[position] = (byte) b;
    // The buffer is circular: once it is full, each add overwrites the oldest byte.
    position = (position + 1) % data.length;
    if (filled < data.length) filled++;
  }

  // The byte distance places back
  int get(int distance) throws DataFormatException {
    if (distance < 1 || distance > filled) throw new DataFormatException("Invalid distance " + distance + ".");
    // Adding data.length keeps the index non-negative. Distance 1 is the byte added last.
    return data[(position - distance + data.length) % data.length] & 0xFF;
  }
}
