/*
 * Draws a captcha code as a PNG image with noise lines and slightly turned characters, and returns
 * it as Base64 text.
 */
package org.zaldaria.auth.utils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.imageio.ImageIO;

/**
 * Draws onto a 120 by 40 RGB image: a light grey background, then six random lines, then the
 * code's characters. Each character is turned about its own baseline point and gets its own random
 * dark color. The image is then written as PNG and Base64-encoded. All methods are static and
 * share one SecureRandom.
 */
public class VerificationCode {

    private static final int WIDTH = 120;
    private static final int HEIGHT = 40;
    private static final SecureRandom RANDOM = new SecureRandom();

    public static String generateCaptcha(String code) throws IOException {
        BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setColor(new Color(245, 245, 245));
            g.fillRect(0, 0, WIDTH, HEIGHT);
            g.setStroke(new BasicStroke(1.5f));
            for (int i = 0; i < 6; i++) {
                g.setColor(randomColor());
                g.drawLine(RANDOM.nextInt(WIDTH), RANDOM.nextInt(HEIGHT), RANDOM.nextInt(WIDTH), RANDOM.nextInt(HEIGHT));
            }
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 26));
            // Splits the width into length + 1 slots; for a four-character code step is 24, and x
            // runs 16, 40, 64, 88. An empty code draws only the lines.
            int step = WIDTH / (code.length() + 1);
            for (int i = 0; i < code.length(); i++) {
                // Gives a turn between -0.3 and 0.3 radians, about 17 degrees either way.
                double angle = (RANDOM.nextDouble() - 0.5) * 0.6;
                int x = step * i + step / 2 + 4;
                int y = 30;
                g.rotate(angle, x, y);
                g.setColor(randomColor());
                g.drawString(String.valueOf(code.charAt(i)), x, y);
                // Undoes the turn so the next character starts level.
                g.rotate(-angle, x, y);
            }
        } finally {
            // Releases the graphics context even if drawing fails.
            g.dispose();
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    private static Color randomColor() {
        // Channels below 150 keep the lines and characters darker than the 245 background.
        return new Color(RANDOM.nextInt(150), RANDOM.nextInt(150), RANDOM.nextInt(150));
    }
}
