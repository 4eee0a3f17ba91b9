/*
 * Makes a scaled-down copy of an image. It reads the first image in src with whichever ImageIO
 * reader recognises it and keeps that reader's format name. It then shrinks the image so the
 * longer side is at most MAX_SIDE and writes the copy to dest in that same format.
 */
package cn.com.valvozo.resource.utils;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/** 
 * @Description: 图片压缩，按比例缩小后以原格式另存
 *    
  */
public class ImgCompress {
	// 缩略图长边的最大像素
	private static final int MAX_SIDE = 400;

	/**
	 * @Title: imgCompress
	 * @Description: 把src缩小到长边不超过MAX_SIDE（保持宽高比），以src的格式写入dest
	 * @param src
	 * @param dest
	 * @throws IOException
	 */
	public void imgCompress(File src, File dest) throws IOException {
		BufferedImage img;
		String format;
		try (ImageInputStream in = ImageIO.createImageInputStream(src)) {
			Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
			if (!readers.hasNext()) {
				throw new IOException("不是可识别的图片：" + src.getName());
			}
			ImageReader reader = readers.next();
			reader.setInput(in);
			format = reader.getFormatName();
			img = reader.read(0);
			reader.dispose();
		}
		// The rate is capped at 1.0, so small images are never enlarged: 1600x1200 gives 400/1600
		// = 0.25, that is 400x300, while 300x200 keeps rate 1.0.
		double rate = Math.min(1.0, (double) MAX_SIDE / Math.max(img.getWidth(), img.getHeight()));
		// Truncation can reach 0 for thin images: 4000x5 gives 5*0.1 = 0.5, which truncates to 0,
		// so each side is held to at least 1.
		int width = Math.max(1, (int) (img.getWidth() * rate));
		int height = Math.max(1, (int) (img.getHeight() * rate));
		int type = img.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB;
		BufferedImage small = new BufferedImage(width, height, type);
		Graphics2D g = small.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(img, 0, 0, width, height, null);
		g.dispose();
		// ImageIO.write returns false when no writer exists for the format; that case becomes an
		// IOException.
		if (!ImageIO.write(small, format, dest)) {
			throw new IOException("不支持的图片格式：" + format);
		}
	}
}
