/*
 * Collects DSA parameters and key values as BigIntegers and turns them into Java public and
 * private key objects through a KeyFactory. Callers set the fields, then call buildKeys with a
 * provider name. getKeySize reports the prime's bit length, or 0 while the prime is unset.
 */
package FenviZo;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;

class DsaKeyMaterial extends KeyData {

    public BigInteger privateValue = null;

    public BigInteger prime = null;

    public BigInteger subprime = null;

    public BigInteger base = null;

    public BigInteger publicValue = null;

    public DsaKeyMaterial() {
        this.keyType = 2;
    }

    public void buildKeys(String provider) {
        if (this.prime == null || this.subprime == null || this.base == null) {
            throw new MarkupException(280, "DSA key data is missing one or more parameters.");
        } else if (this.publicValue == null && this.privateValue == null) {
            throw new MarkupException(280, "DSA key data contained no public or private values.");
        } else {
            // With only the private value x given, the public value is derived as y = g^x mod p;
            // for example g=2, x=3, p=11 gives y=8.
            if (this.publicValue == null) {
                this.publicValue = this.base.modPow(this.privateValue, this.prime);
            }

            try {
                KeyFactory factory = this.getKeyFactory("DSA", provider);

                // After the derivation above publicValue cannot be null here, so a public key is
                // always built; a private key is built only when privateValue was given.
                if (this.publicValue != null) {
                    this.publicKey = factory.generatePublic(new DSAPublicKeySpec(this.publicValue, this.prime, this.subprime, this.base));
                }

                if (this.privateValue != null) {
                    this.privateKey = factory.generatePrivate(new DSAPrivateKeySpec(this.privateValue, this.prime, this.subprime, this.base));
                }
            }
            catch (Exception ex) {
                // Any KeyFactory failure, such as an unknown provider or rejected parameters, is
                // reported as this one MarkupException and the cause is not attached.
                throw new MarkupException(280, "Could not validate DSA key data.");
            }
        }
    }

    @Override
    public int getKeySize() {
        return this.prime != null ? this.prime.bitLength() : 0;
    }
}
