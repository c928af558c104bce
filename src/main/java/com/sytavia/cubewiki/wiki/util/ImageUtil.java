package com.sytavia.cubewiki.wiki.util;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import com.sytavia.cube.server.session.objects.WebSession;
import com.sytavia.cubewiki.wiki.Environment;
import com.sytavia.cubewiki.wiki.model.WikiImage;

/**
 * Image helpers: the size prefix of image links, the address of the image servlet, scaling and
 * the cache of the images served.
 */
public class ImageUtil {

	/** bliki writes image links as "&lt;N&gt;px-&lt;name&gt;" */
	private static final Pattern				SIZE_PREFIX	= Pattern.compile("^(\\d+)px-(.+)$");

	private static final int					CACHE_SIZE	= 200;

	/**
	 * The map is access-ordered (third argument true), so once it holds more than 200 entries the
	 * least recently read image is dropped. It is wrapped as synchronized because a get also
	 * reorders entries.
	 */
	private static final Map<String, WikiImage>	cache		= Collections.synchronizedMap(new LinkedHashMap<String, WikiImage>(16, 0.75f, true) {
		private static final long serialVersionUID = 1L;

		@Override
		protected boolean removeEldestEntry(Map.Entry<String, WikiImage> eldest) {
			return size() > CACHE_SIZE;
		}
	});

	/**
	 * @return the name without its size prefix ("300px-Foo.png" gives "Foo.png")
	 */
	public static String getFileNameFromUrl(String url) {
		Matcher matcher = SIZE_PREFIX.matcher(url);
		// A url without a size prefix is returned unchanged.
		return matcher.matches() ? matcher.group(2) : url;
	}

	/**
	 * @return the size of the prefix ("300px-Foo.png" gives 300), 0 without one
	 */
	public static int getMaxDimensionFromUrl(String url) {
		Matcher matcher = SIZE_PREFIX.matcher(url);
		// A prefix with more digits than an int can hold throws NumberFormatException.
		return matcher.matches() ? Integer.parseInt(matcher.group(1)) : 0;
	}

	/**
	 * @return the address at which the image servlet serves the image in that size (0 = its own size)
	 */
	public static String getCachedUrl(String name, int maxDimension, WebSession webSession) {
		try {
			// The size prefix is added only when the size is positive, so getMaxDimensionFromUrl
			// reads the same size back. The subsession is appended with '&', so the configured
			// image cache address must already open a query.
			return webSession.getContextPath() + Environment.get(Environment.PROP_IMAGE_CACHE_URL) + (maxDimension > 0 ? maxDimension + "px-" : "")
					+ URLEncoder.encode(name, "UTF-8") + "&subsession=" + webSession.getSubSessionName();
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported, so this is not reached.
			throw new IllegalStateException(e);
		}
	}

	public static BufferedImage byteArraytoBufferedImage(byte[] data) throws IOException {
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
		// ImageIO.read returns null when no reader knows the format. That case is reported as an
		// IOException.
		if (image == null) {
			throw new IOException("Unreadable image");
		}
		return image;
	}

	/**
	 * Scales the image so that its long side is at most maxDimension (0 leaves it as it is).
	 */
	public static WikiImage initializeImage(WikiImage wikiImage, int maxDimension, String subSession) throws IOException {
		BufferedImage image = wikiImage.getBufferedImage();
		int longSide = Math.max(image.getWidth(), image.getHeight());
		// Images are only ever shrunk, never enlarged.
		if (maxDimension <= 0 || longSide <= maxDimension) {
			return wikiImage;
		}
		// Multiply before dividing, because int division truncates. Example: 1200x800 at 300 gives
		// 300x200. Math.max keeps a very thin image at least 1 pixel wide.
		int width = Math.max(1, image.getWidth() * maxDimension / longSide);
		int height = Math.max(1, image.getHeight() * maxDimension / longSide);
		int type = image.getType();
		// These types cannot be reproduced from the type constant alone, so the copy is drawn into
		// ARGB instead.
		if (type == BufferedImage.TYPE_CUSTOM || type == BufferedImage.TYPE_BYTE_INDEXED || type == BufferedImage.TYPE_BYTE_BINARY) {
			type = BufferedImage.TYPE_INT_ARGB;
		}
		BufferedImage scaled = new BufferedImage(width, height, type);
		Graphics2D graphics = scaled.createGraphics();
		graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		graphics.drawImage(image, 0, 0, width, height, null);
		graphics.dispose();
		// The image passed in is changed in place and returned.
		wikiImage.setBufferedImage(scaled);
		wikiImage.setWidth(width);
		wikiImage.setHeight(height);
		return wikiImage;
	}

	public static WikiImage retrieveFromCache(String topic, int maxDimension, String subSession) {
		// The key joins name, size and subsession with no separator and must match the key built
		// in addToCache.
		return cache.get(topic + maxDimension + subSession);
	}

	public static void addToCache(WikiImage wikiImage, String subSession) {
		if (wikiImage != null) {
			cache.put(wikiImage.getFileName() + wikiImage.getMaxDimension() + subSession, wikiImage);
		}
	}
}
