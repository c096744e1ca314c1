/*
 * The check walks every entry of the archive, skipping directories and META-INF, and reads each
 * one to its end. A JarFile opened with verification only knows an entry's signers, and only
 * checks its digest, after a full read. Any entry without signers stops the walk with a
 * SecurityException, and the signers of the first content entry supply the fingerprint. source is
 * cleared first, so a call that throws leaves it null, and the archive is always closed in the
 * finally block.
 */
package com.jalrorel.game.artofwar2ol;

import java.io.InputStream;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Reads the signed APK named in paths[0] and checks the signature of every entry. On success
 * source holds { path, signer certificates, SHA-1 fingerprint of the first certificate in hex };
 * an entry whose data does not match its signature ends the check with a SecurityException.
 */
public final class ApkZipFile {
	public static Object[] cache = null;

	private final String[] paths;
	public Object source = null;

	public ApkZipFile(final String[] paths) {
		this.paths = paths;
	}

	public void verifyCertificate() throws Exception {
		source = null;
		final JarFile apk = new JarFile(paths[0], true);
		try {
			Certificate[] certificates = null;
			final byte[] buffer = new byte[8192];
			final Enumeration<JarEntry> entries = apk.entries();
			while (entries.hasMoreElements()) {
				final JarEntry entry = entries.nextElement();
				if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) {
					continue;
				}
				// The signature of an entry is checked while it is read to the end.
				final InputStream in = apk.getInputStream(entry);
				try {
					while (in.read(buffer) != -1) {
					}
				} finally {
					in.close();
				}
				final Certificate[] signers = entry.getCertificates();
				if (signers == null || signers.length == 0) {
					throw new SecurityException("unsigned entry: " + entry.getName());
				}
				if (certificates == null) {
					certificates = signers;
				}
			}
			if (certificates == null) {
				throw new SecurityException("no signed entries");
			}
			final byte[] digest = MessageDigest.getInstance("SHA-1").digest(certificates[0].getEncoded());
			final StringBuilder hex = new StringBuilder();
			for (int i = 0; i < digest.length; i++) {
				// Each byte becomes two hex digits: 0x0A & 0xFF | 0x100 is 0x10A, or "10a", and
				// dropping the first digit gives "0a"; a byte of -1 gives "1ff", then "ff".
				hex.append(Integer.toHexString((digest[i] & 0xFF) | 0x100).substring(1));
			}
			source = new Object[] { paths[0], certificates, hex.toString() };
		} finally {
			apk.close();
		}
	}
}
