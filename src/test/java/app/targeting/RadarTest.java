package app.targeting;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The radar's lock in a duel and its sweep in a melee; RobotMath's turns. */
public class RadarTest {
	FakeRobot robot = new FakeRobot();
	RadarController radar = new RadarController(robot);

	@Test
	public void radarLocksOnTheOneEnemyWithAMargin() {
		robot.time = 10;
		radar.onScannedRobot(robot.scan("Foe", 100, 400, 500, 0, 0)); // due north
		robot.time = 11;
		robot.radarHeading = 30;
		radar.sweepRadar();
		assertEquals(-45, robot.radarTurn, 1e-9);
		robot.radarHeading = 350;
		radar.sweepRadar();
		assertEquals(25, robot.radarTurn, 1e-9);
	}

	@Test
	public void meleeSweepTurnsBackOnlyOnceEveryEnemyIsBehindIt() {
		robot.others = 2;
		robot.time = 10;
		radar.onScannedRobot(robot.scan("A", 100, 700, 300, 0, 0)); // east
		radar.onScannedRobot(robot.scan("B", 100, 600, 100, 0, 0)); // south-east
		robot.time = 11;
		robot.radarHeading = 0;
		radar.sweepRadar();
		assertEquals(10000, robot.radarTurn, 0);
		robot.radarHeading = 180;
		radar.sweepRadar();
		assertEquals(-10000, robot.radarTurn, 0);
		// Both were seen before that reversal: the sweep keeps its way until it passes them again.
		robot.radarHeading = 0;
		radar.sweepRadar();
		assertEquals(-10000, robot.radarTurn, 0);
		robot.others = 0;
		radar.sweepRadar();
		assertEquals(360, robot.radarTurn, 0);
	}

	@Test
	public void turnTowardsSafeSideDrivesTheWayItLinesUp() {
		robot.heading = 90;
		assertEquals(1, RobotMath.turnTowardsSafeSide(robot, 90), 0);
		// Facing north, 170 is nearer behind: a 10 degree turn left, then backwards.
		robot.heading = 0;
		assertEquals(-1, RobotMath.turnTowardsSafeSide(robot, 170), 0);
		assertEquals(10, robot.turn, 1e-9);
	}
}
