// One node of a page: its label, its value ("1" for bold text), where it starts in the source, and
// its children.

import java.util.Vector;

public final class Element {
	String label;
	String value;
	int offset;
	Vector children = new Vector();
	
	Element(String label, String value, int offset) {
		this.label = label;
		this.value = value;
		this.offset = offset;
	}
	
	// deep adds the children's labels
	String getLabel(boolean deep) {
		// Deep returns the own label first, then each child's deep label in order.
		if (!deep) {
			return label;
		}
		
		StringBuffer sb = new StringBuffer(label);
		
		for (int i = 0; i < children.size(); i++) {
			sb.append(((Element) children.elementAt(i)).getLabel(true));
		}
		
		return sb.toString();
	}
}
