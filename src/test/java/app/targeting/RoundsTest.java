/*
 * Checks that the parts keep what they learned across rounds when reset the way TeamBot does. The
 * first test trains the duel parts on 100 ticks, runs the round-end steps and then the round-start
 * steps, checks what was cleared and what was kept, and replays 50 ticks with the clock restarted
 * at 1. The second test does the same for the melee KNN log.
 */
package app.targeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 6: a new round resets the parts the way TeamBot does, and they keep what they learned. */
public class RoundsTest {
	FakeRobot robot = new FakeRobot();
	RadarController radar = new RadarController(robot);
	TeamGun gun = new TeamGun(robot, radar);
	SurfMovement movement = new SurfMovement(robot, radar);

	@Test
	public void roundStartResetsThePartsAndKeepsWhatTheyLearned() {
		// Ticks 1 to 100 give the gun 100 scans of the orbiting enemy.
		robot.orbit(radar, gun, "Foe", 1, 100);
		GunController enemyFire = new GunController(robot, radar.get("Foe"));
		enemyFire.reset();
		GunStatistics stats = enemyFire.gunStats;
		enemyFire.virtualBullets.add(new VirtualBullet(robot, 90, 100, 300, 2, 400, 300, 0, 8, 8, 0, 0, 0, 0));
		movement.waves.add(movement.new EnemyWave(100, 300, 90));
		assertNotEquals(10000, gun.rateFire(radar.get("Foe"), 400, 300), 0);

		// Same order as TeamBot.onRoundEnded: update the radar's enemies, then print the gun's and
		// the tracker's stats.
		radar.updateEnemies();
		gun.printStats();
		enemyFire.printStats();
		// Same order as the round start in TeamBot.run.
		radar.reset();
		gun.update();
		movement.onActivate();
		enemyFire.reset();

		EnemyState foe = radar.get("Foe");
		assertEquals(-1000, foe.lastScanTime);
		assertNull(radar.primaryTarget);
		assertTrue(enemyFire.virtualBullets.isEmpty());
		// The tracker's statistics object survives reset, so what it learned carries into the next
		// round.
		assertSame(stats, enemyFire.gunStats);
		assertTrue(movement.waves.isEmpty());
		assertTrue(robot.printed.toString().contains("Log size=100"));

		// The next round's clock starts again at 1; the scans add to the same log.
		robot.orbit(radar, gun, "Foe", 1, 50);
		// 100 scans from the first round plus 50 from this one.
		assertEquals(150, ((WaveSurfer) gun.enemyGuns.get("Foe")).waveCount);
		assertSame(foe, radar.primaryTarget);
		assertNotEquals(10000, gun.rateFire(foe, 400, 300), 0);
	}

	@Test
	public void knnTargetingKeepsItsLogOverRounds() {
		// With two others the gun runs its melee targeter, so the KNN log is what gets trained.
		robot.others = 2;
		robot.orbit(radar, gun, "Foe", 1, 100);
		KnnTargeting targeter = (KnnTargeting) gun.targeters.get("Foe");
		// Only the gun is reset here, because only its log is checked.
		gun.update();
		robot.orbit(radar, gun, "Foe", 1, 50);
		// Again 100 plus 50, even though the tick numbers repeat.
		assertEquals(150, targeter.waveCount);
		assertTrue(targeter.getCandidates(400, 300).length > 0);
	}
}
