package pelvono.util;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

/**
 * Static helpers for guru data: UTF-8 text, key=value lists, base-36 ids, SHA-1 file names.
 */
public class GuruUtilities {

	private GuruUtilities() {}

	public static byte[] asBytes(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	public static String asString(byte[] b) {
		return new String(b, StandardCharsets.UTF_8);
	}

	/**
	 * Each string is split at its first '='; a string without '=' is skipped.
	 */
	public static HashMap<String, String> stringsAsHashMap(String[] strings) {
		HashMap<String, String> map = new HashMap<String, String>();
		for (String s : strings) {
			int i = s.indexOf('=');
			if (i >= 0) map.put(s.substring(0, i), s.substring(i + 1));
		}
		return map;
	}

	public static BigInteger convertBase36(byte[] digits) {
		return new BigInteger(asString(digits), 36);
	}

	/**
	 * The lowercase hex SHA-1 of the bytes.
	 */
	public static String getGuruFileNameFor(byte[] bytes) {
		try {
			byte[] sha = MessageDigest.getInstance("SHA-1").digest(bytes);
			return String.format("%040x", new BigInteger(1, sha));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public static byte[] getFile(String path) {
		try {
			return Files.readAllBytes(Paths.get(path));
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
