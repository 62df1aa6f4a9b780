/*
 * Stands in for a TeamRobot so the parts can run in unit tests without the engine. Its fields hold
 * the state a test sets; the getters return those fields, and the turn setters and
 * broadcastMessage store what the code under test asked for so the test can read it back. scan
 * turns a field position into the ScannedRobotEvent Robocode would deliver to us. orbit feeds a
 * run of such scans to a radar and gun. Everything printed lands in a byte buffer the tests
 * search.
 */
package app.targeting;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.Serializable;

import robocode.ScannedRobotEvent;
import robocode.TeamRobot;

/** A TeamRobot whose state the test sets, so that the parts run outside Robocode's engine. */
class FakeRobot extends TeamRobot {
	/**
	 * By default we stand at the centre of the 800 by 600 field with full energy, facing north.
	 */
	double x = 400, y = 300, heading, velocity, energy = 100, gunHeading, gunHeat, radarHeading;
	double gunTurn, radarTurn, turn;
	long time;
	/**
	 * One other robot makes a duel; tests raise this to get melee behaviour.
	 */
	int others = 1;
	String teammate = "";
	/**
	 * Holds the last broadcast, which a test hands to another robot's gun inside a MessageEvent.
	 */
	Serializable sent;
	ByteArrayOutputStream printed = new ByteArrayOutputStream();

	FakeRobot() {
		// Robocode's out stream is redirected into the buffer, with autoflush on so text is there
		// as soon as it is printed.
		out = new PrintStream(printed, true);
	}

	/** A scan of the robot at ex, ey as Robocode would hand it to us now. */
	ScannedRobotEvent scan(String name, double energy, double ex, double ey, double eHeading, double eVelocity) {
		// Bearing is the absolute angle to the enemy minus our heading, normalized; for example,
		// from 400,300 facing north, an enemy at 400,500 has bearing 0.
		double bearing = RobotMath.normalizeDegrees(RobotMath.angleTo(x, y, ex, ey) - heading);
		return new ScannedRobotEvent(name, energy, Math.toRadians(bearing), RobotMath.distance(x, y, ex, ey),
				Math.toRadians(eHeading), eVelocity, false);
	}

	/** Scans an enemy circling 200 around us at 4 degrees a tick, at each tick from first to last. */
	void orbit(RadarController radar, TeamGun gun, String name, long first, long last) {
		for (time = first; time <= last; time++) {
			double a = time * 4.0;
			// At tick t the enemy sits at angle 4t on a circle of radius 200 around us, heading 90
			// degrees past that angle, which is along the circle, at velocity 8.
			ScannedRobotEvent e = scan(name, 100, x + 200 * RobotMath.sinDegrees(a), y + 200 * RobotMath.cosDegrees(a), (a + 90) % 360, 8);
			// scan leaves the event's time unset, so it is stamped with the tick here.
			e.setTime(time);
			radar.onScannedRobot(e);
			gun.onScannedRobot(e);
		}
		// The loop leaves time at last + 1, so it is set back to the tick of the final scan.
		time = last;
	}

	public double getX() { return x; }
	public double getY() { return y; }
	public double getHeading() { return heading; }
	public double getHeadingRadians() { return Math.toRadians(heading); }
	public double getVelocity() { return velocity; }
	public double getEnergy() { return energy; }
	public double getGunHeading() { return gunHeading; }
	public double getGunHeat() { return gunHeat; }
	/**
	 * Robocode's default gun cooling rate.
	 */
	public double getGunCoolingRate() { return 0.1; }
	public double getGunTurnRemaining() { return gunTurn; }
	public double getRadarHeading() { return radarHeading; }
	public double getRadarTurnRemaining() { return radarTurn; }
	/**
	 * No pending move or body turn is ever reported.
	 */
	public double getDistanceRemaining() { return 0; }
	public double getTurnRemainingRadians() { return 0; }
	public long getTime() { return time; }
	public int getOthers() { return others; }
	public double getBattleFieldWidth() { return 800; }
	public double getBattleFieldHeight() { return 600; }
	public double getWidth() { return 36; }
	public boolean isTeammate(String name) { return teammate.equals(name); }
	public String[] getTeammates() { return null; }
	public void broadcastMessage(Serializable message) { sent = message; }
	public void setTurnLeft(double degrees) { turn = degrees; }
	public void setTurnGunRight(double degrees) { gunTurn = degrees; }
	public void setTurnRadarRight(double degrees) { radarTurn = degrees; }
	/**
	 * A left turn is stored as a negative right turn, so radarTurn always reads with the
	 * right-turn sign.
	 */
	public void setTurnRadarLeft(double degrees) { radarTurn = -degrees; }
}
