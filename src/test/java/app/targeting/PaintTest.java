package app.targeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.junit.Test;

/** Job 7: painting draws WaveSurfer's virtual bullets. */
public class PaintTest {
	@Test
	public void paintDrawsTheVirtualBulletsOfTheDuelGun() {
		FakeRobot robot = new FakeRobot();
		RadarController radar = new RadarController(robot);
		TeamGun gun = new TeamGun(robot, radar);
		robot.orbit(radar, gun, "Foe", 1, 100);
		double aim = gun.rateFire(radar.get("Foe"), 400, 300); // the gun is cool: a virtual bullet
		robot.time = 110;
		BufferedImage image = new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		radar.paint(g);
		gun.onPaint(g);
		// 9 ticks of flight at 20 - 3 * 1.9: the line runs 128 from us along the aim.
		int red = image.getRGB((int) (400 + 100 * RobotMath.sinDegrees(aim)), (int) (300 + 100 * RobotMath.cosDegrees(aim)));
		assertTrue(Integer.toHexString(red), (red & 0xff0000) != 0 && (red & 0xffff) == 0);
		assertEquals(0, image.getRGB((int) (400 + 140 * RobotMath.sinDegrees(aim)), (int) (300 + 140 * RobotMath.cosDegrees(aim))) & 0xffffff);
	}
}
