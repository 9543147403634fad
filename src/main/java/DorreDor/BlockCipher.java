package DorreDor;

/** Base of the ciphers made of static block functions (XteaCipher); it has no members. */
public class BlockCipher {
}
