/*
 * Formats an attribute value as ifspace when it is non-empty and made only of white-space
 * characters, and as ifnotspace otherwise, with true and false as the defaults.
 */
package DorreDor;

public class IsSpaceFormatter extends AbstractFormatter implements Formatter {
	public String getInfo() {
		return "<rsb:info title='[rss:attr | isspace([ifspace][, ifnotspace])]' desc='Return true (or ifspace) if there are only white-space characters in the attribute value and there is at least one character, false (or ifnotspace) otherwise.'><ns prefix=String         name=http://www.vendor.example/formatters/string /><input name='ifspace' desc='The optional value returned if the attribute value is a space.' default= 'true' /><input name='ifnotspace' desc='The optional value returned if the attribute value is not a space.' default= 'false' /><output desc='The string true/false or ifspace/ifnotspace as described.'/></rsb:info>";
	}

	@Override
	public String format(String val, String[] params) throws DataException {
		String ifspace = "true";
		String ifnotspace = "false";

		// Either parameter may be omitted, and giving only one overrides ifspace alone.
		if (params != null && params.length > 0)
			ifspace = params[0];
		if (params != null && params.length > 1)
			ifnotspace = params[1];

		// Null or empty input returns ifnotspace, so an empty value yields false while a space
		// followed by a tab yields true.
		if (StringUtil.isNullOrEmpty(val))
			return ifnotspace;

		for (int i = 0; i < val.length(); i++) {
			char letter = val.charAt(i);
			// Character.isWhitespace excludes non-breaking spaces, so a value made only of U+00A0
			// returns ifnotspace.
			if (Character.isWhitespace(letter) == false)
				return ifnotspace;
		}

		return ifspace;
	}
}
