import javax.microedition.lcdui.Graphics;

/**
 * Floating battle effects in two rows of 16 slots (slot 0 unused). A slot holds [0] type 1..5 (0 =
 * free), [1] x, [2] y, [3] height, [4] extra, [5] ticks left, [6] owner unit, [7] size, [9] dx,
 * [10] dy. StageScreen.updateGame counts them down and moves types 4 and 5.
 */
final class EffectPool
{
	public int[][][] slots = new int[2][16][11];
	private static final int[] colors = {0, 0xFFF080, 0xFF4040, 0xFFFFFF, 0xC0A060, 0x80FF80};

	public final void add(int row, int type, int x, int y, int z, int w, int owner, int ticks, int size)
	{
		int[][] r = slots[row];
		for(int j = 1; j < r.length; j++)
		{
			if(r[j][0] == 0)
			{
				int[] s = r[j];
				s[0] = type;
				s[1] = x;
				s[2] = y;
				s[3] = z;
				s[4] = w;
				s[5] = ticks;
				s[6] = owner;
				s[7] = size;
				s[8] = 0;
				s[9] = type == 4 || type == 5 ? (w > 0 ? 2 : -2) : 0;
				s[10] = type == 5 ? 2 : 0;
				return;
			}
		}
	}

	public final void clear()
	{
		for(int i = 0; i < 2; i++)
		{
			for(int j = 0; j < slots[i].length; j++)
			{
				slots[i][j][0] = 0;
			}
		}
	}

	/** Draws every live effect as a small dot of its type's colour, shifted by (ox, oy). */
	public final void draw(Graphics g, int ox, int oy)
	{
		for(int i = 0; i < 2; i++)
		{
			for(int j = 1; j < slots[i].length; j++)
			{
				int[] s = slots[i][j];
				if(s[0] <= 0 || s[0] >= colors.length) continue;
				int r = s[7] + 1;
				g.setColor(colors[s[0]]);
				g.fillArc(s[1] - ox - r, s[2] - s[3] - oy - r, r * 2, r * 2, 0, 360);
			}
		}
	}
}
