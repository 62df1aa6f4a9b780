/*
 * Wires a radar, a gun, a movement, a record of our own motion and one enemy-fire tracker per
 * enemy into Robocode's event loop. run builds the shared parts once and resets them at each round
 * start. Each tick it then records our own state, turns the radar, moves, aims and commits the
 * queued orders with execute. Each event handler passes its event to the parts that take it, and a
 * scan of a non-teammate also feeds that enemy's tracker with our movement history. At round end
 * the radar updates its enemies and the gun and every tracker print their stats.
 */
package app.targeting;

import java.awt.Graphics2D;
import java.util.HashMap;

import robocode.BulletHitBulletEvent;
import robocode.BulletHitEvent;
import robocode.BulletMissedEvent;
import robocode.HitByBulletEvent;
import robocode.HitRobotEvent;
import robocode.MessageEvent;
import robocode.RobotDeathEvent;
import robocode.RoundEndedEvent;
import robocode.ScannedRobotEvent;
import robocode.TeamRobot;

/**
 * The robot Robocode starts. Robocode makes a new robot object every round, so the parts live in
 * static fields, made in the first round with that round's robot, and keep what they learned; each
 * round only resets them.
 */
public class TeamBot extends TeamRobot {
	static RadarController radar;
	static TeamGun gun;
	static SurfMovement movement;
	static MovementHistory history;
	/** One per enemy, made on its first scan. */
	static HashMap<String, GunController> enemyFire = new HashMap<String, GunController>();

	public void run() {
		if (radar == null) {
			radar = new RadarController(this);
			gun = new TeamGun(this, radar);
			movement = new SurfMovement(this, radar);
			history = new MovementHistory(this, 10);
		}
		radar.reset();
		gun.update();
		movement.onActivate();
		history.reset();
		for (GunController c : enemyFire.values())
			c.reset();
		// With both flags set, the body's turns do not carry the gun and the gun's turns do not
		// carry the radar, so each part can aim its own piece independently.
		setAdjustGunForRobotTurn(true);
		setAdjustRadarForGunTurn(true);
		gun.sweepRadar();
		while (true) {
			// Our state is recorded before execute, which is where Robocode delivers events, so a
			// scan handled then finds our latest sample in history.
			history.recordFromRobot();
			radar.sweepRadar();
			movement.execute();
			gun.aim();
			// Commits every set* order queued this tick and waits for the next turn.
			execute();
		}
	}

	public void onScannedRobot(ScannedRobotEvent e) {
		radar.onScannedRobot(e);
		gun.onScannedRobot(e);
		movement.onScannedRobot(e);
		// Teammates get no tracker, because only enemies' shots are followed as waves.
		if (!isTeammate(e.getName())) {
			GunController c = enemyFire.get(e.getName());
			if (c == null) {
				// The radar has already handled this scan at the top of the method, so the tracker
				// is built on the radar's current state for this name.
				enemyFire.put(e.getName(), c = new GunController(this, radar.get(e.getName())));
				// A new tracker is reset before its first onScanned, just as run resets the
				// existing ones at round start.
				c.reset();
			}
			c.onScanned(history);
		}
	}

	public void onHitByBullet(HitByBulletEvent e) {
		radar.onHitByBullet(e);
		movement.onHitByBullet(e);
		GunController c = enemyFire.get(e.getName());
		// A hit from a robot we never scanned as an enemy has no tracker and is passed only to
		// radar and movement.
		if (c != null)
			c.onHitByBullet(e);
	}

	public void onBulletHit(BulletHitEvent e) {
		radar.onBulletHit(e);
		gun.onBulletHit(e);
	}

	public void onBulletHitBullet(BulletHitBulletEvent e) {
		radar.onBulletHitBullet(e);
		gun.onBulletHitBullet(e);
		movement.onBulletHitBullet(e);
		// The hit bullet belongs to the other robot, so its owner's name selects the tracker of
		// the enemy that fired it.
		GunController c = enemyFire.get(e.getHitBullet().getName());
		if (c != null)
			c.onBulletHitBullet(e);
	}

	public void onBulletMissed(BulletMissedEvent e) {
		gun.onBulletMissed(e);
	}

	public void onHitRobot(HitRobotEvent e) {
		radar.onHitRobot(e);
		movement.onHitRobot(e);
	}

	public void onRobotDeath(RobotDeathEvent e) {
		radar.onRobotDeath(e);
	}

	public void onMessageReceived(MessageEvent e) {
		gun.onMessage(e);
	}

	public void onPaint(Graphics2D g) {
		radar.paint(g);
		gun.onPaint(g);
		movement.onPaint(g);
	}

	public void onRoundEnded(RoundEndedEvent e) {
		radar.updateEnemies();
		gun.printStats();
		for (GunController c : enemyFire.values())
			c.printStats();
	}
}
