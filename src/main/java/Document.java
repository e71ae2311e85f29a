// A page parsed from its source. Tags are skipped; each run of text between tags is a child of the
// root element, and the root's label is the title.
public final class Document {
	/**
	 * Names are padded with spaces so that only whole names match: " b " does not match " br ".
	 */
	private static final String BLOCK_TAGS = " p br div li tr h1 h2 h3 h4 h5 h6 ";
	private static final String BOLD_TAGS = " b strong h1 h2 h3 h4 h5 h6 ";
	
	Element element = new Element("", null, 0);
	String title;
	char[] sourceChars;
	
	// Where the source form starts: -1 for the whole source
	int sourceOffset = -1;
	
	/**
	 * A child's label is its text with white space collapsed, starting with a line break when a
	 * block tag came before it; its value is "1" inside b, strong and h1-h6. Text inside script
	 * and style is skipped, and the text inside title becomes the root's label.
	 */
	public Document(char[] chars) {
		sourceChars = chars;
		
		String skip = null;
		boolean newLine = false;
		int bold = 0;
		int i = 0;
		
		while (i < chars.length) {
			int end = i + 1;
			
			if (chars[i] == '<') {
				// A '<' that is never closed takes the rest of the source.
				while ((end < chars.length) && (chars[end] != '>')) {
					end++;
				}
				
				boolean closing = (i + 1 < end) && (chars[i + 1] == '/');
				int nameStart = closing ? i + 2 : i + 1;
				int nameEnd = nameStart;
				
				// The name ends at white space, '/' or '>', so "<br/>" gives "br".
				while ((nameEnd < end) && (chars[nameEnd] > ' ') && (chars[nameEnd] != '/')) {
					nameEnd++;
				}
				
				String name = " " + new String(chars, nameStart, nameEnd - nameStart).toLowerCase() + " ";
				
				if (skip != null) {
					// Inside a skipped tag, only its own closing tag counts. Block tags still set
					// newLine.
					if (closing && name.equals(skip)) {
						skip = null;
					}
				} else if (!closing && (" script style title ".indexOf(name) != -1)) {
					skip = name;
				} else if (BOLD_TAGS.indexOf(name) != -1) {
					// Counts nesting; text is bold while the count is above 0.
					bold += closing ? -1 : 1;
				}
				
				if (BLOCK_TAGS.indexOf(name) != -1) {
					newLine = true;
				}
				
				i = end + 1;
			} else {
				while ((end < chars.length) && (chars[end] != '<')) {
					end++;
				}
				
				StringBuffer text = new StringBuffer();
				int start = -1;
				
				for (int k = i; k < end; k++) {
					if (chars[k] > ' ') {
						text.append(chars[k]);
						
						if (start == -1) {
							start = k;
						}
					} else if ((text.length() == 0) || (text.charAt(text.length() - 1) != ' ')) {
						text.append(' ');
					}
				}
				
				if (" title ".equals(skip)) {
					element.label = text.toString().trim();
				} else if ((skip == null) && (start != -1)) {
					// The first child never gets a leading line break.
					if (newLine && (element.children.size() != 0)) {
						text.insert(0, '\n');
					}
					
					element.children.addElement(new Element(text.toString(), (bold > 0) ? "1" : null, start));
					newLine = false;
				}
				
				i = end;
			}
		}
	}
}
