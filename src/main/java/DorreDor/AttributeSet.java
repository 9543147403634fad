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
    // 49 is the DER tag for a constructed SET (0x31).
    tag = 49;
  }

  public void addAttribute(Attribute attribute)
  {
    attributes.add(attribute);
  }

  @Override
  public void writeTo(DerEncoder derencoder) throws CryptoException
  {
    DerEncoder derencoder1 = new DerEncoder();
    for (int i = 0; i < attributes.size(); i++)
    {
      // Elements that are not Attribute instances make the whole write fail with code 222, and
      // nothing is appended to the output.
      if (attributes.get(i) instanceof Attribute)
      {
        ((Attribute) attributes.get(i)).writeTo(derencoder1);
      }
      else
      {
        throw new CryptoException(222, "Type validation error in PKCS12AttrSet.");
      }
    }

    // The children are encoded into a separate buffer first, so the SET tag and length can wrap
    // their total size.
    derencoder1.setTag(tag);
    derencoder.append(derencoder1.getTag(), derencoder1.getBuffer(),
        derencoder1.getStart(), derencoder1.getLength());
  }

  @Override
  public void readFrom(DerEncoder derencoder) throws CryptoException
  {
    DerEncoder derencoder1 = derencoder.openNested();
    readHeader(derencoder1);
    // Reading replaces any attributes added earlier instead of adding to them.
    attributes = new Vector();
    while (!derencoder1.isEnd())
    {
      Attribute attribute = new Attribute();
      // The encoding flag is turned off before each nested attribute is parsed.
      attribute.setEncodingFlag(false);
      attribute.readFrom(derencoder1);
      attributes.add(attribute);
    }
    derencoder1.closeNested();
  }
}
