import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * An image cut into equal cells plus its animations, read from a text description: line 1 is
 * "cellW cellH anchorX anchorY ticksPerFrame", every next line one animation "loop f0 f1 ...".
 * Lines starting with '#' are ignored. Frames are the cells numbered row-major from 0.
 */
final class SpriteSheet
{
	Image image;
	int cellWidth;
	int cellHeight;
	int anchorX;
	int anchorY;
	int ticks = 3;
	int columns = 1;
	// anims[a][0] is 1 for a looping animation, 0 for play-once; the frames follow.
	int[][] anims = {{1, 0}};

	SpriteSheet(Image image, String path)
	{
		this.image = image;
		cellWidth = image == null ? 1 : image.getWidth();
		cellHeight = image == null ? 1 : image.getHeight();
		anchorX = cellWidth / 2;
		anchorY = cellHeight;
		int[][] lines = readNumbers(path);
		if(lines.length > 0 && lines[0].length >= 4)
		{
			cellWidth = Math.max(1, lines[0][0]);
			cellHeight = Math.max(1, lines[0][1]);
			anchorX = lines[0][2];
			anchorY = lines[0][3];
			if(lines[0].length > 4 && lines[0][4] > 0) ticks = lines[0][4];
		}
		if(lines.length > 1)
		{
			anims = new int[lines.length - 1][];
			for(int i = 1; i < lines.length; i++)
			{
				// A line without frames shows frame 0.
				anims[i - 1] = lines[i].length > 1 ? lines[i] : new int[]{lines[i].length > 0 ? lines[i][0] : 1, 0};
			}
		}
		if(image != null) columns = Math.max(1, image.getWidth() / cellWidth);
	}

	/** Frames of animation a (clamped to the ones described), loop flag first. */
	int[] anim(int a)
	{
		return anims[a < 0 ? 0 : a % anims.length];
	}

	/** Reads a text resource as lines of integers; a missing file gives no lines. */
	private static int[][] readNumbers(String path)
	{
		int[][] out = new int[0][];
		try
		{
			InputStream in = SpriteSheet.class.getResourceAsStream(path);
			if(in == null) return out;
			StringBuffer text = new StringBuffer();
			int c;
			while((c = in.read()) >= 0) text.append((char)c);
			in.close();
			text.append('\n');
			int[][] lines = new int[64][];
			int n = 0;
			int[] nums = new int[256];
			int count = 0, value = 0;
			boolean inNumber = false, comment = false;
			for(int i = 0; i < text.length(); i++)
			{
				char ch = text.charAt(i);
				if(ch == '#' && count == 0 && !inNumber) comment = true;
				if(ch >= '0' && ch <= '9' && !comment)
				{
					value = value * 10 + (ch - '0');
					inNumber = true;
					continue;
				}
				if(inNumber && count < nums.length) nums[count++] = value;
				inNumber = false;
				value = 0;
				if(ch == '\n')
				{
					if(count > 0 && n < lines.length)
					{
						lines[n] = new int[count];
						System.arraycopy(nums, 0, lines[n++], 0, count);
					}
					count = 0;
					comment = false;
				}
			}
			out = new int[n][];
			System.arraycopy(lines, 0, out, 0, n);
		}
		catch(Exception ex) {}
		return out;
	}
}
