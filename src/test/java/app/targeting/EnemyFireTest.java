package app.targeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import robocode.Bullet;
import robocode.BulletHitEvent;
import robocode.HitByBulletEvent;

/** Job 4: EnemyState reads the enemy's shots, GunController follows them as waves into GunStatistics. */
public class EnemyFireTest {
	FakeRobot robot = new FakeRobot();
	RadarController radar = new RadarController(robot);
	MovementHistory ownHistory = new MovementHistory(robot, 10);
	GunController enemyFire;

	/** The enemy stands 300 west of us and fires a power 2 bullet, seen as a drop at tick 12. */
	@Before
	public void enemyFires() {
		ownHistory.reset();
		for (robot.time = 1; robot.time <= 12; robot.time++) {
			ownHistory.recordFromRobot();
			radar.onScannedRobot(robot.scan("Foe", robot.time < 12 ? 100 : 98, 100, 300, 0, 0));
			if (enemyFire == null) {
				enemyFire = new GunController(robot, radar.get("Foe"));
				enemyFire.reset();
			}
			enemyFire.onScanned(ownHistory);
		}
		robot.time = 12;
	}

	@Test
	public void shotFromEnergyDropIsMatchedToTheBulletThatHitsUs() {
		assertEquals(1, enemyFire.virtualBullets.size());
		VirtualBullet wave = (VirtualBullet) enemyFire.virtualBullets.get(0);
		assertEquals(14, wave.velocity, 1e-9);
		assertEquals(300, wave.distance, 1e-9);

		robot.time = 31; // 20 ticks of flight at 14: 280 from the enemy
		HitByBulletEvent hit = new HitByBulletEvent(-90, new Bullet(90, 400, 300, 2, "Foe", "Me", false, 1));
		radar.onHitByBullet(hit);
		enemyFire.onHitByBullet(hit);
		assertTrue(wave.hit);
		assertEquals(0, wave.offset, 1e-9);
		// Once past us, the wave that hit is not logged again as a miss.
		for (robot.time = 32; robot.time <= 35; robot.time++)
			enemyFire.onScanned(ownHistory);
		assertEquals(1, enemyFire.gunStats.reverseWaveCount);
		assertEquals(0, enemyFire.gunStats.waveCount);

		enemyFire.debugLevel = 2;
		enemyFire.gunStats.debugLevel = 2;
		enemyFire.printStats();
		String printed = robot.printed.toString();
		assertTrue(printed, printed.contains("Bullets fired/hit: 1/1 (100.0%)"));
		assertTrue(printed, printed.contains("size=0; isize=1"));
	}

	@Test
	public void hitFarFromAnyWaveIsNotLogged() {
		enemyFire.debugLevel = 2;
		robot.time = 15;
		enemyFire.onHitByBullet(new HitByBulletEvent(-90, new Bullet(90, 400, 300, 2, "Foe", "Me", false, 1)));
		assertEquals(0, enemyFire.gunStats.reverseWaveCount);
		assertTrue(robot.printed.toString().contains("No match for incoming hit!"));
	}

	@Test
	public void passingWaveIsLoggedOnceThenDropped() {
		for (robot.time = 13; robot.time <= 34; robot.time++)
			enemyFire.onScanned(ownHistory);
		// At 34 the wave is 336 out, past us but within 40: logged once, not yet dropped.
		assertEquals(1, enemyFire.gunStats.waveCount);
		assertEquals(1, enemyFire.virtualBullets.size());
		robot.time = 35;
		enemyFire.onScanned(ownHistory);
		assertEquals(1, enemyFire.gunStats.waveCount);
		assertEquals(0, enemyFire.virtualBullets.size());
	}

	@Test
	public void historiesHoldEachSamplesAccelerationAndTime() {
		robot.time = 13;
		robot.velocity = -2;
		ownHistory.recordFromRobot();
		radar.onScannedRobot(robot.scan("Foe", 98, 100, 300, 0, -4));
		enemyFire.onScanned(ownHistory);
		assertEquals(2, ownHistory.getAcceleration(0), 1e-9);
		assertEquals(13, ownHistory.getTime(0), 1e-9);
		assertEquals(4, enemyFire.history.getAcceleration(0), 1e-9);
		assertEquals(13, enemyFire.history.getTime(0), 1e-9);
	}

	@Test
	public void energyDropsCountOnlyOneOnOneAndNetOfOtherDamage() {
		EnemyState foe = radar.get("Foe");
		assertEquals(2, foe.energyDrop, 1e-9);
		// Our power 3 bullet hit it: 16 of a 17 drop is our damage, the 1 left is its shot.
		robot.time = 13;
		radar.onBulletHit(new BulletHitEvent("Foe", 81, new Bullet(0, 100, 300, 3, "Me", "Foe", false, 2)));
		radar.onScannedRobot(robot.scan("Foe", 81, 100, 300, 0, 0));
		assertEquals(1, foe.energyDrop, 1e-9);
		assertEquals(13, foe.energyDropTime);
		// Its bullet hit us and gave it 3 times the power back.
		robot.time = 14;
		radar.onHitByBullet(new HitByBulletEvent(-90, new Bullet(90, 400, 300, 1, "Foe", "Me", false, 3)));
		radar.onScannedRobot(robot.scan("Foe", 81 - 1 + 3, 100, 300, 0, 0));
		assertEquals(1, foe.energyDrop, 1e-9);
		assertEquals(14, foe.energyDropTime);
		// With another robot on the field a drop is not taken as a shot.
		robot.others = 2;
		robot.time = 15;
		radar.onScannedRobot(robot.scan("Foe", 80, 100, 300, 0, 0));
		assertEquals(14, foe.energyDropTime);
		assertEquals(3, foe.dropCount);
	}

	@Test
	public void kernelRatesLoggedGuessFactorsAndFallsBackWithoutThem() {
		GunStatistics stats = new GunStatistics(robot, radar.get("Foe"), 400, 1, false);
		VirtualBullet situation = new VirtualBullet(robot, 10, 100, 300, 2, 400, 300, 0, 8, 8, 0, 0, 0, 0);
		assertEquals(1 / 2.25, stats.rateReverse(situation, 0.5), 1e-9);
		assertEquals(1 / 2.25, stats.rateForwardSamples(situation, -0.5), 1e-9);
		for (int i = 0; i < 5; i++) {
			stats.addWave(i, 300 / 14.0, 14, 8, 0, 0, 1, 0, 90, 0.5, true);
			stats.addWave(i, 300 / 14.0, 14, 8, 0, 0, 1, 0, 90, -0.5, false);
		}
		// A kernel is made once per situation, so a new situation is needed to see the waves.
		VirtualBullet next = new VirtualBullet(robot, 40, 100, 300, 2, 400, 300, 0, 8, 8, 0, 0, 0, 0);
		assertTrue(stats.rateReverse(next, 0.5) > 10 * stats.rateReverse(next, -0.5));
		assertTrue(stats.rateForwardSamples(next, -0.5) > 10 * stats.rateForwardSamples(next, 0.5));
		// No hit on us yet: the combined rating keeps to the fallback curve.
		assertEquals(1.0, stats.rateCombined(next, 0), 1e-9);
	}

	@Test
	public void ratingsThatNeedBothListsFallBackWhileOneIsEmpty() {
		EnemyState foe = radar.get("Foe");
		GunStatistics firedOnly = new GunStatistics(robot, foe, 400, 1, false);
		GunStatistics passiveOnly = new GunStatistics(robot, foe, 400, 1, false);
		firedOnly.addWave(0, 300 / 14.0, 14, 8, 0, 0, 1, 0, 90, 0.5, false);
		passiveOnly.addWave(0, 300 / 14.0, 14, 8, 0, 0, 1, 0, 90, 0.5, true);
		VirtualBullet situation = new VirtualBullet(robot, 10, 100, 300, 2, 400, 300, 0, 8, 0, 0, 0, 0, 0);
		assertEquals(1 / 2.25, firedOnly.rateForward(situation, 0.5), 1e-9);
		assertEquals(1 / 2.25, passiveOnly.rateBlended(situation, 0.5), 1e-9);
		// It hit us with its one shot, so the hit rate is not low; still no fired wave to mix in.
		foe.hitByBulletCount = 1;
		passiveOnly.updateHitRates();
		assertEquals(passiveOnly.rateReverse(situation, 0.5), passiveOnly.rateCombined(situation, 0.5), 1e-9);
	}

	@Test
	public void hitRateFlagsAndInformationGain() {
		GunStatistics stats = new GunStatistics(robot, radar.get("Foe"), 400, 1, false);
		EnemyState foe = radar.get("Foe");
		foe.dropCount = 80;
		foe.hitByBulletCount = 5;
		stats.updateHitRates();
		assertTrue(stats.lowHitRate);
		assertFalse(stats.highHitRate);
		foe.hitByBulletCount = 9;
		stats.updateHitRates();
		assertFalse(stats.lowHitRate);
		assertTrue(stats.highHitRate);
		// A segment that fixes the bin gains everything; one that says nothing gains nothing.
		assertEquals(1, stats.informationGain(new int[][] { { 0, 0, 0 }, { 0, 4, 0 }, { 0, 0, 4 } }, 3, 3), 1e-9);
		assertEquals(0, stats.informationGain(new int[][] { { 0, 0, 0 }, { 0, 2, 2 }, { 0, 2, 2 } }, 3, 3), 1e-9);
	}
}
