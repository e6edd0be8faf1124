import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * An animated instance of a SpriteSheet: unit sprites, quest markers, bubbles, script faces and
 * effects. update() advances the animation; draw() only draws.
 */
final class Walker
{
	SpriteSheet sheet;
	/** False once a play-once animation has ended. */
	public boolean visible = true;
	public boolean mirror = false;
	public int anchorX;
	public int anchorY;
	private int animation;
	private int step;
	private int timer;
	private int heldFrame = -1;

	Walker(SpriteSheet sheet)
	{
		this.sheet = sheet;
	}

	public final void setPosition(int x, int y)
	{
		anchorX = x;
		anchorY = y;
	}

	/** Plays animation a from its first frame. */
	public final void setAnimation(int a)
	{
		animation = a;
		step = 0;
		timer = 0;
		heldFrame = -1;
		visible = true;
	}

	public final int getAnimation()
	{
		return animation;
	}

	/** Holds one frame of the sheet until the next setAnimation. */
	public final void setFrame(int f)
	{
		heldFrame = f;
		visible = true;
	}

	public final void update()
	{
		if(sheet == null || heldFrame >= 0 || !visible) return;
		int[] a = sheet.anim(animation);
		if(++timer < sheet.ticks) return;
		timer = 0;
		if(++step >= a.length - 1)
		{
			if(a[0] != 0)
			{
				step = 0;
			}
			else
			{
				step = a.length - 2;
				visible = false;
			}
		}
	}

	/** Shows the walker again; a finished play-once animation starts over. */
	public final void reset()
	{
		if(!visible)
		{
			visible = true;
			step = 0;
			timer = 0;
		}
	}

	public final void draw(Graphics g, int ox, int oy)
	{
		if(sheet == null || sheet.image == null || !visible) return;
		int frame = heldFrame >= 0 ? heldFrame : sheet.anim(animation)[1 + step];
		int w = sheet.cellWidth;
		int h = sheet.cellHeight;
		int sx = (frame % sheet.columns) * w;
		int sy = (frame / sheet.columns) * h;
		if(sx + w > sheet.image.getWidth() || sy + h > sheet.image.getHeight()) return;
		int x = anchorX - ox - (mirror ? w - sheet.anchorX : sheet.anchorX);
		g.drawRegion(sheet.image, sx, sy, w, h, mirror ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE,
				x, anchorY - oy - sheet.anchorY, Graphics.TOP | Graphics.LEFT);
	}
}
