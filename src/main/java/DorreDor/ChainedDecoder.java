package DorreDor;

/**
 * Decoder that wraps an inner decoder: it decodes its own header, then the
 * inner element, and finishes its own content once the inner element is
 * complete.
 */
class ChainedDecoder extends DecoderBase
{
  DecoderBase inner = null;

  public ChainedDecoder()
  {
    // 160 is 0xA0, a context-specific constructed tag [0].
    expectedTag = 160; // 0xa0
  }

  public ChainedDecoder(int expectType)
  {
    expectedTag = expectType;
  }

  @Override
  public void encodeTo(EncodeBuffer out) throws DecodeException
  {
    EncodeBuffer nested = new EncodeBuffer();
    inner.encodeTo(nested);
    // The inner element is encoded first and then wrapped, so the output carries this decoder's
    // tag around the inner element (with its own tag), as decode reads it.
    nested.setTag(expectedTag);
    out.write(nested.toByteArray());
  }

  @Override
  public int decode(byte data[], int offset) throws DecodeException
  {
    // Decoding is resumable: once complete, later calls consume nothing and return the offset
    // unchanged.
    if (complete)
    {
      return offset;
    }
    // decode the own header, then pass the decode on to the inner
    offset = super.decode(data, offset);

    // assign inner if not yet assigned
    if (inner == null)
    {
      // Without a preset inner decoder, a generic DecoderBase is used for the inner element.
      inner = new DecoderBase();
    }

    offset = inner.decode(data, offset);
    // When the inner element is only partly decoded, this returns early so the next call can go on
    // with more data.
    if (!inner.complete)
    {
      return offset;
    }
    return decodeRemainder(data, offset);
  }

  public int decodeWith(byte data[], int offset, DecoderBase element)
      throws DecodeException
  {
    // Unlike decode, this has no check for completion. The supplied element is used only if no
    // inner decoder is set yet.
    offset = super.decode(data, offset);

    // assign inner if not yet assigned
    if (inner == null)
    {
      inner = element;
    }

    offset = inner.decode(data, offset);
    if (!inner.complete)
    {
      return offset;
    }
    return decodeRemainder(data, offset);
  }

  @Override
  protected int decodeContent(byte data[], int offset)
  {
    return offset;
  }

}
