/*
 * Patch for the host, MicroEmulator 2.0.4: its own StringItem drops the appearance mode and
 * can't take focus, so in its window a button (Item.BUTTON: the login form's "Далее" and
 * "Вход", the chat's "Отправить") can't be pressed. This StringItem can: a button takes focus
 * and the select key runs its default command (Item.select). It stands before the host's jar
 * on the class path of start.sh and of the tests; the rest of the host is its own.
 */
package javax.microedition.lcdui;

public class StringItem extends Item {

	private final StringComponent text;
	private final int appearanceMode;

	public StringItem(String label, String text) {
		this(label, text, PLAIN);
	}

	public StringItem(String label, String text, int appearanceMode) {
		super(label);
		this.text = new StringComponent(text);
		this.appearanceMode = appearanceMode;
	}

	public int getAppearanceMode() {
		return appearanceMode;
	}

	public Font getFont() {
		return Font.getDefaultFont();
	}

	/**
	 * setFont does nothing here and getFont always gives the default font, unlike MIDP, whose
	 * StringItem keeps the set font.
	 */
	public void setFont(Font font) {
	}

	public void setPreferredSize(int width, int height) {
	}

	public String getText() {
		return text.getText();
	}

	public void setText(String text) {
		this.text.setText(text);
		repaint();
	}

	boolean isFocusable() {
		return appearanceMode != PLAIN;
	}

	int getHeight() {
		return super.getHeight() + text.getHeight();
	}

	int paint(Graphics g) {
		paintContent(g);
		g.translate(0, super.getHeight());
		text.paint(g);
		if (hasFocus()) {
			g.drawRect(0, 0, getOwner().getWidth() - 3, text.getHeight() - 1);
		}
		g.translate(0, -super.getHeight());
		return getHeight();
	}

	/** Scrolls a line at a time through a long text, then leaves the item. */
	int traverse(int gameKeyCode, int top, int bottom, boolean action) {
		int line = Font.getDefaultFont().getHeight();
		if (gameKeyCode == Canvas.UP) {
			return top > 0 ? -(top % line == 0 ? line : top % line) : OUTOFITEM;
		}
		if (gameKeyCode == Canvas.DOWN) {
			return bottom < getHeight() ? Math.min(getHeight() - bottom, line) : OUTOFITEM;
		}
		return 0;
	}
}
