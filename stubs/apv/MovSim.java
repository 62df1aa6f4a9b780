// Stand-in for another author's movement simulator (apv), which no registry serves: predicts the
// robot's own positions for the next turns by Robocode's movement rules.
package apv;

import robocode.AdvancedRobot;
import robocode.Rules;

public class MovSim {
	/**
	 * Positions for each of the next ticks, from the robot's position, heading, velocity and the
	 * distance and turn it still has to go.
	 */
	public MovSimStat[] a(int ticks, AdvancedRobot robot) {
		MovSimStat[] result = new MovSimStat[ticks];
		double x = robot.getX(), y = robot.getY();
		double heading = robot.getHeadingRadians(), velocity = robot.getVelocity();
		double distance = robot.getDistanceRemaining(), turn = robot.getTurnRemainingRadians();
		for (int i = 0; i < ticks; i++) {
			double maxTurn = Rules.getTurnRateRadians(velocity);
			double step = Math.max(-maxTurn, Math.min(maxTurn, turn));
			heading += step;
			turn -= step;
			velocity = nextVelocity(velocity, distance);
			distance -= velocity;
			x += velocity * Math.sin(heading);
			y += velocity * Math.cos(heading);
			result[i] = new MovSimStat(x, y);
		}
		return result;
	}

	private static double nextVelocity(double velocity, double distance) {
		double direction = Math.signum(distance);
		if (direction == 0 || velocity * direction < 0) {
			// Braking: towards zero by the deceleration, never past it.
			double speed = Math.max(0, Math.abs(velocity) - Rules.DECELERATION);
			return Math.signum(velocity) * speed;
		}
		// Speeding up by the acceleration, but not past the top speed nor the distance left.
		double speed = Math.abs(velocity);
		return direction * Math.max(speed - Rules.DECELERATION,
				Math.min(Math.min(speed + Rules.ACCELERATION, Rules.MAX_VELOCITY), Math.abs(distance)));
	}
}
