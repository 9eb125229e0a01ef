package kin.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.PerspectiveCamera;
import javafx.scene.transform.Affine;

import org.junit.jupiter.api.Test;

import kin.render.renderobj.RenderObj;
import kin.render.renderobj.Sphere;
import kin.renderfx.CamCanvasFX;

/**
 * The native renderer (-render native) draws its scene through Camera and Projection; the JavaFX
 * view moves its camera where it is set.
 */
class CamCanvasTest {

	/** Paints a red sphere at (x, y, z) with the default camera (focus at the origin, looking north). */
	private static BufferedImage paintSphere(double x, double y, double z) {
		CamCanvas canvas = new CamCanvas();
		canvas.setSize(400, 400);
		ArrayList<RenderObj> scene = new ArrayList<>();
		scene.add(new Sphere(x, y, z, 10, Color.RED, Color.RED));
		canvas.setScene(scene);
		BufferedImage image = new BufferedImage(400, 400, BufferedImage.TYPE_INT_RGB);
		canvas.paint(image.getGraphics());
		return image;
	}

	private static boolean isRed(BufferedImage image, int x, int y) {
		return new Color(image.getRGB(x, y)).equals(Color.RED);
	}

	@Test
	void focusIsDrawnAtTheCentreAndEastToTheRightAndUpAbove() {
		assertTrue(isRed(paintSphere(0, 0, 0), 200, 200));

		BufferedImage east = paintSphere(100, 0, 0);
		assertFalse(isRed(east, 200, 200));
		// At 400 cm distance a 60 degree view shows 100 cm east at x = 200 + 346 * 100 / 400.
		assertTrue(isRed(east, 287, 200));

		BufferedImage up = paintSphere(0, 0, 100);
		assertFalse(isRed(up, 200, 200));
		int y = 0;
		while (!isRed(up, 200, y))
			y++;
		assertTrue(y < 150, "sphere above the focus is drawn above the centre: " + y);
	}

	@Test
	void whatIsBehindTheCameraIsNotDrawn() {
		BufferedImage behind = paintSphere(0, -800, 800);
		for (int x = 0; x < 400; x += 10)
			for (int y = 0; y < 400; y += 10)
				assertFalse(isRed(behind, x, y));
	}

	@Test
	void fxCameraMovesToThePositionSetForIt() throws Exception {
		CamCanvasFX canvas = new CamCanvasFX();
		PerspectiveCamera camera = new PerspectiveCamera(true);
		canvas.setCamera(camera);
		waitForFX();
		canvas.setCameraPos(10, 20, 30);
		waitForFX();
		// FX has y down and z for the world's y.
		Affine placed = (Affine) camera.getTransforms().get(0);
		assertEquals(10, placed.getTx(), 1e-9);
		assertEquals(-30, placed.getTy(), 1e-9);
		assertEquals(20, placed.getTz(), 1e-9);
	}

	/** Returns once the FX thread has run what was queued before. */
	private static void waitForFX() throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		Platform.runLater(done::countDown);
		assertTrue(done.await(10, TimeUnit.SECONDS));
	}
}
