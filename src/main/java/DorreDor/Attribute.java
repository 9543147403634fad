package DorreDor;

import java.util.Arrays;
import java.util.Vector;

/**
 * PKCS attribute: SEQUENCE { type OBJECT IDENTIFIER, values SET OF ANY }. Type and values are kept
 * as encoded elements.
 */
public class Attribute extends AttributeBase {
  byte[] type;
  Vector values = new Vector();
  boolean sortValues = true; // DER order for the value SET; off, values are written as read

  public Attribute() {
    tag = 0x30;
  }

  public void setEncodingFlag(boolean sortValues) {
    this.sortValues = sortValues;
  }

  @Override
  public void writeTo(DerEncoder out) {
    // Sorts a copy, so the values Vector keeps the order it was read or built in.
    byte[][] sorted = (byte[][]) values.toArray(new byte[0][]);
    // Unsigned lexicographic order of the encoded values, as DER requires for a SET OF; a value
    // that is a prefix of another sorts first.
    if (sortValues) Arrays.sort(sorted, Arrays::compareUnsigned);
    DerEncoder set = new DerEncoder();
    for (byte[] value : sorted) set.write(value);
    set.setTag(0x31);
    DerEncoder body = new DerEncoder();
    body.write(type);
    body.write(set.toByteArray());
    out.append(tag, body.getBuffer(), body.getStart(), body.getLength());
  }

  @Override
  public void readFrom(DerEncoder in) {
    DerEncoder body = in.openNested();
    readHeader(body);
    type = body.readElement();
    // readElement returns the whole encoded element, so byte 0 is its tag; 6 is OBJECT IDENTIFIER.
    if (type[0] != 6) throw new DecodeException(222, "Type validation error in Attribute.");
    DerEncoder set = body.openNested();
    set.enter(0x31);
    // A new Vector, so reading twice does not append to the earlier values.
    values = new Vector();
    while (!set.isEnd()) values.add(set.readElement());
    set.closeNested();
    body.closeNested();
  }
}
