/*
 * The builder is reset on each call, then fed the data and the field's current text as bytes in
 * the platform charset, so each call sees the latest edits.
 */
package com.jalrorel.game.artofwar2ol;

/**
 * Computes the CRC32 key of some data and the text of a field: the builder's prefix followed by
 * the checksum as a signed int.
 */
public final class ChecksumCalculator {
	private final EditableField field;
	private final ChecksumKeyBuilder builder;
	private final byte[] data;

	public ChecksumCalculator(final EditableField field, final ChecksumKeyBuilder builder, final byte[] data, final String key) {
		this.field = field;
		this.builder = builder;
		// key is the builder's prefix already
		this.data = data;
	}

	public String calculate() {
		builder.reset();
		if (data != null) {
			builder.update(data);
		}
		final String text = field.getText2();
		if (text != null) {
			builder.update(text.getBytes());
		}
		// The long value is cast to int: a checksum of 4294967295 becomes -1, giving the prefix
		// followed by "-1".
		return builder.prefix + (int) builder.getValue();
	}
}
