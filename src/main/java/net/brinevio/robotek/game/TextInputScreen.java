/*
 * Shows a label and the current text in a dimmed panel. Tapping the panel fires event 1 with the
 * text and, when editable, opens a prompt. Confirmed prompt input is fired as event 2 unless it
 * equals the hint; the shown text itself changes only through setText.
 */
package net.brinevio.robotek.game;

import mojo.Font;
import mojo.GameActivity;
import mojo.Prompt;

public final class TextInputScreen extends MenuBase {
	private String text;
	private String hint;
	private TextWidget textbox;
	private Prompt prompt;
	private int limit;
	
	public void setLimit(int limit) {
		this.limit = limit;
	}

	public void setText(String text) {
		// Before build runs, textbox is null, so only the field is stored and build shows it
		// later.
		if(!GameActivity.areEqual(text, this.text)) {
			this.text = text;
			if(textbox != null) {
				textbox.setText(text);
				textbox.update();
			}
		}
	}
	
	public void setHint(String value) {
		hint = value;
	}
	
	@Override
	protected void build(Container c) {
		Font font = Font.get(3);
		Alignment labelAlign = BaseScreen.getCachedAlignment(1, 3);
		Alignment panelAlign = BaseScreen.getCachedAlignment(5, 3);
		Margin margin = new Margin(0, 2);
		
		Panel panel = new Panel();
		panel.setLayout(margin);
		panel.setAlignment(panelAlign);
		panel.setDimColor(1024*1024*1024);
		panel.setListener(this);
		
		// A null text is shown as an empty label.
		if(text == null) {
			text = "";
		}
		OnlineScreen.addLabel(panel, label, font, 0xFFFFFFFF, labelAlign);
		textbox = OnlineScreen.addLabel(panel, text, font, 0xFFFFE792, labelAlign);
		c.add(panel);
	}
	
	@Override
	public void onEvent(int event, Object source, Object data) {
		if(source instanceof Panel) {
			fireEvent(1, text);
			if(editable) {
				prompt = GameActivity.createPrompt(label, null, hint, limit);
				prompt.setListener(this);
			}
		} else if(source == prompt) {
			switch(event) {
				case 0:
					String text = prompt.getText();
					// Input equal to the hint is treated as no entry.
					if(!GameActivity.areEqual(text, hint)) {
						fireEvent(2, text);
					}
					break;
			}
		}
	}
}
