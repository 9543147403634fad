/*
 * Encodes a collection of attributes as one nested element and decodes it back. writeTo encodes
 * each Attribute into a scratch encoder and appends that content under this set's tag; readFrom
 * opens the nested element, reads its header, and decodes attributes until the nested data ends.
 */
package DorreDor;

import java.util.Vector;

/**
 * 
 * 
 * A list of individual {@link DorreDor.Attribute} tags.
 */
class AttributeSet extends AttributeBase
{
  Vector attributes = new Vector();

  public AttributeSet()
  {
    tag = 49;
  }

  public void addAttribute(Attribute attribute)
  {
    attributes.add(attribute);
  }

  @Override
  public void writeTo(DerEncoder derencoder) throws CryptoException
  {
    DerEncoder content = new DerEncoder();
    for (int i = 0; i < attributes.size(); i++)
    {
      if (attributes.get(i) instanceof Attribute)
      {
        ((Attribute) attributes.get(i)).writeTo(content);
      }
      else
      {
        // A non-Attribute element aborts the whole write before anything reaches the outer
        // encoder.
        throw new CryptoException(222, "Type validation error in PKCS12AttrSet.");
      }
    }

    content.setTag(tag);
    derencoder.append(content.getTag(), content.getBuffer(),
        content.getStart(), content.getLength());
  }

  @Override
  public void readFrom(DerEncoder derencoder) throws CryptoException
  {
    DerEncoder nested = derencoder.openNested();
    readHeader(nested);
    attributes = new Vector();
    while (!nested.isEnd())
    {
      Attribute attribute = new Attribute();
      attribute.setEncodingFlag(false);
      attribute.readFrom(nested);
      attributes.add(attribute);
    }
    nested.closeNested();
  }
}
