package app.targeting;

import robocode.TeamRobot;

/**
 * One bullet an enemy fired at us, followed as a wave. It holds the firing situation that
 * GunStatistics matches logged waves against, and what GunController finds as the wave ends.
 */
public class VirtualBullet {
	public long fireTime;
	public double originX, originY;
	public double power;
	public double targetX, targetY;
	/**
	 * velocity and bulletSpeed are both the bullet's speed, 20 - 3 * power.
	 */
	public double velocity, bulletSpeed;
	public double distance;
	public double absBearing;
	public int direction;
	public double lateralVelocity;
	public double currentVelocity;
	public double absLatVel;
	public int segment;
	public double moveSign;
	public boolean hit, bulletHit, processed;
	public double hitX, hitY;
	public double predictedX, predictedY;
	public double offset;

	/**
	 * The target is our position when the enemy fired, with our heading, velocity, acceleration
	 * and time then, as MovementHistory holds them; v3, v5 and v9 are our displacements along our
	 * heading over 2, 4 and 8 ticks.
	 */
	public VirtualBullet(TeamRobot robot, long fireTime, double originX, double originY, double power,
			double targetX, double targetY, double heading, double ourVelocity, double acceleration,
			double time, double v3, double v5, double v9) {
		this.fireTime = fireTime;
		this.originX = originX;
		this.originY = originY;
		this.power = power;
		this.targetX = targetX;
		this.targetY = targetY;
		velocity = bulletSpeed = 20 - 3 * power;
		distance = RobotMath.distance(originX, originY, targetX, targetY);
		double angle = RobotMath.angleTo(originX, originY, targetX, targetY);
		// The travel heading turns by 180 while we drive backwards.
		double bearing = RobotMath.normalizeDegrees(heading + (ourVelocity < 0 ? 180 : 0) - angle);
		absBearing = Math.abs(bearing);
		direction = bearing > 0 ? 1 : -1;
		lateralVelocity = ourVelocity * RobotMath.sinDegrees(heading - angle);
		currentVelocity = v9;
		// How far we slide sideways while the bullet flies.
		absLatVel = lateralVelocity * distance / bulletSpeed;
		segment = (int) Math.abs(ourVelocity);
		moveSign = Math.signum(ourVelocity);
	}
}
