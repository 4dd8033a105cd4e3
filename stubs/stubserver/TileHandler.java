// Stand-in for the map SDK's tile servers (base map day/night, traffic, taxi heat map), which
// render map images: every tile is a plain 256x256 PNG in one colour per layer.
// Paths under /tiles/: map_day/{z}/{x}/{y}.png, map_night/..., traffic/{z}/{x}/{y}.png and
// HeatMapService/Main?level={z}&tileX={x}&tileY={y}; anything else is 404.
package stubserver;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

public class TileHandler implements HttpHandler {
	/** Land on the day map, opaque. */
	public static final int MAP_DAY = 0xFFE9E4D4;
	public static final int MAP_NIGHT = 0xFF2B3440;
	/** Translucent green: free-flowing traffic. */
	public static final int TRAFFIC = 0x8000C040;
	/** Translucent orange: taxi density. */
	public static final int HEAT_MAP = 0x80FF8000;

	private static final String TILE = "/\\d+/\\d+/\\d+\\.png";

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath().substring("/tiles".length());
		String query = ex.getRequestURI().getQuery();
		Integer argb = null;
		if (path.matches("/map_day" + TILE))
			argb = MAP_DAY;
		else if (path.matches("/map_night" + TILE))
			argb = MAP_NIGHT;
		else if (path.matches("/traffic" + TILE))
			argb = TRAFFIC;
		else if (path.equals("/HeatMapService/Main") && query != null
				&& query.matches("level=\\d+&tileX=\\d+&tileY=\\d+"))
			argb = HEAT_MAP;
		if (argb == null) {
			ex.sendResponseHeaders(404, -1);
			ex.close();
			return;
		}
		byte[] png = png(argb);
		ex.getResponseHeaders().set("Content-Type", "image/png");
		ex.sendResponseHeaders(200, png.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(png);
		}
	}

	private static byte[] png(int argb) {
		BufferedImage img = new BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < 256; y++)
			for (int x = 0; x < 256; x++)
				img.setRGB(x, y, argb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "png", out);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return out.toByteArray();
	}
}
