package DorreDor;

import java.io.ByteArrayOutputStream;

/**
 * Growing byte array that takes the inflated bytes.
 */
class OutputBuffer extends ByteArrayOutputStream {
}
