/*
 * Checks CryptoUtils: public points from private keys on named curves and on explicit domain
 * parameters, four-byte public key fingerprints under SHA-256 and SM3, the ASN.1 integer fix-up
 * measured against BigInteger's encoding, and the AES key size after initMaxKeySize. Expected
 * values come from Bouncy Castle, the JDK's MessageDigest and fixed hex.
 */
package com.alipay.mychain.sdk.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alipay.mychain.sdk.crypto.hash.HashTypeEnum;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.sec.SECNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.ec.CustomNamedCurves;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;

public class CryptoUtilsTest {

    private static final BigInteger KEY = new BigInteger(
            "5f3a9c1e7b2d4806a1c3e5f7092b4d6f8a0c2e4f6a8b0d1f3e5c7a9b1d3f5e7a", 16);

    /**
     * The fingerprint the tests expect: the first four bytes of the SHA-256 digest.
     */
    private static byte[] sha256First4(byte[] data) throws Exception {
        return Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(data), 4);
    }

    private static void assertSamePoint(ECPoint expected, ECPoint actual) {
        // Compares uncompressed encodings, which normalize the points, so equal points held in
        // different projective coordinates still match.
        assertArrayEquals(expected.getEncoded(false), actual.getEncoded(false));
    }

    @Test
    public void derivesPublicKeyFingerprintAndInteger() throws Exception {
        // Private key 2 gives the point 2·G, whose uncompressed encoding is checked against fixed
        // hex.
        ECPoint p = CryptoUtils.publicPointFromPrivate("secp256k1", BigInteger.valueOf(2)).normalize();
        byte[] pub = p.getEncoded(false);
        assertEquals("04c6047f9441ed7d6d3045406e95c07cd85c778e4b8cef3ca7abac09b95c709ee5"
                + "1ae168fea63dc339a3c58419466ceaeef7f632653266d0e1236431a950cfe52a", Hex.toHexString(pub));
        assertArrayEquals(sha256First4(pub), CryptoUtils.getPubkeyFp(pub));
        byte[] x = p.getAffineXCoord().getEncoded();
        // This x starts with 0xc6, whose top bit is set, so the expected BigInteger encoding gains
        // a leading zero byte to stay positive.
        assertArrayEquals(new BigInteger(1, x).toByteArray(), CryptoUtils.Asn1MalformedIntProcess(x));
    }

    @Test
    public void publicPointOnNamedCurve() {
        X9ECParameters k1 = CustomNamedCurves.getByName("secp256k1");
        assertSamePoint(k1.getG().multiply(KEY), CryptoUtils.publicPointFromPrivate("secp256k1", KEY));
        // The test requires an unknown curve name to end in NullPointerException.
        try {
            CryptoUtils.publicPointFromPrivate("no-such-curve", KEY);
            fail();
        } catch (NullPointerException expected) {
        }
    }

    @Test
    public void publicPointOnDomainParametersReducesLongKey() {
        X9ECParameters r1 = SECNamedCurves.getByName("secp256r1");
        ECDomainParameters curve = new ECDomainParameters(r1.getCurve(), r1.getG(), r1.getN(), r1.getH());
        ECPoint expected = r1.getG().multiply(KEY);
        assertSamePoint(expected, CryptoUtils.publicPointFromPrivate(curve, KEY));
        // Adding 256·n changes nothing modulo the order n. The key is now longer than n, as the
        // next line checks, yet the point must still equal KEY·G.
        BigInteger longKey = KEY.add(r1.getN().shiftLeft(8));
        assertTrue(longKey.bitLength() > r1.getN().bitLength());
        assertSamePoint(expected, CryptoUtils.publicPointFromPrivate(curve, longKey));
    }

    @Test
    public void fingerprintWithDefaultAndGivenHash() throws Exception {
        byte[] abc = "abc".getBytes(StandardCharsets.US_ASCII);
        assertArrayEquals(sha256First4(abc), CryptoUtils.getPubkeyFp(abc));
        assertArrayEquals(sha256First4(abc), CryptoUtils.getPubkeyFp(abc, HashTypeEnum.SHA256));
        // SM3("abc") from the standard's example: 66c7f0f4 62eeedd9 ...
        assertEquals("66c7f0f4", Hex.toHexString(CryptoUtils.getPubkeyFp(abc, HashTypeEnum.SM3)));
    }

    @Test
    public void asn1IntegerCases() {
        // Empty input gives empty output, and a lone 0x80 comes back unchanged. Both cases sit
        // outside the table because each table row is first checked against BigInteger's encoding.
        assertEquals(0, CryptoUtils.Asn1MalformedIntProcess(new byte[0]).length);
        assertEquals("80", Hex.toHexString(CryptoUtils.Asn1MalformedIntProcess(Hex.decode("80"))));
        String[][] cases = {{"8001", "008001"}, {"00007f", "7f"}, {"000080", "0080"},
            {"000000", "00"}, {"0080", "0080"}, {"7f01", "7f01"}};
        for (String[] c : cases) {
            byte[] in = Hex.decode(c[0]);
            // Examples: 8001 gains a 00 because its top bit is set, 00007f loses its leading
            // zeros, 000080 keeps one zero, and all-zero input shrinks to 00.
            assertEquals(c[1], Hex.toHexString(new BigInteger(1, in).toByteArray()));
            assertEquals(c[0], c[1], Hex.toHexString(CryptoUtils.Asn1MalformedIntProcess(in)));
        }
    }

    @Test
    public void initMaxKeySizeLeavesAes256Allowed() throws Exception {
        // After this call the JDK must allow AES keys of at least 256 bits.
        CryptoUtils.initMaxKeySize();
        assertTrue(Cipher.getMaxAllowedKeyLength("AES") >= 256);
    }
}
