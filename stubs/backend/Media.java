// Part of the stand-in backend for tests (HTTP 127.0.0.1:18080, IM 127.0.0.1:8100).
// Start command: java -cp <classes>:<gson-2.8.9.jar> backend.BackendServer
package backend;

import javax.imageio.ImageIO;
import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.util.zip.*;

/** Generated media: seed pictures, emoticon gifs, pack zips, the upgrade apk, thumbnails. */
final class Media {
    static {
        System.setProperty("java.awt.headless", "true");
    }

    private Media() {}

    /** A solid picture whose colour derives from the name, in "png", "gif" or "jpg". */
    static byte[] picture(String name, String format, int size) {
        BufferedImage img = new BufferedImage(size, size, format.equals("png") ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        int h = name.hashCode();
        g.setColor(new Color(64 + (h & 0x7f), 64 + ((h >> 8) & 0x7f), 64 + ((h >> 16) & 0x7f)));
        g.fillRect(0, 0, size, size);
        g.setColor(Color.WHITE);
        g.fillOval(size / 4, size / 4, size / 2, size / 2);
        g.dispose();
        return write(img, format);
    }

    static byte[] write(BufferedImage img, String format) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (!ImageIO.write(img, format, out)) throw new IOException("no writer for " + format);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Width and height of an image, or null when the bytes are not a readable image. */
    static int[] size(byte[] data) {
        try {
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(data));
            return img == null ? null : new int[]{img.getWidth(), img.getHeight()};
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** A JPEG thumbnail (longest side 160 px), or null when the bytes are not a readable image. */
    static byte[] thumbnail(byte[] data) {
        try {
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(data));
            if (img == null) return null;
            double k = Math.min(1.0, 160.0 / Math.max(img.getWidth(), img.getHeight()));
            int w = Math.max(1, (int) (img.getWidth() * k)), h = Math.max(1, (int) (img.getHeight() * k));
            BufferedImage tb = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = tb.createGraphics();
            g.drawImage(img.getScaledInstance(w, h, Image.SCALE_SMOOTH), 0, 0, null);
            g.dispose();
            return write(tb, "jpg");
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** The zip of an emoticon pack: icon.png plus &lt;id&gt;.gif and &lt;id&gt;_s.png per emoticon. */
    static byte[] packZip(Store.Pack p) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                put(zip, "icon.png", picture(p.packetName + "/icon", "png", 64));
                for (Store.Emo e : p.emoticons) {
                    put(zip, e.id + ".gif", picture(p.packetName + "/" + e.id, "gif", 96));
                    put(zip, e.id + "_s.png", picture(p.packetName + "/" + e.id + "_s", "png", 48));
                }
                put(zip, "info.txt", (p.title + "\n").getBytes(StandardCharsets.UTF_8));
            }
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Stand-in upgrade package: a zip with a text manifest (the client only downloads it). */
    static byte[] apk(int ver) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                put(zip, "AndroidManifest.xml", ("<manifest versionCode=\"" + ver + "\"/>\n").getBytes(StandardCharsets.UTF_8));
                put(zip, "padding.bin", new byte[32 * 1024]);
            }
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void put(ZipOutputStream zip, String name, byte[] data) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(data);
        zip.closeEntry();
    }
}
