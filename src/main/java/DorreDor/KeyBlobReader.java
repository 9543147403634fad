package DorreDor;

/** DerReader under the name SrpCredentials uses: each blob is a DER INTEGER. */
class KeyBlobReader extends DerReader {
  KeyBlobReader(byte[] data) {
    super(data);
  }

  byte[] readBlob() {
    // Same as readBytes; only the name differs.
    return readBytes();
  }
}
