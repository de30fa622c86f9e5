/*
 * Converts byte arrays to lowercase hex strings and hashes data as MD5 or SHA-1 hex. Both hex
 * helpers emit two characters per byte, so a digest of n bytes yields 2n characters.
 */
package app.report;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Digests {
	
	/**
	 * Each byte is masked to 0–255 before conversion, and single-digit results get a leading zero,
	 * so 0x0A becomes "0a".
	 */
	public static String toHex(byte[] digest) {
        String retVal = "";
        for (int i = 0; i < digest.length; i++) {
            String s = Integer.toHexString(0xFF & digest[i]);
            if (1 == s.length()) {
                retVal = retVal + "0";
            }
            retVal = retVal + s;
        }
        return retVal;
    }
	
	/**
	 * The high nibble is written first, then the low nibble, so byte -1 (0xFF) gives "ff".
	 */
	public static String bytesToHex(byte[] bs) {
        char[] xs = new char[bs.length * 2];
        int i = 0;
        for (byte data: bs) {
            xs[i++] = HEX.charAt((data >>> 4) & 0xF);
            xs[i++] = HEX.charAt(data & 0xF);
        }
        return new String(xs);
    }
	
	/**
	 * Returns an empty string when MD5 is unavailable.
	 */
	public static String digestHex(byte[] in) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(in);
			return bytesToHex(digest.digest());
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return "";
		}
	}
	
	public static String sha1Hex(String in){
        MessageDigest msgDigest = null;
        try {
            msgDigest = MessageDigest.getInstance("SHA-1");
            // The string is encoded with the platform default charset.
            msgDigest.update(in.getBytes());
        } catch (NoSuchAlgorithmException e) {
        	e.printStackTrace();
        }
        byte[] bytes = msgDigest.digest();
        return toHex(bytes);
   	}
    
	private static final String HEX = "0123456789abcdef";
	
}
