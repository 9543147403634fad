/*
 * Builds key parameters from two blob readers, p, q, g and y from the first and x from the second,
 * then applies the password.
 */
package DorreDor;

import java.math.BigInteger;

class SrpCredentials extends DsaKeyBase {
   
    public SrpCredentials(KeyBlobReader keys, KeyBlobReader scrambled,
            String password) {
        super();
        try {
            this.p = new BigInteger(1, keys.readBlob());
            this.q = new BigInteger(1, keys.readBlob());
            this.g = new BigInteger(1, keys.readBlob());
            this.y = new BigInteger(1, keys.readBlob());

            this.x = new BigInteger(1, scrambled.readBlob());
        } catch (Exception ex) {
            // Any read or decode failure is reported as an incorrect password, with code 280.
            throw new ProviderException(280,
                    "Error decoding key: password was incorrect.");
        }

        applyPassword(password);
    }
}
