/*
 * Tracks the target's shots as virtual waves and logs how each one ended into the gun statistics.
 * onScanned records the target's state and, on the tick where the target's energy drop is seen,
 * adds a VirtualBullet built from the scan histories. checkWaves then grows each wave's radius and
 * logs it as a miss once it passes our position. onHitByBullet and onBulletHitBullet match a real
 * bullet to a wave and log it as a hit instead. reset must run before these handlers and
 * printStats, because gunStats is only created there.
 */
package app.targeting;

import java.util.ArrayList;

import robocode.BulletHitBulletEvent;
import robocode.HitByBulletEvent;
import robocode.TeamRobot;

/**
 * GunController tracks the bullets fired by the target as waves and logs
 * their outcomes into the gun statistics.
 *
 */
public class GunController {
	TeamRobot robot;
	EnemyState target;
	MovementHistory history;
	/**
	 * Raw list of VirtualBullet waves in firing order; onScanned appends, checkWaves removes, and
	 * the two hit handlers mark entries processed.
	 */
	public ArrayList virtualBullets;

	public GunStatistics gunStats;

	public int debugLevel = 1;
	public boolean flattenerEnabled = false;

	/**
	 * Counters used only by printStats; shots and powerFired grow in onScanned, while hits and
	 * powerHit grow in onHitByBullet only for bullets owned by the target.
	 */
	long shots = 0, hits = 0;
	double powerFired = 0, powerHit = 0;

	public GunController(TeamRobot robot, EnemyState target) {
		this.robot = robot;
		this.target = target;
		virtualBullets = new ArrayList();
		// Ring of the target's own recorded states with capacity 10; the wave origin is taken from
		// its index 1.
		history = new MovementHistory(robot, 10);
	}

	public void reset() {
		// gunStats is built once and kept across later resets, so learned data survives while the
		// pending waves are cleared.
		if (gunStats == null)
			gunStats = new GunStatistics(robot, target, 400, debugLevel, flattenerEnabled);
		virtualBullets.clear();
	}

	public void printStats() {
		if (debugLevel > 1) {
			robot.out.println(target.name);
			// Percent to one decimal, e.g. 3 hits of 8 shots gives round(375.0)/10 = 37.5; with no
			// shots the division yields NaN, Math.round returns 0 and 0.0% is printed.
			robot.out.println("Bullets fired/hit: " + shots + "/" + hits + " (" + Math.round(hits * 1000.0 / shots) / 10.0 + "%)");
			robot.out.println("Power fired/hit: " + (int) powerFired + "/" + (int) powerHit
					+ " (" + Math.round(powerHit * 1000.0 / powerFired) / 10.0 + "%)");
		}
		// The statistics are updated on every call, even when nothing is printed here.
		gunStats.update();
	}

	public void onHitByBullet(HitByBulletEvent event) {
		if (event.getBullet().getName().equals(target.fullName)) {
			hits++;
			powerHit += event.getBullet().getPower();
		}
		// i is declared outside the loop so that, after it ends, i equal to the list size means no
		// wave matched the event.
		int i = 0;
		VirtualBullet bullet = null;
		for (i = 0; i < virtualBullets.size(); i++) {
			bullet = (VirtualBullet) virtualBullets.get(i);
			// how far has the bullet traveled?
			double bulletDistance = (robot.getTime() - bullet.fireTime - 1) * bullet.velocity;
			// A wave matches when the bullet's distance from the wave origin is within 40 of the
			// wave radius and its power is within 1 of the wave's power.
			if (Math.abs(RobotMath.distance(event.getBullet().getX(), event.getBullet().getY(), bullet.originX, bullet.originY) - bulletDistance) < 40) {
				if (Math.abs(event.getBullet().getPower() - bullet.power) < 1) {
					bullet.hit = true;
					bullet.hitX = event.getBullet().getX();
					bullet.hitY = event.getBullet().getY();
					// calculate offset angle
					double offsetAngle = RobotMath.normalizeDegrees(RobotMath.angleTo(bullet.originX, bullet.originY, bullet.hitX, bullet.hitY)
							- RobotMath.angleTo(bullet.originX, bullet.originY, bullet.targetX, bullet.targetY));
					// clamp to the maximum escape angle
					double maxOffset = Math.toDegrees(Math.asin(8.0 / bullet.velocity));
					// For velocity 11, maxOffset = asin(8/11), about 46.7 degrees, the widest
					// angle the shooter could have needed.
					offsetAngle = Math.min(Math.max(offsetAngle, -maxOffset), maxOffset);
					// Scales the clamped angle to the range -1..1 and flips it by direction, e.g.
					// 23.3 degrees with direction 1 gives about 0.5.
					bullet.offset = (offsetAngle * bullet.direction) / maxOffset;

					// if we would have gotten shot, and missed...
					double shotHeat = gunStats.rateReverse(bullet, bullet.offset);
					// A NaN rating counts as 0 so the comparison below still works.
					if (Double.isNaN(shotHeat))
						shotHeat = 0;
					double missHeat = gunStats.rateForwardSamples(bullet, bullet.offset);
					if (Double.isNaN(missHeat))
						missHeat = 0;
					// hitRate moves a fifth of the way toward 1 when missHeat wins and a tenth
					// toward 0 when shotHeat wins, e.g. 0.5 becomes 0.6 or 0.45; equal heats leave
					// it unchanged.
					if (missHeat > shotHeat) {
						gunStats.hitRate += (1 - gunStats.hitRate) / 5;
					} else if (missHeat < shotHeat) {
						gunStats.hitRate += (0 - gunStats.hitRate) / 10;
					}

					// The final true marks this wave as a hit; the second argument is the wave's
					// travel time in ticks.
					gunStats.addWave(bullet.fireTime, bullet.distance / bullet.velocity, bullet.velocity, bullet.lateralVelocity, bullet.segment, bullet.currentVelocity, bullet.moveSign, bullet.absLatVel, bullet.absBearing, bullet.offset, true);
					// Set so that checkWaves does not log this wave again as a miss.
					bullet.processed = true;
					// Only the first matching wave is logged, which also leaves i below the list
					// size.
					break;
				}
			}
		}
		if (i == virtualBullets.size()) {
			if (debugLevel > 1)
				robot.out.println("No match for incoming hit!");
		}
	}

	/**
	 * Matches the target's destroyed bullet the same way as onHitByBullet, but sets bulletHit,
	 * does not store bullet.offset and does not touch the hit counters.
	 */
	public void onBulletHitBullet(BulletHitBulletEvent event) {
		int i = 0;
		VirtualBullet bullet = null;
		for (i = 0; i < virtualBullets.size(); i++) {
			bullet = (VirtualBullet) virtualBullets.get(i);
			// how far has the bullet traveled?
			double bulletDistance = (robot.getTime() - bullet.fireTime - 1) * bullet.velocity;
			if (Math.abs(RobotMath.distance(event.getHitBullet().getX(), event.getHitBullet().getY(), bullet.originX, bullet.originY) - bulletDistance) < 40) {
				if (Math.abs(event.getHitBullet().getPower() - bullet.power) < 1) {
					bullet.bulletHit = true;
					bullet.hitX = event.getHitBullet().getX();
					bullet.hitY = event.getHitBullet().getY();
					// calculate offset angle
					double offsetAngle = RobotMath.normalizeDegrees(RobotMath.angleTo(bullet.originX, bullet.originY, bullet.hitX, bullet.hitY)
							- RobotMath.angleTo(bullet.originX, bullet.originY, bullet.targetX, bullet.targetY));
					// clamp to the maximum escape angle
					double maxOffset = Math.toDegrees(Math.asin(8.0 / bullet.velocity));
					offsetAngle = Math.min(Math.max(offsetAngle, -maxOffset), maxOffset);
					// if we would have gotten shot, and missed...
					double shotHeat = gunStats.rateReverse(bullet, (offsetAngle * bullet.direction) / maxOffset);
					if (Double.isNaN(shotHeat))
						shotHeat = 0;
					double missHeat = gunStats.rateForwardSamples(bullet, (offsetAngle * bullet.direction) / maxOffset);
					if (Double.isNaN(missHeat))
						missHeat = 0;
					if (missHeat > shotHeat) {
						gunStats.hitRate += (1 - gunStats.hitRate) / 5;
					} else if (missHeat < shotHeat) {
						gunStats.hitRate += (0 - gunStats.hitRate) / 10;
					}

					gunStats.addWave(bullet.fireTime, bullet.distance / bullet.velocity, bullet.velocity, bullet.lateralVelocity, bullet.segment,
							bullet.currentVelocity, bullet.moveSign, bullet.absLatVel, bullet.absBearing,
							(offsetAngle * bullet.direction) / maxOffset, true);
					bullet.processed = true;
					break;
				}
			}
		}
		if (i == virtualBullets.size()) {
			if (debugLevel > 1)
				robot.out.println("No match for incoming bullet!");
		}
	}

	public void onScanned(MovementHistory movement) {
		history.recordState(target.x, target.y, target.heading, target.lastVelocity);

		// A shot is detected only when this scan happens on the tick recorded as the target's
		// energy drop.
		if (robot.getTime() == target.energyDropTime) {
			shots++;
			// Power is capped at 3.0 both in the totals and in the wave itself.
			powerFired += Math.min(target.energyDrop, 3.0);
			// Pi/2 minus atan2 turns the displacement from state 3 to state 1 into a compass
			// angle; subtracting the heading (turned 180 when decelerating) and taking the cosine
			// gives its signed length along that heading.
			double a3 = Math.PI / 2 - Math.atan2(movement.getY(1) - movement.getY(3),
					movement.getX(1) - movement.getX(3))
					- Math.toRadians(movement.getHeading(1) + (movement.getAcceleration(1) < 0 ? 180 : 0));
			double v3 = RobotMath.distance(movement.getX(3), movement.getY(3), movement.getX(1), movement.getY(1)) * Math.cos(a3);
			double a5 = Math.PI / 2 - Math.atan2(movement.getY(1) - movement.getY(5),
					movement.getX(1) - movement.getX(5))
					- Math.toRadians(movement.getHeading(1) + (movement.getAcceleration(1) < 0 ? 180 : 0));
			double v5 = RobotMath.distance(movement.getX(5), movement.getY(5), movement.getX(1), movement.getY(1)) * Math.cos(a5);
			double a9 = Math.PI / 2 - Math.atan2(movement.getY(1) - movement.getY(9),
					movement.getX(1) - movement.getX(9))
					- Math.toRadians(movement.getHeading(1) + (movement.getAcceleration(1) < 0 ? 180 : 0));
			double v9 = RobotMath.distance(movement.getX(9), movement.getY(9), movement.getX(1), movement.getY(1)) * Math.cos(a9);
			// The new wave is added after the energy check, so a drop seen only on a later scan
			// creates no wave.
			virtualBullets.add(
					new VirtualBullet(
							robot,
							robot.getTime() - 2, // because the fire took place the turn before the energy drop
							history.getX(1),		// was registered
							history.getY(1),
							Math.min(target.energyDrop, 3.0),
							movement.getX(1), // again, the data from the same point in
							movement.getY(1), // history that we pulled our position from
							movement.getHeading(1),
							movement.getVelocity(1),
							movement.getAcceleration(1),
							movement.getTime(1),
							v3,
							v5,
							v9));
		}

		// Waves are checked on every scan, whether or not a shot was added.
		checkWaves();
	}

	public void checkWaves() {
		VirtualBullet bullet = null;
		for (int i = 0; i < virtualBullets.size(); i++) {
			bullet = (VirtualBullet) virtualBullets.get(i);
			// how far has the bullet traveled?
			double bulletDistance = (robot.getTime() - bullet.fireTime) * bullet.velocity;
			// how far until the bullet hits the robot?
			double distanceLeft = RobotMath.distanceTo(robot, bullet.originX, bullet.originY) - bulletDistance;
			// A wave not already logged as a hit is logged once, as a miss, as soon as its radius
			// passes our position. The processed flag blocks a second log.
			if (distanceLeft < 0 && !bullet.processed) {
				// ticksLeft is negative, so the predicted point is stepped back along our heading
				// to about where the wave crossed us; e.g. -6 units at velocity 14 is about -0.43
				// ticks, or about 3.4 units back at speed 8.
				double ticksLeft = distanceLeft / bullet.velocity;
				bullet.predictedX = robot.getX() + (ticksLeft * robot.getVelocity() * RobotMath.sinDegrees(robot.getHeading()));
				bullet.predictedY = robot.getY() + (ticksLeft * robot.getVelocity() * RobotMath.cosDegrees(robot.getHeading()));

				// calculate offset angle
				double offsetAngle = RobotMath.normalizeDegrees(RobotMath.angleTo(bullet.originX, bullet.originY, bullet.predictedX, bullet.predictedY)
						- RobotMath.angleTo(bullet.originX, bullet.originY, bullet.targetX, bullet.targetY));
				// clamp to the maximum escape angle
				double maxOffset = Math.toDegrees(Math.asin(8.0 / bullet.velocity));
				offsetAngle = Math.min(Math.max(offsetAngle, -maxOffset), maxOffset);
				bullet.offset = (offsetAngle * bullet.direction) / maxOffset;

				gunStats.addWave(bullet.fireTime, bullet.distance / bullet.velocity, bullet.velocity, bullet.lateralVelocity, bullet.segment, bullet.currentVelocity, bullet.moveSign, bullet.absLatVel, bullet.absBearing, bullet.offset, false);
				bullet.processed = true;
			}
			// A wave is dropped 40 units after passing us; i is decremented because remove shifts
			// the next element into slot i.
			if (distanceLeft < -40) {
				if (!bullet.processed && debugLevel > 1) {
					robot.out.println(robot.getTime() + ": unprocessed bullet: power=" + bullet.power);
				}
				virtualBullets.remove(i);
				// The wave's entry is also removed from gunStats.segmentStats.
				gunStats.segmentStats.remove(bullet);
				i--;
			}
		}
	}
}
