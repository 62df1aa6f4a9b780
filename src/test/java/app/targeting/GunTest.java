package app.targeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

import robocode.Bullet;
import robocode.BulletHitEvent;
import robocode.MessageEvent;
import robocode.ScannedRobotEvent;

/** Job 5 and the gun's rules: fire power, target selection, melee candidates, duel features. */
public class GunTest {
	FakeRobot robot = new FakeRobot();
	RadarController radar = new RadarController(robot);
	TeamGun gun = new TeamGun(robot, radar);

	@Test
	public void ownShotsAreCountedPrintedAndTheGuessFactorOfAHitHandedToWaveSurfer() {
		ScannedRobotEvent scan = robot.scan("Foe", 100, 400, 500, 90, 8);
		radar.onScannedRobot(scan);
		gun.onScannedRobot(scan);
		robot.gunHeading = 10;
		Bullet bullet = new Bullet(Math.toRadians(10), 400, 300, 3, "Me", null, true, 1);
		gun.recordFire(bullet);
		gun.onBulletHit(new BulletHitEvent("Foe", 88, bullet));
		// 10 degrees ahead of a target moving right, out of an escape angle of asin(8/11).
		WaveSurfer surfer = (WaveSurfer) gun.enemyGuns.get("Foe");
		assertEquals(10 / Math.toDegrees(Math.asin(8.0 / 11)), surfer.lateralBias, 1e-9);
		gun.logLevel = 2;
		gun.printStats();
		String printed = robot.printed.toString();
		assertTrue(printed, printed.contains("Bullets fired/hit: 1/1 (100.0%)"));
		assertTrue(printed, printed.contains("Power fired/hit: 3/3 (100.0%)"));
	}

	double power(int others, double energy, double distance, double targetEnergy) {
		robot.others = others;
		robot.energy = energy;
		EnemyState target = new EnemyState(robot, "Foe");
		target.x = robot.x + distance;
		target.y = robot.y;
		target.lastEnergy = targetEnergy;
		return gun.rateTarget(target);
	}

	@Test
	public void firePowerRules() {
		assertEquals(1.9, power(1, 100, 500, 100), 1e-9);
		assertEquals(3.0, power(1, 100, 100, 100), 1e-9);
		// no more than the target needs to die, nor than a sixth of our energy
		assertEquals(2.1 / 4, power(1, 100, 500, 2), 1e-9);
		assertEquals(1.0, power(1, 6, 500, 100), 1e-9);
		// melee
		assertEquals(3.0, power(3, 100, 500, 100), 1e-9);
		assertEquals(1.9, power(3, 70, 500, 100), 1e-9);
		assertEquals(300 / 800.0 * 3, power(2, 30, 500, 100), 1e-9);
		assertEquals(0, gun.rateTarget(null), 1e-9);
	}

	EnemyState enemy(String name, double distance) {
		EnemyState e = new EnemyState(robot, name);
		e.x = robot.x + distance;
		e.y = robot.y;
		e.lastScanTime = robot.time;
		radar.put(name, e);
		return e;
	}

	@Test
	public void targetIsTheNearestWeighedByLastHitAndHighEnergyStart() {
		robot.time = 100;
		EnemyState a = enemy("A", 300), b = enemy("B", 320), c = enemy("C", 370);
		assertSame(a, gun.selectTarget());
		c.highEnergyStart = true; // 296
		assertSame(c, gun.selectTarget());
		radar.lastHitBy = "B"; // 288
		assertSame(b, gun.selectTarget());
		// teammates, the dead and those not seen for 32 ticks are never targets
		robot.teammate = "B";
		c.alive = false;
		a.lastScanTime = 60;
		assertEquals(null, gun.selectTarget());
	}

	@Test
	public void meleeAimTakesTheBestOfEveryEnemysCandidates() {
		robot.others = 2;
		robot.orbit(radar, gun, "B", 1, 200);
		ScannedRobotEvent scan = robot.scan("A", 100, 700, 500, 0, 0);
		radar.onScannedRobot(scan);
		gun.onScannedRobot(scan);
		// A has too few scans for candidates of its own: the aim at it comes from B's.
		double[][] candidates = ((KnnTargeting) gun.targeters.get("B")).getCandidates(400, 300);
		double aim = gun.rateFire(radar.get("A"), 400, 300);
		boolean fromB = false;
		for (double[] candidate : candidates)
			fromB |= candidate[0] == aim;
		assertTrue(fromB);
		radar.get("B").alive = false;
		assertEquals(10000, gun.rateFire(radar.get("A"), 400, 300), 0);
	}

	@Test
	public void meleeReplayMeetsASittingEnemyAtItsDistance() {
		robot.others = 2;
		// 80 north of us, scanned every 8 ticks as a melee sweep does
		for (robot.time = 1; robot.time <= 201; robot.time += 8) {
			ScannedRobotEvent e = robot.scan("Foe", 100, 400, 380, 0, 0);
			e.setTime(robot.time);
			radar.onScannedRobot(e);
			gun.onScannedRobot(e);
		}
		robot.time -= 8;
		double[][] candidates = ((KnnTargeting) gun.targeters.get("Foe")).getCandidates(400, 300);
		assertTrue(candidates.length > 0);
		for (double[] candidate : candidates)
			assertEquals(1 / 80.0, candidate[2], 1e-9);
	}

	void scanDrivingEast(long time) {
		robot.time = time;
		ScannedRobotEvent e = robot.scan("Foe", 100, 100 + 4 * time, 500, 90, 4);
		radar.onScannedRobot(e);
		gun.onScannedRobot(e);
	}

	@Test
	public void duelFeaturesAcrossGapsInTheScans() throws Exception {
		Field field = WaveSurfer.class.getDeclaredField("features");
		field.setAccessible(true);
		for (long time = 1; time <= 31; time += 3)
			scanDrivingEast(time);
		double[] features = (double[]) field.get(gun.enemyGuns.get("Foe"));
		// 12 travelled in the 3 ticks since the last scan: 8 of them in 2 ticks.
		assertEquals((8 + 3) / 19.0, features[3], 1e-9);
		// After a gap of over 20 ticks the clock restarts; no change of velocity in the 5 ticks since.
		for (long time = 60; time <= 65; time++)
			scanDrivingEast(time);
		assertEquals(5 / 40.0, features[8], 1e-9);
	}

	@Test
	public void teammatesScansJoinTheKnnLog() {
		FakeRobot mate = new FakeRobot();
		RadarController mateRadar = new RadarController(mate);
		robot.others = mate.others = 3;
		robot.teammate = "Mate";
		robot.orbit(radar, gun, "Foe", 1, 20);
		mate.orbit(mateRadar, new TeamGun(mate, mateRadar), "Foe", 21, 21);
		gun.onMessage(new MessageEvent("Mate", mate.sent));
		KnnTargeting targeter = (KnnTargeting) gun.targeters.get("Foe");
		assertEquals(21, targeter.waveCount);
		// not newer than what we have, or about a teammate: left out
		gun.onMessage(new MessageEvent("Mate", mate.sent));
		gun.onMessage(new MessageEvent("Mate", new LogEntry("Mate", 30, 100, 400, 300, 0, 100)));
		assertEquals(21, targeter.waveCount);
	}
}
