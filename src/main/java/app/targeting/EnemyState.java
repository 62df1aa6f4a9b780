/*
 * Tracks one opponent as seen by the owning robot: its name, position, heading and a history of
 * bullet, hit and collision events. In one-on-one battles, scans estimate the energy the opponent
 * spent firing by removing energy changes explained by the recorded events. Event handlers must
 * run before the scan of the same tick, because the scan only corrects for event times equal to
 * the current time. computeHitRate relates hits taken to the counted drops.
 */
package app.targeting;

import robocode.BulletHitBulletEvent;
import robocode.BulletHitEvent;
import robocode.HitByBulletEvent;
import robocode.HitRobotEvent;
import robocode.ScannedRobotEvent;
import robocode.TeamRobot;

public class EnemyState {
	private TeamRobot robot;
	/**
	 * Shortens the name by cutting at the first space, then keeping the part after the last dot,
	 * then taking at most 15 characters; "a.b.Bot 1.0" becomes "Bot".
	 */
	public EnemyState(TeamRobot b, String robotName)
	{
		robot=b;
    	fullName = robotName;
    	name = robotName;
    	int j = name.indexOf(" ");
    	if (j > 0)
    		name = name.substring(0,j);
    	int k = name.lastIndexOf(".");
    	if (k > 0)
    		name = name.substring(k + 1);
    	if (name.length() > 15)
    		name = name.substring(0,15);
	}
	public void reset()
	{
		// Setting times to -1000 places them far in the past, so no stale event matches the
		// current tick, and the first scan fails the consecutive-tick test.
		lastScanTime = -1000;
    	hitByBulletTime = -1000;
    	bulletHitBulletTime = -1000;
    	bulletHitTime = -1000;
    	hitRobotTime = -1000;
    	energyDropTime = -1000;
    	alive = true;
    	sampleCount = 0;
    	hitByBulletSamples = 0;
	}
	/**
	 * The argument is ignored; the distance is measured from the robot given to the constructor.
	 */
	public double distanceTo(TeamRobot b)
	{
		return RobotMath.distanceTo(robot, x, y);
	}
	public boolean alive = true;
	public boolean highEnergyStart = false;
    public String fullName;
    public String name;
    public double lastEnergy;
    public double x;
    public double y;
    public double lastVelocity;
    public double heading;
    public long lastScanTime;
    public double energyDrop = 3;
    public long bulletHitTime = 0;
    public long energyDropTime = 0;
    public long hitByBulletTime = 0;
    public long hitRobotTime = 0;
    public long bulletHitBulletTime = 0;
    public double hitByBulletPower = 0;
    public double hitByBulletX, hitByBulletY;
    public double bulletHitBulletPower = 0;
    public double bulletHitBulletX, bulletHitBulletY;
    public double myBulletPower = 0;
    public long dropCount = 0;
    public long hitByBulletCount = 0;
    public double totalDrop = 0;
    public double totalHitByBulletPower = 0;
    public double hitRate = 0;
    private long sampleCount = 0;
    private long hitByBulletSamples = 0;
    boolean fired = false;
    double nearestDistance = Double.POSITIVE_INFINITY;
    double nearTowardCount = 0;
    double towardCount = 0;
    double nearAwayCount = 0;
    double awayCount = 0;
    public void onScannedRobot(ScannedRobotEvent e)
    {
        if (robot.getTime() < 30 && e.getEnergy() > 150)
        		highEnergyStart = true;
        double absBearing = robot.getHeading() + e.getBearing();
        x = robot.getX() + e.getDistance() * RobotMath.sinDegrees(absBearing);
        y = robot.getY() + e.getDistance() * RobotMath.cosDegrees(absBearing);
        heading = e.getHeading();
        if (robot.getOthers() == 1) {
        	// Scans must be on consecutive ticks, so the energy change covers one tick only.
        	if (robot.getTime() - lastScanTime == 1 && robot.getTime() > 1) {
    			double drop = lastEnergy - e.getEnergy();
    			// Our hit costs the opponent 4 × power plus 2 × (power − 1) above power 1; at
    			// power 2 this subtracts 8 + 2 = 10.
    			if (robot.getTime() == bulletHitTime) {
    				drop -= (myBulletPower * 4);
    				if (myBulletPower > 1)
    					drop -= ((myBulletPower - 1) * 2);
    			}
    			// Hitting us restores 3 × power to the opponent, which would otherwise hide part
    			// of the drop.
    			if (robot.getTime() == hitByBulletTime)
    				drop += (hitByBulletPower * 3);
    			if (robot.getTime() == hitRobotTime)
    				drop -= 0.6;
    			// A sudden stop from a speed above 2 is treated as wall damage of |v| × 0.5 − 1.
    			if (e.getVelocity() == 0 && Math.abs(lastVelocity) > 2) 
    				drop -= ((Math.abs(lastVelocity) * 0.5) - 1);
    			// Only drops within the bullet power range count as shots.
    			if (drop > 0.09 && drop < 3.01) {
    				dropCount++;
    				sampleCount++;
    				energyDrop = drop;
    				totalDrop += drop;
    				energyDropTime = robot.getTime();
    			}
    		}
        }
        lastVelocity = e.getVelocity();
    	lastEnergy = e.getEnergy();
    	lastScanTime = robot.getTime();
    }
    public void onBulletHit(BulletHitEvent e)
    {
    	bulletHitTime = robot.getTime();
    	myBulletPower = e.getBullet().getPower();
    }
    public void onHitByBullet(HitByBulletEvent e)
    {
    	hitByBulletTime = robot.getTime();
    	hitByBulletPower = e.getBullet().getPower();
    	hitByBulletCount++;
    	totalHitByBulletPower += hitByBulletPower;
    	hitByBulletSamples++;
    	hitByBulletX = e.getBullet().getX();
    	hitByBulletY = e.getBullet().getY();
    }
    public void onBulletHitBullet(BulletHitBulletEvent e)
    {
    	bulletHitBulletTime = robot.getTime();
    	bulletHitBulletPower = e.getHitBullet().getPower();
    	bulletHitBulletX = e.getHitBullet().getX();
    	bulletHitBulletY = e.getHitBullet().getY();
    }
    public void onHitRobot(HitRobotEvent e)
    {
    	hitRobotTime = robot.getTime();
    }
    public void computeHitRate()
    {
    	// With no samples the rate is 0 instead of dividing by zero.
    	if (sampleCount > 0)
    		hitRate = (double) hitByBulletSamples/sampleCount;
    	else
    		hitRate = 0;
    }    
}
