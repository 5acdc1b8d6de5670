/*
 * Stateless static key helpers. They derive an elliptic-curve public point from a private key,
 * take a four-byte public key fingerprint from a hash, lift the JCE AES key-length cap through
 * reflection, and normalise integer bytes to the minimal form an ASN.1 integer holds. Each
 * overload delegates to its general version.
 */
package com.alipay.mychain.sdk.crypto;

import com.alipay.mychain.sdk.crypto.hash.HashFactory;
import com.alipay.mychain.sdk.crypto.hash.HashTypeEnum;
import com.alipay.mychain.sdk.utils.ReflectionUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Map;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.ec.CustomNamedCurves;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.math.ec.FixedPointCombMultiplier;

public class CryptoUtils {

	/**
	 * The public point is G multiplied by the key. A key longer in bits than the curve order n is
	 * first reduced modulo n; shorter keys are used as given.
	 */
	public static ECPoint publicPointFromPrivate(ECDomainParameters curve, BigInteger privKey)
	{
		/*
		 * TODO If the bit length of the private key is larger than the bit length of n we could just slice of the top bits.
		 */
		if (privKey.bitLength() > curve.getN().bitLength())
		{
			privKey = privKey.mod(curve.getN());
		}
		return new FixedPointCombMultiplier().multiply(curve.getG(), privKey);
	}
	public static ECPoint publicPointFromPrivate(String curveName, BigInteger privKey)
	{
		// getByName returns null for an unknown curve name, so the next line would then throw
		// NullPointerException.
		X9ECParameters CURVE_PARAMS   = CustomNamedCurves.getByName(curveName);
		ECDomainParameters CURVE = new ECDomainParameters(CURVE_PARAMS.getCurve(), CURVE_PARAMS.getG(), CURVE_PARAMS.getN(), CURVE_PARAMS.getH());

		return publicPointFromPrivate(CURVE, privKey);
	}

	public static byte[] getPubkeyFp(byte[] pubkey) {
		return getPubkeyFp(pubkey, HashFactory.getHashTypeEnum());
	}

	public static byte[] getPubkeyFp(byte[] pubkey, HashTypeEnum hashTypeEnum) {
		byte[] hash = HashFactory.getHash(hashTypeEnum).hash(pubkey);
		// The fingerprint is the first four bytes of the hash, whatever the hash length.
		return Arrays.copyOfRange(hash, 0, 4);
	}

	public static void initMaxKeySize() {
		String errorString = "Failed to modify key-length permissions";
		try {
			int newMaxKeyLength = Cipher.getMaxAllowedKeyLength("AES");
			// This only acts when AES is capped below 256 bits. It builds a permission set that
			// allows all and swaps it into JceSecurityManager's static final defaultPolicy.
			if (newMaxKeyLength < 256) {
				Object allPermissionCollection = ReflectionUtil.newInstance(
						Class.forName("javax.crypto.CryptoAllPermissionCollection"));
				ReflectionUtil.setFieldValue(allPermissionCollection, "all_allowed", true);

				Object allPermissions = ReflectionUtil.newInstance(
						Class.forName("javax.crypto.CryptoPermissions"));
				Field f = ReflectionUtil.getDeclaredField(allPermissions,"perms");
				f.setAccessible(true);
				((Map) f.get(allPermissions)).put("*", allPermissionCollection);

				Class<?> c = Class.forName("javax.crypto.JceSecurityManager");
				f = c.getDeclaredField("defaultPolicy");
				f.setAccessible(true);

				// 去除final修饰类型
				Field mf = Field.class.getDeclaredField("modifiers");
				mf.setAccessible(true);
				mf.setInt(f, f.getModifiers() & ~Modifier.FINAL);
				f.set(null, allPermissions);
				newMaxKeyLength = Cipher.getMaxAllowedKeyLength("AES");
			}
		} catch (Exception e) {
			// Any reflection failure, such as an internal class absent on the running JDK,
			// surfaces as a RuntimeException.
			throw new RuntimeException(errorString, e);
		}
	}

	/**
	 * org.bouncycastle.asn1.ASN1Integer在构造存入大数number时，会判断其最高位的bit，
	 * 如果bit为1，则会在byte数组前补0。
	 * 此方法按同样规则处理整数字节码，并去掉多余的前导0。
	 */
	public static byte[] Asn1MalformedIntProcess(byte[] octets)
	{
		if (octets.length <= 1) {
			return octets;
		}
		byte b0 = octets[0];
		// A set top bit would read as negative, so one zero byte is prepended: {0x80, 0x01}
		// becomes {0x00, 0x80, 0x01}.
		if (b0 < 0)
		{
			// Appended one byte '0x00' in front of the 'octets'
			byte[] positive_octets = new byte[1 + octets.length];
			positive_octets[0] = 0;
			System.arraycopy(octets, 0, positive_octets, 1, octets.length);
			return positive_octets;
		}
		else if (b0 == 0)
		{
			// idx ends at the first nonzero byte. For {0x00, 0x00, 0x05} it stops at 2 and {0x05}
			// is returned. For {0x00, 0x00, 0x85} one zero is kept, giving {0x00, 0x85}.
			int idx = 1;
			for (byte oct : Arrays.copyOfRange(octets, 1, octets.length))
			{
				if (0x00 == oct)
				{
					++idx;
					continue;
				}

				if (oct > 0)
				{
					return Arrays.copyOfRange(octets, idx, octets.length);
				}
				else
				{
					return Arrays.copyOfRange(octets, idx - 1, octets.length);
				}
			}

			/*
			 * Reached only when octets[1:] are all zero: return octets[1].
			 */
			if (octets.length == idx)
			{
				// Example: {0x00, 0x00, 0x00} gives {0x00}.
				return Arrays.copyOfRange(octets, 1, 2);
			}
			else
			{
				throw new RuntimeException("should not come here, Error, idx:" + idx);
			}
		}
		// A positive first byte means the form is already minimal, so the array is returned
		// unchanged.
		return octets;
	}
}
