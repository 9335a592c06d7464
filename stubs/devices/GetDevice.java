/*
 * Stand-in for the USB signature pad that SigUsb.dll drives: a small window on which the signer
 * draws with the mouse.
 */
package devices;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JPanel;

public class GetDevice {

    JFrame pad;
    BufferedImage ink;
    String status = "";
    String response = "";

    /**
     * "start" opens the pad; any other action closes it and keeps what was drawn.
     * @param device
     * @param action
     * @param dllFile
     */
    public void initiateAction(String device, String action, String dllFile) {
        if (action.equalsIgnoreCase("start")) {
            if (pad != null) {
                pad.dispose();
            }
            ink = new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = ink.createGraphics();
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, ink.getWidth(), ink.getHeight());
            g.setColor(Color.BLACK);
            g.setStroke(new BasicStroke(3));
            JPanel canvas = new JPanel() {
                @Override
                protected void paintComponent(Graphics graphics) {
                    graphics.drawImage(ink, 0, 0, null);
                }
            };
            MouseAdapter pen = new MouseAdapter() {
                Point last;

                @Override
                public void mousePressed(MouseEvent e) {
                    last = e.getPoint();
                }

                @Override
                public void mouseDragged(MouseEvent e) {
                    g.drawLine(last.x, last.y, e.getX(), e.getY());
                    last = e.getPoint();
                    canvas.repaint();
                }
            };
            canvas.addMouseListener(pen);
            canvas.addMouseMotionListener(pen);
            canvas.setPreferredSize(new Dimension(ink.getWidth(), ink.getHeight()));
            pad = new JFrame(device);
            pad.add(canvas);
            pad.pack();
            pad.setVisible(true);
            status = "success - device started";
            System.out.println("Signature pad started");
        } else if (pad == null) {
            response = "failure - device not started";
        } else {
            pad.dispose();
            pad = null;
            try {
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(ink, "png", png);
                response = Base64.getEncoder().encodeToString(png.toByteArray());
            } catch (IOException ex) {
                Logger.getLogger(GetDevice.class.getName()).log(Level.SEVERE, null, ex);
                response = "failure - " + ex.getMessage();
            }
        }
    }

    public String getStatus() {
        return status;
    }

    public String getResponse() {
        return response;
    }
}
