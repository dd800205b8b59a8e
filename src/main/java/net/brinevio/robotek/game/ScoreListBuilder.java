/*
 * Builds the leaderboard layout from a ListConfig. The header holds an optional title and
 * clickable category and period choices. Below it comes one row per RankEntry with position, name
 * and score. initStyles must run before buildLayout, since the styles it creates are reused for
 * every row. Clicks on the choices come back through onEvent, which splits the widget command and
 * dispatches it to this builder's listener as the choice type plus the id.
 */
package net.brinevio.robotek.game;

import mojo.EventSource;
import mojo.Font;

final class ScoreListBuilder extends EventSource
{
	private Alignment headerStyle;
	private Margin leadingGap;
	private Alignment rankStyle;
	private Alignment positionStyle;
	private Alignment nameStyle;
	private Alignment scoreStyle;
	private Margin trailingGap;
	private ListConfig config;

	public final void onEvent(int type, Object sender, Object data)
	{
		// The command holds the event type in the low byte and the item id above it
		int command = ((Component)sender).getCommand();
		// For example, command 0x0302 dispatches type 2 with Integer 3.
		dispatch(command & 0xFF, new Integer(command >> 8));
	}

	/**
	 * Styles are created only on the first call; later calls just swap the config, so the position
	 * width stays based on the first config's titleFont.
	 */
	public final void initStyles(ListConfig config)
	{
		this.config = config;
		if (headerStyle == null)
		{
			headerStyle = new Alignment();
			headerStyle.alignY = 5;
			headerStyle.alignX = 5;
			headerStyle.left = headerStyle.right = 10;
			headerStyle.top = headerStyle.bottom = 10;
			
			// The position column is as wide as four digits in the title font.
			int positionWidth = this.config.titleFont.stringWidth("0000");
			leadingGap = new Margin(0, 1);
			rankStyle = new Alignment();
			rankStyle.alignY = 5;
			rankStyle.alignX = 5;
			rankStyle.setSize(100, 1);
			positionStyle = new Alignment();
			positionStyle.setSize(positionWidth, 0);
			positionStyle.alignX = 2;
			nameStyle = new Alignment();
			nameStyle.alignX = 1;
			nameStyle.setSize(1, 2);
			scoreStyle = new Alignment();
			scoreStyle.alignX = 2;
			trailingGap = new Margin(12, 1);
		}
	}

	protected final void buildLayout(Container root)
	{
		root.add(new Margin(4, 2));
		Font font = config.bodyFont;
		
		Container header = new Container();
		header.setLayout(new BoxLayout(0, 2));
		Margin controlSpacing = new Margin(20, 1);
		int selectedCategory = config.selectedCategory;
		int selectedScope = config.selectedScope;
		int selectedColor = config.selectedColor;
		int normalColor = config.normalColor;
		if (config.title != null)
		{
			addText(header, config.title, font, selectedColor, Alignment.of(1, 0));
		}
		
		// A null id array counts as zero choices and hides the row.
		int categoryCount = ((config.categoryIds == null) ? 0 : config.categoryIds.length);
		if (categoryCount > 0)
		{
			Container row = new Container();
			for (int i = 0; i < categoryCount; i++)
			{
				int id = config.categoryIds[i];
				// The choice whose id, not index, equals the selected value gets the selected
				// color.
				addClickableText(row, 1, id, config.categoryNames[i], font, (selectedCategory == id) ? selectedColor : normalColor, Alignment.RIGHT);
			}
			row.add(controlSpacing);
			row.add(Alignment.of(1, 5));
			header.add(row);
		}
		
		int scopeCount = ((config.periodIds == null) ? 0 : config.periodIds.length);
		// Periods need at least two choices to show, while categories show even with one.
		if (scopeCount > 1)
		{
			Container row = new Container();
			for (int i = 0; i < scopeCount; i++)
			{
				int id = config.periodIds[i];
				addClickableText(row, 2, id, config.periodNames[i], font, (selectedScope == id) ? selectedColor : normalColor, Alignment.RIGHT);
			}
			row.add(controlSpacing);
			row.add(Alignment.of(2, 5));
			header.add(row);
		}
		
		Alignment headerSpacing = new Alignment();
		headerSpacing.alignY = 5;
		headerSpacing.alignX = 5;
		headerSpacing.offset = 0;
		// Reserves one line of the body font plus 28 pixels below the choices.
		headerSpacing.height = font.getLineHeight() + 28;
		header.add(headerSpacing);
		root.add(header);
		
		Container list = new Container();
		list.add(new Margin(4, 2));
		root.add(list);
		
		RankEntry[] entries = config.entries;
		// entries must be non-null; the number shown is position + 1, so position 0 displays as 1.
		for (int i = 0; i < entries.length; i++)
		{
			RankEntry entry = entries[i];
			// Highlighted rows use highlightColor and all others use rankColor.
			int color = (entry.highlighted) ? config.highlightColor : config.rankColor;
			Font rowFont = config.titleFont;
			Container row = new Container();
			row.add(leadingGap);
			row.add(rankStyle);
			addText(row, String.valueOf(entry.position + 1), rowFont, color, positionStyle);
			Container nameArea = new Container();
			nameArea.add(trailingGap);
			nameArea.add(nameStyle);
			addText(nameArea, entry.playerName, rowFont, color, Alignment.LEFT);
			row.add(nameArea);
			addText(row, String.valueOf(entry.score), rowFont, color, scoreStyle);
			list.add(row);
			Divider divider = new Divider();
			divider.setColor(0x80808080);
			list.add(divider);
		}
	}

	private static TextWidget addText(Container parent, String text, Font font, int color, Alignment style)
	{
		TextWidget widget = new TextWidget();
		widget.setAlignment(style);
		widget.setText(text, font);
		widget.setColor(color);
		parent.add(widget);
		return widget;
	}

	private TextWidget addClickableText(Container parent, int type, int id, String text, Font font, int color, Alignment style)
	{
		TextWidget widget = addText(parent, text, font, color, style);
		widget.setHeight(48);
		// Packs the id above the type byte; for example, id 3 with type 1 gives 0x301, which
		// onEvent splits back apart.
		widget.setCommand(id << 8 | type);
		widget.setClickable(true);
		widget.setListener(this);
		return widget;
	}
}
