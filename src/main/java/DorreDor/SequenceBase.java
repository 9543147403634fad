package DorreDor;

import java.util.Vector;

/**
 * DER SEQUENCE or SET of elements: decoding reads each one through newElement.
 */
public abstract class SequenceBase extends DecoderBase {
  Vector elements = new Vector();
  private DecoderBase current; // the element being decoded when the input ran out

  public abstract void encode(EncodeBuffer out) throws DecodeException;

  protected abstract DecoderBase newElement();

  @Override
  public void encodeTo(EncodeBuffer out) throws DecodeException {
    encode(out);
  }

  @Override
  protected boolean accepts(int tag) {
    return tag == this.tag;
  }

  @Override
  protected int decodeContent(byte data[], int offset) throws DecodeException {
    // Decoding replaces the elements held before.
    if (got == 0 && current == null) elements = new Vector();
    // Input may run out in the middle of an element. current keeps that partial element, so the
    // next call resumes it.
    while (sync(data, offset) < length && offset < data.length) {
      if (current == null) current = newElement();
      offset = current.decode(data, offset);
      if (current.complete) {
        elements.add(current);
        current = null;
      }
    }
    // The set's length is used up while an element is still incomplete, meaning the element claims
    // bytes beyond the set.
    if (got == length && current != null) throw new DecodeException(222, "DER element overruns its set.");
    complete = got == length;
    return offset;
  }
}
