/*
 * Text source whose getText returns null on every call.
 */
package app.text2;

import common.TextSource;

public final class NullTextValue extends TextSource {

	@Override
  public final String getText(){
		return null;
	}
}
