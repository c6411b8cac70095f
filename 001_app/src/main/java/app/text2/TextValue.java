/*
 * Text source that returns the string given at construction, which may be null.
 */
package app.text2;

import common.TextSource;

public final class TextValue	extends TextSource {
  public final String value;


	public TextValue(final String value) {
		this.value = value;
	}

	@Override
  public final String getText() {
		return value;
	}
}
