/*
 * One news item: image url and its loaded sprite, text, optional link, and a timestamp in
 * milliseconds.
 */
package net.brinevio.robotek.game;

import mojo.Sprite;

public final class ScoreRecord2
{
	public String imageUrl;
	public Sprite image;
	public String title;
	public String description;
	public String linkUrl;
	public boolean highlighted;
	public long timestamp;
}
