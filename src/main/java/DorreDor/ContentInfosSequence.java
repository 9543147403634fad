/*
 * Encodes a list of ContentInfo elements by encoding each into one buffer, wrapping the whole with
 * tag 48 and writing it out.
 */
package DorreDor;

class ContentInfosSequence extends SequenceBase {
   public ContentInfosSequence() {
      this.tag = 48;
   }

   @Override
   public void encode(EncodeBuffer out) throws DecodeException {
      EncodeBuffer content = new EncodeBuffer();

      for(int idx = 0; idx < this.elements.size(); ++idx) {
         // An element of any other type stops encoding with DecodeException code 222 before
         // anything reaches out.
         if (!(this.elements.get(idx) instanceof ContentInfo)) {
            throw new DecodeException(222, "Type validation error in ContentInfos.");
         }

         ((ContentInfo)this.elements.get(idx)).encode(content);
      }

      content.wrapWithTag(this.tag);
      out.write(content.toByteArray());
   }

   @Override
   protected DecoderBase newElement() {
      return new ContentInfo();
   }
}
