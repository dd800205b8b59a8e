/*
 * Wraps requests to the server and checks its replies. signRequest adds a fresh nonce, encodes the
 * parameters, masks the bytes with xorMask, and sends the masked bytes with an Hmac of them as a
 * single "sc" parameter. verifyResponse reverses this. It checks the RSA signature over the masked
 * payload, unmasks and parses it, and keeps the result only if it echoes the request's nonce.
 * initKeys must run before either, since it creates the nonce source and both digests.
 */
package net.brinevio.robotek.game;

import java.math.BigInteger;
import mojo.GameActivity;
import mojo.TextBuilder;

public final class RequestSigner
{
	private static Digest signer;
	private static Digest verifier;
	private static NonceSource nonceSource;
	/**
	 * One array shared by all calls; signRequest refills its first two slots each time.
	 */
	private static final String[] signedParams;

	public static void initKeys()
	{
		nonceSource = new NonceSource(GameActivity.now());
		
		DigestAlgorithm signerDigest = new DigestAlgorithm();
		String secret = GameActivity.getSecret();
		// Each char is cut to its low 8 bits, so the key bytes match the secret only for chars up
		// to 0xFF.
		byte[] privateKey = new byte[secret.length()];
		for (int i = 0; i < privateKey.length; i++)
		{
			privateKey[i] = (byte)(secret.charAt(i) & 0xFF);
		}
		signer = new Hmac(signerDigest, privateKey);
		
		// Modulus and exponent, separated by a dot
		String publicKey = GameActivity.getProperty("serverKey", "AIxflYD87TkWMM3LSqjFzKBU0LabPut1MNZWSSVtstNfoUJeB6S1U4aXPwW9oaCDe-xCr_gyMuYzJcLjnz8qfY8.AQAB");
		
		DigestAlgorithm verifierDigest = new DigestAlgorithm();
		// The key text is split at the first dot, and each half is decoded into bytes read as a
		// big-endian two's-complement BigInteger. A key with no dot makes substring throw.
		int exponentIndex = publicKey.indexOf('.');
		String modulusString = publicKey.substring(0, exponentIndex);
		String exponentString = publicKey.substring(exponentIndex + 1);
		BigInteger modulus = new BigInteger(ImageBank.decode(modulusString));
		BigInteger exponent = new BigInteger(ImageBank.decode(exponentString));
		RsaKey rsaKey = new RsaKey(modulus, exponent);
		verifier = new RsaSigner(verifierDigest, rsaKey, null);
	}

	// XORs the buffer in place with a keystream from two multiply-with-carry generators; the seed is not used
	private static void xorMask(int seed, byte[] bs)
	{
		int upper = 29943;
		int lower = 15285;
		int len = bs.length;
		int size = len / 4;
		int pos = 0;
		for (int block = 0; block < size; block++)
		{
			// Each round XORs four bytes with the combined 32-bit key, low byte first, then steps
			// both generators.
			int key = (upper << 16) + lower;
			int index = pos;
			pos++;
			bs[index] ^= (byte)(key >> 0);
			index = pos;
			pos++;
			bs[index] ^= (byte) (key >> 8);
			index = pos;
			pos++;
			bs[index] ^= (byte)(key >> 16);
			bs[pos++] ^= (byte)(key >> 24);
			upper = ((upper >> 16) & 0xFFFF) + 36969 * (upper & 0xFFFF);
			lower = ((lower >> 16) & 0xFFFF) + (lower & 0xFFFF) * 18000;
		}
		// The 0 to 3 leftover bytes take the low bytes of one more key. For example, a 10-byte
		// buffer gets two full rounds, then bytes 8 and 9 take key bits 0-7 and 8-15.
		int remainder = len & 3;
		int key = (upper << 16) + lower;
		for (int i = 0; i < remainder; i++)
		{
			bs[pos++] ^= (byte)(key >> i * 8);
		}
	}

	public static HttpRequest signRequest(int method, String url, ObjectMap params)
	{
		// The nonce is written into the caller's map so verifyResponse can later compare the reply
		// against request.get("nonce").
		params.put("nonce", Long.toHexString(nonceSource.next()));
		byte[] payload = AuthDialogListener.toUtf8Bytes(ImageBank.encode(params));
		// Applying the same mask twice restores the bytes, which verifyResponse relies on.
		xorMask(1962359733, payload);
		Digest mac = signer;
		// The Hmac covers the masked bytes, not the plain encoded text.
		mac.update(payload);
		byte[] signature = mac.digest();
		TextBuilder text = new TextBuilder();
		text.append(ImageBank.encodeBase64(payload, 0, payload.length));
		text.append('.');
		text.append(ImageBank.encodeBase64(signature, 0, signature.length));
		String token = text.toString();
		signedParams[0] = "sc";
		signedParams[1] = token;
		return HttpRequest.create(method, url, signedParams, 1);
	}

	public static ObjectMap verifyResponse(ObjectMap request, String response)
	{
		ObjectMap result = null;
		if (response != null)
		{
			// Trimmed so trailing whitespace does not become part of the signature text.
			response = response.trim();
			Digest mac = verifier;
			int dotIndex = response.indexOf('.');
			byte[] bs = null;
			// Without a dot, or when the signature check fails, bs stays null and the method
			// returns null.
			if (dotIndex != -1)
			{
				byte[] payload = ImageBank.decode(response.substring(0, dotIndex));
				bs = payload;
				byte[] signature = ImageBank.decode(response.substring(dotIndex + 1));
				mac.update(payload);
				if (!mac.verify(signature))
				{
					bs = null;
				}
			}
			if (bs != null)
			{
				xorMask(1962359733, bs);
				String text = AuthDialogListener.decodeUtf8(bs, 0, bs.length);
				ObjectMap parsed = ImageBank.parse(text);
				// Accept the reply only if it echoes the nonce of the request
				if (parsed != null && GameActivity.equal(ImageBank.param(parsed, "nonce", null), request.get("nonce")))
				{
					result = parsed;
				}
			}
		}
		return result;
	}

	static
	{
		signedParams = new String[4];
	}
}
