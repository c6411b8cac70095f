/*
 * Text source whose getText always returns null, never an empty string.
 */
package app.text2;

import common.TextSource;

public final class EmptyTextValue extends TextSource {

	@Override
  public final String getText() {
		return null;
	}
}
