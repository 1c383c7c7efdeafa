/*
 * Cell whose child slots hold text (slot 0), label (slot 6) and hint (slot 7). Each setter puts a
 * new cell in its slot, or null when the input is null or empty. getText returns "" when the text
 * child is missing or of type 64. It returns raw text for types 161 and 177 and the child's own
 * rendering for any other type.
 */
package FenviZo;

class TextCell extends Cell
{
	public TextCell()
	{
		this.setKind(kindOf(115L));
		this.setStyle(192);
	}
	public String getText(boolean plainText)
	{
		final Cell textCell = this.getChild(0);
		if (textCell == null || textCell.getType() == 64)
			return "";
		if (textCell.getType() != 161 && textCell.getType() != 177)		// 0xA1, 0xB1...
			return textCell.toText(plainText);
		return textCell.getRawText();
	}
	public String getLabel()
	{
		return textOrDefault(this.getChild(6), "");
	}
	public String getHint()
	{
		return textOrDefault(this.getChild(7), "");
	}
	public void setText(String text)
	{
		this.setChild(Strings.isNullOrEmpty(text) ? null : this.createTextCell(text), 0);
	}
	public void setLabel(String label)
	{
		this.setChild(Strings.isNullOrEmpty(label) ? null : this.createLabelCell(label), 6);
	}
	public void setHint(String hint)
	{
		this.setChild(Strings.isNullOrEmpty(hint) ? null : this.createLabelCell(hint), 7);
	}
}
