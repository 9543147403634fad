/*
 * Encodes its elements one after another into a DER buffer, wraps the result with tag 49 and
 * writes it to the given output.
 */
package DorreDor;

class ExtendedCertificateSequence extends EncodableSetBase {
   public ExtendedCertificateSequence() {
      this.tag = 49;
   }

   @Override
   public void encode(DerOutput out) throws ProviderException {
      DerOutput content = new DerOutput();

      for(int idx = 0; idx < this.elements.size(); ++idx) {
         // An element that is not an EncodableElement stops encoding with ProviderException code
         // 222, and nothing reaches out.
         if (!(this.elements.get(idx) instanceof EncodableElement)) {
            throw new ProviderException(222, "Type validation error in ExtendedCertificatesAndCertificates.");
         }

         ((ExtendedCertificateOrCertificate)this.elements.get(idx)).encode(content);
      }

      content.wrapWithTag(this.tag);
      out.write(content.toByteArray());
   }

   @Override
   protected EncodableElement newElement() {
      return new ExtendedCertificateOrCertificate();
   }
}
